/*
 * An IOException for parse failures whose message ends with " @line:col", and whose
 * printStackTrace also prints the stored cause's trace.
 */
import java.io.IOException;

public class ParseException extends IOException {
  private Exception cause;

  public ParseException(final String msg, final Exception cause, final int line, final int col) {
    super((msg != null ? msg : "ParseException") + " @" + line + ":" + col);
    this.cause = cause;
  }

  public void printStackTrace() {
    super.printStackTrace();
    if (cause != null) {
      cause.printStackTrace();
    }
  }
}
