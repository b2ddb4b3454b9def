/*
 * Lays out, draws and drives a configurable text window whose settings come from one row of
 * game.tileData. loadWindow reads that row and turns negative size and position codes into pixels
 * using the screen size or game.layoutPositions. It then picks sprites, font and colours, calls
 * layoutLines to split the label text into lines in the static lineStarts table, and derives the
 * inner text rectangle and scroll bar through computeContentRect and updateScrollBar. The text can
 * hold 12-character '#' codes (A, O, I, P, R, F, W) that layoutLines, drawLines, runLineAction and
 * findTouchedItem all read at the same offsets. Each frame, handleInput reads touch coordinates
 * and game.input.keyState bits to scroll, move the selection among selectable lines and send
 * actions to game.handleKey, and paint draws the background, edges, scroll bar, lines and buttons.
 * loadWindow must run first, because the other methods read the fields it computes, and lineStarts
 * is static, so all instances share it.
 */
package unnamed;

/** 
 * Text Window handling both plain text and Option/Item selection
 * **/
// Each window has following parts : sprite, text items to be used as content itself, numeric data, buttons(next to window) 
public class Director {
	/** window position & size **/
	public int             left, top;
	public int             width, height;
	/** window content size and position **/
	public int             visibleLines, lineCount;
	/**
	 * Top-left corner of the inner text rectangle, recomputed by computeContentRect from left/top,
	 * border thickness, padding and any centering pad.
	 */
	public int             contentLeft, contentTop;
	/** x where the last drawn line starts **/
	public int             lastLineX;
	
	/**
	 * Width of the text area; layoutLines wraps against it (less any icon) and can widen the
	 * window when a selectable line does not fit.
	 */
	public int             contentWidth;
	/**
	 * Height of the text area; updateScrollBar scales the thumb by it and handleInput turns drag
	 * distances into a percentage of it.
	 */
	private int            contentHeight;
	/** widest selectable line in pixels **/
	private int maxLineWidth;
	/** current selected line for Option-Item window type. General zero-based line index not UI coordinate **/
	public int             selectedLine, selectedY;
	/** frames of the left and right end pieces of the selector **/
	public int             selectorLeftFrame, selectorRightFrame;
	
	/** per line: character count, pixel width and start index in the text **/
	private static int[][] lineStarts = new int[0x12c][3];
	
	/**
	 * Distance of selectedLine below topSelectorIndex, refreshed by handleInput and runLineAction
	 * and reset to 0 at the end of a load.
	 */
	public int             cursorOffset;
	/** layout style values of the window (paddings, spacing, ...) **/
	private int[]     styleParams;

	/** text of the window **/
	private StringBuffer   text;
	/** start position to read in char buffer **/
	private int textPos;
	/** length of label/paragraph we are using **/
	private int textLength;
   
	/** current top scroll line index **/
	public int scrollTop;
	/** when false, option windows in touch mode show all their lines **/
	private boolean centered;
	
	/**
	 * Replaced in loadWindow by a game.colorPalette row: 0 fills the background, 2 the selection
	 * highlight, 3 the scroll-bar outline and 4 the thumb; a value of -1 at index 0 or 2 skips
	 * that fill.
	 */
	private int[]     colors = {0x0, 0xffffff, 0x0000ff, 0x000000, 0x111111 };
	/** left-button item **/
	private int leftButtonIndex;
	/** right-button item **/
	private int rightButtonIndex;
	/** left-button item current state(enabled/disabled) **/
	private boolean leftButtonEnabled = false;
	/** right-button item current state(enabled/disabled) **/
	private boolean rightButtonEnabled = false;
	/**
	 * When set, the next handleInput call fires the window action once and clears it; loadWindow
	 * resets it to false.
	 */
	public boolean redraw = false;
	/** set when the menu state starts **/
	public boolean dirty;
	
	/**
	 * Static button positions computed at the end of loadWindow, so all instances see the values
	 * from the most recent load.
	 */
	public static int arrowY;
	public static int leftArrowX;
	public static int rightArrowX;
	
	/** window sprite parts **/
	private Sprite frame, topEdge, sideEdge, selectorImage, buttonImage, windowTile, screenTile, sliderThumb;
	/**
	 * Number of screenTile copies that cover the screen, rounded up; for example a 240-pixel
	 * screen with 64-pixel tiles needs 3 plus 1 for the remainder, so 4.
	 */
	private int screenTilesX, screenTilesY;
	/**
	 * Tile counts for the window interior inside the border, rounded up the same way.
	 */
	private int windowTilesX, windowTilesY;
	/**
	 * Edge tiles needed along one side when the edge sprite has a single frame, set by
	 * computeContentRect.
	 */
	private int topEdgeCount, sideEdgeCount;
	/**
	 * Sum of the line heights that layoutLines adds per line; loadWindow uses it to shrink the
	 * window when the text is shorter than visibleLines.
	 */
	private int accumulatedHeight;
	/** holds text window type : 0 plain, 1 bubble with icon, 2 no text, 3 options **/
	public int windowType;
	/** windows index from tiledata selected for use in label item **/
	public int windowIndex;
	/** fixed icon sprite for plain text window label **/
	private Sprite icon;
	/** icon appear greyout state ? **/
	private boolean iconDimmed;
	/** align position of text window sprite: 1 left, otherwise right **/
	private int iconAlign;
	/** font of the window **/
	private Sprite font;
	/** letters height of current font used **/
	public int lineHeight, lineSpacing;
	/**
	 * drawLines aligns lines right for 2, centred for 4 and left otherwise; loadWindow may take it
	 * from data[8] when it is 1 to 4, and layoutLines forces 4 once it finds a selectable line.
	 */
	private int alignMode = 1;
	/**
	 * Taken from styleParams[10]; when set, the slider end caps straddle the row edges in
	 * drawLines and the touch width in handleInput shrinks by one thumb width.
	 */
	private boolean iconFirst;
	/** top index of selectable text item of window **/
	private int topSelectorIndex;
	/** bottom index(last item) of selectable text item of window **/
	private int bottomSelectorIndex;
	/** scroll position that shows the first selectable line **/
	private int topStopIndex;
	/** scroll position that shows the last selectable line **/
	private int bottomStopIndex;
	
	
	/**
	 * Set by updateScrollBar when the thumb is shorter than the content; it gates both drawing the
	 * bar and handling touches on it.
	 */
	private boolean scrollable;
	/**
	 * True while a touch is on the thumb; in debug mode paint uses colors[4] for the thumb only
	 * while this or game.thumbGrabbed is set.
	 */
	private boolean dragging;
	/**
	 * Scroll-bar track left edge and width, computed by updateScrollBar.
	 */
	private int scrollBarX, scrollBarWidth;
	/**
	 * Thumb top and height; the thumb height is contentHeight scaled by visibleLines over
	 * lineCount.
	 */
	private int scrollBarY, scrollBarHeight;
	/**
	 * Thumb top saved on the first drag frame so that later frames measure the drag from a fixed
	 * point.
	 */
	public int savedScrollY;
	/** ID of Action for any click, 2 by default **/
	private int actionId = 2;
	/** Argument for action, =0 by default **/
	private int actionArg;
	
	/** Visibility flag, set when a window is loaded **/
	public boolean visible;
	/**
	 * Static, so every Director uses the GameScreen given to the most recently constructed one.
	 */
	public static GameScreen game;
	private static int lastMeasured;
	/**
	 * Copied from data[14]: 0 clears the whole screen before drawing, 3 skips the window body, and
	 * 2 draws once and then becomes 10, which waits for game.loaded.
	 */
	private int 						drawState;
	/**
	 * Fixed sample text whose measured width goes into the minimum width of a bubble window with
	 * an icon.
	 */
	private StringBuffer measureBuffer;
	
	/**
	 * Only stores the screen in the static field and creates the sample buffer; window data
	 * arrives later through loadWindow.
	 */
	public Director(GameScreen paras) {
		game=paras;   
		measureBuffer = new StringBuffer("Test string");
	}
	
