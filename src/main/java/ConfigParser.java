import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Parses one XML feed per instance, all during construction. Results go into static fields of
 * SearchCanvas and fields of the passed instance. Any exception is printed and swallowed, so a
 * broken feed can leave those fields partly updated.
 */
public final class ConfigParser{
	/** Holds a reference to the main class */
	private SearchCanvas canvas;
	
	/** 
	 * Creates a new instance of ConfigParser
	 * @canvas holds a reference to the main class
	 * @input is a stream containing the XML document
	 * @type 0 for the languages feed, 1 for the config feed, 2 for the popular feed
	 */
	public ConfigParser(final SearchCanvas canvas, final InputStream input, final byte type){		
		this.canvas = canvas;
		// A type other than 0, 1 or 2 parses nothing. The stream is never closed here.
		switch(type){
			case 0:	this.parseLanguages(input);	break;
			case 1:	this.parseConfig(input);	break;
			case 2:	this.parseFeed(input);		break;
		}		
	}
	
	/**
	 * Section flags are set on a start tag and cleared on the matching end tag. Text is routed by
	 * the flags plus the last start tag name, which stays set after its own end tag.
	 */
	private void parseConfig(final InputStream input){
		try {
			// temp data structures for parsing content
			final Vector errorTexts=new Vector();
			final Vector buttonTexts=new Vector();
			final Vector optionTexts=new Vector();
			final Vector sizes=new Vector();
			final Vector linkTitles=new Vector();
			final Vector tabOptions=new Vector();
			final Vector linkUrls=new Vector();
			
			// get parser
			final InputStreamReader in= new InputStreamReader(input, "UTF-8");
			final ParserContext parser= new ParserContext( in);
			
			// parse
			Tag t=parser.next();
			
			// temp variables
			String currentStartTag=null;
			String currentText=null;
			
			// flags that indicate we've entered a new section
			boolean isSizeSection=false;
			boolean isConfigValid=false;
			boolean isContentVersionSection=false;
			boolean isLinkSection=false;
			boolean isTabSection=false;
			boolean isSearchSection=false;
			boolean isOptionSection=false;
			boolean isErrorSection=false;
			boolean isButtonSection=false;
			boolean isTodaySection=false;
			
			// if the first token is text, it is an error message and we should stop here
			if (t.kind()== 128){
				// A feed whose first token is text is taken as an error message. Nothing else is
				// changed, and refreshNeeded is left as it was because the return skips the final
				// reset.
				SearchCanvas.errorText=t.text();
				return;
			}
			// main loop (while not end of doc)
			while ( t.kind()!= 8){
				
				// IF tag is a START tag
				if ( t.kind()== 64){
					// save tag name
					currentStartTag=t.name();
					
					// which section have we entered into? (if any)
					if (currentStartTag.equals("Sizes"))					isSizeSection=true;
					if (currentStartTag.equals("Link"))						isLinkSection=true;
					if (currentStartTag.equals("Tab"))						isTabSection=true;
					if (currentStartTag.equals("TodayOption"))				isTodaySection=true;
					if (currentStartTag.equals("Option"))					isOptionSection=true;
					if (currentStartTag.equals("SearchBox"))				isSearchSection=true;
					if (currentStartTag.equals("Errors"))					isErrorSection=true;
					if (currentStartTag.equals("Buttons"))					isButtonSection=true;
					if (currentStartTag.equals("ClientVersion"))			isContentVersionSection=true;
					
					// if context is version section, then grab attributes
					if (isContentVersionSection){
						// This flag is cleared after the first text node rather than on the end
						// tag. Any start tag before that text is checked for updateUrl too.
						final Attribute url=t.attribute("updateUrl");
						if (url!=null){
							SearchCanvas.updateUrl=url.value();
						}					
					}
					
					// if context is error section, then grab attributes
					if (isErrorSection){
						// The code attribute is pushed here and its text at the text node, so the
						// list alternates key, text. A code with no text, or text with no code,
						// shifts every later pair.
						final Attribute code=t.attribute("code");
						if (code!=null){
							errorTexts.addElement( code.value());
						}					
					}
					
					// if context is button section, then grab attributes
					if (isButtonSection){
						final Attribute code=t.attribute("code");
						if (code!=null){
							buttonTexts.addElement( code.value());
						}					
					}
					
					// IF dealing with size section THEN we should save tag name
					if (isSizeSection){
						// get the name attribute
						final Attribute name=t.attribute("name");
						
						// IF this tag has an attribute called "name" AND its value is the same
						//    as what the app uses for screen size
						//    THEN save its url
						if ((name!=null) && (name.value().equals( SearchCanvas.sizeName))){
							// grab the url		
							sizes.addElement( t.attribute("url").value());
						}
					}
					
				// otherwise, if tag is a text node
				} else if (t.kind()==128){
					// grab text
					currentText=t.text();
	   		
					if (currentStartTag.equals("UpdateFreqDays")){
						// A non-numeric value throws, and the catch then skips everything stored
						// after the loop.
						canvas.configCacheDays=Integer.parseInt(currentText);
					}
					
					// Titles and urls go to separate lists and are matched only by position. A
					// Link missing either one misaligns the rest.
					if (isLinkSection){ 
						if (currentStartTag.equals("Title")){
							linkTitles.addElement(currentText);
						} else if (currentStartTag.equals("Url")){
							linkUrls.addElement(currentText);
						}
					}
					if (isSearchSection){
						if (currentStartTag.equals("Title")){
							SearchCanvas.searchTitle=currentText;
						} else if (currentStartTag.equals("Url")){
							SearchCanvas.platformUrlPrefix=currentText;
						}
					}
					if (currentStartTag.equals("PubVersion")){
						SearchCanvas.configVersion=currentText;
					}
					// grab error messages and button labels
					if (isErrorSection){
						errorTexts.addElement( currentText);
					}
					if (isButtonSection){
						buttonTexts.addElement( currentText);
					}
					
					// remember that the config version was reported as valid
					if (currentStartTag.equals("Code") && !isContentVersionSection && currentText.equals("CONFIG_VERSION_VALID")){
						// The Code must come before the Msg in the feed. A Msg that arrives
						// earlier has no effect.
						isConfigValid=true;
					}
					if (isConfigValid && currentStartTag.equals("Msg")){
						SearchCanvas.loading=false;
						// if we tried to refresh, drop the user at the results screen
						if (SearchCanvas.refreshNeeded){
							// The results screen is shown only when a refresh was pending. The
							// flag is cleared either way.
							canvas.setScreen((byte)24);
						}
						SearchCanvas.refreshNeeded=false;
					}
					
					// show an error if the client's version is out of date
					if (isContentVersionSection){
						final String clientVersion=canvas.midlet.getAppProperty("MIDlet-Version");
						// Any difference from the MIDlet-Version property switches screens, not
						// only an older version.
						if (!clientVersion.equals( currentText)){
							canvas.setScreen( (byte)23);
						}
						// Only the first text node inside ClientVersion is compared.
						isContentVersionSection=false;
					}
					
				// otherwise, if tag is END tag
				} else if (t.kind()==16){
					
					// did we leave a section
					if (t.name().equals("Sizes"))					isSizeSection=false;
					if (t.name().equals("Link"))					isLinkSection=false;
					if (t.name().equals("Tab"))						isTabSection=false;
					if (t.name().equals("Option"))					isOptionSection=false;
					if (t.name().equals("SearchBox"))				isSearchSection=false;
					if (t.name().equals("Errors"))					isErrorSection=false;
					if (t.name().equals("Buttons"))					isButtonSection=false;
										
					// luckily we were saving the text. Stash it.
					if (isTabSection){
						if (t.name().equals("UpdateFreqSec") || isTodaySection){
							if (isTodaySection){
								if (t.name().equals("Title")){
									SearchCanvas.tabLabel=currentText;
								} else if (t.name().equals("Url")){
									
								}
							} else {
								// A missing or non-numeric value throws here and ends the parse.
								SearchCanvas.refreshIntervalSeconds=Integer.parseInt(currentText);
							}
						} else {
							// Every other end tag inside a Tab adds one entry. The table below
							// expects three per tab.
							tabOptions.addElement( currentText);
						}
					}
					// Cleared after the stash, so the TodayOption end tag itself adds no tab entry.
					if (t.name().equals("TodayOption"))				isTodaySection=false;
					// The Option end tag itself adds nothing, since its flag was already cleared.
					// Each inner end tag adds one value, two per menu entry.
					if (isOptionSection){ optionTexts.addElement( currentText); }				
					
					// This reset means an end tag with no text of its own adds null rather than
					// the previous text. After copying, that null becomes the string "null".
					currentText=null;
				} // END loop over tokens
				
				t = parser.next();
			}
						
			// When screenState is 4, nothing collected is stored and lastRefreshTime is left
			// unchanged.
			if (SearchCanvas.screenState == 4){
				return;
			}

			// record time when config was downloaded
			SearchCanvas.lastRefreshTime=System.currentTimeMillis();	
			
			// set error messages if necessary
			Enumeration enumeration=errorTexts.elements();
			while( enumeration.hasMoreElements()){
				final String key=String.valueOf( enumeration.nextElement());
				final int index=indexOfKey(key,SearchCanvas.errorMessages);
				if (index != -1){
					// A trailing space is appended to each error message. A key that is not found
					// does not consume its text, so that text is then looked up as a key.
					SearchCanvas.errorMessages[index][1]=String.valueOf( enumeration.nextElement())+" ";
				}
			}
			
			// set button labels if necessary
			enumeration=buttonTexts.elements();
			while( enumeration.hasMoreElements()){
				final String key=String.valueOf( enumeration.nextElement());
				final int index=indexOfKey(key,SearchCanvas.buttonLabels);
				if (index != -1){
					SearchCanvas.buttonLabels[index][1]=String.valueOf(enumeration.nextElement());
				}
			}
			
			// use parser results to set menu
			int i=0;
			// An odd count throws on the last value. For example, 5 values give 2 rows, and the
			// fifth is written to row 2. The remaining tables are then not rebuilt.
			SearchCanvas.menuEntries=new String[ optionTexts.size()/2][2];
			int j=0;		
			enumeration=optionTexts.elements();
			while( enumeration.hasMoreElements()){
				SearchCanvas.menuEntries[i][j]=String.valueOf( enumeration.nextElement());
				j++;
				if (j>=2){ i++; j=0; }
			}
			
			i=0;
			// use parser results to set the size-specific urls
			SearchCanvas.imageUrls=new String[ sizes.size()];
			enumeration=sizes.elements();
			while( enumeration.hasMoreElements()){
				SearchCanvas.imageUrls[i]=String.valueOf( enumeration.nextElement());
				i++;
			}
			
			i=0;
			SearchCanvas.menuUrls=new String[ linkUrls.size()];
			// use parser results to set page menu urls
			enumeration=linkUrls.elements();
			while( enumeration.hasMoreElements()){
				SearchCanvas.menuUrls[i]=String.valueOf( enumeration.nextElement());
				i++;
			}
			
			// holds the link titles
			SearchCanvas.titles=new String[ linkTitles.size()];
			i=0;
			// use parser results to set page titles
			if (SearchCanvas.titles!=null){
				enumeration=linkTitles.elements();
				while( enumeration.hasMoreElements()){
					SearchCanvas.titles[i]=String.valueOf( enumeration.nextElement());
					i++;
				}
			}
			
			i=0;
			j=0;

			// holds the tab entries, three values each
			SearchCanvas.tabs=new String[ tabOptions.size()/3][3];
			// use parser results to set tab content
			enumeration=tabOptions.elements();
			while( enumeration.hasMoreElements()){
				SearchCanvas.tabs[i][j]=String.valueOf(enumeration.nextElement());
				j++;
				if (j>2){ j=0; i++; }
			}
			
			System.gc();
			
		} catch(final Exception e){
			// catch an exception 
			e.printStackTrace();
		}
		
		// This also runs after a caught exception, but not after the early returns.
		SearchCanvas.refreshNeeded=false;
	}
	
