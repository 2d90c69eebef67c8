import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 Code for a thumbnail grid 
 */
public final class ThumbnailGrid {
	/** Number of columns in the grid */
	int columns;
	/** Width of the grid */
	private int width;
	/** Margin passed in by the caller (not used) */
	private int margin;
	/** Number of rows in the grid */
	private int rows;
	/** The margin to the left and right of the grid */
	private int sideMargin;
	/** Vertical offset of the grid */
	private int topOffset;
	/** Horizontal space between columns */
	private int horizontalGap;
	/** Vertical space between rows */
	private int verticalGap;	
	/** Number of items in the last row */
	private int remainder=0;
	/** Index of first shown thumnail */
	int firstIndex=0;
	/** Index of last shown thumnail */
	int lastIndex;
	/** Height of the grid */
	private int height;
	/** Index of the selected thumbnail */
	int selectedIndex=0;
	/** Total number of items */
	int itemCount;
	/** The array holding the thumbnail images */
	Image[] images;
	/** Instance counter (not used) */
	private static int instanceCount=0;
	static boolean loaded=false;
	static boolean busy=false;
	
	/** Creates a new instance of ThumbnailGrid 
	 * @param itemCount Total number of items
	 * @param columns Number of columns
	 * @param rows Number of rows
	 * @param sideMargin Margin to the left and right of grid (ignored, 15 is used)
	 * @param topOffset Vertical offset of the grid
	 * @param images Array to hold thumbnails
	 * @param width Width of the grid
	 * @param margin Margin (not used)
	 * @param item Icon for the item (not used)
	 * @param height Height of the grid
	 */
	public ThumbnailGrid(final int itemCount, final int columns, final int rows, final int sideMargin, int topOffset, final Image[] images, final int width, final int margin, final Image item, final int height){
		this.itemCount=itemCount;
		this.columns=columns;
		this.rows=rows;
		this.sideMargin=15;
		this.topOffset=topOffset;
		this.width=width;
		this.margin=margin;
		this.images=images;
		this.height=height;
		// Starts as the last slot of a full first page and is clipped to the last item below.
		lastIndex=( rows*columns)-1;
		// if fewer items exist that can fit on a full row, change views to suit (if row is not evenly filled, remainder it used to signal this)
		if (this.columns > this.itemCount && this.itemCount > 0){
			this.columns=this.itemCount;
		}
		// calculate needed space
		final int space=( this.width - (this.sideMargin+this.sideMargin) - (this.columns*44) );
		remainder=this.itemCount% this.columns;
			
		// Use this equation figure out horizontal space needed
		if (this.columns> 1){
			horizontalGap=space/( this.columns-1);
		}		
		if (this.rows> 1){
			// Spreads the spare height over rows+1 gaps. For example, height 200 with 3 rows gives
			// 68/4=17. With one row the gap stays 0.
			verticalGap=( this.height - (this.rows*44) );
			verticalGap=verticalGap/(rows+1);
		}
		// Adds one gap above the first row.
		this.topOffset+=verticalGap;
		// clip the last slot if necessary
		if (lastIndex>= itemCount){
			lastIndex=itemCount-1;
		}
	}
	