	/** To load a window with given index, given index = -1 mean waiting-message *
	 * Flags to be cleared here : scrolllable(optionwin), dragging(optionwin), visible(waitingmsgwin)*/
	public void loadWindow(int index) {
			// Caps lock on the shared input is switched off on every load.
			game.input.capsLock = false;
			// Any exception raised while reading the tables ends the load early; a stack trace is
			// printed only when GameBase.soundMuted is set, and fields assigned before the failure
			// keep their new values.
			try {
					// A non-negative index selects a new tileData row, reads its text from the
					// start and begins as type 0, which layoutLines may change to 3.
					if(index >= 0) {
						windowIndex = index;
						textPos = 0;
						windowType = 0;
						
					}else { /** -1, ATTENTION window **/
						// A negative index keeps the previous windowIndex and windowType and
						// starts reading text one past the previous text length.
						textPos = textLength + 1;
					}
					/** reset all flags **/
					visible = true;
					/** original align mode **/
					alignMode = 1;
					icon = null;
					iconDimmed = false;
					scrollTop = 0; //first index of window current items which is being shown
					maxLineWidth = 0;//for option window, longest option menu item for line in terms of Width Pixel
					// Default frames for the left and right selector end caps drawn by drawLines.
					selectorLeftFrame = 0;
					selectorRightFrame = 2;
					
					// Cleared so that updateScrollBar decides them again for the new content.
					scrollable = false;
					dragging = false;
					// Row fields used here: 0 label index or -1, 1 to 4 left, top, width and
					// height, 5 sprite set and palette, 6 and 7 action id and argument, 8
					// alignment, 9 and 10 button items, 11 font, 12 button-strip flag, 13 passed
					// to clearHighlight, 14 drawState, 15 style row, 16 centered flag.
					int[] data = game.tileData[windowIndex]; //data array of *this window index
					// Style indices used in this class: 0 and 1 selector offsets, 2 side margin, 3
					// and 4 horizontal and vertical border, 5 and 6 padding, 7 button inset, 8
					// fixed-width flag, 9 line spacing, 10 iconFirst, 11 letter-spacing reduction.
					styleParams = game.animationFrames[data[15]];
					/** override align mode **/
	                if(data[8] != 0 && data[8] <= 4) alignMode = data[8] & 7;
	                /** left, top, width **/
					left = data[1];
					top = data[2];
					width = data[3];
					// The action fired by taps, the confirm keys and redraw; a #W header later
					// replaces actionId with its own digit.
					actionId = data[6];
					actionArg = data[7];
	
					// Only matters in debug mode, where option windows that are not centered show
					// all their lines.
					centered = data[16] == 1;
					
					// Eight sprites from spriteGrid row data[5], any of which may be null; later
					// code checks most of them before use.
					Sprite[] parts = game.spriteGrid[data[5]];
					font = game.fonts[data[11]];

					frame               = parts[0];
					topEdge                 = parts[1];
					sideEdge                = parts[2];
					selectorImage           = parts[3];
					buttonImage             = parts[4];
					windowTile              = parts[5];
					screenTile             		 = parts[6];
					sliderThumb             = parts[7];
					// The palette uses the same index data[5] as the sprite set.
					colors = game.colorPalette[data[5]];
					drawState = data[14];
					// Plain lines use lineHeight alone, while selectable lines may also add
					// lineSpacing.
					lineHeight = font.height;
	
					/* Window Height in pixels */
					int windowHeight = data[4];
					// Height -1 means four fifths of the screen height (320 becomes 256), and -n
					// for n of 2 or more reads layoutPositions[n-2], clipped at the screen bottom
					// when top is fixed.
					if(windowHeight < 0) {
							if(windowHeight == -1) {
								windowHeight = game.screenHeight / 5 * 4;
							}else  { // -n = index in layout
								windowHeight = game.layoutPositions[windowHeight * -1 - 2];
								if(top != -1 && top + windowHeight > game.screenHeight) {
									windowHeight = game.screenHeight - top;
								}
							}
					}
					/* Window Width */
					if(width < 0) { /* if below 0, minus for elements in layout eg. -3 */
						// Width -1 is the screen width minus twice styleParams[2], capped at the
						// screen height; for example 240 minus 2×10 gives 220, and a
						// 200-pixel-high screen caps it at 200.
						if(width == -1) {
							width = game.screenWidth - (styleParams[2] * 2);
							if(width > game.screenHeight)
								width = game.screenHeight;
						}else {  
				            // Width -n reads layoutPositions[n-2], so -3 reads index 1.
				            width = game.layoutPositions[width * -1 - 2];
						}
						
						if(game.screenWidth > game.screenHeight) { //for landscape mode
						}
					}
					// A label index of -1 gives type 2, which skips layoutLines, text drawing and
					// text-related input.
					if(data[0] == -1) { /** window without text **/
						windowType = 2;
					}else {
						text = game.currentLabels[data[0]];
						textLength = text.length();
						// Header layout after '#W': alignment digit at +2, three-digit sprite at
						// +3, two-digit frame at +6 and action digit at +8; 13 characters are
						// skipped in total.
						if(text.charAt(textPos) == '#' && text.charAt(textPos + 1) == 'W') {
							windowType = 1; // popup-bubble
							iconAlign = game.input.readNumber(text, textPos + 2, 1);
							// Only alignment 1 or 2 loads an icon; any other value gets the
							// fallback size.
							if(iconAlign == 1 || iconAlign == 2) {
						     /* for bubble mode with icon sprite */
								int iconImgNum = game.input.readNumber(text, textPos + 3, 3);
								icon = game.sprites[iconImgNum];
								if(icon != null) {   
									int iconFrame = game.input.readNumber(text, textPos + 6, 2);
									if(iconFrame == 99) { //special case , greyed icon
										iconDimmed = true;
										iconFrame = 0;
									}
									icon.setFrame(iconFrame);
									/* if icon-window height is less then 5 lines, take it minimum 5 */
							        int minHeight = icon.height + ((styleParams[4] + styleParams[6]) * 2);
									if(minHeight < lineHeight * 5) {
								         minHeight = lineHeight * 5;
									}
									if(windowHeight < minHeight)
										windowHeight = minHeight;
									// Minimum width is the icon, the measured sample text and
									// twice the horizontal border and padding.
									int minWidth = icon.width + game.input.measureText(font, measureBuffer, 0, styleParams[8] == 1, styleParams[11]) + ((styleParams[3] + styleParams[5]) * 2);
									if(width < minWidth)
										width = minWidth;
								} else {  
									// Fallback bubble size is half the screen width by three
									// quarters of that width; 240 gives 120 by 90.
									width = game.screenWidth / 2;
									windowHeight = width / 4 * 3;
								}
							} else {
								width = game.screenWidth / 2;
								windowHeight = width / 4 * 3;
							}

							// The header digit replaces the action id taken from data[6].
							actionId = game.input.readNumber(text, textPos+8,1);

							textPos+=13; // skip the #W header

						}else {
							// Text without a #W header stays plain; in debug mode the game focus
							// index is cleared.
							if(GameBase.debugMode) game.focusedIndex = -1;
						}
					}

					lineSpacing = styleParams[9];
					iconFirst = styleParams[10] == 1;

					/* determine visible number of lines */
					if(GameBase.debugMode) {
							// In debug mode a fixed top counts lines with spacing inside the
							// padding, while a centered top (-1) divides the whole height by
							// lineHeight; the centered case is recounted after layout.
							if(top != -1) {
								visibleLines = (windowHeight - (styleParams[4] + styleParams[6]) * 2)/(lineHeight + lineSpacing);
							}else {
								visibleLines = windowHeight / lineHeight;
							}
					}else {
						// Example: height 100 with border 4 and padding 3 leaves 86, which gives 7
						// lines of 12 pixels.
						visibleLines = (windowHeight - (styleParams[4] + styleParams[6]) * 2)/(windowType == 3 ?  lineHeight + lineSpacing : lineHeight);
					}

					/* determining height */
					if(windowType != 2) {
						// Snaps the height to whole lines plus padding, for example 7×12+14 = 98;
						// option windows drop the spacing after the last line.
						height = ((windowType == 3 ? (lineHeight + lineSpacing)* visibleLines : lineHeight * visibleLines) - (windowType == 3 ? lineSpacing : 0)) + (styleParams[4] + styleParams[6]) * 2;
					}else {
						height = windowHeight;
					}
					// Left -1 centres horizontally, so screen 240 and width 200 give 20; -n reads
					// layoutPositions[n-2].
					if(left < 0) {
						if(left == -1) {
							left = (game.screenWidth - width) >> 1;
						}else {
							left = game.layoutPositions[left * -1 - 2];
						}
					}
					
					/* check if button exist for given screen **/
					leftButtonIndex = data[9];
					rightButtonIndex = data[10];
					// A button exists when its item index is non-negative and is enabled when
					// itemData[index][4] is 1.
					if(leftButtonIndex >= 0) leftButtonEnabled = game.itemData[leftButtonIndex][4] == 1;
					if(rightButtonIndex >= 0) rightButtonEnabled = game.itemData[rightButtonIndex][4] == 1;
					redraw = false;
					
					/* determining top position */
					if(top < 0) {
						// Centres vertically in the space left after the reserved top strip (when
						// data[12] is 1) and the button spacing (when any button exists); for
						// example (320-40-30-100)>>1 = 75, plus 40 gives 115.
						if(top == -1) {
							int screenHeightcopy= (data[12]==1 ? game.buttonHeight : 0);
							top = ((game.screenHeight - screenHeightcopy - (leftButtonIndex == -1 && rightButtonIndex == -1 ? 0 : game.buttonSpacing)) - height) >> 1;
							top += screenHeightcopy;
						}else {
							top = game.layoutPositions[top * -1 - 2];
						}
					}

					// Keeps the window below the button strip when that strip is reserved.
					if(data[12] == 1 && top < game.buttonHeight) top = game.buttonHeight;

					leftButtonIndex = data[9];
					rightButtonIndex = data[10];
					// Must run before layoutLines, which wraps against contentWidth.
					computeContentRect();

					// Reset here because layoutLines adds to it line by line.
					accumulatedHeight = 0;
					if(windowType != 2) {
							// layoutLines may switch windowType to 3, widen the window, move left
							// and set the selector indices, so the checks below read the updated
							// values.
							lineCount = layoutLines();
							// Centered windows recount the visible lines from the raw requested
							// height, for example 256/(12+4) = 16 for an option window.
							if(data[2] == -1) {
								visibleLines = windowHeight / (lineHeight + (windowType == 3 ? lineSpacing : 0));
							}
							// A window never shows more lines than the text has.
							if(visibleLines > lineCount) {
								visibleLines = lineCount;
							}

							if(GameBase.debugMode && windowType == 3 && !centered) visibleLines = lineCount;
							// Skipped only for bubble windows that have an icon, which keep their
							// icon-based height.
							if(windowType != 1 || windowType == 1 && icon == null) {
								// Shrinks the window to fit the text; for example 5 visible lines
								// at 16 give 80, more than 48+4, so 48 is used and the height
								// becomes 48-4+14 = 58.
								int length2 = visibleLines * (windowType == 3 ? (lineHeight + lineSpacing) : lineHeight + lineSpacing);
								if(length2 > accumulatedHeight + (windowType == 3 ? lineSpacing : 0)) {
									length2 = accumulatedHeight;
								}
								height = ((length2 - (windowType == 3 ? lineSpacing : 0)) + (styleParams[4] + styleParams[6]) * 2);					

								// Recentres vertically because the height has just changed.
								if(data[2] == -1) {
									int screenHeightcopy= (data[12]==1 ? game.buttonHeight : 0);
									top = ((game.screenHeight - screenHeightcopy - (leftButtonIndex == -1 && rightButtonIndex == -1 ? 0 : game.buttonSpacing)) - height) >> 1;
									top += screenHeightcopy;
								}
								// Recomputed because the height has just changed.
								computeContentRect();
							}
				            // Computed only after the final height and lineCount are known.
				            updateScrollBar();

							topStopIndex = topSelectorIndex - visibleLines + 1;
							bottomStopIndex = bottomSelectorIndex - visibleLines + 1;
							if(topStopIndex < 0) topStopIndex = 0;
							if(bottomStopIndex < 0) bottomStopIndex = 0;
							cursorOffset = 0;
							// The highlight width must not exceed the window.
							if(maxLineWidth > width) maxLineWidth = width;
					}

					/* pre-calculate number of tiles required */
					if(screenTile != null) {
							// Ceiling division, so a partial tile at the edge is still drawn.
							screenTilesX = (game.screenWidth / screenTile.width) + (game.screenWidth % screenTile.width != 0 ? 1 : 0);
							screenTilesY = (game.screenHeight / screenTile.height) + (game.screenHeight % screenTile.height != 0 ? 1 : 0);
					}
					if(windowTile != null)  {
							windowTilesX = ((width - styleParams[3]*2) / windowTile.width) + ((width - styleParams[3]*2) % windowTile.width != 0 ? 1 : 0);
							windowTilesY = ((height - styleParams[4]*2) / windowTile.height) + ((height - styleParams[4]*2) % windowTile.height != 0 ? 1 : 0);
					}
					// The button-strip flag also sets game.wasTouched.
					game.wasTouched = data[12] == 1;
					clearHighlight(data[13]);
					
					lastMeasured = font.getMetric(6, 0);
				/* debugging */
				if(GameBase.soundMuted) {
					System.out.println("------------------- WINDOW DATA -----------------------\nwinIndex:"+index+" windowType:"+windowType+" textItems Index:"+data[0]);
					System.out.println("topSelectorIndex:"+topSelectorIndex+" bottomSelectorIndex:"+bottomSelectorIndex);
					System.out.println("topStopIndex:"+topStopIndex+" bottomStopIndex:"+bottomStopIndex);
					System.out.println("bottomStopIndex:"+bottomStopIndex);
					System.out.println("winHeightPx:"+height+" winHeightInLines:"+visibleLines+"\n---------------------------------------");
				}
				// Buttons sit styleParams[7] in from the bottom-left and bottom-right corners,
				// offset by half the button sprite's size.
				arrowY = game.screenHeight - (buttonImage.height / 2) - styleParams[7];
				leftArrowX = styleParams[7] - (buttonImage.width / 2);
				rightArrowX = game.screenWidth - (buttonImage.width / 2) - styleParams[7];
				} catch(Exception e) {
					if(GameBase.soundMuted) {
						e.printStackTrace();
					}
				}
	}
	
