/**
 * Parse exception that takes its line and column from a parser context.
 */

final class LoadException extends ParseException {
  LoadException(ParserContext context, String msg, Exception nested) {
    // Line and column are taken from the context when the exception is created.
    super(msg, nested, context.line, context.column);
  }
}
