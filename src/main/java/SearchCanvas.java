import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Runnable supplies the animation and repaint loop in run; CommandListener receives the OK command
 * of the search TextBox built by showSearchBox.
 */
public final class SearchCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Owning MIDlet, used for getAppProperty, the Display that swaps in the search TextBox,
     * platformRequest and ending the application.
     */
    MyMidlet midlet;
    /**
     * Country list drawn in state 2. Its selectedIndex 0 is the default entry, and any other value
     * n picks row n-1 of countryTable, as buildConfigUrl shows.
     */
    private CountrySelector listView;
    /**
     * Search field item. It is created inactive and full-screen sized, its text is edited through
     * the TextBox, and buildUrl turns it into the search request.
     */
    private BaseItem form;
    /**
     * Issues the background requests. Request code 1 reloads the configuration and code 2 fetches
     * the second tab's results.
     */
    private AuthenticatedHttpClient client;
    StateStore store;
    ThumbnailGrid resultGrid;

    private TextBox searchBox;
    private Command okCommand;
    /**
     * Tab that was showing when menu position 3 opened the country list. The Back soft key (12) in
     * state 2 restores it.
     */
    private int savedTab;
    static String tabLabel = "";
    /**
     * 0 splash, 2 country list, 3 tab screen, 4 dialog; paint and keyPressed both switch on it.
     */
    public static byte screenState = 0;
    /**
     * State saved by setScreen before a dialog opens, restored by the dialog's FIRE key.
     */
    private static byte previousState = 0;
    /**
     * Last code given to setScreen. handleStateAction decides what Yes, No, OK and Exit do by
     * reading it.
     */
    public static byte messageCode;
    public static byte imageIndex;
    private int pendingTicks = 0;
    /**
     * Dialog button focus: 0 is the left button and 1 the right. LEFT/RIGHT set it, and
     * handleStateAction resets it to 0 after each action.
     */
    private int selectedSoftKey;
    int thumbnailCount;
    /**
     * Highlighted row of the options menu, counted from 0 at the top of the drawn list.
     */
    private int menuIndex = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Horizontal offset of the highlighted menu label's marquee; -3 is the start value restored
     * whenever the menu opens or the highlight moves.
     */
    private static int labelScroll = -3;
    /**
     * Marquee offset shared by both tab titles; it is reset to 0 on most navigation so a newly
     * focused title starts from its left edge.
     */
    private static int textScroll;
    /**
     * Upper bound for listView.otherCount; with 10 country labels otherCount starts at 6, with 4
     * labels at 4.
     */
    int visibleRows = 6;
    /**
     * Index 0 to 7 into loaderFrames and iconLoaderFrames, advanced by run; both arrays hold 8
     * frames so the index never runs past them.
     */
    static int animFrame;
    /**
     * Set when the TextBox OK command returns text to the canvas. While true, the search-field key
     * routing at the end of state 3 is skipped, and paint clears form.extra and draws the cursor
     * in the search bar.
     */
    public static boolean clearPending;
    /**
     * Screen size class chosen in the constructor; loadImages uses it to pick the 24, 46 or 64
     * pixel icon.
     */
    public static String sizeName = "medium";
    public static String errorText = "No Error";
    Image[] resultImages;
    Image[] thumbnails;
    private Image tabInactiveImage;
    private Image tabActiveImage;
    Image footerImage;
    Image headerImage;
    Image searchImage;
    private Image optionsImage;
    private Image buttonImage;
    private Image cursorImage;
    private Image backgroundImage;
    private Image buttonFocusImage;
    private Image optionSelectorImage;
    Image titleBgImage;
    private Image splashImage;
    private Image languageImage;
    Image iconImage;
    private Image alertImage;
    /**
     * Eight frames each, matching animFrame's 0 to 7 cycle; the icon frames stand in for
     * thumbnails that have not arrived.
     */
    static Image[] iconLoaderFrames = new Image[8];
    private Image[] loaderFrames = new Image[8];
    
    /**
     * Flat list of [key, value] pairs for the second tab, read by paint; keys "title", "url",
     * "description" and "link" build the result rows.
     */
    String[][] results;
    String[] thumbnailUrls;
    static String pendingMessage = "";
    static String updateUrl = "null";
    /**
     * Soft keys hold row indexes into buttonLabels, or -1 for no key: 1 Select, 2 Exit, 3 Yes, 4
     * No, 7 OK, 10 Menu, 11 Cancel, 12 Back, 13 Clear.
     */
    private static int leftSoftKey;
    /**
     * Also read as a mode flag: 11 means the options menu is open, 12 that the country list came
     * from the menu, and 13 that the search field has text.
     */
    static int rightSoftKey;
    /**
     * Copies of the soft keys taken by setScreen so that the dialog's FIRE key can put the
     * previous labels back.
     */
    private static int savedLeftSoftKey;
    private static int savedRightSoftKey;
    /**
     * Grid shape set in the constructor from the screen size and passed to ThumbnailGrid; paint
     * also uses it to decide whether page arrows are needed.
     */
    static int gridColumns = 4;
    static int gridRows = 3;
    /**
     * Sent as query parameters on the second tab request; imageCount also bounds how far the
     * result list highlight can move down.
     */
    private int imageHeight = 30;
    private int imageWidth = 50;
    private int imageCount = 5;

    private Image tabSelectorImage;
    /**
     * Focus on tab 0: 0 tab header, 1 search field, 2 thumbnail grid, 3 and 4 the Previous and
     * Next paging labels. FIRE and the arrow keys switch on it.
     */
    static int searchMode = 2;
    boolean running;

    private boolean menuOpen = false;
    private boolean exitRequested = false;
    /**
     * While true, FIRE does nothing in state 3 and paint draws the loader over the content area.
     */
    static boolean loading;
    /**
     * Loader flag for the second tab; paint clears it as soon as one result row with a description
     * has been laid out, and UP, DOWN and LEFT there do nothing while it is set.
     */
    static boolean animating;
    static boolean languagesCurrent;
    static boolean refreshNeeded; // stale data flag

    private Font baseFont;
    private Font boldFont;
    private Font mediumBoldFont;
    int languageCacheDays;
    int configCacheDays; // refresh if older than this many days

    static long lastCheckTime;
    static long lastRefreshTime; // timestamp of last data refresh

    /**
     * Configuration URL built from the Config-API property after a country is chosen; a Yes on the
     * update prompt requests it again with configVersion appended.
     */
    static String configUrl = "";
    static String languageVersion = "";
    static String configVersion = "";
    
    /**
     * Indexed by setScreen's code (row position, not the number in column 0): code 25 is the exit
     * question, 26 the update check, 23 the new version offer, 21 the generic internal error and
     * 27 the missing data connection.
     */
    static String[][] errorMessages ={{"100","Connection timed out. Please try again."},
        {"101","The URL was not recognised. Please try again."},
        {"102","Please check your GPRS setting, access point and balance. For further assistance, please contact your operator or service provider."},
        {"103","Security Permissions are not set correctly. Please restart the application and try again."},
        {"104","The request has not been processed. Please exit the application and try again."},
        {"105","Gateway error: invalid response received from the upstream server. Please try again in a few moments."},
        {"106","Request Line method not allowed. Please try again."},
        {"107","Bad Request. Please try again."},
        {"108","Request caused a conflict. Please exit the application and try again."},
        {"109","New resource created. Please try again."},
        {"110","Request entity too large. Please exit the application and try again."},
        {"111","Expect request header failed. Please try again."},
        {"112","Forbidden Request. Please exit the application and try again."},
        {"113","Gateway timeout. Please try again in a few moments."},
        {"114","Requested resource is no longer available. Please try again."},
        {"115","An internal error has occurred. Please try again."},
        {"116","Content Length is not acceptable. Please try again."},
        {"117","Moved Permissions. Please try again."},
        {"118","Moved temporarily. Please try again."},
        {"119","No content. Please try again."},
        {"120","Request not acceptable. Please try again."},
        {"400","Internal Error! Please try again in a few moments."},
        {"300","Downloading the latest version of the app for your phone. Please wait..."},
        {"301","A new version is available for your phone. Click Yes to continue."},
        {"302","Update complete."},
        {"303","Are you sure, you want to exit?"},
        {"304","The Application will like to check for updates. Please Click Yes to continue. *Data Charges may apply as per your operator plans"},
        {"511","This program requires a working data connection. Please check your signal strength"}};
    
    /**
     * Indexed by the soft key values, again by row position; row 7 ("OK") also names the TextBox
     * command, and commandAction matches on that label.
     */
    static String[][] buttonLabels ={{"500","Cancel and Try Again Later"},
        {"501","Select"},
        {"502","Exit"},
        {"503","Yes"},
        {"504","No"},
        {"505","Later"},
        {"506","Continue"},
        {"507","OK"},
        {"508","Previous"},
        {"509","Next"},
        {"510","Menu"},
        {"511","Cancel"},
        {"512","Back"},
        {"513","Clear"},
        {"514","Delete"}};
    
    /**
     * Country list labels and texts drawn by listView in state 2; their length also bounds the
     * list's selectedIndex.
     */
    static String[] itemLabels;
    static String[] itemTexts;
    static String languageCode = "en";
    static String languageName = "English(United States)";
    static String countryName = "United States";
    static String countryCode = "us";
    static String[] titles;
    /**
     * One row per tab: column 1 is the title drawn on the tab button and column 2 the request URL
     * for that tab; a single row draws one centred tab.
     */
    static String [][]tabs;
    /**
     * Menu rows as [label, URL]; paint shows length-1 of them, and on tab 1 an extra first row
     * labelled tabLabel pushes the entries down by one.
     */
    static String[][] menuEntries;
    static String[] imageUrls;
    /**
     * One URL per grid item, indexed by resultGrid.selectedIndex when a grid item is opened.
     */
    static String[] menuUrls;
    /**
     * One row per country after the default: column 3 fills the first empty parameter in
     * buildConfigUrl and column 0 every later one.
     */
    static String [][]countryTable;
    /**
     * Put in front of form.buildUrl() for every search submission through platformRequest.
     */
    static String platformUrlPrefix = "";
    static String searchTitle = "";
    Image[] pageImages;
    static byte[][] imageData; // raw image byte arrays
    /**
     * Second tab results are reused without a new request while the last request is at most this
     * many whole seconds old.
     */
    static int refreshIntervalSeconds = 60; 
    static long lastRequestTime; 
    private Image arrowUpImage;
    private Image arrowDownImage;
    /**
     * Set while a config or result request, the update prompt or the menu-opened country list is
     * pending; the menu greys the rows for positions 0, 2 and 3 and those positions refuse to run
     * again.
     */
    static boolean requestInFlight;
    private static boolean highlighted;
    
    /**
     * Raised by onDataReady when cached data is older than configCacheDays; it makes onDataReady
     * show the update prompt, and a Yes on that prompt clears it.
     */
    private boolean refreshRequested = false;

    /**
     * True while the grid has focus on tab 0; RIGHT from the tab header only moves to the second
     * tab when it is false.
     */
    public static boolean listMode = true;
    /**
     * Height of the content area between the search bar and the footer, recomputed before it is
     * used to count visible result rows.
     */
    private int scrollBase;
    private int scrollIndex;
    /**
     * Top-left corners of the first and second tab buttons; paint centres the titles and cursor
     * inside these.
     */
    private int[][] buttonPositions = {{5, 40}, {120, 40}};
    private int tabIndex = 0;
    /**
     * Focus on tab 1: 0 tab header, 1 search field, 2 result list; -1 before tab 1 has been
     * entered.
     */
    private int subTabIndex = -1;
    /**
     * Y of the first result row on tab 1. Scrolling the list moves it by rowHeight + 1, that is 48
     * px per row.
     */
    private int scrollPosition = 89;
    /**
     * Index of the highlighted result row on tab 1, from 0 to imageCount - 1.
     */
    private int subScrollIndex = 0;
    private int rowHeight = 47;
    /**
     * Y just below the last dialog line, written by paint in state 4 and used by the DOWN key as
     * the scroll limit.
     */
    private int textHeight;
    /**
     * How far the dialog message has been scrolled up, in pixels, stepping by one font height.
     */
    private int textOffset;
    private boolean showUpArrow = false;
    private boolean showDownArrow = false;
    /**
     * Pixels kept free on the right of result titles for the thumbnail; paint sets it to
     * imageWidth once a thumbnail is drawn.
     */
    private int textMargin;
    private int lineIndex;
    /**
     * Result titles are cut to two lines, the second ending in ".." when text is left over.
     */
    private int maxLines = 2;
    /**
     * Compared with the plain-font line counter in drawWrappedText to decide when a plain-font
     * text is cut with "...".
     */
    private int ellipsisMode = 3;
    private int frameTicks = 0;
    /**
     * Set by FIRE; the next paint of the result list opens the highlighted row's link and clears
     * it again.
     */
    private boolean scrollPending;
    /**
     * Set each time a dialog opens so the first paint can turn on a scroll arrow for a long
     * message, then cleared.
     */
    private boolean textPending;
    

    /**
     * Builds the fonts, fixes the screen size, picks the grid shape, restores stored state, loads
     * images, creates the list, the search field and the client, and only then starts the repaint
     * thread.
     */
    public SearchCanvas(MyMidlet app) {
        
    	baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    	mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            languageCacheDays = 30;
            configCacheDays = 30;
            
        
        this.setFullScreenMode(true);
        midlet = app;
        // The size is fixed here rather than read from the canvas, so the chain below takes the
        // 240x320 branch.
        screenWidth = 240;
        screenHeight = 320;
       
        
        
		// Exact sizes are tested first, then "both smaller" and "both larger". A size such as
		// 240x400 matches none of them and keeps the field defaults of 4 columns, 3 rows and
		// "medium".
		if ((screenWidth == 128) && (screenHeight == 160)) {

			sizeName = "small";
			gridColumns = 4;
			gridRows = 2;

		}

		else if ((screenWidth == 320) && (screenHeight == 240)) {

			gridColumns = 6;
			gridRows = 2;
			sizeName = "medium";
		}

		else if ((screenWidth == 240) && (screenHeight == 320)) {

			gridColumns = 4;
			gridRows = 3;
			sizeName = "medium";

		}

		else if ((screenWidth < 240) && (screenHeight < 320)) {

			gridColumns = 3;
			gridRows = 2;
			sizeName = "medium";
		}

		else if ((screenWidth > 240) && (screenHeight > 320)) {

			gridColumns = 4;
			gridRows = 4;
			sizeName = "large";
		}

        screenState = 0;
        // The store is created with this canvas and loaded before the list, images and search
        // field exist.
        store = new StateStore(this, "YahooOdp");
        store.load();
        listView = new CountrySelector(screenWidth, screenHeight, this);
        
        pendingTicks = 0;
        // The splash and country list start with Select on the left and Exit on the right.
        leftSoftKey = 1;
        rightSoftKey = 2;
        loadImages();
        BaseItem item;
        // The search field starts inactive so no key reaches it until focus moves into the search
        // bar.
        item = new PlayableItem(this,null, "","",200,1);
        item.setActive(false);
        item.setSize(screenWidth, screenHeight);
        form = item;
        client = new AuthenticatedHttpClient();
        // The thread starts last, after every image and field that paint reads in state 0 has been
        // set.
        Thread thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * Loads every bundled image in one try block, so the first IOException stops loading and
     * leaves the remaining images null; the error is only printed.
     */
    private void loadImages() {
        
        try {
            optionsImage = Image.createImage("/options.png");
            tabInactiveImage = Image.createImage("/tabDeSelector.png");
            tabActiveImage = Image.createImage("/tabSelector.png");
            tabSelectorImage = Image.createImage("/tabSelector_1.png");
            footerImage = Image.createImage("/footer.png");
            headerImage = Image.createImage("/header.png");
            searchImage = Image.createImage("/search.png");
            optionSelectorImage = Image.createImage("/optionSelector.png");
            titleBgImage = Image.createImage("/titleBg.png");
            splashImage = Image.createImage("/splash.png");
            languageImage = Image.createImage("/language_Crop.png");
            arrowUpImage = Image.createImage("/arrow_UP.png");
            arrowDownImage = Image.createImage("/arrow_down.png");
            // The icon passed to ThumbnailGrid matches the size class; any other sizeName leaves
            // iconImage null.
            if (sizeName.equals("small")) {

                iconImage = Image.createImage("/Icon_24x24.png");
            } else if (sizeName.equals("medium")) {

                iconImage = Image.createImage("/Icon_46x46.png");
            } else if (sizeName.equals("large")) {

                iconImage = Image.createImage("/Icon_64x64.png");
            }

             alertImage = Image.createImage("/Alert.png");
      
        // idx + 1 gives the file names Loader_1 to Loader_8, one per animation frame.
        for (byte idx = 0; idx < loaderFrames.length; idx++) {
                loaderFrames[idx] = Image.createImage("/Animations/Loader_" + (idx + 1) + "_240x320.png");
            }
        for (byte idx = 0; idx < iconLoaderFrames.length; idx++) {
                iconLoaderFrames[idx] = Image.createImage("/iconloader/Loader_" + (idx + 1) + "_240x320.png");
            }
        buttonImage = Image.createImage("/butoon.png");
        buttonFocusImage = Image.createImage("/butoon_01.png");    
        backgroundImage = Image.createImage("/background.png");
        cursorImage = Image.createImage("/cursor.png");
           
        } catch (IOException ex) {
            System.out.println("Error in loadLocalImages Function."); 
      
        }

    }

    /**
     * Called once the image bytes for a page are in imageData. It decodes them, builds the
     * thumbnail grid, switches to the tab screen and raises the update prompt when the cached data
     * is too old.
     */
    public final void onDataReady(byte code) {
        // imageData must be non-null with at least one entry; entry 0 is the page logo drawn in
        // the header and the rest are grid images, so 13 entries give 12 grid images.
        pageImages = new Image[imageData.length];
        // One shorter than pageImages because the logo is left out of the grid.
        resultImages = new Image[imageData.length - 1];
        leftSoftKey = 10;
        rightSoftKey = 2;
        screenState = 3;
        // Memory is reclaimed before decoding, since every image is created at once.
        System.gc();
        for (int i = 0; i < pageImages.length; i++) {
            pageImages[i] = Image.createImage(imageData[i], 0, imageData[i].length);
            if (i > 0 && pageImages[i] != null) {
                resultImages[i - 1] = pageImages[i];
            }
        }
     
        // Top of the grid, just below the header and search bar.
        int headerHeight = headerImage.getHeight() + searchImage.getHeight();
        // Grid height: the screen minus header, search bar, footer and the title band that shows
        // the selected item's name.
        int resultHeight = screenHeight - headerHeight - footerImage.getHeight() - titleBgImage.getHeight();
       
        resultGrid = new ThumbnailGrid(resultImages.length,gridColumns,gridRows, 15, headerHeight,
                resultImages, screenWidth, screenHeight, iconImage, resultHeight);

        // The country list window is reset here as in onStreamReceived, in case the list is shown
        // again later.
        if (itemLabels.length > this.visibleRows) {
            listView.otherCount = this.visibleRows;
        } else {
            listView.otherCount = itemLabels.length;
        }

        listView.defaultCountry = languageName;
        // The L on the last factor keeps the product a long. 30 days is 2,592,000 seconds, and
        // times 1000 that is 2,592,000,000, past Integer.MAX_VALUE (2,147,483,647). Without the L,
        // any configCacheDays from 25 up overflows.
        long cacheMillis = configCacheDays * 24 * 60 * 60 * 1000L;
        // If lastRefreshTime is still 0, the elapsed time exceeds any configCacheDays and the refresh
        // prompt is raised.
        if (imageData != null && System.currentTimeMillis() - lastRefreshTime > cacheMillis) {
            // Both flags are set; refreshRequested drives the prompt below and is cleared only
            // when the prompt is answered Yes.
            refreshRequested = true;
            refreshNeeded = true;
            // Restarting the clock means the prompt comes back only after another full
            // configCacheDays period.
            lastRefreshTime = System.currentTimeMillis();
        }
        if (refreshRequested) {
            // Code 26 is the update prompt. Its Yes key requests configUrl + configVersion again in
            // handleStateAction.
            setScreen((byte) 26);
        }
    }

    /**
     * Lets ConfigParser read the reply first, so the static tables it may fill are ready; only
     * code 0 then moves the UI on, to the country list with Select and Exit.
     */
    public final void onStreamReceived(InputStream stream, byte code) {
        // Reset before parsing so each new reply starts counting images from the first.
        imageIndex = 0;
        new ConfigParser(this, stream, code);
        switch (code) {
            case 0:
                if (itemLabels.length > this.visibleRows) {
                    listView.otherCount = this.visibleRows;
                } else {
                    listView.otherCount = itemLabels.length;
                }
                listView.defaultCountry = languageName;
                leftSoftKey = 1;
                rightSoftKey = 2;
                screenState = 2;
                break;
    }

  }

    /**
     * Dispatches on screenState: the splash ignores keys, 2 drives the country list, 3 the tab
     * screen and its menu, 4 the dialog.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (screenState) {
            case 0:
                break;
            // UP and DOWN move the list; afterwards the left soft key (-6) or FIRE choose a
            // country, and the right soft key (-7) either asks to exit or goes back to the tabs.
            case 2: {
                CountrySelector selector = listView;
                switch (gameAction) {
                    case Canvas.UP:
                      
                        // Moving off an entry resets its horizontal scroll so the next label
                        // starts at its left edge.
                        if (selector.selectedIndex != 0) {
                            selector.scrollX = 0;
                        }
                        // When the highlight sits on the top row and the window has moved down,
                        // the window scrolls up one selector height before the highlight moves.
                        if (selector.selectedRow == 0 && selector.otherCount > selector.owner.visibleRows) {
                            selector.scrollY -= selector.selectorImage.getHeight();
                            selector.otherCount--;
                        }
                        // Going from entry 1 to entry 0 returns the list to its starting layout
                        // with the highlight on row 1.
                        if (selector.selectedIndex == 1) {
                          
                            selector.sliderIndex = 0;
                            selector.selectedRow = 1;
                            selector.scrollY = 0;
                            selector.spacing = 0;
                            selector.selectedIndex = 0;
                            if (itemLabels.length > selector.owner.visibleRows) {
                                selector.otherCount = selector.owner.visibleRows;
                            } else {
                                selector.otherCount = itemLabels.length;
                            }
                        } else if (selector.selectedIndex > 1) {
                           
                            if (selector.selectedRow > 0) {
                                selector.selectedRow--;
                            }
                        }
                        // selectedIndex never drops below 0, so UP on the first entry only resets
                        // the layout.
                        if (selector.selectedIndex > 0) {
                            selector.selectedIndex--;
                        }

                        if (selector.sliderIndex > 0) {
                            selector.sliderIndex--;
                        }
                        break;
                    case Canvas.DOWN:
                       
                        // Entries run from 0 to itemLabels.length, one more than the labels,
                        // because entry 0 is the default country.
                        if (selector.selectedIndex != itemLabels.length) {
                            selector.scrollX = 0;
                        }
                        // With visibleRows 6 the bottom row is 8; at that row, while entries
                        // remain below the window, the window scrolls down one selector height.
                        if (selector.selectedRow == selector.owner.visibleRows + 2 && selector.otherCount < itemLabels.length) {
                            selector.scrollY += selector.selectorImage.getHeight();
                            selector.otherCount++;
                        }
                        // From entry 0 on row 1 this sets row 2, and the increment below then
                        // gives row 3, so entry 1 lands on row 3.
                        if (selector.otherCount <= selector.owner.visibleRows && selector.selectedRow == 1) {
                            selector.selectedRow = 2;
                        }
                        if (selector.selectedIndex < itemLabels.length) {
                          
                            selector.selectedIndex++;
                            if (selector.selectedRow < selector.owner.visibleRows + 2) {
                                selector.selectedRow++;
                            }
                        }
                        if (selector.sliderIndex < itemLabels.length) {
                            selector.sliderIndex++;
                        }
                        break;
                    default:
                        break;
                }
                // Anything but the left soft key or FIRE ends here; only the right soft key does
                // more.
                if (keyCode != -6 && gameAction != Canvas.FIRE) {
                    if (keyCode == -7) {
                        // Exit with exitRequested cleared goes to handleStateAction, which shows
                        // the exit question (code 25) instead of quitting.
                        if (rightSoftKey == 2) {
                            exitRequested = false;
                            handleStateAction(rightSoftKey);
                            return;
                        }
                        // Back (12) appears only when menu position 3 opened the list; it returns
                        // to the tab screen and the tab that was open then.
                        if (rightSoftKey == 12) {
                            leftSoftKey = 10;
                            rightSoftKey = 2;
                            screenState = 3;
                            if (savedTab == 0) {
                                tabIndex = 0;
                            } else {
                                tabIndex = 1;
                            }
                            // Clears the flag menu position 3 set, so the menu entries work again.
                            requestInFlight = false;
                            return;
                        }
                    }
                    break;
                }
                // country chosen: reload the configuration for it
                screenState = 0;
                leftSoftKey = 10;
                rightSoftKey = 2;
                // Old results and images are dropped before the configuration for the new country
                // is requested.
                resultGrid = null;
                results = null;
                resultImages = null;
                textMargin = 0;
                // The tab screen is shown at once with Menu and Exit while the new configuration
                // loads; its grid is rebuilt later by onDataReady.
                screenState = 3;
                searchMode = 2;
                listMode = true;
                if (resultGrid != null) {
                    resultGrid.selectedIndex = resultGrid.firstIndex;
                }
                if (form != null) {
                    form.setText("");
                }
                String url;
                // The Config-API application property is completed with the chosen country and
                // language by buildConfigUrl and kept in configUrl for later update requests.
                configUrl = url = buildConfigUrl(midlet.getAppProperty("Config-API"));
                // Request code 1 is a configuration reload; requestInFlight stops the menu from
                // starting another one.
                client.scheduleRequest(this, url, (byte) 1);
                requestInFlight = true;
                return;
            }
            // FIRE is handled first, then the soft keys, then the arrow keys, and last the keys
            // meant for the search field.
            case 3:

                // FIRE is ignored while loading so a second request cannot start during a load.
                if (gameAction == Canvas.FIRE && !loading) {
                    // subTabIndex 1 is the second tab's search field. The 5 digit key, which can
                    // report FIRE as its game action, does not submit, and neither does FIRE while
                    // the menu is open.
                    if (subTabIndex == 1 && keyCode != Canvas.KEY_NUM5 && !menuOpen) {
                        // Blank text after trimming submits nothing and leaves keyPressed for this
                        // state at once.
                        if (form.text.trim().length() > 0) {
                            boolean sent = false;
                            try {
                                // platformRequest returns true when the MIDlet must end before the
                                // platform can open the URL, so the application only closes in
                                // that case.
                                sent = midlet.platformRequest(platformUrlPrefix + form.buildUrl());
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            // The menu is closed and the soft keys go back to Menu and Exit
                            // whether or not the request went out.
                            menuOpen = false;
                            leftSoftKey = 10;
                            rightSoftKey = 2;
                            if (sent) {
                                thumbnails = null;
                                results = null;
                                midlet.notifyDestroyed();
                                midlet.destroyApp(false);
                            }
                            return;
                        }
                        break;
                    }
                    // FIRE on tab 0 depends on the focused element; with the menu open, cases 3
                    // and 4 fall through to case 1 and end in handlePendingAction.
                    switch (searchMode) {
                        // On the tab header the first FIRE only sets scrollPending; a second FIRE,
                        // or FIRE with the menu open, runs handlePendingAction.
                        case 0:
                            if (!scrollPending && !menuOpen) {
                                scrollPending = true;
                                break;
                            }
                            handlePendingAction();
                            break;
                        // Previous (3) sets ThumbnailGrid.busy only when earlier items exist
                        // (firstIndex > 0) and no page change is already under way.
                        case 3:
                            if (!menuOpen) {
                                if (resultGrid != null && !ThumbnailGrid.busy && !ThumbnailGrid.loaded && resultGrid.firstIndex > 0) {
                                    ThumbnailGrid.busy = true;
                                }
                                break;
                            }
                        // Next (4) sets ThumbnailGrid.loaded only when items remain after
                        // lastIndex.
                        case 4:
                            if (!menuOpen) {
                                if (resultGrid != null && !ThumbnailGrid.busy && !ThumbnailGrid.loaded && resultGrid.lastIndex < resultGrid.itemCount - 1) {
                                    ThumbnailGrid.loaded = true;
                                }
                                break;
                            }
                        // Search field: non-blank text is submitted as in the tab 1 case above;
                        // with the menu open, the highlighted menu entry runs instead.
                        case 1:
                            if (keyCode != Canvas.KEY_NUM5 && !menuOpen) {
                                if (form.text.trim().length() > 0) {
                                    boolean sent = false;
                                    try {
                                        sent = midlet.platformRequest(platformUrlPrefix + form.buildUrl());
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    menuOpen = false;
                                    leftSoftKey = 10;
                                    rightSoftKey = 2;
                                    if (sent) {
                                        thumbnails = null;
                                        results = null;
                                        midlet.notifyDestroyed();
                                        midlet.destroyApp(false);
                                    }
                                }
                                break;
                            }
                            if (!menuOpen) {
                                break;
                            }
                            handlePendingAction();
                            break;
                        // Grid focus (mode 2) goes straight to handlePendingAction, which opens
                        // the selected item's URL when the menu is closed.
                        default:
                            handlePendingAction();
                            break;
                    }
                    // Any FIRE closes the menu and resets the soft keys to Menu and Exit.
                    if (menuOpen) {
                        menuOpen = false;
                        leftSoftKey = 10;
                        rightSoftKey = 2;
                    }
                }
                // Raw -6 and -7 are the left and right soft keys, matching where paint draws the
                // leftSoftKey and rightSoftKey labels. The left key opens the menu (Menu / Cancel
                // labels) and, if the menu is already open, runs the highlighted entry.
                if (keyCode == -6) {
                    if (!menuOpen) {
                        leftSoftKey = 10;
                        rightSoftKey = 11;
                        menuOpen = true;
                        menuIndex = 0;
                        labelScroll = -3;
                        if (form != null) {
                            form.setActive(false);
                        }
                    } else {
                        // With the menu already open, the left soft key runs the highlighted
                        // entry.
                        handlePendingAction();
                    }
                } else if (keyCode == -7) {
                    // Exit goes through handleStateAction with exitRequested cleared, so the exit
                    // question is asked first.
                    if (rightSoftKey == 2) {
                        exitRequested = false;
                        handleStateAction(rightSoftKey);
                    } else if (rightSoftKey == 11) {
                        leftSoftKey = 10;
                        rightSoftKey = 2;
                        menuOpen = false;
                        menuIndex = 0;
                        labelScroll = -3;
                    } else if (rightSoftKey == 13 && (subTabIndex == 1 || searchMode == 1)) {

                        // The right key labelled Clear (13) opens the full-screen TextBox, filled
                        // with the current search text, while a search field has focus.
                        showSearchBox(form.text);
                        midlet.display.setCurrent(searchBox);
                    }
                } else {
                    // && binds tighter than ||, so a null first image ends key handling only while
                    // the menu is closed; with the menu open, UP and DOWN still move the menu
                    // highlight.
                    if (resultGrid == null || resultGrid.images == null || resultGrid.images[0] == null && !menuOpen) {
                        break;
                    }

                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:
                            // Moving the focus restarts both marquees from their start positions.
                            labelScroll = -3;
                            textScroll = 0;
                            // While the search field is active, raw codes above 40 (the digit and
                            // star keys in MIDP) are left for the field and do not move the focus.
                            if (form.isStarted() && keyCode > 40) {
                                break;
                            }
                            // With the menu open, UP only moves the highlight and stops at the top
                            // row.
                            if (menuOpen) {
                                if (menuIndex > 0) {
                                    menuIndex--;
                                }
                                break;
                            }
                            // On tab 0, UP moves search field to tab header, grid top row to
                            // search field, and paging labels back to the grid.
                            switch (tabIndex) {
                                case 0:
                                    switch (searchMode) {
                                        case 1:
                                            rightSoftKey = 2;
                                            searchMode = 0;
                                            clearPending = false;
                                            break;
                                        case 2:
                                            if (resultGrid != null) {
                                                // A selectedIndex below the column count is the
                                                // grid's top row; with 4 columns, index 2 goes up to
                                                // the search field and index 6 moves within the
                                                // grid.
                                                if (resultGrid.selectedIndex < resultGrid.columns) {
                                                    searchMode = 1;
                                                    listMode = false;
                                                    if (form.text.length() > 0) {
                                                        rightSoftKey = 13;
                                                    }
                                                } else {
                                                    resultGrid.navigate(getGameAction(keyCode));
                                                }
                                            }
                                            break;
                                        case 3:
                                        case 4:
                                            searchMode = 2;
                                            listMode = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    // Tab 1 ignores UP while its loader is running.
                                    if (!animating) {

                                        switch (subTabIndex) {
                                            case 1:
                                                rightSoftKey = 2;
                                                clearPending = false;

                                                // The field is left only if it was active; it is
                                                // deactivated so typing stops reaching it.
                                                if (form.isStarted()) {
                                                    searchMode = 0;
                                                    subTabIndex = 0;
                                                    form.setActive(false);
                                                }
                                                break;
                                            case 2: {
                                                // Counts how many whole rowHeight steps fit in the
                                                // content area: with scrollBase 200 and rowHeight 47
                                                // the offsets 47, 94, 141 and 188 give 4.
                                                scrollBase = screenHeight - (headerImage.getHeight() + searchImage.getHeight() + footerImage.getHeight());
                                                int pages = 0;
                                                for (int offset = rowHeight; offset < scrollBase; offset = offset + rowHeight) {
                                                    pages++;
                                                }
                                                // scrollIndex is the highlight's place inside the
                                                // visible window; at its top (0) the whole list
                                                // moves down 48 px instead, bringing the previous
                                                // row into view.
                                                if (subScrollIndex > 0) {
                                                    if (scrollIndex < pages) {
                                                        if (scrollIndex > 0) {
                                                            scrollIndex--;
                                                        } else {
                                                            this.scrollPosition = this.scrollPosition + this.rowHeight + 1;
                                                        }
                                                    } else {
                                                        this.scrollPosition = this.scrollPosition + this.rowHeight + 1;
                                                    }
                                                    subScrollIndex--;
                                                    break;
                                                }
                                                // From the first result row, UP moves to the search
                                                // field and shows Clear when it holds text.
                                                subTabIndex = 1;
                                                if (form.text.length() > 0) {
                                                    rightSoftKey = 13;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // LEFT moves within the grid on tab 0; on tab 1 it returns to tab 0, to
                        // the grid from the result list or to the tab header from tab 1's header.
                        case Canvas.LEFT:
                            if (!menuOpen) {
                                switch (tabIndex) {
                                    case 0:
                                        if (resultGrid != null) {
                                            // A raw -3 while the search field has focus clears
                                            // clearPending, so later keys reach the field again.
                                            if (searchMode == 1 && keyCode == -3) {
                                                clearPending = false;
                                            }
                                            if (searchMode == 2) {

                                                resultGrid.navigate(getGameAction(keyCode));
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (!animating) {

                                            if (subTabIndex == 2) {
                                                tabIndex = 0;

                                                textScroll = 0;
                                                searchMode = 2;
                                                listMode = true;
                                                if (resultGrid.selectedIndex == 0) {
                                                    resultGrid.selectedIndex = resultGrid.firstIndex;
                                                }
                                            } else if (subTabIndex == 0) {
                                                // From tab 1's header the focus lands on tab 0's
                                                // header, and the grid selection returns to the
                                                // first visible item.
                                                listMode = false;
                                                resultGrid.selectedIndex = resultGrid.firstIndex;
                                                tabIndex = 0;
                                                textScroll = 0;
                                                searchMode = 0;
                                            } else if (subTabIndex == 1) {
                                                if (keyCode == -3) {
                                                    clearPending = false;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // RIGHT moves Previous to Next, tab 0's header to tab 1's header, and the
                        // grid's right edge to tab 1's result list, fetching results when needed.
                        case Canvas.RIGHT:
                            if (!menuOpen) {
                                switch (tabIndex) {
                                    case 0:
                                        // searchMode 3 becomes 4 only when items remain after the
                                        // current page.
                                        if (searchMode > 2 && resultGrid != null && resultGrid.lastIndex < resultGrid.itemCount - 1) {
                                            searchMode = 4;
                                        }

                                        // From tab 0's header (grid not focused) with a second tab
                                        // present, focus moves to the second tab's header.
                                        if (!listMode && searchMode == 0 && tabs.length > 1) {
                                            subTabIndex = 0;
                                            scrollPosition = headerImage.getHeight() + searchImage.getHeight();
                                            textScroll = 0;
                                            tabIndex = 1;

                                            // Results are reused while the last request is at most
                                            // refreshIntervalSeconds old in whole seconds: 45 s
                                            // reuses, 61 s fetches again, and 60.9 s still counts
                                            // as 60 and reuses.
                                            if (results != null && (System.currentTimeMillis() - lastRequestTime) / 1000 <= refreshIntervalSeconds) {
                                                break;
                                            }
                                            requestInFlight = true;
                                            lastRequestTime = System.currentTimeMillis();
                                            // Request code 2 fetches the second tab's list with
                                            // the thumbnail size and count fields as query
                                            // parameters.
                                            client.scheduleRequest(this, tabs[tabIndex][2] + "?imgwidth=+" + imageWidth + "&imgheight=" + imageHeight + "&imgfi=fill" + "&count=" + imageCount, (byte) 2);
                                            break;
                                        }
                                        if (searchMode == 2 && resultGrid != null) {
                                            // leaving the last column moves to the second tab
                                            if (tabs.length > 1 && ((resultGrid.selectedIndex + 1) % resultGrid.columns == 0 || resultGrid.selectedIndex == resultGrid.itemCount - 1)) {
                                                // (selectedIndex + 1) % columns == 0 marks the right
                                                // edge, for example indexes 3, 7 and 11 with 4
                                                // columns; the last item counts too, such as index 9
                                                // of 10 items.
                                                subTabIndex = 2;
                                                subScrollIndex = 0;
                                                scrollPosition = headerImage.getHeight() + searchImage.getHeight();
                                                scrollIndex = 0;
                                                textScroll = 0;
                                                tabIndex = 1;
                                                searchMode = 0;
                                                if (results != null && (System.currentTimeMillis() - lastRequestTime) / 1000 <= refreshIntervalSeconds) {
                                                    break;
                                                }
                                                requestInFlight = true;
                                                lastRequestTime = System.currentTimeMillis();
                                                client.scheduleRequest(this, tabs[tabIndex][2] + "?imgwidth=+" + imageWidth + "&imgheight=" + imageHeight + "&imgfi=fill" + "&count=" + imageCount, (byte) 2);
                                                break;
                                            }
                                            // Any other grid position lets ThumbnailGrid move the
                                            // selection right.
                                            resultGrid.navigate(getGameAction(keyCode));
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // DOWN mirrors UP: it moves the menu highlight, or the focus from header
                        // to search field to grid on tab 0, and from header to search field to
                        // result rows on tab 1.
                        case Canvas.DOWN:
                            // Like UP, DOWN restarts both marquees.
                            labelScroll = -3;
                            textScroll = 0;
                            if (form.isStarted() && keyCode > 40) {
                                break;
                            }
                            
                            // The menu shows menuEntries.length - 1 rows, so with 6 entries the
                            // rows are 0 to 4 and the highlight stops at 4.
                            if (menuOpen) {
                                int limit;
                                if (tabIndex == 1) {
                                    limit = menuEntries.length - 1 - 1;
                                } else {
                                    limit = menuEntries.length - 1 - 1;
                                }
                                if (this.menuIndex < limit) {
                                    this.menuIndex++;
                                }
                                break;
                            }
                            // On tab 0, DOWN moves header to search field, search field to grid,
                            // and inside the grid handles a short last row.
                            switch (tabIndex) {
                                case 0:
                                    switch (searchMode) {
                                        // Entering the search field shows Clear on the right when
                                        // text is already there.
                                        case 0:
                                            searchMode = 1;

                                            if (form.text.length() > 0) {
                                                rightSoftKey = 13;
                                            }
                                            break;
                                        // Leaving the search field for the grid selects the first
                                        // visible item and drops any pending clear.
                                        case 1:
                                            rightSoftKey = 2;
                                            clearPending = false;
                                            searchMode = 2;
                                            listMode = true;
                                            // resultGrid must exist here, since this line reads it
                                            // without a null check.
                                            resultGrid.selectedIndex = resultGrid.firstIndex;
                                            break;
                                        case 2:
                                            if (resultGrid != null) {
                                                // rows is total / gridColumns rounded up; 10 items
                                                // in 4 columns give 3 rows.
                                                int total = resultGrid.itemCount;
                                                int rows = total / gridColumns;
                                                if (total % gridColumns != 0) {
                                                    rows++;
                                                }

                                                int found = 0;

                                                // pageStart is the first index of the last row, 8
                                                // for 10 items in 4 columns.
                                                int pageStart = (rows - 1) * resultGrid.columns;
                                                // loopStart - 1 is the first item in the row above
                                                // that has no item below it. With 10 items in 4
                                                // columns, loopStart is 7, so indexes 6 and 7 are
                                                // checked; with 12 items the range is empty.
                                                int loopStart = pageStart - (resultGrid.columns - (total - pageStart) - 1);

                                                // When the selection is in such a column, DOWN would
                                                // land on an empty cell, so the selection is moved
                                                // to the last item instead.
                                                for (int idx = loopStart - 1; idx < pageStart; idx++) {
                                                    if (idx == resultGrid.selectedIndex) {
                                                        found = 1;
                                                        resultGrid.navigate(getGameAction(keyCode));
                                                    }
                                                }
                                                // With 10 items, DOWN from index 6 or 7 ends on
                                                // index 9; from any other index the grid moves down
                                                // normally.
                                                if (found == 1) {
                                                    resultGrid.selectedIndex = resultGrid.itemCount - 1;
                                                } else {
                                                    resultGrid.navigate(getGameAction(keyCode));
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Tab 1 ignores DOWN while its loader is running.
                                case 1:
                                    if (!animating) {

                                        switch (subTabIndex) {
                                            // Header to search field: Clear appears when text
                                            // exists and the field is activated for input.
                                            case 0:
                                                subTabIndex = 1;

                                                if (form.text.length() > 0) {
                                                    rightSoftKey = 13;
                                                }

                                                if (!form.isStarted()) {
                                                    form.setActive(true);
                                                }
                                                break;
                                            // Search field to result list: the field is
                                            // deactivated and the highlight starts on the first
                                            // row at the top of the window.
                                            case 1:
                                                subTabIndex = 2;

                                                rightSoftKey = 2;

                                                if (form.isStarted()) {
                                                    form.setActive(false);
                                                }
                                                clearPending = false;
                                                subScrollIndex = 0;
                                                scrollIndex = 0;
                                                break;
                                            // The highlight can go down to row imageCount - 1, row
                                            // 4 for 5 results.
                                            case 2:
                                                // The window size is recounted as in UP; 4 slots
                                                // when the content area is 200 px and rows are 47
                                                // px.
                                                if (subScrollIndex < imageCount - 1) {

                                                    scrollBase = screenHeight - (headerImage.getHeight() + searchImage.getHeight() + footerImage.getHeight());
                                                    int pages = 0;

                                                    for (int offset = rowHeight; offset < scrollBase; offset = offset + rowHeight) {
                                                        pages++;
                                                    }
                                                    // The highlight moves down inside the window until
                                                    // its last slot, then the list scrolls up 48 px for
                                                    // each further row.
                                                    if (scrollIndex < pages - 1) {
                                                        scrollIndex++;
                                                    } else {
                                                        this.scrollPosition = this.scrollPosition - this.rowHeight + -1;
                                                    }
                                                    subScrollIndex++;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // After navigation, other keys go to the search field when it has focus on tab 0
                // and nothing else is pending.
                if (tabIndex == 0 && !menuOpen && !clearPending) {

                    if (searchMode == 1) {
                        // The first key on an inactive search field only activates it.
                        if (!form.isStarted()) {
                            form.setActive(true);
                            return;
                        }
                        // any key other than the navigation and soft keys opens the search box
                        if (keyCode != -7 && keyCode != -8 && keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && keyCode != -5) {
                            // Any key outside the listed raw codes opens the full-screen TextBox
                            // with the current text instead of typing into the field.
                            showSearchBox(form.text);
                            midlet.display.setCurrent(searchBox);
                            return;
                        }
                        // Among the listed codes, only -3 and -4 are passed to the field; the rest
                        // end key handling.
                        if (keyCode != -3 && keyCode != -4) {
                            break;
                        }
                        // The field handles -3 and -4 itself.
                        form.handleKey(keyCode);
                        return;
                    }
                    // With focus elsewhere on tab 0, the field is kept inactive.
                    form.setActive(false);
                    return;
                }
                // The same routing applies to tab 1's search field, but only once results have
                // arrived.
                if (tabIndex == 1 && results != null && !menuOpen && !clearPending) {

                    if (subTabIndex == 1) {
                        if (!form.isStarted()) {
                            form.setActive(true);
                            return;
                        }
                        if (keyCode != -7 && keyCode != -8 && keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && keyCode != -5) {
                            showSearchBox(form.text);
                            midlet.display.setCurrent(searchBox);
                            return;
                        }
                        if (keyCode != -3 && keyCode != -4) {
                            break;
                        }
                        form.handleKey(keyCode);
                        return;
                    }
                    form.setActive(false);
                    return;
                }
                break;
            // Dialog keys: UP and DOWN scroll the message, LEFT and RIGHT pick a button, FIRE runs
            // it.
            case 4:
                switch (gameAction) {
                    case Canvas.UP:
                        // Scrolling up stops once textOffset reaches 0; the arrow flags then show
                        // that more text lies below.
                        if (textOffset > 0) {
                            textOffset -= baseFont.getHeight();
                            if (textOffset <= 0) {
                                showUpArrow = true;
                                showDownArrow = false;
                                break;
                            } else {
                                showUpArrow = true;
                                showDownArrow = true;
                                break;
                            }
                        }
                        break;
                    // LEFT and RIGHT only move the focus; they have effect only when both buttons
                    // are shown.
                    case Canvas.LEFT:
                        selectedSoftKey = 0;
                        break;
                    case Canvas.RIGHT:
                        selectedSoftKey = 1;
                        break;
                    case Canvas.DOWN:
                        // 80 is the message's top limit in paint and 7 font heights the visible
                        // window. With font height 14 and textHeight 250 the bound is 72, so
                        // textOffset steps 0, 14, ..., 70, 84 and then stops.
                        if (textHeight - (80 + 7 * baseFont.getHeight()) >= textOffset) {
                            textOffset += baseFont.getHeight();
                            if (textHeight - (80 + 7 * baseFont.getHeight()) < textOffset) {
                                showUpArrow = false;
                                showDownArrow = true;
                                break;
                            } else {
                                showUpArrow = true;
                                showDownArrow = true;
                                break;
                            }
                        }
                        break;
                    case Canvas.FIRE:
                        // With a single button (the other code -1), FIRE runs that one; with two,
                        // it runs the one picked by LEFT/RIGHT. The soft keys and screen saved by
                        // setScreen are restored after the action, so screenState, leftSoftKey and
                        // rightSoftKey set by the action itself are overwritten.
                        if (leftSoftKey != -1 && rightSoftKey == -1) {
                            // The button code, such as 7 for OK or 3 for Yes, tells
                            // handleStateAction which answer was given.
                            handleStateAction(leftSoftKey);
                            leftSoftKey = savedLeftSoftKey;
                            rightSoftKey = savedRightSoftKey;
                            screenState = previousState;
                        } else if (leftSoftKey == -1 && rightSoftKey != -1) {
                            handleStateAction(rightSoftKey);
                            leftSoftKey = savedLeftSoftKey;
                            rightSoftKey = savedRightSoftKey;
                            screenState = previousState;
                        } else {
                            if (selectedSoftKey == 0) {
                                handleStateAction(leftSoftKey);
                                leftSoftKey = savedLeftSoftKey;
                                rightSoftKey = savedRightSoftKey;
                                screenState = previousState;
                            } else if (selectedSoftKey == 1) {
                                handleStateAction(rightSoftKey);
                                leftSoftKey = savedLeftSoftKey;
                                rightSoftKey = savedRightSoftKey;
                                screenState = previousState;
                            }
                        }
                        // The next dialog starts scrolled to its first line.
                        textOffset = 0;
                        break;
                }
        }
    }

    /**
     * A new TextBox is built each time, filled with the given text and limited to 200 characters
     * of any input; its single OK command reports back to commandAction.
     */
    private void showSearchBox(String text) {
        searchBox = new TextBox("Yahoo! Search", text, 200, TextField.ANY);
        // The command's label must equal buttonLabels[7][1], because commandAction identifies the
        // command by comparing that label.
        okCommand = new Command(buttonLabels[7][1], Command.SCREEN, 0);
        searchBox.addCommand(okCommand);
        searchBox.setCommandListener(this);
    }

    /**
     * Takes a button label index (2 Exit, 3 Yes, 4 No, 7 OK) and acts on it according to
     * messageCode, the dialog that was showing.
     */
    private void handleStateAction(int state) {
      
        switch (state) {
            // Exit quits only when exitRequested was set by setScreen (codes 3 and 27, unknown
            // codes, or a message during the splash); otherwise it asks the exit question, code
            // 25.
            case 2:
                // setScreen(3) sets exitRequested and puts Exit on the right, so FIRE on that
                // dialog lands here and ends the application.
                if (exitRequested) {
                    screenState = 2;
                    thumbnails = null;
                    results = null;
                    midlet.notifyDestroyed();
                    midlet.destroyApp(false);
                    break;
                } else {
                    setScreen((byte) 25);
                }
                break;
            case 3:
                // Yes on the update prompt (26) requests the configuration again. Yes on 23 opens
                // updateUrl and ends the app. Yes on the exit prompt (25) ends the app.
                if (messageCode == 26) {
                    // The update prompt closes with the menu shut and Menu/Exit soft keys, then
                    // requests the configuration again with code 1.
                    menuOpen = false;
                    // The prompt is answered, so a later data load does not raise it again.
                    refreshRequested = false;
                    leftSoftKey = 10;
                    rightSoftKey = 2;
                    client.scheduleRequest(this, configUrl + configVersion, (byte) 1);
                    break;
                } else if (messageCode == 23) {
                    try {
                        // Any failure to open the update URL is printed, and the application ends
                        // either way.
                        midlet.platformRequest(updateUrl);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    thumbnails = null;
                    results = null;
                    midlet.notifyDestroyed();
                    midlet.destroyApp(false);
                    break;
                } else if (messageCode == 26) {
                    if (refreshRequested) {

                        client.scheduleRequest(this, configUrl + configVersion, (byte) 1);
                    }
                } else if (messageCode == 25) {
                    // Yes on the exit question releases the result data and ends the application.
                    thumbnails = null;
                    results = null;
                    screenState = 2;
                    midlet.notifyDestroyed();
                    midlet.destroyApp(false);
                }
                break;
            // No on the update prompt releases requestInFlight, which menu position 2 set before
            // showing it.
            case 4:
                if (messageCode == 26) {
                    requestInFlight = false;
                }
                break;
            // OK after code 24 releases requestInFlight; for any dialog but 28, OK ends the
            // application when the saved screen is the splash.
            case 7:
               if (messageCode == 24) {
                    requestInFlight = false;

                }
                if (messageCode != 28) {
                    if (screenState == 0) {
                        thumbnails = null;
                        results = null;
                        midlet.notifyDestroyed();
                        midlet.destroyApp(false);

                    }
                }
                break;

            default:
                break;
        }

        // Each dialog starts with its left button focused.
        selectedSoftKey = 0;
    }

    /**
     * Runs the highlighted menu entry when the menu is open, otherwise the action for the focused
     * element. It always ends with the menu closed and the highlight back on row 0.
     */
    private void handlePendingAction() {
        boolean sent = false;
        if (menuOpen) {
            int pos;
            // Maps the highlighted row to an entry: on tab 1 the row is the position, on tab 0 it
            // is row + 1, because tab 1's extra first row (tabLabel) has no counterpart on tab 0.
            if (tabIndex == 1) {
                pos = this.menuIndex;
            } else {
                pos = this.menuIndex + 1;
            }
            // Positions: 0 load the second tab, 1 submit the search or open the focused item, 2
            // ask about updating, 3 change country, 4 and above open a menuEntries URL (only 4 is
            // handled).
            switch (pos) {
                case 0:
                    // Positions 0, 2 and 3 refuse to run while another request is pending and only
                    // close the menu; paint greys exactly these rows.
                    if (!requestInFlight) {
                        requestInFlight = true;
                        subTabIndex = 2;
                        scrollPosition = headerImage.getHeight() + searchImage.getHeight();
                        subScrollIndex = 0;
                        scrollIndex = 0;
                        textScroll = 0;
                        tabIndex = 1;

                        leftSoftKey = 10;
                        rightSoftKey = 2;
                        menuOpen = false;
                        // No request is made only when there are no results and the last request
                        // is at most refreshIntervalSeconds old; otherwise old results are dropped
                        // and the list is fetched again.
                        if (results == null && (System.currentTimeMillis() - lastRequestTime) / 1000 <= refreshIntervalSeconds) {
                            break;
                        }
                        results = null;
                        lastRequestTime = System.currentTimeMillis();
                        // Request code 2 for tabs[1], the tab just selected.
                        client.scheduleRequest(this, tabs[tabIndex][2] + "?imgwidth=+" + imageWidth + "&imgheight=" + imageHeight + "&imgfi=fill" + "&count=" + imageCount, (byte) 2);
                    } else {
                        leftSoftKey = 10;
                        rightSoftKey = 2;
                        menuOpen = false;
                        break;
                    }
                    break;
                case 1:
                    // On tab 1's search field this submits the text, as FIRE would.
                    if (subTabIndex == 1) {
                        if (form.text.trim().length() > 0) {
                            boolean sent1 = false;
                            try {
                                sent1 = midlet.platformRequest(platformUrlPrefix + form.buildUrl());
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            menuOpen = false;
                            leftSoftKey = 10;
                            rightSoftKey = 2;
                            if (sent1) {
                                thumbnails = null;
                                results = null;
                                midlet.notifyDestroyed();
                                midlet.destroyApp(false);
                            }
                        }
                        break;
                    } else {
                        // Elsewhere it follows tab 0's focus: the header arms scrollPending, the
                        // search field submits, the grid opens the selected item's URL.
                        switch (searchMode) {
                            case 0:
                                if (!scrollPending) {
                                    scrollPending = true;
                                }
                                break;
                            case 1:
                                if (form.text.trim().length() > 0) {
                                    try {
                                        sent = midlet.platformRequest(platformUrlPrefix + form.buildUrl());
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    menuOpen = false;
                                    leftSoftKey = 10;
                                    rightSoftKey = 2;
                                    if (sent) {
                                        thumbnails = null;
                                        results = null;
                                        midlet.notifyDestroyed();
                                        midlet.destroyApp(false);
                                    }
                                }
                                break;
                            case 2:
                                // IOException also catches ConnectionNotFoundException, which is
                                // the exception platformRequest declares.
                                try {
                                    sent = midlet.platformRequest(menuUrls[resultGrid.selectedIndex]);

                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                menuOpen = false;
                                leftSoftKey = 10;
                                rightSoftKey = 2;
                                if (sent) {
                                    thumbnails = null;
                                    results = null;
                                    midlet.notifyDestroyed();
                                    midlet.destroyApp(false);
                                }
                                break;
                            default:
                                menuOpen = false;
                                leftSoftKey = 10;
                                rightSoftKey = 2;
                                break;
                        }
                        // The menu closes after every one of these cases.
                        menuOpen = false;
                        leftSoftKey = 10;
                        rightSoftKey = 2;
                        break;
                    }

                // Shows the update prompt (code 26); its Yes requests the configuration again and
                // its No releases requestInFlight.
                case 2:
                    if (!requestInFlight) {
                        requestInFlight = true;
                        menuOpen = false;
                        leftSoftKey = 10;
                        rightSoftKey = 2;
                        setScreen((byte) 26);
                    } else {
                        leftSoftKey = 10;
                        rightSoftKey = 2;
                        menuOpen = false;
                        break;
                    }
                    break;
                case 3:
                    // The open tab is remembered so the Back soft key (12) in the country list can
                    // return to it.
                    this.savedTab = tabIndex;
                    if (!requestInFlight) {
                        requestInFlight = true;
                        // The country list opens with Select and Back, and tab 0 is reset to its
                        // header.
                        leftSoftKey = 1;
                        rightSoftKey = 12;
                        screenState = 2;
                        menuOpen = false;
                        tabIndex = 0;
                        searchMode = 0;
                        listMode = false;
                    } else {
                        leftSoftKey = 10;
                        rightSoftKey = 2;
                        menuOpen = false;
                        break;
                    }
                    break;
                case 4:
                    boolean sent1 = false;
                    try {
                        // On tab 1 the row is one past its menuEntries index because of the
                        // tabLabel row, so both branches use the same entry for position 4: row 4
                        // on tab 1 and row 3 on tab 0 both open menuEntries[3].
                        if (tabIndex == 1) {
                            sent1 = midlet.platformRequest(menuEntries[this.menuIndex - 1][1]);
                        } else {
                            sent1 = midlet.platformRequest(menuEntries[this.menuIndex][1]);
                        }
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    menuOpen = false;
                    leftSoftKey = 10;
                    rightSoftKey = 2;
                    if (sent1) {
                        thumbnails = null;
                        results = null;
                        midlet.notifyDestroyed();
                        midlet.destroyApp(false);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without the menu, only the search field (1) and the grid (2) do anything.
            switch (searchMode) {
                case 1:
                    try {
                        sent = midlet.platformRequest(platformUrlPrefix + form.buildUrl());
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    menuOpen = false;
                    leftSoftKey = 10;
                    rightSoftKey = 2;
                    if (sent) {
                        thumbnails = null;
                        results = null;
                        midlet.notifyDestroyed();
                        midlet.destroyApp(false);
                    }
                    break;
                case 2:
                    try {
                        sent = midlet.platformRequest(menuUrls[resultGrid.selectedIndex]);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    menuOpen = false;
                    leftSoftKey = 10;
                    rightSoftKey = 2;
                    if (sent) {
                        thumbnails = null;
                        results = null;
                        midlet.notifyDestroyed();
                        midlet.destroyApp(false);
                    }
                    break;
                default:
                    break;
            }
        }
        // The menu highlight is reset so the next menu opens on its first row.
        menuIndex = 0;
        menuOpen = false;
    }

    /**
     * Copies text and fills each empty parameter value, found as "=" followed directly by "&",
     * with the country and then the language. For example "a?c=&l=&x=1" becomes "a?c=us&l=en&x=1"
     * for the default entry, or takes values from countryTable for another country.
     */
    private String buildConfigUrl(String text) {
        
        String result = "";
        String token = "";
        // text must not be null, since toCharArray is called on it.
        char[] chars = text.toCharArray();
        int count = 0;
        for (int idx = 0; idx < chars.length; idx++) {
            // token holds at most "=" or "=&"; once it reaches two characters the next character
            // resets it.
            if (token.length() < 2) {
                // A "&" only counts when the previous character was "=", so "c=x&" leaves token
                // empty and nothing is inserted.
                if (chars[idx] == '=' || chars[idx] == '&' && token.equals("=")) {
                    token = token + String.valueOf(chars[idx]);
                }
                // Any other character after "=" means the value is not empty.
                if (chars[idx] != '=' && token.equals("=")) {
                    token = "";
                }
            } else {
                token = "";
            }
            // an empty parameter value ("=&") is filled with the country, then the language
            if (token.equals("=&")) {
                // Entry 0 in the list is the default, so the country and language fields are used;
                // another entry n takes row n-1 of countryTable.
                if (listView.selectedIndex == 0) {

                    if (count == 0) {
                        result = result + countryCode;
                    } else {
                        result += languageCode;
                    }

                } else {
                
                    if (count == 0) {
                        result += countryTable[listView.selectedIndex - 1][3];
                    } else {
                        result += countryTable[listView.selectedIndex - 1][0];
                    }
                }
                // The first empty value gets the country and every later one the language, so a
                // third empty value also receives the language.
                count++;
            }
            // The fill goes in before the "&" is copied, so it lands right after the "=". An empty
            // value at the end of text has no "&" after it and stays empty.
            result += String.valueOf(chars[idx]);
        }
        return result;
    }

    /**
     * Only the release time is used here; it is stored in BaseItem.lastKeyTime.
     */
    public final void keyReleased(int keyCode) {
        BaseItem.lastKeyTime = System.currentTimeMillis();
        getGameAction(keyCode);
    }

    /**
     * Replaces the first occurrence of a one-character marker together with the character before
     * it. For errorText "...continue. *Data", marker "*" and replacement "\t*", the result is
     * "...continue.\t*Data", so findLineBreak starts the note on a new line.
     */
    private static String replaceParam(String text, String marker, String replacement) {
        String replaced;
        try {
            // A marker that is missing (indexOf -1) or sits at position 0 makes the substring
            // bounds negative; the exception is caught and text is returned unchanged.
            String before = text.substring(0, text.indexOf(marker) - 1);
            String after = replacement + text.substring(text.indexOf(marker) + 1, text.length());
            replaced = before + after;
        } catch (Exception e) {
            replaced = text;
        }
        return replaced;
    }

    /**
     * Draws by screenState: 0 splash, 2 country list, 3 tabs, 4 dialog. Exceptions are caught and
     * printed so the repaint loop keeps running.
     */
    protected final void paint(Graphics graphics) {
        // Any exception while drawing is printed rather than thrown.
        try {
            switch (screenState) {
                case 0:
                    graphics.setFont(this.baseFont);
                    graphics.drawImage(splashImage, 0, 0, 0);
                    // The loader frame sits centred 20 px below the middle of the splash.
                    graphics.drawImage(loaderFrames[animFrame], screenWidth / 2, screenHeight / 2 + 20, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 2:
                    // The list draws only after the country labels exist; the banner is drawn over
                    // its top.
                    if (itemLabels != null) {
                        listView.draw(graphics, itemLabels, itemTexts, 0, 10);
                    }
                    graphics.drawImage(languageImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:
                    // The tab screen is cleared to white each frame, since the content, header and
                    // footer are redrawn on top.
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(this.baseFont);
                    // The second tab builds rows from the flat results list: rowState counts the
                    // title, url and description entries, and when it reaches 3 one row is laid
                    // out at lineY.
                    if (tabIndex == 1) {
                        

                        // linkUrl keeps the link of the highlighted row so a pending FIRE can open
                        // it after the loop.
                        String linkUrl = null;
                        int lineY = scrollPosition;
                        int thumbIndex = 0;
                        int rowState = 0;
                        int highlightFlag = 0;
                        String itemTitle = "";
                        String itemLink = null;
                        int rowY = 0;
                        int hasTitle = 0;
                        int hasUrl = 0;
                        int hasDescription = 0;
                        int hasHighlight = 0;
                        if (results != null) {
                            for (int idx = 0; idx < results.length; idx++) {
                                graphics.setFont(baseFont);
                                graphics.setColor(0, 0, 0);
                                if (results[idx][0] != null) {
                                    // A "url" entry only marks that this row has a thumbnail; the
                                    // thumbnails themselves are drawn in order.
                                    if (results[idx][0].equals("url")) {
                                        hasUrl = 1;
                                        rowState++;
                                    }
                                    // The description at index 1 and the link at index 2 are
                                    // skipped, so the leading title, description and link entries
                                    // do not form a visible row.
                                    if (results[idx][0].equals("description") && idx != 1) {

                                        hasDescription = 1;
                                        rowState++;
                                    }
                                    if (results[idx][0].equals("title")) {
                                        itemTitle = results[idx][1];
                                        hasTitle = 1;
                                        // A title at index 0 completes a row at once (rowState 3),
                                        // but its text is not drawn because titles are drawn only
                                        // for idx != 0.
                                        if (idx == 0) {
                                            rowState = 3;
                                        } else {
                                            rowState++;
                                        }
                                    }
                                    if (results[idx][0].equals("link") && idx != 2) {
                                        itemLink = results[idx][1];
                                    }
                                    // The row is drawn at the entry that brings the count to 3,
                                    // which may be the title, url or description.
                                    if (rowState == 3) {
                                        graphics.setFont(boldFont);
                                        if (hasTitle != 0) {
                                            int rowX;
                                            int rowWidth = screenWidth;
                                            // rowWidth equals screenWidth, so rowX is 0 in both
                                            // cases.
                                            if (idx == 0) {
                                                rowX = (screenWidth - rowWidth) / 2;
                                            } else {
                                                rowX = 0;
                                            }
                                            rowY = lineY;
                                            // Each row is rowHeight + 1 px tall, 48 px with the
                                            // default height, the same step the list scrolls by.
                                            int rowH = rowHeight + 1;
                                            // + binds tighter than <<, so this is ((subScrollIndex
                                            // + 1) * 4) + 2: highlighted row 0 matches entry 6,
                                            // row 1 entry 10, row 2 entry 14.
                                            if (idx == (subScrollIndex + 1 << 2) + 2) {
                                                highlightFlag = 1;
                                            }
                                            graphics.setColor(0, 0, 0);
                                            graphics.drawRect(rowX, rowY, rowWidth, rowH);
                                            // The highlight is drawn only while the result list
                                            // has focus and the highlighted row is inside 0 to
                                            // imageCount - 1.
                                            if (subTabIndex == 2 && subScrollIndex < imageCount && subScrollIndex >= 0 && highlightFlag != 0) {

                                                graphics.setColor(255, 246, 176);
                                                graphics.fillRect(rowX, rowY + 1, rowWidth, rowH);
                                                linkUrl = itemLink;
                                                hasHighlight = 1;
                                                highlightFlag = 0;
                                                // The number of visible rows is recounted here to
                                                // decide which scroll arrows to show.
                                                scrollBase = screenHeight - (headerImage.getHeight() + searchImage.getHeight() + footerImage.getHeight());

                                                int visibleSlots = 0;

                                                for (int step = rowHeight; step < scrollBase; step = step + rowHeight) {
                                                    visibleSlots++;
                                                }

                                                // Rows on the last, partly filled window: with 5
                                                // results and 4 visible slots this is 1.
                                                int leftover = imageCount % visibleSlots;

                                                // Only the down arrow shows while the window is at
                                                // the top and more rows exist; only the up arrow
                                                // near the end; both in between.
                                                if (subScrollIndex < visibleSlots && imageCount > visibleSlots && scrollIndex == subScrollIndex) {
                                                    graphics.drawImage(arrowDownImage, screenWidth - 1, screenHeight - footerImage.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
                                                } else if (subScrollIndex >= imageCount - visibleSlots && subScrollIndex <= imageCount - 1 && imageCount > visibleSlots) {
                                                    graphics.drawImage(arrowUpImage, screenWidth - 1, headerImage.getHeight() + searchImage.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
                                                } else if (subScrollIndex >= visibleSlots && subScrollIndex < imageCount - 1 - leftover) {
                                                    graphics.drawImage(arrowDownImage, screenWidth - 1, screenHeight - footerImage.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
                                                    graphics.drawImage(arrowUpImage, screenWidth - 1, headerImage.getHeight() + searchImage.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
                                                }
                                            }

                                            graphics.setColor(0, 0, 0);
                                            int centerOffset = 0;
                                            // One-line titles are centred with one font height,
                                            // wrapped ones with two: with rowHeight 47 and a 14 px
                                            // font the top offset is 16 or 9. A title exactly
                                            // screenWidth - 55 wide keeps offset 0.
                                            if (boldFont.stringWidth(itemTitle) < screenWidth - 55) {
                                                centerOffset = (rowHeight - boldFont.getHeight()) / 2;
                                            } else if (boldFont.stringWidth(itemTitle) > screenWidth - 55) {
                                                centerOffset = (rowHeight - 2 * boldFont.getHeight()) / 2;
                                            }
                                            
                                            // Titles are passed with a trailing space, so
                                            // drawWrappedText always finds a break at the end of
                                            // the last word.
                                            if (idx != 0) {
                                                drawWrappedText(graphics, itemTitle + " ", 2, lineY + centerOffset, boldFont);
                                            }

                                            hasTitle = 0;
                                         }
                                          if (hasUrl != 0) {
                                            // Thumbnails are drawn right-aligned with a 4 px
                                            // margin and centred in the row; thumbIndex only
                                            // advances past images that exist.
                                            if (thumbnails != null) {
                                                if (thumbnails[thumbIndex] != null) {
                                                    int width = thumbnails[thumbIndex].getWidth();
                                                    // Later titles wrap short of the thumbnail column.
                                                    textMargin = imageWidth;
                                                    rowY = lineY + (rowHeight + 1 - thumbnails[thumbIndex].getHeight()) / 2;

                                                    graphics.drawImage(thumbnails[thumbIndex], screenWidth - (width + 4),
                                                            rowY, 0);
                                                    thumbIndex++;
                                                } else {
                                                    // A thumbnail that has not arrived is replaced by
                                                    // the current icon loader frame.
                                                    graphics.drawImage(iconLoaderFrames[animFrame], screenWidth - iconLoaderFrames[0].getWidth(), rowY + 5, 0);
                                                }

                                            }
                                            hasUrl = 0;
                                          }
                                            // The description text itself is not drawn; the entry
                                            // ends the row and moves lineY down one row height.
                                            if (hasDescription != 0) {

                                                graphics.setColor(128, 128, 128);
                                                rowY = lineY;
                                                // The second tab's loader stops once a row with a
                                                // description has been laid out.
                                                animating = false;
                                                lineY = lineY + rowHeight + 1;
                                                hasDescription = 0;

                                            }
                                            rowState = 0;

                                        }
                                    
                                    }
                                
                                }
                                // FIRE on the result list only set scrollPending; the highlighted
                                // link is opened here, once the loop has found which row is
                                // highlighted.
                                if (subTabIndex == 2 && scrollPending) {
                                    if (hasHighlight != 0) {
                                        if (linkUrl != null) {
                                            boolean sent = false;
                                            try {
                                                sent = midlet.platformRequest(linkUrl);
                                                menuOpen = false;
                                                leftSoftKey = 10;
                                                rightSoftKey = 2;
                                            } catch (ConnectionNotFoundException ex) {
                                            }
                                            if (sent) {
                                                thumbnails = null;
                                                results = null;
                                                midlet.notifyDestroyed();
                                                midlet.destroyApp(false);
                                            }
                                        }
                                    }
                                }
                                // The flag is cleared on every paint that has results, so a FIRE
                                // with no highlighted row does nothing later.
                                scrollPending = false;
                            }
                            // While results are loading, the loader is centred in the area between
                            // the search bar and the footer.
                            if (animating) {
                                int loaderY = headerImage.getHeight() + searchImage.getHeight()
                                        + (screenHeight - headerImage.getHeight() - searchImage.getHeight() - footerImage.getHeight()) / 2;
                                graphics.drawImage(loaderFrames[animFrame], screenWidth / 2, loaderY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                        // The grid is painted first, then the selected item's title in the band
                        // just above the footer.
                        if (tabIndex == 0 && resultGrid != null) {
                            int footerTop = screenHeight - footerImage.getHeight();
                            resultGrid.paint(graphics, resultImages);
                            graphics.drawImage(titleBgImage, 0, footerTop, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.setFont(mediumBoldFont);

                            // titles must have an entry for every grid index; a null title simply
                            // leaves the band empty.
                            if (titles[resultGrid.selectedIndex] != null) {
                                graphics.setColor(20, 40, 20);
                                graphics.drawString(titles[resultGrid.selectedIndex], (screenWidth - mediumBoldFont.stringWidth(titles[resultGrid.selectedIndex])) / 2,
                                        footerTop - mediumBoldFont.getHeight() / 2 - titleBgImage.getHeight() / 2, 0);
                            }

                        }
                        // The header and search bar are drawn after the content, so result rows
                        // scrolled above the content area are covered.
                        graphics.drawImage(headerImage, 0, 0, 0);
                        if (tabIndex == 0) {

                            graphics.drawImage(searchImage, 0, headerImage.getHeight(), 0);
                            // After the TextBox returns, form.extra is emptied and a cursor image
                            // is drawn in the search bar until a key clears the flag.
                            if (clearPending) {
                                form.extra = "";
                                graphics.drawImage(cursorImage, 200, headerImage.getHeight() + searchImage.getHeight() / 2, 0);
                            }

                        } else {
                            graphics.drawImage(searchImage, 0, headerImage.getHeight(), 0);

                            if (clearPending) {
                                form.extra = "";
                                graphics.drawImage(cursorImage, 200, headerImage.getHeight() + searchImage.getHeight() / 2, 0);
                            }
                        }

                        // The footer is likewise drawn over anything that runs below the content
                        // area.
                        graphics.drawImage(footerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

                        // The page logo (entry 0 of imageData) is centred in the header space
                        // above the tab buttons.
                        if (pageImages != null) {
                            if (pageImages[0] != null) {
                                graphics.drawImage(pageImages[0], screenWidth / 2, (headerImage.getHeight() - tabActiveImage.getHeight() - pageImages[0].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        // On tab 0 the loader is centred above the title band, on tab 1 in the
                        // whole content area.
                        if (tabIndex == 0) {
                            if (loading) {
                                int loaderY = headerImage.getHeight() + searchImage.getHeight() + (screenHeight - headerImage.getHeight() - searchImage.getHeight() - titleBgImage.getHeight() - footerImage.getHeight()) / 2;
                                graphics.drawImage(loaderFrames[animFrame], screenWidth / 2, loaderY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        } else {
                            if (loading) {
                                int loaderY = headerImage.getHeight() + searchImage.getHeight() + (screenHeight - headerImage.getHeight() - searchImage.getHeight() - footerImage.getHeight()) / 2;
                                graphics.drawImage(loaderFrames[animFrame], screenWidth / 2, loaderY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }

                        graphics.setFont(mediumBoldFont);

                        // A tab title scrolls only while its tab header has focus.
                        boolean firstTabActive = false;
                        boolean secondTabActive = false;
                        if (tabIndex == 0) {

                            graphics.setColor(128, 128, 128);
                            if (tabs != null) {
                                // With two tabs, the first is drawn active and the second
                                // inactive; with one tab, a wider selector image is centred
                                // instead.
                                if (tabs.length > 1) {
                                    graphics.drawImage(tabActiveImage, buttonPositions[0][0], buttonPositions[0][1], 0);
                                } else {
                                    graphics.drawImage(tabSelectorImage, (screenWidth - tabSelectorImage.getWidth()) / 2, buttonPositions[0][1], 0);
                                }
                            }
                            if (tabs != null && tabs.length > 1) {
                                graphics.drawImage(tabInactiveImage, buttonPositions[1][0], buttonPositions[1][1], 0);
                            }
                            if (searchMode == 0) {
                                firstTabActive = true;
                            }
                        } else if (tabIndex == 1) {

                            graphics.setColor(128, 128, 128);
                            graphics.drawImage(tabActiveImage, buttonPositions[1][0], buttonPositions[1][1], 0);
                            graphics.drawImage(tabInactiveImage, buttonPositions[0][0], buttonPositions[0][1], 0);

                            if (searchMode == 0 && subTabIndex == 0) {
                                secondTabActive = true;
                            }
                        }
                        if (tabs != null) {
                            graphics.setColor(0, 0, 0);

                            // Titles are drawn black on the current tab and grey on the other.
                            if (tabs[0][1] != null) {
                                if (tabIndex == 0) {
                                    graphics.setColor(0, 0, 0);
                                } else if (tabIndex == 1) {
                                    graphics.setColor(95, 95, 95);
                                }
                                // titleX centres the title inside its tab image.
                                int titleX;
                                if (tabs.length > 1) {
                                    titleX = buttonPositions[0][0] + (tabInactiveImage.getWidth() - mediumBoldFont.stringWidth(tabs[0][1])) / 2;
                                } else {
                                    titleX = (tabSelectorImage.getWidth() - mediumBoldFont.stringWidth(tabs[0][1])) / 2;
                                }
                                // Both tab titles use the first button's y, so they stay level.
                                int titleY = buttonPositions[0][1] + (tabActiveImage.getHeight() - mediumBoldFont.getHeight()) / 2;

                                int titleWidth = mediumBoldFont.stringWidth(tabs[0][1]);
                                // Clipping to the tab image less 10 px on each side keeps long
                                // titles inside the button.
                                if (tabs.length > 1) {
                                    graphics.setClip(buttonPositions[0][0] + 10, buttonPositions[0][1] + 7, tabActiveImage.getWidth() - 20, mediumBoldFont.getHeight());
                                } else {
                                    graphics.setClip(buttonPositions[0][0] + 10, buttonPositions[0][1] + 7, tabSelectorImage.getWidth() - 20, mediumBoldFont.getHeight());
                                }
                                // With focus on the header, a title wider than the clip scrolls 2
                                // px per frame.
                                if (firstTabActive) {
                                    // long titles scroll while the tab is focused
                                    if (tabs.length > 1 && titleWidth > tabActiveImage.getWidth() - 20) {
                                        // With a 150 px title the offset climbs from 0 to 150,
                                        // then jumps to -153 so the title slides back in from the
                                        // right.
                                        if (textScroll < titleWidth) {
                                            textScroll = textScroll + 2;
                                        } else {
                                            textScroll = -3 - titleWidth;
                                        }
                                    }
                                    graphics.drawString(tabs[0][1], titleX - textScroll, titleY - 3, 0);
                                    
                                } else {
                                    // Without focus, a long title is pinned to the clip's left
                                    // edge so its start stays readable; a short one stays centred.
                                    if (tabs.length > 1) {
                                        if (titleWidth > tabActiveImage.getWidth() - 20) {
                                            graphics.drawString(tabs[0][1], buttonPositions[0][0] + 10, titleY - 3, 0);
                                        } else {
                                            graphics.drawString(tabs[0][1], titleX, titleY - 3, 0);
                                        }
                                    } else {
                                        if (titleWidth > tabSelectorImage.getWidth() - 20) {
                                            graphics.drawString(tabs[0][1], buttonPositions[0][0] + 10, titleY - 3, 0);
                                        } else {
                                            graphics.drawString(tabs[0][1], titleX, titleY - 3, 0);
                                        }
                                    }
                                }

                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }

                        // The second tab's title works the same way but scrolls 3 px per frame.
                        if (tabs.length > 1) {
                            if (tabIndex == 0) {
                                graphics.setColor(95, 95, 95);
                            } else if (tabIndex == 1) {
                                graphics.setColor(0, 0, 0);
                            }

                            if (tabs[1][1] != null) {

                                int secondX = buttonPositions[1][0] + (tabInactiveImage.getWidth() - mediumBoldFont.stringWidth(tabs[1][1])) / 2;
                                int secondY = buttonPositions[0][1] + (tabActiveImage.getHeight() - mediumBoldFont.getHeight()) / 2;
                                int secondWidth = mediumBoldFont.stringWidth(tabs[1][1]);
                                graphics.setClip(buttonPositions[1][0] + 10, buttonPositions[1][1] + 7, tabActiveImage.getWidth() - 20, mediumBoldFont.getHeight());
                                // This shares textScroll with the first tab; only one tab header
                                // has focus at a time.
                                if (secondTabActive) {
                                    if (secondWidth > tabActiveImage.getWidth() - 20) {
                                        if (textScroll < secondWidth) {
                                            textScroll = textScroll + 3;
                                        } else {
                                            textScroll = -3 - secondWidth;
                                        }
                                    }
                                    graphics.drawString(tabs[1][1], secondX - textScroll, secondY - 3, 0);
                                    
                                } else {
                                    if (secondWidth > tabActiveImage.getWidth() - 20) {
                                        graphics.drawString(tabs[1][1], buttonPositions[1][0] + 10, secondY - 3, 0);
                                    } else {
                                        graphics.drawString(tabs[1][1], secondX, secondY - 3, 0);
                                    }
                                }

                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                        }
                    }
						// The cursor image marks the focused tab header, centred horizontally and
						// starting halfway down the button.
						if (tabIndex == 0) {

							if (this.searchMode == 0) {
								graphics.setColor(249, 210, 46);
								if (tabs != null) {
									if (tabs.length > 1) {
										graphics.drawImage(
												cursorImage,
												buttonPositions[0][0]
														+ (tabActiveImage
																.getWidth() - cursorImage
																.getWidth()) / 2,
												buttonPositions[0][1]
														+ tabActiveImage
																.getHeight()
														/ 2, 0);

									} else {
										graphics.drawImage(
												cursorImage,
												buttonPositions[0][0]
														+ (tabSelectorImage
																.getWidth() - cursorImage
																.getWidth()) / 2,
												buttonPositions[0][1]
														+ tabSelectorImage
																.getHeight()
														/ 2, 0);
									}
								}
							}
						} else if (tabIndex == 1) {
							if (this.searchMode == 0 && subTabIndex == 0) {
								graphics.setColor(249, 210, 46);
								graphics.drawImage(
										cursorImage,
										buttonPositions[1][0]
												+ (tabActiveImage.getWidth() - cursorImage
														.getWidth()) / 2,
										buttonPositions[1][1]
												+ tabActiveImage.getHeight()
												/ 2, 0);

							}
						}
						// Page arrows show only when there are more images than one page of
						// gridRows * gridColumns.
						if (tabIndex == 0) {
							if (resultImages != null) {
								// For 4x3 with 20 images: firstIndex 0 draws a down arrow,
								// firstIndex 4 has 4 + 12 < 20 so it draws both arrows, and
								// firstIndex 8 draws only the up arrow.
								if (gridRows * gridColumns < resultImages.length) {
									if (resultGrid != null) {
										// Only firstIndex values 0, gridColumns and 2 *
										// gridColumns draw arrows; any other offset draws none.
										if (resultGrid.firstIndex == 0) {

											graphics.drawImage(
													arrowDownImage,
													screenWidth - arrowDownImage.getWidth() - 2,
													screenHeight - footerImage.getHeight() - titleBgImage.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);

										}

										else if (resultGrid.firstIndex == gridColumns) {
											if (resultGrid.firstIndex + gridRows * gridColumns < resultImages.length) {
												graphics.drawImage(
														arrowUpImage,
														screenWidth - arrowUpImage.getWidth() - 2,
														headerImage.getHeight() + searchImage.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
														
												graphics.drawImage(
														arrowDownImage,
														screenWidth - arrowDownImage.getWidth() - 2,
														screenHeight - footerImage.getHeight() - titleBgImage.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);

											} else {
												graphics.drawImage(
														arrowUpImage,
														screenWidth - arrowUpImage.getWidth() - 2,
														headerImage.getHeight() + searchImage.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
												
											}
										}

										else if (resultGrid.firstIndex == 2 * gridColumns) {
											graphics.drawImage(
													arrowUpImage,
													screenWidth - arrowUpImage.getWidth() - 2, headerImage.getHeight()
															+ searchImage.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
										}

									}
								}
							}
						}

						// A rounded yellow box marks Previous (mode 3) at the left or Next (mode
						// 4) at the right, sized to its label in the bold font.
						if (tabIndex == 0) {
							int bottomY = screenHeight - footerImage.getHeight();
							graphics.setFont(this.baseFont);
							graphics.setColor(249, 210, 46);

							if (searchMode == 3) {
								graphics.fillRoundRect(4, bottomY - footerImage.getHeight() + 9,
										boldFont.stringWidth("< " + buttonLabels[8][1]) + 2, boldFont.getHeight() + 2,
										5, 5);

							}

							else if (searchMode == 4) {
								// The Next box is right-aligned 5 px from the edge so it lines up
								// under the label's text.
								graphics.fillRoundRect(
										screenWidth - 5
												- boldFont.stringWidth(buttonLabels[9][1] + " >")
												- 1,
										bottomY - footerImage.getHeight() + 9,
										boldFont.stringWidth(buttonLabels[9][1] + " >") + 2,
										boldFont.getHeight() + 2, 5, 5);

							}
							if (resultGrid != null) {

								if (resultGrid.lastIndex < resultGrid.itemCount - 1) {
									graphics.setColor(0, 0, 0);

								}
								if (resultGrid.firstIndex > 0) {
									graphics.setColor(0, 0, 0);
									

								}
							}
							
						}
						// The footer is drawn again here, after the paging boxes.
						graphics.setFont(this.baseFont);
						
						graphics.drawImage(footerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

						// The search field is drawn only once the grid exists, and on tab 1 only
						// once results exist.
						if (resultGrid != null) {
							if (tabIndex == 0) {

								form.draw(graphics, 24, headerImage.getHeight() + 7, 145);
								
							} else {
								if (results != null) {

									form.draw(graphics, 24, headerImage.getHeight() + 7, 145);
								}
							}
						}

						int count;
						
						// The menu panel is anchored to the bottom and lists menuEntries.length -
						// 1 rows, 25 px apart, starting 5 px below the panel's top.
						if (menuOpen) {
							int menuY;
							if (tabIndex == 1) {
								graphics.drawImage(optionsImage, 0, screenHeight + 3, Graphics.BOTTOM | Graphics.LEFT);
								count = menuEntries.length - 1;

								menuY = screenHeight - optionsImage.getHeight() + 5;

							} else {
								graphics.drawImage(optionsImage, 0, screenHeight + 3, Graphics.BOTTOM | Graphics.LEFT);
								count = menuEntries.length - 1;
								menuY = screenHeight - optionsImage.getHeight() + 5;
							}

							if (menuEntries != null) {
								graphics.setFont(this.baseFont);
								// The row index here is the same one menuIndex counts, which
								// handlePendingAction turns into a position.
								for (int row = 0; row < count; row++) {
									highlighted = false;
									// The greyed rows are those whose positions refuse to run
									// during a request: rows 0, 2 and 3 on tab 1 (positions 0, 2,
									// 3) and rows 1 and 2 on tab 0 (positions 2, 3).
									if (tabIndex == 1 && (row == 0 || row == 2 || row == 3)) {
										highlighted = true;
									} else if (tabIndex == 0 && (row == 1 || row == 2)) {
										highlighted = true;
									}

									// The highlighted row gets the selector image and black text,
									// or grey if it cannot run now; other rows are white or grey.
									if (row == this.menuIndex) {
										graphics.drawImage(optionSelectorImage, 0, menuY, 0);
										if (requestInFlight && highlighted) {

											graphics.setColor(128, 128, 128);
											highlighted = false;
										} else {

											graphics.setColor(0, 0, 0);

										}
										// Tab 1's first row shows tabLabel and its other rows show
										// the entry one above, so row r displays menuEntries[r -
										// 1].
										int textWidth;
										if (tabIndex == 1) {
											if (row == 0) {
												textWidth = this.baseFont.stringWidth(tabLabel);
											} else {
												textWidth = this.baseFont.stringWidth(menuEntries[row - 1][0]);
											}
										} else {
											textWidth = this.baseFont.stringWidth(menuEntries[row][0]);
										}
										// A highlighted label wider than the selector scrolls 1 px
										// per frame, then restarts at -(width - 17).
										if (textWidth > optionSelectorImage.getWidth() - 5) {
											if (labelScroll < textWidth) {
												labelScroll = labelScroll + 1;
											} else {
												labelScroll = -(textWidth - 17);
											}
										}
										// Text is clipped 3 px inside the panel on each side.
										if (tabIndex == 1) {
											graphics.setClip(3, menuY, this.optionsImage.getWidth() - 6,
													this.baseFont.getHeight());
											if (row == 0) {
												graphics.drawString(tabLabel, -labelScroll, menuY, 0);
											} else {
												graphics.drawString(menuEntries[row - 1][0], -labelScroll, menuY, 0);
											}
										} else {
											graphics.setClip(3, menuY, this.optionsImage.getWidth() - 6,
													this.baseFont.getHeight());
											graphics.drawString(menuEntries[row][0], -labelScroll, menuY, 0);
										}

										graphics.setClip(0, 0, screenWidth, screenHeight);

									} else {
										if (requestInFlight && highlighted) {

											graphics.setColor(128, 128, 128);
											highlighted = false;
										} else {

											graphics.setColor(255, 255, 255);

										}
										if (tabIndex == 1) {
											graphics.setClip(3, menuY, this.optionsImage.getWidth() - 6,
													this.baseFont.getHeight());
											if (row == 0) {
												graphics.drawString(tabLabel, 3, menuY, 0);
											} else {
												graphics.drawString(menuEntries[row - 1][0], 3, menuY, 0);
											}

										} else {
											graphics.setClip(3, menuY, this.optionsImage.getWidth() - 6,
													this.baseFont.getHeight());
											graphics.drawString(menuEntries[row][0], 3, menuY, 0);
										}

										graphics.setClip(0, 0, screenWidth, screenHeight);

									}
									menuY += 25;
								}
							}
						}
					
                    break;
                // The dialog: grey background, the alert image centred vertically, the message
                // wrapped inside it and one or two buttons below.
                case 4:
                    int alertX = (screenWidth - alertImage.getWidth()) / 2;
                    // The alert is centred at half the screen height, so (screenHeight +
                    // alertHeight) / 2 is its bottom edge and the buttons sit 30 px above it.
                    int buttonY = -30 + (screenHeight + alertImage.getHeight()) / 2;
                    graphics.setFont(this.baseFont);
                    graphics.setColor(147, 149, 152);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    
                    graphics.drawImage(alertImage, alertX, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    // The first "*" in the message starts a new line, so the data charges note in
                    // the update prompt sits on its own line.
                    String message = replaceParam(errorText, "*", "\t*");


                    Font font = this.baseFont;
                    // Lines are drawn only between y 80 and 80 plus six font heights after
                    // subtracting textOffset; the DOWN key uses the same top of 80.
                    int bottomLimit = 80 + 6 * this.baseFont.getHeight();
                    int topLimit = 80;
                    int textLeft = alertX + 15;

                    try {
                        String rest = message;
                        int lineY = topLimit + 2;
                        while (true) {
                            // Wrap width is the screen less twice textLeft and 5 px; for a 220 px
                            // alert on 240 px, alertX is 10, textLeft 25 and the width 185.
                            int breakAt = findLineBreak(rest, font, screenWidth - ((textLeft << 1) + 5));

                            int startOffset = 0;
                            // A space left at the start of a line by the previous break is not
                            // drawn.
                            if (rest.charAt(0) == ' ') {
                                startOffset = 1;
                            }

                            String line;
                            // findLineBreak returns 0 when the rest of the text has no break
                            // point, so it is drawn whole as the last line.
                            if (breakAt == 0) {
                                line = rest.substring(startOffset, rest.length());
                            } else {
                                line = rest.substring(startOffset, breakAt);
                            }
                            // only lines inside the scrolled message window are drawn
                            if (lineY - textOffset >= topLimit && lineY - textOffset <= bottomLimit) {
                                graphics.drawString(line, screenWidth / 2, lineY - textOffset, Graphics.TOP | Graphics.HCENTER);
                            }
                            lineY += font.getHeight();
                            // The loop ends after the line with no break point; every other pass
                            // drops the drawn text from rest.
                            if (breakAt == 0) {
                                break;
                            }
                            rest = rest.substring(breakAt, rest.length());
                        }

                        // textHeight is the y below the last line, which the DOWN key compares
                        // with the window size.
                        textHeight = lineY;
                        // On the first paint of a message taller than eight lines, one arrow flag
                        // is turned on; textPending stops this from repeating.
                        if (textHeight > topLimit + 8 * baseFont.getHeight() && textPending) {
                            showUpArrow = true;
                            showDownArrow = false;
                            textPending = false;
                        }
                    } catch (Exception e) {
                    }

                    // The arrows are drawn at fixed heights of 75 and 210 near the alert's right
                    // edge.
                    if(showDownArrow){
                        graphics.drawImage(arrowUpImage,alertX+ alertImage.getWidth()-15 ,75, 0);
                    }
                    if(showUpArrow){
                        graphics.drawImage(arrowDownImage,alertX+alertImage.getWidth()-15, 210, 0);
                    }
                    // With two buttons, the left sits just left of centre and the right just right
                    // of centre; the focused one uses the focus image.
                    if (leftSoftKey != -1 && rightSoftKey != -1) {
                        if (selectedSoftKey == 0) {
                            graphics.drawImage(buttonFocusImage, screenWidth / 2 - 5, buttonY, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            graphics.drawImage(buttonImage, screenWidth / 2 - 5, buttonY, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        graphics.drawString(buttonLabels[leftSoftKey][1],
                                -5 + (-buttonFocusImage.getWidth() + this.baseFont.stringWidth(buttonLabels[leftSoftKey][1])) / 2 + screenWidth / 2,
                                buttonY - buttonFocusImage.getHeight() / 2 + this.baseFont.getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);
                        if (selectedSoftKey == 1) {
                            graphics.drawImage(buttonFocusImage, screenWidth / 2 + 5, buttonY, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            graphics.drawImage(buttonImage, screenWidth / 2 + 5, buttonY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        graphics.drawString(buttonLabels[rightSoftKey][1],
                                5 + (buttonFocusImage.getWidth() - this.baseFont.stringWidth(buttonLabels[rightSoftKey][1])) / 2 + screenWidth / 2,
                                buttonY - buttonFocusImage.getHeight() / 2 + this.baseFont.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // With one button, it is centred and always uses the focus image.
                    if (leftSoftKey != -1 && rightSoftKey == -1) {
                        graphics.drawImage(buttonFocusImage, screenWidth / 2, buttonY, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString(buttonLabels[leftSoftKey][1], screenWidth / 2,
                                -buttonFocusImage.getHeight() / 2 + this.baseFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    if (leftSoftKey == -1 && rightSoftKey != -1) {
                        graphics.drawImage(buttonFocusImage, screenWidth / 2, buttonY, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString(buttonLabels[rightSoftKey][1], screenWidth / 2,
                                buttonY - buttonFocusImage.getHeight() / 2 + this.baseFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    break;
                    
            }
            // Soft key labels for states 2 and 3: leftSoftKey on the left, rightSoftKey on the
            // right, -1 for none.
            if (screenState != 0 && screenState != 4) {
                graphics.setFont(this.baseFont);
                graphics.setColor(255, 255, 255);
                if (leftSoftKey != -1) {

                    graphics.drawString(buttonLabels[leftSoftKey][1], 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (rightSoftKey != -1) {
                    graphics.drawString(buttonLabels[rightSoftKey][1], screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws text wrapped to the screen width less textMargin and returns the y below the last
     * line. In bold, at most maxLines lines are drawn and a cut second line ends in "..".
     */
    private int drawWrappedText(Graphics graphics, String text, int indent, int y, Font font) {
        graphics.setFont(font);
        int lineY = y;
        int lineCount = 1;
        // The plain-font counter starts from the field's value on entry, while the bold counter
        // lineIndex restarts at 0 for every call.
        int savedLineIndex = lineIndex;
        lineIndex = 0;
        int remaining = 1;
        try {
            // An extra space is appended so the last word always has a space after it to break on.
            String rest = text + " ";
            while (remaining != 0) {
                int maxWidth = 0;

                // Outside the dialog the width depends on the font and line; in the dialog
                // maxWidth stays 0.
                if (screenState != 4) {

                    if (font == boldFont) {

                        // The last allowed bold line is 3 px narrower to leave room for "..", and
                        // the loop ends after it: with textMargin 50 on a 240 px screen the lines
                        // are 185 and 182 px wide.
                        if (lineIndex == maxLines - 1) {
                            maxWidth = screenWidth - (textMargin + 8);
                            remaining = 0;
                        } else {
                            maxWidth = screenWidth - (textMargin + 5);
                        }
                    } else if (savedLineIndex == ellipsisMode) {
                        // At the ellipsis line the width drops by 10 px and no further lines are
                        // drawn.
                        maxWidth = screenWidth - (textMargin + 10);
                        remaining = 0;
                    } else {
                        maxWidth = screenWidth - (textMargin + 5);
                    }

                }


                // For "Hi " plus the appended space, findLineBreak returns 3; "Hi " is drawn and
                // the rest becomes empty, which returns 0 on the next pass and ends the loop.
                int breakAt = findLineBreak(rest, font, maxWidth);
                String remainder = null;
                String line;
                // A 0 break means nothing is left to break, so the method returns without drawing.
                if (breakAt == 0) {

                    line = rest;
                } else {

                    int startOffset = 0;
                    if (rest.charAt(0) == ' ') {
                        startOffset = 1;
                    }
                    line = rest.substring(startOffset, breakAt);

                    // remainder is the rest of the text less its last character, used to tell
                    // whether this line holds everything that remains.
                    remainder = rest.substring(startOffset, rest.length() - 1);
                }

                // A zero break returns the current y without drawing a line.
                if (breakAt == 0) {
                    return lineY;
                }
                
                if (screenState != 4) {
                    if (font == boldFont) {
                        // ".." is added on the last allowed bold line only when text remains after
                        // it.
                        if (lineIndex == maxLines - 1 && !line.equals(remainder)) {
                            graphics.drawString(line + "..", 2, lineY, 0);
                        } else {
                            graphics.drawString(line, 2, lineY, 0);
                        }
                    } else if (savedLineIndex == ellipsisMode && font.stringWidth(text) > maxWidth * lineCount + 10) {
                        // A plain-font text cut at the ellipsis line ends in "..." when its full
                        // width exceeds what the lines drawn so far could hold.
                        graphics.drawString(line + "...", 2, lineY, 0);
                    } else {
                        graphics.drawString(line, 2, lineY, 0);
                    }

                } else {
                    graphics.drawString(line, screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                }
                // Bold text advances lineIndex and plain text advances the local counter, so each
                // font has its own line limit.
                lineCount++;
                if (font == baseFont) {
                    savedLineIndex++;
                } else {
                    lineIndex++;
                }
                // Lines overlap a little: the next line starts one font height less 4 px lower, or
                // less 3 px once the line limit is reached.
                if (lineIndex == maxLines) {
                    lineY = lineY + font.getHeight() - 3;
                } else {
                    lineY = lineY + font.getHeight() - 4;
                }

                // The space at the break is skipped so the next line does not start with it.
                if (rest.charAt(breakAt) == ' ') {
                    breakAt++;
                }
                rest = rest.substring(breakAt, rest.length());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lineY;
    }

    /**
     * Sums character widths until maxWidth is reached and returns where the line should end: at a
     * newline, just after a tab, at the last space, or two characters back when no space was seen.
     */
    private static int findLineBreak(String text, Font font, int maxWidth) {
        int pos = 0;
        int width = 0;
        int lastSpace = 0;
        // A maxWidth of 0 or less skips the loop, and with no space seen the result is -2.
        while (width < maxWidth) {
            // Text that ends before the width is reached returns its last space; text with no
            // space returns 0, the value callers read as "no break".
            if (text.length() <= pos) {
                return lastSpace;
            }
            // A newline at position 0 is not a break, so a line that begins with one does not end
            // up empty.
            if (text.charAt(pos) == '\n' && pos != 0) {
                return pos;
            }
            // A tab ends the line after itself; replaceParam inserts one so a marked note starts
            // on a new line.
            if (text.charAt(pos) == '\t' && pos != 0) {
                return pos + 1;

            }

            // A space at position 0 is recorded as 0, the same as "no space".
            if (text.charAt(pos) == ' ') {
                lastSpace = pos;
            }
            width += font.charWidth(text.charAt(pos));
            pos++;
        }
        // With no space, the line ends two characters before the one that crossed the width.
        if (lastSpace == 0) {
            lastSpace = pos - 2;
        }
        return lastSpace;
    }

    /**
     * Loops until running is false: each pass sleeps 10 ms, runs the garbage collector and asks
     * for a repaint, and every fourth pass moves animFrame on.
     */
    public final void run() {
        while (running) {
            try {
                // The frame advances every 4 passes, so at least 40 ms per frame and at least 320
                // ms for the full 8-frame cycle.
                if (this.frameTicks >= 4) {
                    animFrame++;
                    this.frameTicks = 0;
                    if (animFrame > 7) {
                        animFrame = 0;
                    }
                }
                this.frameTicks++;

                // An interrupt only shortens this pass; the loop carries on.
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // The collector runs on every pass, as onDataReady does before decoding images.
            System.gc();
            repaint();
        }

    }

    /**
     * Opens the dialog for a message code: it saves the current state and soft keys for the FIRE
     * key to restore, takes the text from errorMessages, and picks the buttons.
     */
    public final void setScreen(byte code) {
        
        // While a dialog is showing, a new message is dropped, so the saved state and soft keys
        // still belong to the screen under the first dialog.
        if (screenState == 4) {
            return;
        }
        // previousState and the saved soft keys are what FIRE puts back after the dialog's action.
        previousState = screenState;
        selectedSoftKey = 0;
        savedLeftSoftKey = leftSoftKey;
        savedRightSoftKey = rightSoftKey;
        messageCode = code;
        // Codes 0 to 27 select an errorMessages row; 28 uses pendingMessage instead.
        if (code < 28 && code >= 0) {

            errorText = errorMessages[code][1];
        }

        // Most codes show only OK; code 3 shows Exit and marks the exit as confirmed; 23 offers
        // Yes; 25 and 26 offer No and Yes.
        switch (code) {

            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                leftSoftKey = -1;
                rightSoftKey = 7;
                break;
            // With exitRequested set, Exit on this dialog ends the application without asking
            // first.
            case 3:
                leftSoftKey = -1;
                rightSoftKey = 2;
                exitRequested = true;
                break;
            case 21:
                pendingMessage = "";
                leftSoftKey = -1;
                rightSoftKey = 7;
                break;
            case 22:
                rightSoftKey = 7;
                leftSoftKey = -1;
                break;
            case 23:
                leftSoftKey = -1;
                rightSoftKey = 3;

                break;

            case 24:

                rightSoftKey = 7;
                leftSoftKey = -1;
                break;

            // Code 25 is the exit question and 26 the update check; left is No (4) and right is
            // Yes (3).
            case 25:
                leftSoftKey = 4;
                rightSoftKey = 3;
                break;
            case 26:
                leftSoftKey = 4;
                rightSoftKey = 3;
                break;
            case 27:
                errorText = errorMessages[27][1];
                leftSoftKey = -1;
                rightSoftKey = 2;
                exitRequested = true;
                break;
            // Code 28 shows pendingMessage with OK and opens the dialog itself, since the range
            // check below stops at 27.
            case 28:
                errorText = pendingMessage;
                leftSoftKey = -1;
                rightSoftKey = 7;
                showUpArrow = false;
                showDownArrow = false;
                textPending = true;
                screenState = 4;

                break;

            // Codes outside 0 to 28 set the internal error text and Exit, but screenState is not
            // changed, so no dialog opens.
            default:
                errorText = errorMessages[21][1];
                leftSoftKey = -1;
                rightSoftKey = 2;

                exitRequested = true;
                break;

        }
        // During the splash there is no screen to return to, so every message offers only Exit and
        // exits directly.
        if (screenState == 0) {
            leftSoftKey = -1;
            rightSoftKey = 2;
            exitRequested = true;
        }
        // For example, setScreen(25) from the tab screen with Menu and Exit saves state 3 and keys
        // 10 and 2, shows the exit question with No and Yes, and switches to state 4.
        if (code < 28 && code >= 0) {

            showUpArrow = false;
            showDownArrow = false;
            textPending = true;
            screenState = 4;
        }

    }

    /**
     * Returns from the search TextBox: its text replaces the search field's text, clearPending is
     * set and the canvas is shown again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The command is identified by its label, so it must match the label showSearchBox gave
        // it.
        if (command.getLabel().equals(buttonLabels[7][1])) {
            this.form.text = this.searchBox.getString();
            // clearPending keeps the next keys from reaching the search field until a navigation
            // key clears it.
            clearPending = true;
            this.midlet.display.setCurrent(this);
        }
    }
}