	/**
	 * The thumb is contentHeight scaled by visibleLines/lineCount and placed at scrollTop's share;
	 * for example 100 pixels, 5 of 20 lines and scrollTop 4 give height 25 at contentTop+20.
	 */
	private void updateScrollBar() {
		// An empty text leaves the bar unchanged and avoids dividing by zero.
		if(lineCount == 0) return;
					scrollBarHeight = contentHeight * visibleLines/ lineCount;
					// When every line fits, the thumb equals the content height and scrollable
					// keeps its previous value.
					if(scrollBarHeight != contentHeight) {
						scrollable = true;
						scrollBarY = contentTop + (contentHeight * scrollTop / lineCount);
						// With a single-frame side edge the bar sits inside the right border, no
						// wider than the border or twice the font metric, and is pushed right of
						// the content if the two overlap.
						if(sideEdge != null && sideEdge.getCount() == 1) {
							/* in case of borders scroll bar alignment must be done between content and right border */
							scrollBarWidth = styleParams[3];
							if(scrollBarWidth > font.getMetric(6, 1)*2) scrollBarWidth = font.getMetric(6, 1)*2;
							scrollBarX = (left + this.width - styleParams[3] + sideEdge.getMetric(100, 1) + sideEdge.getMetric(3, 1)) - scrollBarWidth - 1;

							/* check if scroll-bar is close to other context */
							if(scrollBarX < contentLeft + contentWidth) {
								scrollBarWidth -= contentLeft + contentWidth - scrollBarX;
								scrollBarX = contentLeft + contentWidth;
							}
						}else {
							// Otherwise the bar follows the content directly, with a small gap
							// when there is no side edge at all.
							if(sideEdge == null) {
								scrollBarX = contentLeft + contentWidth + ( font.getMetric(6, 1)/2 );
							}else {
								scrollBarX = contentLeft + contentWidth - 1;
							}
							// Width is half the spare horizontal space minus the border and one
							// pixel, capped at twice the font metric.
							scrollBarWidth = ((this.width - contentWidth) >> 1) - styleParams[3] - 1;
							if(scrollBarWidth > font.getMetric(6, 1)*2) {
								scrollBarWidth = font.getMetric(6, 1)*2;
							}
						}
						// Screens between 240 and 640 pixels wide enforce a minimum width of
						// screenWidth/40 (8 on a 320 screen) and keep the right edge fixed;
						// screens of 240 or less enforce 2 and shift one pixel left.
						if(game.screenWidth > 240 && scrollBarWidth < game.screenWidth / 40 && game.screenWidth < 640) {
							scrollBarX += scrollBarWidth;
							scrollBarWidth = game.screenWidth / 40;
							scrollBarX -= scrollBarWidth;
						}else if(game.screenWidth <= 240 && scrollBarWidth < 2) {
							scrollBarWidth = 2;
							scrollBarX--;
						}
					}
	}
	private void clearHighlight(int state) {
	}
	/**
	 * A single-frame top edge rounds the width up to whole tiles and recentres the window on its
	 * old centre; for example a 103-pixel span with 10-pixel tiles needs 11 tiles, grows by 7,
	 * shifts left by (-7>>1) = -4 and pads the content by 4. Side edges do the same vertically.
	 */
	private void computeContentRect() {
		int leftPad = 0, topPad = 0;
		
					if(topEdge != null && topEdge.getCount() == 1) {								
						// The span between the corner pieces is the width less the corner parts
						// taken from the frame metrics and the border.
						int length2 = width - ((frame.width - Math.abs(frame.getMetric(100, 0))) + Math.abs(frame.getMetric(100, 1)) + styleParams[3]);
						if(length2 % topEdge.width != 0) {
							topEdgeCount = (length2 / topEdge.width) + 1;
							length2 = (topEdge.width * topEdgeCount) +( (frame.width - Math.abs(frame.getMetric(100, 0))) + (styleParams[3]))  + Math.abs(frame.getMetric(100, 1));
							int j = (this.width - length2) >> 1;
							this.left += j;
							leftPad = Math.abs(j);
							this.width = length2;
						}else {
							topEdgeCount = length2 / topEdge.width;
						}
					}	
					
					if(sideEdge != null && sideEdge.getCount() == 1) {	
						int length2 = height - ( (frame.height - Math.abs(frame.getMetric(101, 0)))  + Math.abs(frame.getMetric(101, 3)) + (styleParams[4]));
						if(length2 % sideEdge.height != 0) {
							sideEdgeCount = (length2 / sideEdge.height) + 1;
							length2 = (sideEdge.height * sideEdgeCount) +( (frame.height - Math.abs(frame.getMetric(101, 0))) + (styleParams[4]))  + Math.abs(frame.getMetric(101, 3)) ;
							int j = (height - length2) >> 1;
							this.top += j;
							this.height = length2;
							topPad = Math.abs(j);
						}else {
							sideEdgeCount = length2 / (sideEdge.height);
						}
					}

			/* area for text */
			contentLeft = this.left + leftPad + (styleParams[3] + styleParams[5]);                
			// The pad is subtracted on both sides; for example left 20, width 200, border 4,
			// padding 3 and no pad give contentLeft 27 and contentWidth 186.
			contentWidth = this.width - (styleParams[3] + styleParams[5] + leftPad) * 2;
			contentTop = top + topPad + (styleParams[4] + styleParams[6]);
			contentHeight = this.height - (styleParams[4] + styleParams[6] + topPad) * 2;
	}
	
	
	/** handles touch and key input for the window **/
	public void handleInput() {
				// A hidden window only clears redraw and handles no input.
				if(!visible) {
					redraw = false;
				}else {
					// All touch handling for the window is in this debug-mode block; key handling
					// below runs in both modes.
					if(GameBase.debugMode) {
						if(scrollable) {
							if(!game.thumbGrabbed && game.touchX <= scrollBarX - (scrollBarWidth*2)) { //where 2 is to widen touch of scroll-bar
								dragging = false;
								/* when touch position is not inside scroll-bar: jump one page */
							}else if(!game.thumbGrabbed && (game.touchY <= scrollBarY || game.touchY >= scrollBarY + scrollBarHeight)) {
								// The page jump applies only inside the content height; it scrolls
								// visibleLines steps toward the touch and then consumes it.
								if(game.touchY > contentTop && game.touchY < contentTop + contentHeight) {
									for(int steps=0; steps<visibleLines; steps++) {
										if(game.touchY < scrollBarY) scrollUp(true);
										else scrollDown(true);
									}
									updateScrollBar();
									// The -999999 sentinel puts the touch outside every hit
									// rectangle, so later checks in this call ignore it.
									game.touchX = -999999;
									game.touchY = -999999;
									dragging = false;
								}
							}else {
								dragging = true;

								// The first drag frame grabs and remembers the thumb position;
								// later frames measure from it.
								if(game.dragDistanceY != 0) {
									if(!game.thumbGrabbed) {
										game.thumbGrabbed = true;
										savedScrollY = scrollBarY;
									}
									// Drag target as a percentage of the content height, then as a
									// line. For example, contentTop 50, saved thumb 70, drag distance
									// 10 and height 100 give 30 %, so line 3 of 10.
									int targetLine = ((game.dragStartY - contentTop + (game.dragDistanceY)) - (game.dragStartY - savedScrollY)) * 100/ contentHeight;
									targetLine = (lineCount * targetLine) / 100;

									// Steps toward the target at most the difference plus one
									// times and stops early when scrolling reports no movement;
									// for example scrollTop 5 and target 3 give up to 3 upward
									// steps.
									if(targetLine < scrollTop) {
										for(int scrollSteps=0; scrollSteps<=scrollTop - targetLine; scrollSteps++) {
											if(!scrollUp(true)) break;
										}
									}else if(targetLine > scrollTop) {
										for(int scrollSteps=0; scrollSteps<=targetLine-scrollTop; scrollSteps++) {
											if(!scrollDown(true)) break;
										}
									}
									updateScrollBar();
								}
							}
						}
						// Dragging inside the content scrolls one line per call, up for a positive
						// drag and down for a negative one.
						if(windowType != 2 && game.touchX > contentLeft && game.touchX < contentLeft + contentWidth && game.touchY > contentTop && game.touchY < contentTop + contentHeight && game.dragDistanceY != 0) {
							if(game.dragDistanceY > 0) scrollUp(true);
							if(game.dragDistanceY < 0) scrollDown(true);
							updateScrollBar();
						}
		                
						/* touching inside a plain text window fires its action */ 
						if(windowType != 2 && windowType != 3 && game.defaultState == game.stateMenu && game.tapX > contentLeft && game.tapX < contentLeft + contentWidth && game.tapY > contentTop && game.tapY < contentTop + contentHeight) {
							// Clearing the tap and setting defaultState to stateNone makes a
							// single tap fire the action only once.
							game.handleKey(actionId, actionArg, 0, true);														
							game.tapX = -999999;
							game.tapY = -999999;
							game.defaultState = game.stateNone;
							game.tapTime = -999999L;
						}
		                // Each visible row is hit-tested at maxLineWidth, adjusted for the slider
		                // thumb and centred in the content; the rows advance by the same step as
		                // drawLines so that taps match what is drawn.
		                if(windowType == 3) {
							int startY2 = contentTop + (this.sliderThumb != null ? (lineHeight - this.sliderThumb.height)>>1 : 0);
							int lineEnds = scrollTop + visibleLines;
							if(lineEnds >= lineCount) lineEnds = lineCount;
							for(int line=scrollTop; line < lineEnds; line++) {
									int lineWidth = maxLineWidth;
									if(iconFirst && this.sliderThumb != null) {
										lineWidth -= sliderThumb.width;
									}
									if(this.sliderThumb != null) {
										lineWidth += sliderThumb.getMetric(6, 0) * 2;
									}
									int startX = contentLeft + ((contentWidth - lineWidth) >> 1);
									
									// Selectable rows get the extra spacing, and the hit band is
									// centred vertically on the row.
									int highlight = lineHeight + (runLineAction(line, 0, true) ? lineSpacing : 0);
					                if(game.touchX > startX && game.touchX < startX + lineWidth && game.touchY > startY2 + (this.sliderThumb != null ? this.sliderThumb.height : lineHeight)/2 - highlight/2 && game.touchY < startY2 + (this.sliderThumb != null ? this.sliderThumb.height : lineHeight)/2 + highlight/2) {

										// The result becomes runLineAction's soft button: 0 for
										// the line's action, 2 for the first image of a drop-down,
										// 1 for later images, and -1 when images exist but none
										// was hit.
										int selectedItem = findTouchedItem(line, startY2);
					                    if(selectedItem != -1) {
	                                        if(runLineAction(line, selectedItem, false)) {
	                                            game.touchX = -999999;
	                                            game.touchY = -999999;
	                                            // Only one line may act per call.
	                                            break;
	                                        }
					                    }
					                }
					                startY2 += highlight;
				            }
		                }
					}
					
					// Key bits 1 or 0x40 scroll up and 2 or 0x1000 scroll down; keyState is read
					// again in between because scrollUp can clear it.
					if(windowType != 2) {
						int keysState = game.input.keyState;
						if((keysState & 1) == 1 || (keysState & 0x40) == 0x40) {
							scrollUp(false);
							updateScrollBar();
						}
						keysState = game.input.keyState;
						if((keysState & 2) == 2 || (keysState & 0x1000) == 0x1000) {
							scrollDown(false);
							updateScrollBar();
						}
						// Recalculated after any key movement of the selection.
						cursorOffset = selectedLine - topSelectorIndex;
					}

					// Bits 0x10000 or 0x200 confirm: outside debug mode an option window runs its
					// selected line, while debug mode fires the window action; keyState is then
					// cleared so the press is used once.
					int keysState = game.input.keyState;
					if((keysState & 0x10000) == 0x10000 || (keysState & 0x200) == 0x200) {
						if(!GameBase.debugMode && windowType == 3) {
							runLineAction(selectedLine, 0, false);
						}else if(GameBase.debugMode) game.handleKey(actionId, actionArg, 0, true);
						game.input.keyState = 0;
					}

					if(redraw) {
						game.handleKey(actionId, actionArg, 0, true);
						redraw = false;
					}
					// Bit 8 (option windows only) or 0x400 runs the selected line with soft button
					// 1, and bit 4 or 0x100 with soft button 2; for a drop-down this moves the
					// choice forward or backward.
					if(windowType == 3 && (game.input.keyState & 8) == 8) {
						runLineAction(selectedLine, 1, false);
						game.input.keyState = 0;
					}else if((game.input.keyState & 0x400) == 0x400) {
						runLineAction(selectedLine, 1, false);
						game.input.keyState = 0;
					}
					if(windowType == 3 && (game.input.keyState & 4) == 4) {
						runLineAction(selectedLine, 2, false);
						game.input.keyState = 0;
					}else if((game.input.keyState & 0x100) == 0x100) {
						runLineAction(selectedLine, 2, false);
						game.input.keyState = 0;
					}
					
		                //LEFT/RIGHT buttons, active for all window
						int itemAction = -1;
						int itemArg = 0;
						if(GameBase.debugMode) {
			                // Touch areas extend a quarter of the button sprite's size beyond each
			                // edge.
			                if(leftButtonIndex != -1 && leftButtonEnabled && game.touchX > leftArrowX - (buttonImage.width/4) && game.touchX < leftArrowX + buttonImage.width + (buttonImage.width/4) && game.touchY > arrowY - (buttonImage.height/4) && game.touchY < arrowY + buttonImage.height + (buttonImage.height/4) ) {
								itemAction = game.itemData[leftButtonIndex][1];
			                	itemArg = game.itemData[leftButtonIndex][2];
			                    game.touchX = -999999;
			                    game.touchY = -999999;
			                }

			                if(rightButtonIndex != -1 && rightButtonEnabled && game.touchX > rightArrowX - (buttonImage.width/4) && game.touchX < rightArrowX + buttonImage.width + (buttonImage.width/4) && game.touchY > arrowY - (buttonImage.height/4) && game.touchY < arrowY + buttonImage.height + (buttonImage.height/4) ) {
								itemAction = game.itemData[rightButtonIndex][1];
			                	itemArg = game.itemData[rightButtonIndex][2];
			                    game.touchX = -999999;
			                    game.touchY = -999999;
			                }
						}
		                
		                // Bits 0x20000 or 0x4000 select the left button and 0x40000 or 0x8000 the
		                // right one; when both are pressed the right button wins because it is
		                // assigned later.
		                if(leftButtonIndex != -1 && leftButtonEnabled) {
		                    if(redraw && (game.itemData[leftButtonIndex][0] == 2 || game.itemData[leftButtonIndex][0] == 1) ) {
		       					itemAction = game.itemData[leftButtonIndex][1];
		       					itemArg = game.itemData[leftButtonIndex][2];
			                	redraw = false;
		                    }else if((game.input.keyState & 0x20000) == 0x20000 || (game.input.keyState & 0x4000) == 0x4000) {
		       					itemAction = game.itemData[leftButtonIndex][1];
		       					itemArg = game.itemData[leftButtonIndex][2];
		       					redraw = false;
		                    }
		                }
						
						// No press also falls through redraw on the right button here, which does
						// not clear redraw.
						if(rightButtonIndex != -1 && rightButtonEnabled) {
		                    if(redraw && (game.itemData[rightButtonIndex][0] == 2 || game.itemData[rightButtonIndex][0] == 1) ) {
		       					itemAction = game.itemData[rightButtonIndex][1];
		       					itemArg = game.itemData[rightButtonIndex][2];
		                    }else if((game.input.keyState & 0x40000) == 0x40000 || (game.input.keyState & 0x8000) == 0x8000) {
		       					itemAction = game.itemData[rightButtonIndex][1];
		       					itemArg = game.itemData[rightButtonIndex][2];
		                    }
		                }
					// Action 99 runs the selected line of an option window, action 9 in a bubble
					// window fires the window's own action, and any other action goes to
					// handleKey.
					if(itemAction != -1) {
		                if((windowType == 3 && (itemAction == 99))) runLineAction(selectedLine, 0, false);
		                else {
		       				if(windowType == 1 && (itemAction == 9)) game.handleKey(actionId, actionArg, 0, true);
		       				else game.handleKey(itemAction, itemArg, 0, true);
		                }
		                game.input.keyState = 0;
					
					}  
	                
	                // Option windows always end the call with keyState cleared.
	                if(windowType == 3) game.input.keyState = 0; //remove key flags after sending to all window lines


				}
	}
	
