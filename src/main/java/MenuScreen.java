/*
 * Shows the high-score table: a title, then one row per positive entry of app.highScores that fits
 * on screen, each row a left-aligned name and a right-aligned score laid over the same rectangle,
 * plus a hidden centred selector. loadResource builds these children. handleEvent dispatches on
 * menuState, refreshes the soft-key hints on events 0 and 9, and from state 0 can leave the
 * screen, push notice 1 or clear the scores. showItems and clearItems show or discard the rows,
 * and paint draws the background image or a bevel box under them. Coordinates are 12-bit fixed
 * point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends SpriteGroup {
	public static int borderWidth  = 4;
	public static int borderHeight = 8;

	private Image background;
	
	private int[] valueOffsets = new int[3];
	private String[] labels    = new String[10];
	private int[][] labelStyles = new int[10][3];

	/**
	 * 0 is the list view; in states 2, 4 and 6 the back keys return to it.
	 */
	private int menuState;
	private int rowCount;

	private TextBlock titleSprite = null;
	private TextBlock selector = null;
	private TextBlock[][] itemSprites = new TextBlock[10][2];
	private TextBlock[][] spareSprites = new TextBlock[11][2];

	MenuScreen() {
	}

	/**
	 * Hides the selector by clearing its visible bit 0x02.
	 */
	void hideSelector(){
		if(selector != null) {
			selector.flags &= ~2;
		}
	}

	/**
	 * Re-lays the title for the current app.difficulty and makes each remaining row visible; rows
	 * already discarded by clearItems stay gone.
	 */
	void showItems(){
		int headerLeft = (LocalStrings.headerHeight << 12);
		int screenWidth = (SWGGApp.A.canvasWidth << 12);
		int screenHeight = (SWGGApp.A.canvasHeight << 12);
		int centerX = headerLeft + ((screenWidth - ((LocalStrings.headerHeight + LocalStrings.rowHeight) << 12)) >> 1);

		if( titleSprite != null ) {
			titleSprite.setText( LocalStrings.highScoresLabels[ SWGGApp.A.difficulty ] );
			titleSprite.layoutAndSize( );
			titleSprite.setPosition( centerX - (titleSprite.width >> 1), screenHeight - (LocalStrings.fontSize << 12) - (titleSprite.height >> 1), 0 );
			titleSprite.flags |= 2;
		}
		
		for( int i = 0; i < 10; i++ ) {
			if( itemSprites[i][0] != null ) {
				itemSprites[i][0].flags |= 2;
			}
			if( itemSprites[i][1] != null ) {
				itemSprites[i][1].flags |= 2;
			}
		}
		
		SWGGApp.A.showBottomHint( LocalStrings.helpLabels[ SWGGApp.A.difficulty ] );
	}

	/**
	 * Hides each row, sets bit 0x01 so the group's next advance moves it out of its children, and
	 * drops the reference, so hasVisibleItems then returns false.
	 */
	void clearItems(){
		for( int i = 0; i < 10; i++ ) {
			if( itemSprites[i][0] != null ) {
				itemSprites[i][0].flags &= ~2;
				itemSprites[i][0].flags |= 1;
				itemSprites[i][0] = null;
			}
			
			if( itemSprites[i][1] != null ) {
				itemSprites[i][1].flags &= ~2;
				itemSprites[i][1].flags |= 1;
				itemSprites[i][1] = null;
			}
		}
	}

	/**
	 * Only the score column is checked; a row counts when that TextBlock exists and is visible.
	 */
	boolean hasVisibleItems(){
		for( int i = 0; i < 10; i++ ) {
			if( itemSprites[i][1] != null && ( (itemSprites[i][1].flags & 2) != 0 ) ) {
				return true;
			}
		}
		return false;
	}

	public boolean handleEvent(Sprite sprite, int event, Object object, int value) {
		switch(event) {
		case 0:
		case 9:
			// The back hint at the top is always shown; the help hint at the bottom only in the
			// list state.
			SWGGApp.A.showTopHint( LocalStrings.backLabels[ SWGGApp.A.difficulty ] );
			if( menuState == 0 ) {
				SWGGApp.A.showBottomHint( LocalStrings.helpLabels[ SWGGApp.A.difficulty ] );
			}
			else {
				SWGGApp.A.showBottomHint( (String)null );
			}
			return true;
		default:
			switch (menuState) {
			case 0:
				switch(event) {
				case 4: // key pressed
					if( value == 0x80000 ) {
						SWGGApp.A.pushNotice( 1 );
						return true;
					}
					if( value == 0x20000 || value == 0x40000 ) {
						SWGGApp.A.popScreen( );
					}
					else if( value != 4096 && value != 32 && value != 2048 && value == 1
						&& hasVisibleItems() && !SWGGApp.A.pushInfoDialog( 10 ) ) {
						SWGGApp.A.clearHighScores( );
						clearItems( );
					}
					return true;
				// Event 3002 discards the rows and then still goes on to the inherited handler.
				case 3002:
					clearItems();
					break;
				}
				break;
			case 2:
				switch(event) {
				case 4:
					if( value == 0x20000 || value == 0x40000 ) {
						showItems();
						menuState = 0;
						return true;
					}
					if( value == 4096 ) {
						return true;
					}
					break;
				}
				break;
			case 4:
				switch(event) {
				case 4:
					if( value == 0x20000 || value == 0x40000 ) {
						hideSelector();
						showItems();
						menuState = 0;
					}
					break;
				}
				break;
			case 6:
				switch(event) {
				case 4:
					if( value == 0x20000 || value == 0x40000 ) {
						hideSelector();
						showItems();
						menuState = 0;
					}
					break;
				}
				break;
			}
			// Events not handled above go to the inherited handler.
			return super.handleEvent(sprite, event, object, value);
		}
	}

	public int loadResource(int percentage) {
		int lineH2 = ( 10 << 12 ); // row height used when there is no title
		int x;
		int y = ( LocalStrings.buttonHeight << 12 );
		int screenWidth = ( SWGGApp.A.canvasWidth << 12 );
		int screenHeight = ( SWGGApp.A.canvasHeight << 12 );
		int width = screenWidth - ( ( LocalStrings.headerHeight + LocalStrings.rowHeight ) << 12 );
		int centerX = ( LocalStrings.headerHeight << 12 ) + ( width >> 1 );

		titleSprite = new TextBlock( false );
		if( titleSprite != null ) {
			titleSprite.setText( LocalStrings.highScoresLabels[ SWGGApp.A.difficulty ] );
			titleSprite.layoutAndSize( );
			titleSprite.setPosition( centerX - ( titleSprite.width >> 1 ), screenHeight - ( LocalStrings.fontSize << 12 ) - ( titleSprite.height >> 1 ), 0 );
			addChild(titleSprite);

			// Rows take the title's line height, converted to fixed point.
			lineH2 = titleSprite.lineHeight << 12;
		}

		int listHeight = screenHeight - ( ( LocalStrings.buttonHeight + LocalStrings.footerY ) << 12 );
		// Both operands are fixed point, so the quotient is a plain row count; e.g. a 168-pixel
		// list with 14-pixel lines and 2-pixel gaps holds 168/16 = 10 rows.
		rowCount = listHeight / ( lineH2 + ( 2 << 12 ) );

		x = ( LocalStrings.headerHeight << 12 );
		// Stops at the first non-positive score, after ten entries, or when the screen is full,
		// whichever comes first.
		for( int i = 0; i < 10 && SWGGApp.A.highScores[i] > 0 && i < rowCount; i++ ) {
			// name, left aligned
			itemSprites[i][0] = new TextBlock(false);
			if( itemSprites[ i ][ 0 ] != null ) {
				itemSprites[ i ][ 0 ].setPosition( x, y, 0 );
				itemSprites[ i ][ 0 ].setSize( width, lineH2 );
				itemSprites[ i ][ 0 ].hAlign = 0;
				itemSprites[ i ][ 0 ].setText( SWGGApp.A.highScoreNames[ i ] );
				addChild(itemSprites[i][0]);
			}
			// score, right aligned
			itemSprites[ i ][ 1 ] = new TextBlock(false);
			if( itemSprites[ i ][ 1 ] != null ) {
				// Name and score share one rectangle and differ only in hAlign, so the name sits
				// on the left and the score on the right.
				itemSprites[ i ][ 1 ].setPosition( x, y, 0 );
				itemSprites[ i ][ 1 ].setSize( width, lineH2 );
				itemSprites[ i ][ 1 ].hAlign = 2;
				itemSprites[ i ][ 1 ].setText( String.valueOf( SWGGApp.A.highScores[ i ] ) );
				addChild(itemSprites[i][1]);
			}
			y += lineH2 + ( 2 << 12 );
		}

		// Spans the whole list area, centred both ways, and starts hidden.
		selector = new TextBlock(true);
		if( selector != null ) {
			selector.setPosition( LocalStrings.headerHeight << 12, LocalStrings.buttonHeight << 12, 0 );
			selector.setSize( width, listHeight );
			selector.hAlign = 1;
			selector.vAlign = 1;
			selector.flags &= ~2;
			addChild(selector);
		}

		menuState = 0;

		// When getImage yields null, paint falls back to the bevel box.
		background = SWGGApp.A.getImage(GameConfig.configUpperD);
		return 100;
	}

	public void advance( int deltaMillis ) {
		super.advance( deltaMillis );
	}

	public void paint(Graphics g) {

		if( background != null ) {
			g.setClip(0, 0, width2 >> 12, height2 >> 12);
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else {
			SWGGApp.A.drawBevelBox( g, 0, 0, SWGGApp.A.canvasWidth, SWGGApp.A.canvasHeight, borderWidth, borderHeight );
		}
		super.paint( g );
	}

}