	/** Paints the relevant thumnails in view to the canvas
	 * @param graphics Styles used to paint to canvas
	 * @param images Array holding thumnails
	 */
	public final void paint( final Graphics graphics, final Image[] images){
		
		// loop control
		int col=0;
		int row=0;
		
		// loop control
		int i=firstIndex;
		
		// while not running off the page
		while ( i<=lastIndex){
			// IF slot holds an item
			if (i<itemCount){
				// IF this slot is the selected one
				if (i==selectedIndex){
					graphics.setColor(249,210,46);
					// The highlight is drawn only in list mode with searchMode 2 and the first
					// image loaded.
					if (SearchCanvas.listMode && (images[0]!=null) && SearchCanvas.searchMode==2){
						// draw selected BG
						graphics.fillRoundRect(sideMargin+ (images[0].getWidth()*col)+(horizontalGap*col) - 3, 0+topOffset+(verticalGap*row)+ (images[0].getHeight()*row) -3, images[0].getWidth()+6, images[0].getHeight()+6,5,5);
					}
				}
				
				// set blank color as gray
				graphics.setColor(128,128,128);
				
				// Every cell is placed using the size of images[0], so all images are assumed to
				// match it. Nothing is drawn while images[0] is null.
				if (images[i]!=null && images[0]!=null) {
					graphics.drawImage(images[i], sideMargin+ (images[0].getWidth() *col)+(horizontalGap*col),0+topOffset+(verticalGap*row)+(images[0].getHeight()*row), 0);
				} else if (images[0]!=null) {
					// thumbnail not loaded yet, show the loader animation
					graphics.drawImage(SearchCanvas.iconLoaderFrames[ SearchCanvas.animFrame], sideMargin+ (images[0].getWidth() *col)+(horizontalGap*col),0+topOffset+(verticalGap*row)+ (images[0].getHeight() *row), 0);
				} 				
				
			// ELSE slot is past the last item, draw it further down
			} else {
				
				if (images[i]!=null){
					graphics.drawImage(images[i], sideMargin+ (images[0].getWidth() *col*5)+(horizontalGap*col)+15,0+topOffset+(verticalGap*row)+ (images[0].getHeight()*row)+ 30, 0);
				} else if (images[0]!=null) {
					graphics.drawImage(SearchCanvas.iconLoaderFrames[ SearchCanvas.animFrame], sideMargin+ (images[0].getWidth() *col*5)+(horizontalGap*col)+15,0+topOffset+(verticalGap*row)+ (images[0].getHeight() *row)+30, 0);
				}
			}
			
			// advance loop
			if (col<columns-1){
				col++;
				
				// ELSE advance to the next row
			} else {
				col=0;
				row++;
			}
			// advance loop
			i++;
		}
	}
	
	/** Navigate through the grid, updating the selected index
	 * @param direction LEFT, RIGHT, UP, DOWN
	 */
    public final void navigate(int direction) {
        switch (direction) {
            case Canvas.UP:
                // Moving up past the view scrolls it one row. lastIndex is then pushed to the end
                // of its row; for example, with 3 columns, 7-3=4 becomes 5.
                if ((selectedIndex - columns) >= 0) {
                    if (selectedIndex - columns < firstIndex) {
                        firstIndex -= columns;
                        lastIndex -= columns;
                    	while (!((( lastIndex+1)%columns == 0))){
                    		lastIndex+=1;
                    	}
                    }

                    selectedIndex -= columns;
                }
                break;

            case Canvas.LEFT:
                // Left stops at column 0 and never scrolls.
                if ((selectedIndex != 0) && !(selectedIndex % columns == 0))
                    selectedIndex--;
                break;

            case Canvas.RIGHT:
                // Right stops at the last item and at the last column of the view.
                if (selectedIndex < itemCount - 1) {
                    if ((selectedIndex < lastIndex) && !((selectedIndex+1)% columns== 0))
                        selectedIndex++;
                }
                break;

            case Canvas.DOWN:
                // Only rows with a full row below pass this check. For example, with 10 items in 3
                // columns the remainder is 1, so selections up to 8 pass. If the target lies past
                // the last item, only the view moves.
                if (selectedIndex <= (itemCount - 1 - remainder)) {
                	// we're safely not on the last (incomplete) row
                    if ((selectedIndex + columns) > itemCount - 1) {
                    	// IF the next row is the clipped last row, only move the view
                        if (lastIndex != itemCount - 1) {
                            firstIndex += columns;
                        }                    
                        lastIndex = itemCount - 1;
                        break;
                        
                    // grid is fine, we're just going down
                    } else if ((selectedIndex + columns) > lastIndex) {
                        firstIndex += columns;
                        lastIndex += columns;
                        if (lastIndex > (itemCount - 1)) {
                            lastIndex = itemCount - 1;
                        }
                    }
                    selectedIndex += columns;
                }
                break;
        }
    }
}