	/**
	 * Returns whether anything moved. Key input in an option window moves the selection to the
	 * previous selectable line and wraps from the first to the last; the view scrolls only when
	 * the selection leaves it. Drags and plain windows just decrement scrollTop down to 0.
	 */
	public boolean scrollUp(boolean onDrag) {
		// With fewer than four visible lines, all key bits are cleared, so later key checks in the
		// same handleInput call see none.
		if(visibleLines < 4) game.input.keyState = 0;
		if(windowType == 3 && !onDrag) {
			if(selectedLine <= topSelectorIndex) {
				selectedLine = bottomSelectorIndex;
				// Wrapping to the bottom also jumps the view so that the last selectable line is
				// visible.
				scrollTop = bottomStopIndex;
				return true;
			}else {
				while(selectedLine > topSelectorIndex) {
					if(!runLineAction(selectedLine - 1, 0, true)) selectedLine--;
					else break;
				}
				selectedLine--;
				// A selection still at or below scrollTop needs no scrolling; otherwise the view
				// moves up one line.
				if(selectedLine >= scrollTop) {
					return true;
				}
			}
		}
		if(scrollTop == 0) return false;
		else {
			scrollTop--;
			return true;
		}
    
	}

	
	/**
	 * Mirror of scrollUp: selection moves to the next selectable line and wraps from the last to
	 * the first, and the view stops at bottomStopIndex.
	 */
	public boolean scrollDown(boolean onDrag) {		
		if(visibleLines < 4) game.input.keyState = 0;
		if(windowType == 3 && !onDrag) {
			if(selectedLine >= bottomSelectorIndex) {
				selectedLine = topSelectorIndex;
				scrollTop = topStopIndex;
				return true;
			}else {
				// Skips lines that are not selectable, like the upward loop, and the increment
				// below lands on the next selectable one.
				while(selectedLine < bottomSelectorIndex) {
					if(!runLineAction(selectedLine + 1, 0, true)) selectedLine++;
					else break;
				}
				selectedLine++;
				if(selectedLine < scrollTop + visibleLines) {
					return true;
				}
			}
		}
	    // The view cannot go past bottomStopIndex; for a plain window of 20 lines with 5 visible
	    // that is 15.
	    if(scrollTop == bottomStopIndex) return false;
	    else  {
			scrollTop++;
			return true;
		}
    }
	
