import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the suggested country followed by the list of others, with a highlight bar, a slider and a
 * marquee for long selected text.
 */
public final class CountrySelector {
  SearchCanvas owner;
  Image selectorImage;

  /**
   * The background images to draw for the text box and the slider bar
   */
  private Image sliderBar, slider, background;

  /**
   * Text position, recomputed on every draw
   */
  private int textX, textY;

  int spacing = 0;

  /**
   * otherCount: number of other countries to list; selectedRow: row the highlight is drawn at;
   * scrollY: vertical scroll offset; selectedIndex: selected entry, 0 being the suggested country;
   * scrollX: horizontal scroll offset of the selected text
   */
  int otherCount, selectedRow = 1, scrollY = 0, selectedIndex = 0, scrollX = 0;
  private boolean loop = false;
  private int selectorWidth = 0;
  int sliderIndex = 0;
  private int sliderY = 0;
  private int width, height;
  String defaultCountry = "English";
  private Font selectorBarFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), mainTextFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Creates a new instance of CountrySelector for a screen of the given size.
   */
  public CountrySelector(int aWidth, int aHeight, SearchCanvas owner) {
    width = aWidth;
    height = aHeight;
    this.owner = owner;
    // draw uses all four images, so every load must succeed. An IOException leaves that image and
    // any later one null.
    try {
      if (selectorImage == null) {
        selectorImage = Image.createImage("/selector.png");
      }
      if (sliderBar == null) {
        sliderBar = Image.createImage("/Slider-Bar_01.png");
      }
      if (slider == null) {
        slider = Image.createImage("/Slider.png");
      }
      if (background == null) {
        background = Image.createImage("/text-box-240x320.png");
      }
    } catch (IOException ex) {
      // images that failed to load stay null
    }

  }

   /**
   * Draws the actual selector component. The last two arguments are not used; the size given
   * to the constructor is used instead.
   */

  public final void draw(Graphics g, String[] buttonText, String[] countries, int canvasWidth, int canvasHeight) {
    // Clear canvas for next draw
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, this.width, this.height);

    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    textX = width / 10;
    textY = 10 + height / 20;
    int highlightX = textX - 15;
    // "Others:" sits two selector rows and 10 px below the heading, moved up by scrollY.
    int othersY = 10 + textY + selectorImage.getHeight() + selectorImage.getHeight() - scrollY;
    int sliderX = width - 2;
    int sliderCenterY = height / 2 - sliderBar.getHeight() / 2;
    // Slider travel is split into buttonText.length integer steps. For example, a 200 px bar and a
    // 20 px slider give 18 px per step, so index 3 sits 54 px down. An empty array takes the else
    // branch, which avoids dividing by zero.
    if (sliderIndex != buttonText.length) {
      sliderY = sliderCenterY + (sliderBar.getHeight() - slider.getHeight()) / buttonText.length * sliderIndex;
    } else {
      sliderY = sliderCenterY + sliderBar.getHeight() - slider.getHeight();
    }
    int yIndex;
    // Rows below the suggested one are 10 px lower, matching the gap before "Others:".
    if(0 == selectedIndex) {
      yIndex = textY + ((selectedRow * selectorImage.getHeight()));
    } else {
      yIndex = 10 + textY + ((selectedRow * selectorImage.getHeight()));
    }
    // Centres the text vertically within one selector-height row.
    textY += (selectorImage.getHeight() - mainTextFont.getHeight()) / 2;
    // Draw the selector background
    g.setColor(0, 0, 0);
    g.drawImage(selectorImage, highlightX, yIndex, Graphics.TOP | Graphics.LEFT);
    g.drawImage(sliderBar, sliderX, sliderCenterY,
            Graphics.TOP | Graphics.RIGHT);
    g.drawImage(slider, sliderX + 1, sliderY, Graphics.TOP | Graphics.RIGHT);
    // Clip the canvas to fit the selector
    g.setClip(highlightX + 2, textY, selectorImage.getWidth() - 4, this.height);
    setFontHeadingStyle(g);
    g.drawString("Suggested Country:", textX, textY - scrollY, Graphics.LEFT | Graphics.TOP);
    setFontFormStyle(g);
    if(selectedIndex == 0) {
      setFontFormStyle(g);
      g.drawString(defaultCountry, textX - scrollX, yIndex + (selectorImage.getHeight() - mainTextFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    } else {
      g.setColor(255, 255, 255);
      g.setFont(mainTextFont);
      g.drawString(defaultCountry, textX, textY + selectorImage.getHeight() - scrollY, Graphics.LEFT | Graphics.TOP);
    }

    setFontHeadingStyle(g);
    g.drawString("Others:", textX, othersY, Graphics.LEFT | Graphics.TOP);
    // Listing stops at the first null in buttonText, and countries needs at least otherCount
    // entries.
    for (int j = 0; j < otherCount && buttonText[j] != null; j++) {
      if(j == (selectedIndex - 1)) {
        setFontFormStyle(g);
        g.drawString(countries[j], textX - scrollX, yIndex + (selectorImage.getHeight() - mainTextFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      } else {
        g.setColor(255, 255, 255);
        g.setFont(mainTextFont);
        g.drawString(countries[j], textX, 10 + textY + selectorImage.getHeight() + selectorImage.getHeight() + (j + 1) * selectorImage.getHeight() - scrollY, Graphics.LEFT | Graphics.TOP);
      }
    }
    if(selectedIndex == 0) {
      selectorWidth = mainTextFont.stringWidth(defaultCountry);
    } else {
      selectorWidth = mainTextFont.stringWidth(countries[(selectedIndex - 1)]);
    }
    // Scroll a selected text wider than the selector one pixel per draw, then start over
    if(selectorWidth - scrollX > selectorImage.getWidth() - 25 && loop != true) {
      scrollX++;
    } else {
      loop = true;
    }

    if(loop) {
      scrollX = 0;
      loop = false;
    }

    // Restores the full clip so later painting is not cut to the selector.
    g.setClip(0, 0, this.width, this.height);
  }

  private void setFontHeadingStyle(Graphics g) {
    g.setColor(239, 201, 22);
    g.setFont(selectorBarFont);
  }

  private void setFontFormStyle(Graphics g) {
    g.setColor(0, 0, 0);
    g.setFont(mainTextFont);
  }
}
