import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GridTest {

  @Test
  public void arrowsMoveAndFireOpensTheCellLink() throws Exception {
    SearchCanvas canvas = Phone.gridUp();
    // the suggested country fills the blanks with the default codes
    assertTrue(Phone.stubRequests.contains("/config?c=us&l=en&pv="));
    ThumbnailGrid grid = canvas.resultGrid;

    Phone.press(Phone.RIGHT, Phone.DOWN);
    assertEquals(5, grid.selectedIndex);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the link", () -> Phone.platformRequests.size() == 1);
    assertEquals(Phone.base + "/go/movies", Phone.platformRequests.get(0));

    // 14 cells on a 4 x 3 page: the last row pages the grid down
    Phone.press(Phone.DOWN, Phone.DOWN);
    assertEquals(13, grid.selectedIndex);
    assertEquals(4, grid.firstIndex);
    Phone.press(Phone.UP, Phone.UP);
    assertEquals(5, grid.selectedIndex);
    assertEquals(4, grid.firstIndex);
    Phone.press(Phone.UP);
    assertEquals(1, grid.selectedIndex);
    assertEquals(0, grid.firstIndex);

    // an empty result and a first cell that has not arrived while a later one has
    ThumbnailGrid empty = new ThumbnailGrid(0, 4, 3, 15, 105, new Image[0], 240, 320, null, 165);
    empty.navigate(Canvas.RIGHT);
    assertEquals(0, empty.selectedIndex);
    Image[] cells = {null, canvas.resultImages[1]};
    new ThumbnailGrid(2, 4, 3, 15, 105, cells, 240, 320, null, 165).paint(Image.createImage(240, 320).getGraphics(), cells);
  }
}