	/** runs the action or drop-down change of a line; with hasTouch it only reports whether the line is selectable **/
	private boolean runLineAction(int lineIndex, int softBttn, boolean hasTouch) {
		// Updated on every call, including probes from drawing and hit-testing.
		cursorOffset = selectedLine - topSelectorIndex;
		Sprite f = font;
		int line = lineStarts[lineIndex][2];
		int lineWidth = lineStarts[lineIndex][0];

		int endPos = lineStarts[lineIndex][2] + lineWidth - 1;
		for(int i=line; i<endPos; i++) {
            // Code layout: type at +1, three-digit item at +2, two-digit action at +5 and
            // two-digit argument at +7, with at least 11 more characters required.
            if(text.charAt(i) == '#' && i+11 < textLength) {
                char type = text.charAt(i+1);
                int itemNo = game.input.readNumber(text, i+2, 3);
                int action = game.input.readNumber(text, i+5, 2);
				int kActionArg = game.input.readNumber(text, i+7, 2);
                
                // An action line fires handleKey only for soft button 0; a probe or any other
                // button just reports it as selectable.
                if(type == 'A') { /* if type is action */
					if(hasTouch) return true;
					if(softBttn == 0) game.handleKey(itemNo, action, kActionArg, true);
		        	return true;
		        }else if(type == 'O' || type == 'I') { //drop down
					// Row 0 of a dropTable entry holds the current choice, and choices run from 0
					// to length-2; for length 4, moving forward from 2 wraps to 0 and moving
					// backward from 0 wraps to 2.
					if(hasTouch) return true;
		        	int dropdownLabel = game.input.readNumber(text, i+2, 3);
		        	int oldSelected = game.dropTable[dropdownLabel][0];
                    int selected = oldSelected;
                    if(softBttn == 2) {
                    	if(--selected == -1) {
                    		selected = game.dropTable[dropdownLabel].length-2;
                    	}
                    }else {
                    	if(++selected == game.dropTable[dropdownLabel].length-1) {
                    		selected = 0;
                    	}
                    }
					game.dropTable[dropdownLabel][0] = selected;
					// Stores the width that game.input.measureText reports for this line after the
					// choice changes.
					int measureText = game.input.measureText(font, text, line, styleParams[8] == 1, styleParams[11]);
					lineStarts[lineIndex][1] = measureText;
					int nextAction = game.input.readNumber(text, i+5, 2);
					/* the soft button goes into the upper half of the action argument */
					int nextActionArg = softBttn << 16;
					nextActionArg |= game.input.readNumber(text, i+7, 2);
					if(nextAction != 0) {
						// A handler returning false restores the previous choice; with no action,
						// handleKey gets -1 instead.
						if(!game.handleKey(nextAction, nextActionArg, 0, true)) {
							game.dropTable[dropdownLabel][0] = oldSelected;
						}
					}else {
						game.handleKey(-1, 0, 0, true);
					}
                    return true;
				}else if(type == 'F') {
					// Font switches only change the local font and do not end the scan.
					int newFont = game.input.readNumber(text, i+2, 3);
					if(newFont == 999) f = font;
					else f = game.fonts[newFont];
				}
            }
        }
		return false;
	}
	

	
	
