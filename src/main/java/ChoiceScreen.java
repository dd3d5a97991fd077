/*
 * Shows a vertical list of optionCount option sprites under a title, lets the player move a
 * highlight through them with wrap-around and key repeat, and on confirm passes the chosen index
 * to app.setDifficulty. loadResource builds the sprites and restores the current index from
 * app.getDifficulty. handleEvent and advance share selectedIndex, the held-key flags 0x80 and
 * 0x100, and repeatTimer. paint draws the background, then the children, then a frame around the
 * selected slot. Positions are 12-bit fixed point (pixels << 12).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceScreen extends SpriteGroup {
	public static int initialValue = 256;
	public static int repeatDelay = 500;
	public static int arcWidth = 4;
	public static int arcHeight = 8;
	/**
	 * One slot per entry of LocalStrings.altCodes; the slots are built from optionCodes, so that
	 * array needs at least this many entries.
	 */
	public static final int optionCount = LocalStrings.altCodes.length;

	private Image background;
	
	private TextBlock titleSprite;
	private Sprite[] slots;
	private int selectedIndex;
	/**
	 * Milliseconds until the next auto-repeat step; -1, or any value <= 0, means no key is held
	 * and advance does not repeat.
	 */
	public int repeatTimer;
	
	ChoiceScreen() {
		super();
		slots = new Sprite[optionCount];
		repeatTimer = -1;
	}

	/**
	 * Keeps selectedIndex within 0..optionCount-1; after the wrap-around steps it changes nothing,
	 * but it corrects an out-of-range stored difficulty read in loadResource.
	 */
	private void clampIndex() {
		if (selectedIndex < 0) {
			selectedIndex = 0;
		} else if (selectedIndex >= optionCount) {
			selectedIndex = (optionCount - 1);
		}
	}
	
	// flags 0x80 / 0x100: a key moving the selection back / forward is held down
	public boolean handleEvent(Sprite sprite, int event, Object data, int param) {
		SWGGApp app = SWGGApp.A;
		switch (event) {
			case 4: // key pressed
				switch (param) {
					case 4:
					case 0x8000: {
						// Pressing arms the repeat, so advance steps again every repeatDelay ms
						// while the key stays down.
						repeatTimer = repeatDelay;
						flags |= 0x80;
						flags &= ~0x100;
					} break;
					case 256:
					case 0x10000: {
						repeatTimer = repeatDelay;
						flags |= 0x100;
					} break;
				}

				if (param == 0x40000 || param == 0x20000) {
					SWGGApp.A.popScreen();
				}
				else if (param == 4096 || param == 32 || param == 0x80000) {
					app.setDifficulty(selectedIndex);

					// Bit 0x8000000 is set on the first confirm, when every screen is cleared and
					// dialog 0 is pushed; on later confirms this screen is popped and each
					// remaining screen, fetched by getScreenAt until it returns null, gets event
					// 3001.
					if((app.flags & 0x8000000) != 0) {
						app.popScreen();
						for (int i = 0; ; i++) {
							Sprite screen = app.getScreenAt(i);
							if(screen == null) {
								return true;
							}
							screen.handleEvent(null, 3001, null, 0);
						}
					}
					app.flags |= 0x8000000;
					app.clearScreens();
					app.pushDialog(0);
				}
				else if (param == 0x10000 || param == 256) {
					// Example with optionCount 3: index 2 steps to 3 and wraps to 0; stepping back
					// from 0 gives 2.
					selectedIndex++;
					if (selectedIndex >= optionCount) {
						selectedIndex = 0;
					}
					clampIndex();
				}
				else if (param == 0x8000 || param == 4) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = (optionCount - 1);
					}
					clampIndex();
				}
				// Every pressed key counts as handled, even one that matches no branch.
				return true;
			case 5: // key released
				switch (param) {
					case 4:
					case 0x8000:
					{
						// Releasing clears the matching held flag and stops the repeat.
						flags &= (~0x80);
						repeatTimer = -1;
						return false;
					}
					case 256:
					case 0x10000:
					{
						flags &= (~0x100);
						repeatTimer = -1;
						return false;
					}
				}
			return false;
		}
		return false;
	}

	public int loadResource(int percentage) {
		SWGGApp app = SWGGApp.A;

		int lineH, lineH2, titleY, titleX, titleS;
		int height;
		
		lineH = (LocalStrings.headerHeight << 12);
		lineH2 = (LocalStrings.buttonHeight << 12);
		titleX = (app.canvasWidth << 12);
		titleY = (app.canvasHeight << 12);
		titleS = (titleX - ((LocalStrings.headerHeight + LocalStrings.rowHeight) << 12));
		
		// titleX ends as the centre between a left margin of headerHeight and a right margin of
		// rowHeight; for canvasWidth 176 and both margins 8 this is 8 + 160/2 = 88 pixels.
		titleX = lineH + (titleS >> 1);
		
		background = app.currentImage;
		
		titleSprite = new TextBlock(false);
		if(titleSprite != null) {
			titleSprite.setText(LocalStrings.chooseLanguageLabels[app.difficulty]);
			titleSprite.layoutAndSize();
			titleSprite.setPosition(titleX - (titleSprite.width >> 1), titleY - (LocalStrings.fontSize << 12) - (titleSprite.height >> 1), 0);
			addChild(titleSprite);
		}

		// Rows share the height left after buttonHeight and footerY; e.g. canvasHeight 208,
		// buttonHeight 20, footerY 20 and three options give (208-40)/3 = 56 pixels per row, the
		// first starting at buttonHeight.
		height = ((titleY - ((LocalStrings.buttonHeight + LocalStrings.footerY) << 12)) / optionCount);
		for(int i = 0; i < optionCount; i++) {
			slots[i] = new Sprite(LocalStrings.optionCodes[i], -1);
			if(slots[i] != null) {
				// A slot that does not finish loading is dropped, but lineH2 still advances below,
				// so the remaining rows keep their places.
				if (slots[i].loadResource(0) != 100) {
					slots[i] = null;
				}
				else {
					slots[i].setPosition(titleX - (slots[i].width >> 1), lineH2, 0);
					slots[i].flags &= ~0x10;
					slots[i].flags |= 2;
					addChild(slots[i]);
				}
			}
			lineH2 += height;
		}
		
		selectedIndex = app.getDifficulty();
		clampIndex();
		return 100;
	}

	public void paint(Graphics g) {
		if( background != null ) {
			g.setClip(0, 0, width2 >> 12, height2 >> 12);
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else {
			SWGGApp.A.drawBevelBox( g, 0, 0, SWGGApp.A.canvasWidth, SWGGApp.A.canvasHeight, arcWidth, arcHeight );
		}

		super.paint(g);

		// A dropped slot gets no frame; the slot bounds are fixed point and are shifted to pixels
		// before drawing.
		if( slots[selectedIndex] != null ) {
			// double frame around the selected option
			int left = slots[selectedIndex].left, top = slots[selectedIndex].top, width = slots[selectedIndex].right - left, height = slots[selectedIndex].bottom - top;
			left   = left   >> 12;
			top    = top    >> 12; 
			width  = width  >> 12;
			height = height >> 12;
			g.setColor( 0x84D6DE );
			g.drawRect( left, top, width - 1, height - 1 );
			g.drawRect( left - 1, top - 1, width + 1, height + 1 );
		}
	}
	
	public void advance(int deltaTime) {
		if( repeatTimer>0 ) {
			repeatTimer -= deltaTime; 
			
			// When the timer runs out it is reloaded and the held direction moves one step, with
			// the same wrap-around as a key press.
			if( repeatTimer <= 0 ) {
				repeatTimer = repeatDelay;

				if( ( flags & 0x80 ) != 0 ) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = (optionCount - 1);
					}
					clampIndex();
				} else if( ( flags & 0x100 ) != 0) {
					selectedIndex++;
					if (selectedIndex >= optionCount) {
						selectedIndex = 0;
					}
					clampIndex();
				}
			}
		}
		super.advance(deltaTime);
	}
}