	/** Parses the popular feed */
	private void parseFeed(final InputStream input){
		try {
			
			// get parser
			final InputStreamReader in= new InputStreamReader(input, "UTF-8");
			final ParserContext parser= new ParserContext(in);
			
			// parse
			Tag t=parser.next();
			
			String currentStartTag=null;

			// flags that indicate we've entered a new tag
			boolean isEntrySection=false;
			
			// temp data structures for parsing content
			final Vector results=new Vector();
			final Vector thumbs=new Vector();
			
			// Counts content entries that have a url. It is reset before the error check, so an
			// error feed leaves it at 0.
			this.canvas.thumbnailCount=0;
			
			// if the first token is text, it is an error message and we should stop here
			if (t.kind()==128){
				SearchCanvas.errorText=t.text();
				return;
			}
			
			// main loop (while not end of doc)
			while (t.kind() != 8){
				
				// IF tag is a START tag
				if (t.kind()==64){
					
					// save tag name
					currentStartTag=t.name();
					
					// which tag have we entered into? (if any)
					if (currentStartTag.equals("title") || currentStartTag.equals("description") || currentStartTag.equals("link")){
						// The tag name is pushed as the key and its text as the value (empty when
						// it has none). A tag with several text nodes misaligns the pairs.
						results.addElement(currentStartTag);
						isEntrySection=true;
					}
					
					// t == "content"
					if (currentStartTag.equals("content")){
						final Attribute url=t.attribute("url");
						
						// no url attribute? This entry can't be used
						if (url!=null){
							
							// stored as a name/value pair
							results.addElement("url");
							// The url is stored both as a name/value pair and separately in
							// thumbs.
							results.addElement(url.value());
							
							thumbs.addElement(url.value());
							
							this.canvas.thumbnailCount++;
						}
					}
				
				// IF tag is a text node
				} else if (t.kind()==128){
					// grab text
					final String currentText=t.text();
					
					// IF in an entry section THEN save the text
					if ( isEntrySection==true){
						results.addElement( currentText);
					}
					
				// IF tag is an END tag
				} else if (t.kind()==16){
					// did we leave a section
					if (t.name().equals("title") || currentStartTag.equals("description") || currentStartTag.equals("link")){
						// an element with no text still gets a value, so the pairs stay aligned
						if (results.size()%2==1){ results.addElement(""); }
						isEntrySection=false;
					}
				}
				
				t = parser.next();
			}
		
			// store the name/value pairs
			this.canvas.results= new String[ results.size()/2][2];
			int i=0;
			int j=0;		
			Enumeration enumeration=results.elements();
			while( enumeration.hasMoreElements()){
				this.canvas.results[i][j]=String.valueOf( enumeration.nextElement());
				j++;
				if (j==2){ j=0; i++; }
			}
			
			// store the content urls
			this.canvas.thumbnailUrls= new String[ thumbs.size()];
			i=0;
			enumeration=thumbs.elements();
			while( enumeration.hasMoreElements()){
				this.canvas.thumbnailUrls[i]=String.valueOf( enumeration.nextElement());
				i++;
			}
			
		} catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/** Acts as a hash lookup where the FIRST element in the array is the key and the SECOND element in the array is the data */
	private static int indexOfKey( final String key, final String[][] map){
		// Does a linear scan and returns the first match. Every row must have a non-null key.
		for (int i=0; i < map.length; i++){
			if ( map[i][0].equals( key)){
				return i;
			}
		}
		return -1;
	}
	
	/** Parses language feed */
	private void parseLanguages(final InputStream input){
		
		try {
			
			// parse
			final InputStreamReader in= new InputStreamReader(input,"UTF-8");
			final ParserContext parser= new ParserContext(in);
			Tag t=parser.next();
			
			String currentStartTag = null;
			String currentText = null;
			
			// flags that indicate we've entered a new tag
			boolean isLanguageSection = false;
			boolean isDefaultSection = false;
			boolean isErrorSection = false;
			
			// the data store
			final Vector options=new Vector();
			
			// Reset even when the feed turns out to be an error message.
			canvas.thumbnailCount=0;
			
			// if the first token is text, it is an error message and we should stop here
			if (t.kind()== 128){
				SearchCanvas.errorText=t.text();
				return;
			}
			
			// main loop (while not end of doc)
			while (t.kind()!=8){
				
				// IF tag is a START tag
				if (t.kind()==64){
					// save tag name
					currentStartTag=t.name();
					
					// which section have we entered into? (if any)
					if (currentStartTag.equals("Langs")) 	 isLanguageSection=true;
					if (currentStartTag.equals("Default")) 	 isDefaultSection=true;
					if (currentStartTag.equals("Error")) 	 isErrorSection=true;
					
				// otherwise, if we are dealing with a text node
				} else if (t.kind()== 128){
					
					// grab text
					currentText= t.text();
					
					// IF in languages section THEN save text
					if (isLanguageSection){
						// stash the text
						options.addElement( currentText);
					}
					
					if (currentStartTag.equals("UpdateFreqDays")){
						canvas.languageCacheDays=Integer.parseInt(currentText);
					}
					
					// An error Msg ends the parse at once, before any tables are built.
					if (isErrorSection){
						if (currentStartTag.equals("Msg")){
							SearchCanvas.loading=false;
							SearchCanvas.languagesCurrent=true;
							return;
						}
					} else if (isDefaultSection){					
						// IF dealing with a code
						if (currentStartTag.equals("Code")){	
							// save the code
							SearchCanvas.languageCode=currentText;
						
						// ELSE dealing with a title
						} else if (currentStartTag.equals("Title")){	
							// save the title
							SearchCanvas.languageName=currentText;
						} else if (currentStartTag.equals("IntlName")){	
							// save the international name
							SearchCanvas.countryName=currentText;
						} else if (currentStartTag.equals("IntlCode")){	
							// save the international code
							SearchCanvas.countryCode=currentText;
						}
					}
					
				// otherwise, if tag is END tag
				} else if (t.kind()== 16){
					
					// did we leave a section
					if (t.name().equals("Langs")) isLanguageSection=false;
					
					// Stores the last text seen while PubVersion was the latest start tag.
					if (currentStartTag.equals("PubVersion")) {
						SearchCanvas.languageVersion=currentText;
					}
					
					// did we leave a section
					if (t.name().equals("Default")) isDefaultSection=false;
				}
				t = parser.next();
			}
			
			// do nothing with the data if the screen has changed
			if (SearchCanvas.screenState==4){
				return;
			}
			
			// size the table
			SearchCanvas.countryTable=new String[ options.size()/4][4];
			SearchCanvas.itemLabels=new String[options.size()/4];
			SearchCanvas.itemTexts=new String[ options.size()/4];
			
			int i=0;
			int j=0;
			
			// use parser results to fill table and menu content
			final Enumeration enumeration=options.elements();
			while( enumeration.hasMoreElements()){
				SearchCanvas.countryTable[i][j]= String.valueOf(enumeration.nextElement());
				j++;
				if (j==4){
					// The label comes from column 2 and the text from column 1 of each row.
					SearchCanvas.itemLabels[i]= SearchCanvas.countryTable[i][2];
					SearchCanvas.itemTexts[i]= SearchCanvas.countryTable[i][1];
					j=0;
					i++;
				}
			}
		} catch(final Exception e){
			e.printStackTrace();
		}
	}
}