	private int findTouchedItem(int line, int y) {
		int returnValue = 0;
		int startPos = lineStarts[line][2];
		int lineLength = lineStarts[line][0];
		int lineWidth = lineStarts[line][1];
		int lineType = 0;
		int endPos = startPos + lineLength - 1;
		for(int i=startPos; i<endPos; i++) {
            if(text.charAt(i) == '#') {
                char type = text.charAt(i+1);
                if(type == 'O' || type == 'I') {
                	lineType = 2;//drop down or icon
                	break;
                }
            }
		}
		if(lineType == 2) {
			for(int i=startPos; i<endPos; i++) {
	            if(text.charAt(i) == '#' && i+11 < textLength && text.charAt(i+1) == 'P') {
	                returnValue = -1;
	                int imageNo = game.input.readNumber(text, i+2, 3);
	                int imageWidth = game.sprites[imageNo].width;
	                // Hit boxes span the image width and one lineHeight below y.
	                int startX = contentLeft + ((contentWidth - lineWidth) >> 1);
					if(lineType == 1) {
						startX += (lineWidth - imageWidth);
					}

	          			if(game.touchX > startX && game.touchX < startX + imageWidth && game.touchY > y && game.touchY < y + lineHeight) {
	          				return lineType;
	          			}
	          				if(lineType == 2) lineType = 1;
	          			continue;
	            }
			}
		}
		return returnValue;
	}
	/** splits the text into lines that fit the content width, stores them in {@link #lineStarts} and returns the number of lines **/
	public int layoutLines() {
		 int lastOptionIndex = 0;//last line holding a selectable item
		 // -1 means no selectable line has been found yet.
		 topSelectorIndex = -1;
		 bottomSelectorIndex = -1;
		 int maxWidth = 0;
		 int lineCount = 0;
		 // Starts after any #W header, whose characters loadWindow skipped.
		 int pos = textPos;

		 // Tracks F codes so that characters are measured in the font in effect at that point.
		 Sprite barFont = font;

		 // Space taken by an icon (its metric plus half the padding) is not available for text.
		 int availableWidth = contentWidth - (icon != null ? icon.getMetric(6, icon.getFrame()) + styleParams[5]/2 : 0);
		 lineLoop:
		 while(pos < textLength) {
			int parCount = 0; //length of paragraph/line
			int lineWidth = 0;
			int lineWidth2 = 0;
            boolean isFirst = true;
			int keepPar = pos;
			boolean complexChars = false;
			boolean action = false;
			/* no break point found on this line yet */
            int normal = 1;

            // Spaces before the first visible character advance pos, so lines never start with a
            // space.
            int i = pos;
            for(; i<textLength; i++) { // start from leading spaces
	                char ch = text.charAt(i);
	                // A later space records a break point after itself (keepPar) and the width
	                // before it (lineWidth2).
	                if(ch == ' ') {
		                    if(isFirst) {
		                    	pos++;
		                    	continue;
		                    }
		                    keepPar = i + 1;
		                    lineWidth2 = lineWidth;
                            normal = 0;
	                }else {
                        isFirst = false;
	                }
					
	                	// A newline ends the line and is counted in the stored length.
	                	if(ch == '\n') {
	                	parCount++;
	                	break;                    
	                	}else if(ch == '#') {
	                	// Type letter of the code.
	                	char kType = text.charAt(i+1);
	                	// When the condition is false, everything up to and including the newline
	                	// is dropped, while F codes in it still take effect, and the line restarts
	                	// at the next character.
	                	if(!evaluateCondition(text, i)) {
	                		/* condition not met: skip the rest of the line */
	                		i += 12;
	                		for(; i<textLength; i++) {
	                			char ch2 = text.charAt(i);
	                			if(ch2 == '#' && i+12 < textLength && text.charAt(i+1) == 'F') {
	                				int newFont = game.input.readNumber(text, i+2, 3);
	                				if(newFont == 999) barFont = font;
	                				else barFont = game.fonts[newFont];
	                			}
	                			if(ch2 == '\n') break;
	                		}
	                		parCount = 0;
	                		lineWidth = 0;
	                		keepPar = i + 1;
	                		pos = i + 1;
	                		isFirst = true;
	                		normal = 0;
	                	}else {
		                		if(kType == 'A' || kType == 'O' || kType == 'I') {
		                			lastOptionIndex = lineCount;
									action = true;
		                			if(this.topSelectorIndex == -1) {
		                				this.windowType = 3;
		                				this.alignMode = 4;
										this.topSelectorIndex = lineCount;
										this.selectedLine = lineCount;
		                			}
		                		}else if(kType == 'W') {
		                			/* #W marks the end of the window text */
		                			textLength = i - 1;
		                			// A #W code ends the text at once: textLength shrinks to just
		                			// before it and the line being built is not stored.
		                			bottomSelectorIndex = lineCount - 1;
		                			return lineCount;
		                		}
			                	
			                	// Inline images add their width to the line.
			                	if(kType == 'P') {
			            			int imageNo = game.input.readNumber(text, i+2, 3);
			                    	Sprite image = game.sprites[imageNo];
			                        if(image != null) {
			                            lineWidth += image.width;
			                        }
								}else if(kType == 'O' || kType == 'I') {
                                    int maxWidth2 = 0, maxNowWidth = 0;
											int dropMenuIndex = game.input.readNumber(text, i+2, 3);
											int dropMenuSelectedItem = game.dropTable[dropMenuIndex][0] + 1;//first 0 item is spare
                                    for(int w=1; w<game.dropTable[dropMenuIndex].length; w++) {
                                    	int itemWidth = 0;
                                    	if(kType == 'O') {												
											itemWidth = game.input.measureText(barFont, game.currentLabels[game.dropTable[dropMenuIndex][w]], 0, styleParams[8] == 1, styleParams[11]);

										}else {
											int imageNo = (game.dropTable[dropMenuIndex][w] >> 16) & (65535);
											Sprite image = game.sprites[imageNo];
	                                        if(image != null) {
	                                            itemWidth = image.width;
	                                        }
										}
                                        if(w == dropMenuSelectedItem) maxWidth2 = itemWidth;
										if(itemWidth > maxNowWidth) maxNowWidth = itemWidth;
                                    }
                                    if(lineWidth + maxNowWidth > maxLineWidth) maxLineWidth = lineWidth+maxNowWidth;
                                    lineWidth += maxWidth2;      
								}else if(kType == 'R') {
									// Label references add the width of that label and make the
									// line count as an action line for width and spacing.
									int labelNo = game.input.readNumber(text, i+2, 3);
									StringBuffer label = game.currentLabels[labelNo];
									lineWidth += game.input.measureText(barFont, label, 0, styleParams[8] == 1, styleParams[11]);
									action = true;
								}else if(kType == 'F') {
									int newFont = game.input.readNumber(text, i+2, 3);
									if(newFont == 999) barFont = font;
									else barFont = game.fonts[newFont];
								}
			                	
                        // Steps over the 12-character code, counts it in the line and makes the
                        // position after it a break point.
                        i+=11;
                        keepPar = i + 1; // start from next position
                        normal = 0;
                        isFirst = false;
                        parCount += 12;
                   		complexChars = true;
	                	}
	                }else {
                   		// When the width reaches availableWidth, the line wraps only if no '#'
                   		// code follows in the paragraph; otherwise the line is left to overflow.
                   		lineWidth += measureChar(ch, barFont);
			            if(lineWidth >= availableWidth) {
	                   		
	                    if(!complexChars)
		                    for(int j=i; j<textLength; j++) {
		                    	char ch2 = text.charAt(j);
                                if(ch2 == '\n') break;
                                else if(ch2 == '#') {
                                    complexChars = true;
                                    break;
                                }
                            }
	                             	
		                if(!complexChars) {
                          // With no break point, the line ends before the current character;
                          // otherwise it ends at the last space. For example with 10-pixel glyphs
                          // and 50 available, "abc defgh" stores "abc " with width 30.
                          if(normal != 0) {
                            i--;
                            parCount++;
                            lineWidth -= measureChar(ch, barFont);
							}else {
                            parCount = keepPar - pos;
                            lineWidth = lineWidth2;
							}
							break;
                        }
	                	}
		            // The last character of the text gets an extra count so that drawing, which
		            // stops one short, still draws it.
		            if(i == textLength - 1)
		            	parCount++;//add last char
                    parCount++;
					}

				}
				// The table has 300 rows and layout stops one row before the end, so longer texts
				// are cut.
				if(lineCount==lineStarts.length-1) {
					if(GameBase.soundMuted) System.out.println("lineStartIndexes array is not enough to show all window lines. Current length is "+lineStarts.length);
					break lineLoop;
				}

				// Selectable lines that exceed the content widen the window to fit plus border and
				// padding, capped at the screen width, and re-place it from the row's left code;
				// later lines then wrap against the new width.
				if(action && lineWidth > maxLineWidth) maxLineWidth = lineWidth;
				if(lineWidth > maxWidth) maxWidth = lineWidth;
				/* widen the window for selectable lines */
				if(action && maxLineWidth > contentWidth) {
					width = maxLineWidth + (styleParams[3] + styleParams[5])*2;
					if(width > game.screenWidth) width = game.screenWidth;
					int left2 = game.tileData[windowIndex][1];
					if(left2 == -1) {
						left = (game.screenWidth - width) >> 1;
					}else {
						left = game.layoutPositions[left2 * -1 - 2];
					}
					computeContentRect();
				}

				/* finally save current extracted line attributes */
				if(parCount != 0) {
					// Empty lines with no stored characters are not recorded.
					lineStarts[lineCount][0] = parCount;
					lineStarts[lineCount][1] = lineWidth;
					lineStarts[lineCount][2] = pos;                    
					lineCount++;
				}

				// Without a break point the next line starts at the character that overflowed;
				// otherwise it starts just after the break.
				pos = normal != 0 ? i : (pos + parCount - 1);
				// In debug mode only action lines add spacing; otherwise every line does, matching
				// the row steps in drawLines and handleInput.
				if(GameBase.debugMode) accumulatedHeight += lineHeight + (action ? lineSpacing : 0);
				else accumulatedHeight += lineHeight + lineSpacing;
				pos++;
			}/* loop Ends */
		 	// Without a #W end, option windows end their selection at the last selectable line and
		 	// plain windows at the last line.
		 	if(bottomSelectorIndex == -1) {
				if(windowType == 3)
					bottomSelectorIndex = lastOptionIndex;
				else
					bottomSelectorIndex = lineCount-1;
			}

			// Windows with an automatic width, other than bubbles, shrink to the widest line plus
			// four times border and padding; for example 120+(4+3)×4 gives 148.
			if(windowType != 1 && game.tileData[windowIndex][3] < 0) {
				if(maxWidth < contentWidth) {
					width = maxWidth + (styleParams[3] + styleParams[5])*2*2;
					if(width > game.screenWidth) width = game.screenWidth;
					int left2 = game.tileData[windowIndex][1];
					if(left2 == -1) {
						this.left = (game.screenWidth - this.width ) >> 1;
					}else {
						this.left = game.layoutPositions[left2 * -1 - 2];
					}
					computeContentRect();
				}
			}

			return lineCount;
		
	}
	
   /**
    * A 'V' at +9 always shows the line. Otherwise the two-digit flag at +10 is looked up: 'G'
    * shows the line when the flag is non-zero and any other letter shows it when the flag is zero.
    */
   private boolean evaluateCondition(StringBuffer line, int pos) {
	   char vFlag = line.charAt(pos + 9);
	   boolean returnValue = vFlag == 'V';
	   if(!returnValue) {
	     int flagNo = game.input.readNumber(line, pos + 10, 2);
	     int flagVal = game.flagsTable[flagNo];
	     if(flagVal == 0) returnValue = vFlag != 'G';
	     else returnValue = vFlag == 'G';
	   }
	   return returnValue;
}
	
	/**
	 * Draws the lines from scrollTop to scrollTop+visibleLines-1, with the highlight for the
	 * selected line (or for every selectable line in debug mode), and returns the y just below the
	 * last line drawn.
	 */
	public int drawLines(DrawBuffer g) {
		int lineIndex3 = 0;
		Sprite f = font;
		int iconWidth = (icon!=null?icon.getMetric(6, icon.getFrame()) + styleParams[5]/2:0);
		
		int y = contentTop;
		// A left-aligned icon shifts where text starts, and effectiveWidth removes its width in
		// both cases.
		int effectiveContentLeft = contentLeft + (icon != null && iconAlign == 1 ? iconWidth : 0);
		int effectiveWidth = contentWidth - (icon!=null?icon.getMetric(6, icon.getFrame()) + styleParams[5]/2:0);
		int lineEnds;
		
		// -100 means the selected line is not among the drawn lines.
		selectedY = -100;
		
		lineEnds = (scrollTop + visibleLines);
		if(lineEnds >= lineCount) lineEnds = lineCount;
			
		lineIndex3 = scrollTop;
		int startIndex3 = 0;
		/** scans through required window only exactly on lines **/
		for(; lineIndex3 < lineEnds; lineIndex3++) {
			startIndex3 = lineStarts[lineIndex3][2];
			int lineLength2 = lineStarts[lineIndex3][0];
			int lineWidth = lineStarts[lineIndex3][1];
			int endPos = startIndex3 + lineLength2 - 1;
			if(windowType == 3 && lineIndex3 == selectedLine) {
				this.selectedY = y;
			}
			// Outside debug mode, the selected line gets a rounded rectangle in colors[2], or
			// tiles of selectorImage with the end-cap frames when that sprite exists.
			if(!GameBase.debugMode && windowType == 3 && lineIndex3 == selectedLine) {
					if(this.selectorImage == null) {
						if(colors[2] != -1) {
							Sprite.setClip(5, contentLeft - styleParams[0], top, contentWidth + styleParams[0]*2, height);
							Sprite.setMode(g, 5);
							g.setColor(colors[2]);
							g.fillRoundRect(contentLeft, y , contentWidth, lineHeight, lineHeight/3, lineHeight/3);
						}
					}else {
						Sprite.setClip(5, contentLeft + styleParams[0], top, contentWidth - styleParams[0]*2, height);
						
					    this.selectorImage.draw(g, contentLeft + (contentWidth >> 1) - (this.selectorImage.width >> 1), selectedY - styleParams[1], 1, 5);
					    int offset2 = 0;
					    int drawX = contentLeft + (contentWidth >> 1) - (this.selectorImage.width >> 1);
						// Tiles outward from the centre, one step left and one mirrored step right
						// at a time; for example a 20-pixel tile starting at 90 draws 70 and 110,
						// then 50 and 130.
						while (drawX > contentLeft) {
							  drawX -= this.selectorImage.width;
					          this.selectorImage.draw(g, drawX, selectedY - styleParams[1], 1, 5);
					          this.selectorImage.draw(g, drawX + (this.selectorImage.width * ((offset2*2)+2)), selectedY - styleParams[1], 1, 5);
					          offset2++;
					    }
					    this.selectorImage.draw(g, contentLeft - this.selectorImage.width + styleParams[0], selectedY - styleParams[1], selectorLeftFrame, -1);
					    this.selectorImage.draw(g, contentLeft + contentWidth - styleParams[0], selectedY - styleParams[1], selectorRightFrame, -1);
												
					}
				
			}else if(GameBase.debugMode && windowType == 3 && runLineAction(lineIndex3, 0, true)) {
						// In debug mode each selectable line gets a bar: a filled rectangle when
						// there is no slider sprite, otherwise cap frames 0 and 2 with frame 1
						// repeated between them inside clip 5.
						if(this.sliderThumb == null) {
							if(colors[2] != -1) {
									Sprite.setMode(g, 4);
									g.setColor(colors[2]);
									g.fillRect(contentLeft + ((contentWidth-maxLineWidth) >> 1), y, maxLineWidth, lineHeight);
							}
						}else { 
							// With iconFirst the caps are centred on the row edges; otherwise they
							// sit just outside the row.
							if(iconFirst) {
								int startX = contentLeft + ((contentWidth - maxLineWidth) >> 1);
								int startY = y + ((lineHeight- this.sliderThumb.height) >> 1);
								this.sliderThumb.draw(g, startX - this.sliderThumb.width/2, startY, 0, -1);
								this.sliderThumb.draw(g, startX + maxLineWidth - this.sliderThumb.width/2, startY, 2, -1);
					            Sprite.setClip(4, startX, top, maxLineWidth, height);
								Sprite.setClip(5, startX + this.sliderThumb.width/2, startY, maxLineWidth - this.sliderThumb.width, this.sliderThumb.height);
								int len = ((maxLineWidth - this.sliderThumb.width*2) / this.sliderThumb.width) + maxLineWidth;
								int constantDrawX = startX + this.sliderThumb.width/2;
								for(int start2=0; start2<len; start2++) {
									this.sliderThumb.draw(g, constantDrawX, startY, 1, 5);
									constantDrawX += this.sliderThumb.width;
								}
							}else {
								int startX = contentLeft + ((contentWidth - maxLineWidth) >> 1);
								int startY = y + ((lineHeight - this.sliderThumb.height) >> 1);
								this.sliderThumb.draw(g, startX - this.sliderThumb.width, startY, 0, -1);
								this.sliderThumb.draw(g, startX + maxLineWidth, startY, 2, -1);
					            Sprite.setClip(4, startX - this.sliderThumb.width, top, maxLineWidth + this.sliderThumb.width*2, height);
								Sprite.setClip(5, startX, startY, maxLineWidth, this.sliderThumb.height);
								int len = (maxLineWidth / this.sliderThumb.width) + maxLineWidth;
								int constantDrawX = startX ;
								for(int start2=0; start2<len; start2++) {
									this.sliderThumb.draw(g, constantDrawX, startY, 1, 5);
									constantDrawX += this.sliderThumb.width;
								}
							}
						}	
				}
				// -100 means no image on this line has chosen its own alignment yet.
				int startX2 = -100;
				int x2;
				// Uses the stored line width, so lines align by their measured width.
				switch(alignMode) {
					case 2:         x2 = effectiveContentLeft + (effectiveWidth - lineWidth); break;
					case 4:     x2 = effectiveContentLeft + ((effectiveWidth - lineWidth) >> 1); break;
					default: x2 = effectiveContentLeft; break;
				}
				lastLineX = x2;
				int displayY = y;
				
				// Stops before the line's last stored character, which is the newline, the break
				// character or the extra count added at the end of the text.
				for(int startIndex = startIndex3; startIndex < endPos; startIndex++) {           
					char initialCharacter = text.charAt(startIndex);
					
	    			if(initialCharacter == '#') {
	    				char b2 = text.charAt(startIndex + 1);
	    				// 999 restores the window font and baseline. Other fonts set the vertical
	    				// offset from the metrics of both fonts, choosing the mode with the two
	    				// digits at +5.
	    				if(b2 == 'F') {
	    					int op = game.input.readNumber(text, startIndex+2, 3);
	    					if(op == 999) {
	    						displayY = y;
	    						f = font;
	    					} else {
								int center = game.input.readNumber(text, startIndex + 5, 2);
								if(center == 0) { //upper center align
	    							int prevHeight = f.getMetric(7, f.getCount() < 34 ? 17 : 34);
	    							int prevOffset = y + f.getMetric(5, f.getCount() < 34 ? 17 : 34);
	    					        f = game.fonts[op];
	    							int currHeight = f.getMetric(7, f.getCount() < 34 ? 17 : 34);
	    							int currOffset = f.getMetric(5, f.getCount() < 34 ? 17 : 34);
	    							displayY = (prevOffset - currOffset + ((prevHeight - currHeight)>>1));
	    						}else if(center == 1) { //bottom center align
	    							int prevHeight = f.getMetric(7, f.getCount() < 34 ? 17 : 34);
	    							int prevOffset = f.getMetric(5, f.getCount() < 34 ? 17 : 34);
	    					        f = game.fonts[op];
	    							int currHeight = f.getMetric(7, f.getCount() < 34 ? 17 : 34);
	    							int currOffset = f.getMetric(5, f.getCount() < 34 ? 17 : 34);
	    							displayY = displayY + prevHeight + prevOffset - (currHeight + currOffset);
	    						}
	    					}
	    				}else if(b2 == 'P') {
	            			// Align bits 1, 4 and 2 place the image at the left, centre or right
	            			// of the content; without them it is drawn inline at x2, which then
	            			// moves past it.
	            			int imageNo = game.input.readNumber(text, startIndex+2, 3);
							int align = game.input.readNumber(text, startIndex + 5, 2);
							int imageTransform = game.input.readNumber(text, startIndex + 7, 2);
	                    	Sprite image = game.sprites[imageNo];
	                        if(image != null) {
	                        	if((align & 1) == 1) startX2 = effectiveContentLeft;
	                        	else if((align & 4) == 4) {
	                        		startX2 = effectiveContentLeft + (((effectiveWidth - image.width)) >> 1);
	                        	}           
	                        	else if((align & 2) == 2) startX2 = effectiveContentLeft + (effectiveWidth - image.width);
								// Transforms with bit 8 are resolved by the sprite and written
								// back into the text at +7.
								if((imageTransform & 8) == 8) {
									imageTransform = image.resolveFrame(imageTransform, 1);
	                        		game.input.appendNumber(text, imageTransform, startIndex + 7, 2, false);
	                            }
	                        	image.draw(g, (startX2 != -100 ? startX2:x2), y - ((image.height - lineHeight)/2) , imageTransform, 0, 4);
	                            if(startX2 == -100)x2 += image.width;
	                        }
	    				}else if(b2 == 'I') {
							// A drop-down entry packs the sprite number in its high 16 bits and
							// the transform in its low 16.
							int mappingType = game.input.readNumber(text, startIndex + 2, 3);
							int startOffset = game.dropTable[mappingType][0] + 1;
	            			int imageNo = (game.dropTable[mappingType][startOffset] >> 16) & (65535);
							int imageTransform = game.dropTable[mappingType][startOffset] & (65535);
	                    	Sprite image = game.sprites[imageNo];
	                        if(image != null) {
	                        	image.draw(g, x2, y - ((image.height - lineHeight)/2), imageTransform, 0, 4);
	                            x2 += image.width;
	                        }
	    				}else if(b2 == 'R' || b2 == 'O') {
	    					// Label text for R comes directly from currentLabels; for O it comes
	    					// from the label of the selected entry.
	    					StringBuffer mapping;
	    					if(b2 == 'R') {
								int mappingNo = game.input.readNumber(text, startIndex + 2, 3);
	    						mapping = game.currentLabels[mappingNo];
							}else {
								int mappingType = game.input.readNumber(text, startIndex + 2, 3);
								int startOffset = game.dropTable[mappingType][0] + 1;
	    						mapping = game.currentLabels[game.dropTable[mappingType][startOffset]];
							}
	    		    		int len = 0;
	    		    		while(len < mapping.length()) {
		    		    	int alphabetCode = (mapping.charAt(len) & 255) - 32;
							f.draw(g, x2 - f.getMetric(3, alphabetCode), displayY, alphabetCode, 4);
		    		    	int xInc = f.getMetric(6, alphabetCode);
				            x2 += xInc - styleParams[11];
				            len++;
	    		    		}
	    				}
	    				// Skips the rest of the 12-character code.
	    				startIndex+=11;
		        }else {
					// The glyph index is the low byte minus 32, so 'A' (65) draws glyph 33.
					int c2 = (initialCharacter & 255) - 32;
					f.draw(g, x2 - f.getMetric(3, c2), displayY, c2, 4);
					x2 += measureChar(initialCharacter, f);
		        }
	        }
			// Must match the row steps in handleInput's hit test and in layoutLines, or taps would
			// land on the wrong row.
			y+=(GameBase.debugMode ? (lineHeight + (runLineAction(lineIndex3, 0, true) ? lineSpacing : 0)) : (lineHeight + ((windowType == 3) ? lineSpacing : 0)));
		}
		return y;
	}
	
	/** Window must be drawn on canvas using boundary values **/
	public void paint(DrawBuffer g) {
				// A hidden window draws nothing, not even its buttons.
				if(!visible) return;
				// State 2 draws on its first call and becomes 10; state 10 then draws only once
				// game.loaded is set.
				if(drawState == 2 || drawState == 10) {
					if(!game.loaded && drawState != 2) return;
					drawState = 10;
				}
				
				// Only state 0 covers the whole screen, with tiles or black, before drawing the
				// window.
				if(drawState == 0) {
					/* clear the whole screen first */
					if(screenTile != null) {
						for(int i=0; i<screenTilesY; i++) {
								for(int j=0; j<screenTilesX; j++) {
												screenTile.draw(g, j*screenTile.width, i*screenTile.height, 0);
								}
						}
					}else {
				        Sprite.setMode(g, 0);
				        g.setColor(0);
				        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
					}
				}
				// The game draws its own layer here, over the background and under the window
				// body.
				game.paintBehindWindow(this, g);
						// State 3 skips the body and still draws the buttons and the overlay.
						if(drawState != 3) {
								Sprite.setClip(4, left, top, width, height);
								// The interior is tiled inside the border and clipped to it.
								if(windowTile != null) {	
									int left2 = (this.left + styleParams[3]);
									int top2 = this.top + styleParams[4];
									Sprite.setClip(5, left2, top2, width - styleParams[3]*2, height - styleParams[4]*2);
									for(int j=0; j<windowTilesY; j++) {
									    for(int k=0; k<windowTilesX; k++) {
									    	this.windowTile.draw(g, left2 + k*this.windowTile.width, top2 + j*this.windowTile.height, 5);
									    }
									}
								}else {
									if(colors[0] != -1) {
										Sprite.setMode(g, 4);
										g.setColor(colors[0]);
										g.fillRect(left + styleParams[3], top + styleParams[4], width - styleParams[3]*2, height - styleParams[4]*2);
									}	
								}
								if(icon != null) {
									Sprite.setClip(4, left, top, width, height);
									// A right-side icon moves left by half the padding when the
									// scroll bar is shown.
									int iconX = (iconAlign == 1 ? contentLeft : contentLeft + contentWidth - icon.getMetric(6, icon.getFrame()) - (scrollable ? styleParams[5] / 2 : 0)) - icon.getMetric(3, icon.getFrame());
									int iconY = contentTop + ((contentHeight - icon.height) >> 1);
									icon.draw(g, iconX, iconY, 4);
									if(iconDimmed) {
										icon.setEffect(1);
									}
								}
								if(topEdge != null) {
									Sprite.setClip(4, left + styleParams[3], 0, width - styleParams[3]*2, game.screenHeight);
									// Edge sprites with more than two frames tile outward from the
									// centre using frames 1, 0 and 2 on the top and 4, 3 and 5 on
									// the bottom; otherwise topEdgeCount tiles run on from the
									// corner.
									if(topEdge.getCount() > 2) {
										int edgeX = left + (width >> 1) - (topEdge.width >> 1);
										topEdge.draw(g, edgeX, top, 1, 4);
										topEdge.draw(g, edgeX, top + height - styleParams[4], 4, 4);
										int offset = 0;
										while(edgeX > left) {
											edgeX -= topEdge.width;
											topEdge.draw(g, edgeX, top, 0, 4);
											topEdge.draw(g, edgeX + topEdge.width * (offset*2 + 2), top, 2, 4);
											topEdge.draw(g, edgeX, top + height - styleParams[4], 3, 4);
											topEdge.draw(g, edgeX + topEdge.width * (offset*2 + 2), top + height - styleParams[4], 5, 4);
											offset++;
										}
									}else {
										int edgeX = left + (frame.width - frame.getMetric(100, 0));
										for(int n=0; n<topEdgeCount; n++) {
											topEdge.draw(g, edgeX, top, 0, 4);
											topEdge.draw(g, edgeX, top + height - styleParams[4], 1, 4);
											edgeX += topEdge.width;
										}
									}
								}
								// Side edges follow the same scheme vertically, using
								// sideEdgeCount for single-frame sprites.
								if(sideEdge != null) {
									Sprite.setClip(4, 0, top + styleParams[4], game.screenWidth, height - styleParams[4]*2);
									if(sideEdge.getCount() > 2) {
										int edgeY = top + (height >> 1) - (sideEdge.height >> 1);
										sideEdge.draw(g, left, edgeY, 1, 4);
										sideEdge.draw(g, left + width - styleParams[3], edgeY, 4, 4);
										int offset = 0;
										while(edgeY > top) {
											edgeY -= sideEdge.height;
											sideEdge.draw(g, left, edgeY, 0, 4);
											sideEdge.draw(g, left, edgeY + sideEdge.height * (offset*2 + 2), 2, 4);
											sideEdge.draw(g, left + width - styleParams[3], edgeY, 3, 4);
											sideEdge.draw(g, left + width - styleParams[3], edgeY + sideEdge.height * (offset*2 + 2), 5, 4);
											offset++;
										}
									}else {
										int edgeY = top + (frame.height - frame.getMetric(101, 0));
										for(int n=0; n<sideEdgeCount; n++) {
											sideEdge.draw(g, left, edgeY, 0, 4);
											sideEdge.draw(g, left + width - styleParams[3], edgeY, 1, 4);
											edgeY += sideEdge.height;
										}
									}
								}
								// Corner frames 0 to 3 go top-left, top-right, bottom-left and
								// bottom-right, drawn after the edges.
								if(frame != null) {
									frame.draw(g, left, top, 0, 0);
									frame.draw(g, left + width - styleParams[3], top, 1, 0);
									frame.draw(g, left, top + height - styleParams[4], 2, 0);
									frame.draw(g, left + width - styleParams[3], top + height - styleParams[4], 3, 0);
								}
								// The track outline uses colors[3]; the thumb fill keeps that
								// colour in debug mode unless the thumb is grabbed or dragged.
								if(windowType != 2 && scrollable) {
									g.setClip(0, 0, game.screenWidth, game.screenHeight);
									g.setColor(colors[3]);
									g.drawRect(scrollBarX, contentTop, scrollBarWidth, contentHeight - 1);
									// In debug mode the thumb takes colors[4] only while grabbed or
									// dragging.
									if(GameBase.debugMode) {
										if(game.thumbGrabbed || dragging) {
											g.setColor(colors[4]);
										}
									}else {
										g.setColor(colors[4]);
									}
									g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
								}
								// Text is clipped to the content rectangle before the lines are
								// drawn.
								Sprite.setClip(4, contentLeft, contentTop, contentWidth, contentHeight);
								if(windowType != 2) {
									drawLines(g);
								}
				}
				// The button sprite frame comes from itemData[index][0].
				if(leftButtonIndex >= 0 && leftButtonEnabled) buttonImage.draw(g, leftArrowX, arrowY, game.itemData[leftButtonIndex][0], -1);
		        if(rightButtonIndex >= 0 && rightButtonEnabled) buttonImage.draw(g, rightArrowX, arrowY, game.itemData[rightButtonIndex][0], -1);
				
				// The game draws its overlay last, on top of the window and its buttons.
				game.paintOverWindow(this, g);
	
	}
	
	/** width of a character in the given font **/
	private int measureChar(char ch, Sprite f) {
		// A fixed-width font uses its cell width for every character; otherwise the glyph metric
		// is used, less the letter-spacing reduction in styleParams[11].
		if(styleParams[8] == 1) return f.width;
	    else return f.getMetric(6, (ch & 255) -32) - styleParams[11];
	}
}
