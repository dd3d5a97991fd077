/*
 * Drives a scrollable list screen whose pages are decoded from a packed table of 16-bit words.
 * loadResource builds the screen one stage per call. loadLevel turns one page into ItemCycler
 * entries, and layoutEntries places the visible rows and the cursor or highlight. Key presses
 * reach handleKey through handleEvent, which also arms flag bits that advance replays for held
 * keys. handleKey moves the selection, cycles values, opens a text view, or descends into and
 * returns from pages kept on a save stack. Most steps report to the app through notify, whose
 * result can drop an entry or decide whether a page may be left.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen extends SpriteGroup
{
	/**
	 * Time, in the units advance receives as delta, before a held key repeats; advance reloads the
	 * timer with it after each repeat.
	 */
	public static int	repeatDelay = 500;
	public static int	bgFillType = 4;
	public static int	bgFillParam = 8;
	public static int	framePadding = 4;
	/**
	 * Row gap in fixed point with 12 fraction bits, which is one pixel.
	 */
	public static int	cellGap = 1 << 12;
	/**
	 * Number of lines in each scroll-arrow triangle; the text panel also reserves twice this width
	 * beside it for the arrows.
	 */
	public static int	arrowSize = 3;
	/**
	 * Loading stage reached by loadResource; key handling and list reloads wait until it reaches
	 * 100.
	 */
	private int			state3;
	int					levelIndex;
	int					pendingLevel;
	boolean				hasPending;
	int					pendingCell;
	int					pendingX;
	int					pendingY;
	Image				background;
	Sprite				cursorSprite;
	/**
	 * Words read from the resource low byte first; word 1+i holds the byte offset of page i, which
	 * loadLevel halves to get a word index.
	 */
	short[]				levelData;
	byte[]				rawData;
	int					currentLevel;
	TextBlock			mapLayer;
	int					mapLayerId;
	int					musicId;
	int					soundId;
	int					visibleCount2;
	int					firstVisible;
	int					drawCount;
	int					entryCount;
	int					selectedIndex;
	int					highlightX;
	int					highlightY;
	int					highlightW;
	int					highlightH;
	/**
	 * Save stack for pushLevel, sized for 16 nested pages, each packed into one int.
	 */
	int[]				stackSave = new int[16];
	int					stackDepth;
	ObjectList			entries = new ObjectList();
	TextBlock			textPanel;
	int					textHeight;
	int					scrollStep;
	int					scrollOffset;
	boolean				isTextMode;
	int					frameX;
	int					frameY;
	int					frameW;
	int					frameH;
	public boolean		isMenu;
	boolean				hasOptionA;
	boolean				hasOptionB;
	boolean				hasOptionC;
	Sprite				titleSprite;
	public int			titleImageId;
	public int			frameColor;
	public String		pendingText;
	/**
	 * -1 means no repeat is pending; handleEvent sets it to repeatDelay on a press and back to -1
	 * on release.
	 */
	public int			autoRepeatTimer;

	/**
	 * Defaults of -1 mean no title sprite and no pending repeat.
	 */
	public LevelScreen()
	{
		levelIndex = -1;
		titleImageId = -1;
		autoRepeatTimer = -1;
	}

	/**
	 * Reads the page header (page id, map-layer entry, music, sound, record count), then appends
	 * one entry per record of type, resource id and a payload that depends on the type. For
	 * example, type 2 record [2, r, 3, a, b, c] adds three values to its cycler. Entries are
	 * appended, so callers clear the list first.
	 */
	private void loadLevel(int index)
	{
		SWGGApp app = SWGGApp.instance;
		// Shifting right by one turns the stored byte offset into a word index.
		int pos = levelData[1 + index] >> 1;
		currentLevel = levelData[pos++];
		mapLayerId = levelData[pos++];
		mapLayer.loadEntry(mapLayerId);
		musicId = levelData[pos++];
		app.setMusic(musicId);
		soundId = levelData[pos++];
		app.setSound(soundId);
		entryCount = levelData[pos++];
		int count = entryCount;
		drawCount = 0;
		for (int n = 0; n < count; n++)
		{
			ItemCycler item = new ItemCycler();
			short type = levelData[pos++];
			item.type = type;
			item.resourceId = levelData[pos++];
			switch (type)
			{
				case 0:
					item.currentIndex = levelData[pos++];
					break;

				case 1:
					item.currentIndex = levelData[pos++];
					break;

				case 2:
					short itemCount = levelData[pos++];
					for (int k = 0; k < itemCount; k++)
					{
						item.addItem(levelData[pos++]);
					}
					break;

				case 3:
					item.currentIndex = levelData[pos++];
					break;

				default:
					break;
			}
			// Each record is parsed before the app is asked, so pos stays aligned even when the
			// record is dropped. A negative answer lowers entryCount, which ends as the number of
			// entries kept. For a type 2 record, the answer becomes the starting position.
			int result = app.notify(5, currentLevel, n, 0);
			if (result >= 0)
			{
				if (type == 2)
				{
					item.index = result;
				}
				item.load(this);
				item.flags = 1;
				entries.add(item);
			}
			else
			{
				item = null;
				entryCount--;
			}
		}
		layoutEntries();
	}

	/**
	 * Applies one key code to the text view or to the list. It returns true for the action codes
	 * in text mode and for 131072 and 262144 in list mode; otherwise it returns true only for
	 * 131072.
	 */
	private boolean handleKey(int key)
	{
		SWGGApp app = SWGGApp.instance;
		int sound = -1;
		if (isTextMode)
		{
			switch (key)
			{
				case 4:
				case 32768:
					// Scrolls back one page and clamps at 0.
					if (scrollOffset > 0)
					{
						scrollOffset -= scrollStep;
						if (scrollOffset < 0)
						{
							scrollOffset = 0;
						}
					}
					break;

				case 256:
				case 65536:
					// Scrolls forward only while another page starts inside the text, so the last
					// page can be partly empty.
					if (scrollOffset + scrollStep < textHeight)
					{
						scrollOffset += scrollStep;
					}
					break;

				case 32:
				case 4096:
				case 524288:
				case 131072:
				case 262144:
					// Chooses an option from the screen flags. With A or B set, 131072 and 262144
					// send 0 and the other codes send 710 or 711. With C set, 262144 is swallowed.
					// A plain menu swallows both codes and sends 0 for the rest.
					int option = -1;
					if (hasOptionA)
					{
						if (key == 131072 || key == 262144)
						{
							option = 0;
						}
						else
						{
							option = 710;
						}
					}
					else
					{
						if (hasOptionB)
						{
							if (key == 131072 || key == 262144)
							{
								option = 0;
							}
							else
							{
								option = 711;
							}
						}
						else
						{
							if (hasOptionC)
							{
								if (key == 262144)
								{
									return true;
								}
								option = 712;
							}
							else
							{
								if (isMenu)
								{
									if (key == 262144 || key == 131072)
									{
										return true;
									}
									option = 0;
								}
							}
						}
					}
					if (option != -1)
					{
						int result = app.notify(3, currentLevel, selectedIndex, option);
						if (result >= 0)
						{
							return true;
						}
					}
					// Leaving text mode restores the map-layer entry, music and sound that opening
					// the text had replaced.
					if (key == 131072 || key == 262144)
					{
						ItemCycler item = (ItemCycler)entries.elements[selectedIndex];
						app.notify(13, currentLevel, selectedIndex, item.currentIndex);
						scrollOffset = 0;
						textHeight = 0;
						isTextMode = false;
						mapLayer.loadEntry(mapLayerId);
						app.setMusic(musicId);
						app.setSound(soundId);
					}
					return true;
			}
		}
		else
		{
			if (drawCount != 0)
			{
				switch (key)
				{
					case 4:
					case 32768:
						// Stepping back from the first entry wraps to the last one. The code then
						// sums row heights from the end, so firstVisible lands just after the
						// entry that overflows visibleCount2. For example, heights 1,1,2,1 with
						// visibleCount2 of 3 give sums 1,3,4, so firstVisible becomes 2.
						int prev = selectedIndex--;
						if (selectedIndex < 0)
						{
							firstVisible = 0;
							selectedIndex = entryCount - 1;
							if (entryCount > drawCount)
							{
								int sum = 0;
								for (int j = entries.size - 1; j >= 0; j--)
								{
									ItemCycler item = (ItemCycler)entries.elements[j];
									sum += item.flags;
									if (sum > visibleCount2)
									{
										firstVisible = j + 1;
										break;
									}
								}
							}
						}
						// Keeps the selection from sitting above the window.
						if (firstVisible > selectedIndex)
						{
							firstVisible = selectedIndex;
						}
						app.scrollIndex = firstVisible;
						if (prev != selectedIndex)
						{
							app.notify(0, currentLevel, selectedIndex, 0);
						}
						break;

					case 256:
					case 65536:
						// Stepping forward past the end wraps to the top. The loop then drops rows
						// from the top until firstVisible through selectedIndex fits in
						// visibleCount2 row units.
						prev = selectedIndex++;
						if (selectedIndex >= entryCount)
						{
							firstVisible = (selectedIndex = 0);
						}
						while (true)
						{
							int sum = 0;
							for (int j = firstVisible; j <= selectedIndex; j++)
							{
								ItemCycler item = (ItemCycler)entries.elements[j];
								sum += item.flags;
							}
							if (sum <= visibleCount2)
							{
								break;
							}
							firstVisible++;
						}
						app.scrollIndex = firstVisible;
						if (prev != selectedIndex)
						{
							app.notify(1, currentLevel, selectedIndex, 0);
						}
						break;

					case 8192:
					case 16:
						// Only type 2 entries cycle; other types ignore these codes.
						ItemCycler item = (ItemCycler)entries.elements[selectedIndex];
						if (item.type == 2)
						{
							item.previous();
							app.notify(7, currentLevel, selectedIndex, item.index);
						}
						break;

					case 16384:
					case 64:
						item = (ItemCycler)entries.elements[selectedIndex];
						if (item.type == 2)
						{
							item.next();
							app.notify(6, currentLevel, selectedIndex, item.index);
						}
						break;

					case 4096:
					case 32:
					case 524288:
						item = (ItemCycler)entries.elements[selectedIndex];
						// Type 0 descends to the page in currentIndex, or asks to go back when it
						// is -1. Type 1 opens its text, type 2 cycles, and type 3 only reports.
						switch (item.type)
						{
							case 0:
								if (item.currentIndex == -1)
								{
									if (app.notify(3, currentLevel, selectedIndex, 0) >= 0)
									{
										popLevel();
									}
								}
								else
								{
									app.notify(2, currentLevel, selectedIndex, item.currentIndex);
									pushLevel(item.currentIndex);
									sound = 1;
								}
								break;

							case 1:
								if (item.currentIndex >= 0)
								{
									app.notify(12, currentLevel, selectedIndex, item.currentIndex);
									scrollOffset = 0;
									isTextMode = true;
									mapLayer.loadEntry(item.resourceId);
									app.setTitle(LocalStrings.backLabels[app.langIndex]);
									app.setStatus((String)null);
									textPanel.loadEntry(item.currentIndex);
									// Each text line counts one extra pixel, the same row height
									// layoutEntries uses.
									textHeight = textPanel.lineCount * (textPanel.lineHeight + 1);
									sound = 1;
								}
								break;

							case 2:
								item.next();
								app.notify(6, currentLevel, selectedIndex, item.index);
								break;

							case 3:
								app.notify(8, currentLevel, selectedIndex, item.currentIndex);
								sound = 1;
								break;
						}
						break;

					// digit keys build up the unlock code
					case 128:
						// A digit is appended only while the input is shorter than the answer, so
						// the input never grows past it.
						if (!SWGGApp.solved && SWGGApp.input.length() < SWGGApp.answer.length())
						{
							SWGGApp.input = SWGGApp.input.concat("7");
						}
						break;

					case 2:
						if (!SWGGApp.solved && SWGGApp.input.length() < SWGGApp.answer.length())
						{
							SWGGApp.input = SWGGApp.input.concat("1");
						}
						break;

					// Only this code compares the input with the answer, once their lengths match.
					// A match sets solved and requests screen 5, and on page 0 it also reloads the
					// page.
					case 8:
						if (!SWGGApp.solved)
						{
							if (SWGGApp.input.length() < SWGGApp.answer.length())
							{
								SWGGApp.input = SWGGApp.input.concat("3");
							}
							if (SWGGApp.input.length() == SWGGApp.answer.length())
							{
								if (SWGGApp.input.equals(SWGGApp.answer))
								{
									SWGGApp.solved = true;
									app.transitionReady = true;
									app.nextScreen = 5;
									if (currentLevel == 0)
									{
										firstVisible = (selectedIndex = 0);
										clearEntries();
										loadLevel(0);
									}
								}
							}
						}
						break;

					case 1024:
						if (!SWGGApp.solved)
						{
							SWGGApp.input = "";
						}
						break;

					case 131072:
					case 262144:
						if (app.notify(3, currentLevel, selectedIndex, 0) >= 0)
						{
							popLevel();
						}
						return true;
				}
			}
		}
		// Only descending, opening text and activating type 3 set a sound.
		if (sound != -1)
		{
			app.playSound(sound, 50, false);
		}
		if (key == 131072)
		{
			return true;
		}
		return false;
	}

	/**
	 * Places the map layer, the visible rows and the cursor or highlight box; in text mode it
	 * places the scrolled panel and the menu frame instead. Coordinates stay in fixed point with
	 * 12 fraction bits until frame and highlight values are turned into pixels. paint only reads
	 * what this stores, so rerun it after any change to entries, selection or scroll.
	 */
	private void layoutEntries()
	{
		int x = LocalStrings.headerHeight << 12;
		int y1 = LocalStrings.buttonHeight << 12;
		int screenW = SWGGApp.instance.screenWidth << 12;
		int screenH = SWGGApp.instance.screenHeight << 12;
		int listW = screenW - (LocalStrings.headerHeight + LocalStrings.rowHeight << 12);
		mapLayer.layoutAndSize();
		// Centres the map layer over the list width and vertically at fontSize pixels above the
		// bottom.
		mapLayer.setPosition(x + (listW >> 1) - (mapLayer.width >> 1), screenH - (LocalStrings.fontSize << 12) - (mapLayer.height >> 1), 0);
		int listH = screenH - (LocalStrings.buttonHeight + LocalStrings.footerY << 12);
		if (!isTextMode)
		{
			int maxFrame = 5 << 12;
			int cumulative = 0;
			// By precedence this is (lineHeight + 1) << 12, one row in fixed point.
			int rowH = mapLayer.lineHeight + 1 << 12;
			if (isMenu)
			{
				int maxW2 = SWGGApp.instance.screenWidth - (framePadding << 1) << 12;
				int maxH = SWGGApp.instance.screenHeight - (framePadding << 1) << 12;
				frameW = mapLayer.width;
				// The menu frame starts with the title row and adds each row from firstVisible on,
				// skipping any row that would pass maxH. It also widens to the widest entry text.
				frameH = rowH + (framePadding << 12);
				for (int loopIndex = 0; loopIndex < entries.size; loopIndex++)
				{
					ItemCycler item = (ItemCycler)entries.elements[loopIndex];
					if (loopIndex >= firstVisible)
					{
						int rowSize = item.flags * rowH + cellGap;
						if (frameH + rowSize < maxH)
						{
							frameH += rowSize;
						}
					}
					if (item.primary != null)
					{
						item.primary.layoutAndSize();
						if (item.primary.width > frameW)
						{
							frameW = item.primary.width;
						}
					}
				}
				if (cursorSprite != null)
				{
					frameW += cursorSprite.width + (1 << 12);
				}
				if (frameW > maxW2)
				{
					frameW = maxW2;
				}
				listW = frameW;
				// Rows get what is left of the frame height after the title row.
				listH = frameH - (rowH + (framePadding << 12));
				// Converts to pixels, centres the frame on screen, then pads it by framePadding on
				// every side.
				frameW >>= 12;
				frameH >>= 12;
				frameX = SWGGApp.instance.screenWidth - frameW >> 1;
				frameY = SWGGApp.instance.screenHeight - frameH >> 1;
				x = frameX << 12;
				int framePixelY = frameY << 12;
				frameX -= framePadding;
				frameY -= framePadding;
				frameW += framePadding << 1;
				frameH += framePadding << 1;
				mapLayer.setPosition(x, framePixelY, 0);
				y1 = framePixelY + (rowH + (framePadding << 12));
			}
			// The result of fitCount is shifted right by 12 to give a whole count of row units.
			visibleCount2 = SWGGApp.fitCount(listH, rowH + cellGap) >> 12;
			drawCount = entryCount;
			if (cursorSprite != null)
			{
				x += LocalStrings.cursorIndent << 12;
				listW -= LocalStrings.cursorIndent << 12;
			}
			int count = entries.size;
			// Clears bit 2 on every row, so only rows placed by the next loop carry it.
			while (--count >= 0)
			{
				ItemCycler item = (ItemCycler)entries.elements[count];
				if (item.primary != null)
				{
					item.primary.flags &= ~2;
				}
				if (item.secondary != null)
				{
					item.secondary.flags &= ~2;
				}
			}
			int idx;
			for (idx = firstVisible; idx < entries.size; idx++)
			{
				ItemCycler item = (ItemCycler)entries.elements[idx];
				// item.flags is set to 1 in loadLevel, so each row counts one unit and is one row
				// tall. Placing stops at the first row whose running sum passes visibleCount2.
				if ((cumulative += item.flags) > visibleCount2)
				{
					break;
				}
				if (item.primary != null)
				{
					item.primary.flags |= 2;
					item.primary.setPosition(x, y1, 0);
					item.primary.setSize(listW, rowH * item.flags);
					item.primary.wrapLines();
				}
				if (item.secondary != null)
				{
					item.secondary.flags |= 2;
					item.secondary.setPosition(x, y1, 0);
					item.secondary.setSize(listW, rowH * item.flags);
					item.secondary.wrapLines();
				}
				// Without a cursor sprite, the highlight box is one pixel larger than the entry
				// text on every side. An entry without text gets an empty box.
				if (selectedIndex == idx)
				{
					if (cursorSprite != null)
					{
						cursorSprite.flags |= 2;
						cursorSprite.setPosition(x, y1, 1);
					}
					else
					{
						if (item.primary != null)
						{
							highlightX = (item.primary.posX >> 12) - 1;
							highlightY = (item.primary.posY >> 12) - 1;
							highlightW = (item.primary.width >> 12) + 2;
							highlightH = (item.primary.height >> 12) + 2;
						}
						else
						{
							highlightX = 0;
							highlightY = 0;
							highlightW = 0;
							highlightH = 0;
						}
					}
				}
				y1 += item.flags * rowH + cellGap;
			}
			// Number of rows actually placed; handleKey ignores list keys while this is 0.
			drawCount = idx - firstVisible;
			textPanel.flags &= ~2;
			SWGGApp.instance.scrollIndex = firstVisible;
		}
		else
		{
			// The negative offset moves the text up by scrollOffset.
			textPanel.setOffset(0, -scrollOffset);
			textPanel.flags |= 2;
			if (isMenu)
			{
				mapLayer.flags &= ~2;
				frameX = (textPanel.posX >> 12) - framePadding;
				frameY = (textPanel.posY >> 12) - framePadding;
				frameW = (textPanel.width >> 12) + (framePadding << 1);
				frameH = (textPanel.height >> 12) + (framePadding << 1);
				// The frame widens by two arrow sizes for the arrows and grows upward over the
				// title sprite if there is one.
				frameW += arrowSize << 1;
				if (titleSprite != null)
				{
					frameY -= (titleSprite.height >> 12) + framePadding;
					frameH += (titleSprite.height >> 12) + framePadding;
				}
			}
			for (int k = firstVisible; k < entries.size; k++)
			{
				ItemCycler item = (ItemCycler)entries.elements[k];
				if (item.primary != null)
				{
					item.primary.flags &= ~2;
				}
				if (item.secondary != null)
				{
					item.secondary.flags &= ~2;
				}
			}
			if (cursorSprite != null)
			{
				cursorSprite.flags &= ~2;
			}
		}
	}

	/**
	 * Saves page, window and selection, then opens page index at the top. Each field keeps only
	 * its low 8 bits. For example, page 3, first row 2 and selection 5 pack to 0x03020500.
	 */
	public void pushLevel(int index)
	{
		// pack level, first visible row and selection into one stack entry
		int saved = (currentLevel & 255) << 24 | (firstVisible & 255) << 16 | (selectedIndex & 255) << 8;
		stackSave[stackDepth++] = saved;
		firstVisible = (selectedIndex = 0);
		clearEntries();
		loadLevel(index);
	}

	/**
	 * Restores and reloads the most recently saved page; with nothing saved, leaving exits the
	 * app.
	 */
	void popLevel()
	{
		if (stackDepth > 0)
		{
			int saved = stackSave[--stackDepth];
			currentLevel = saved >> 24 & 255;
			firstVisible = saved >> 16 & 255;
			selectedIndex = saved >> 8 & 255;
			clearEntries();
			loadLevel(currentLevel);
		}
		else
		{
			SWGGApp.instance.exitApp();
		}
	}

	/**
	 * Sets bit 1 on each entry's text sprites before dropping them and empties each cycler's
	 * values, so loadLevel can rebuild from scratch.
	 */
	public void clearEntries()
	{
		for (int i = entries.size - 1; i >= 0; i--)
		{
			ItemCycler item = (ItemCycler)entries.elements[i];
			if (item.primary != null)
			{
				item.primary.flags |= 1;
				item.primary = null;
			}
			if (item.secondary != null)
			{
				item.secondary.flags |= 1;
				item.secondary = null;
			}
			item.items.clear();
		}
		entries.clear();
	}

	/**
	 * Stores a page and entry that loadResource opens at stage 80. hasPending also makes the next
	 * paint return once without drawing.
	 */
	public final void setPendingTarget(int level, int cell, int x, int y)
	{
		pendingLevel = level;
		pendingCell = cell;
		pendingX = x;
		pendingY = y;
		hasPending = true;
	}

	/**
	 * Loads page index and acts on entry entryIndex as if it had been chosen, without playing a
	 * sound. entryIndex must be within the entries kept. After a descent, the selection and window
	 * come from pendingX and pendingY.
	 */
	void activateEntry(int index, int entryIndex)
	{
		SWGGApp app = SWGGApp.instance;
		loadLevel(index);
		ItemCycler item = (ItemCycler)entries.elements[entryIndex];
		switch (item.type)
		{
			case 0:
				selectedIndex = entryIndex;
				if (item.currentIndex == -1)
				{
					if (app.notify(3, currentLevel, selectedIndex, 0) >= 0)
					{
						popLevel();
					}
				}
				else
				{
					app.notify(2, currentLevel, selectedIndex, item.currentIndex);
					pushLevel(item.currentIndex);
					selectedIndex = pendingX;
					firstVisible = pendingY;
				}
				break;

			case 1:
				if (item.currentIndex >= 0)
				{
					app.notify(12, index, entryIndex, item.currentIndex);
					scrollOffset = 0;
					isTextMode = true;
					mapLayer.loadEntry(item.resourceId);
					// Sets the back label only outside menus and when option C is off.
					if (!isMenu && !hasOptionC)
					{
						app.setTitle(LocalStrings.backLabels[app.langIndex]);
					}
					else
					{
						app.setTitle((String)null);
					}
					app.setStatus(LocalStrings.okLabels[app.langIndex]);
					textPanel.loadEntry(item.currentIndex);
					textHeight = textPanel.lineCount * (textPanel.lineHeight + 1);
				}
				break;

			case 2:
				item.next();
				app.notify(6, currentLevel, selectedIndex, item.index);
				break;

			case 3:
				app.notify(8, currentLevel, selectedIndex, item.currentIndex);
				break;

			default:
				break;
		}
		layoutEntries();
	}

	/**
	 * Replaces the text. If forced, or if the end was already in view, it scrolls to the last page
	 * so new text stays visible. For example, with scrollStep 40 and textHeight 130, scrollOffset
	 * steps 0, 40, 80, 120 and stops at 120.
	 */
	void setText(String text, boolean force)
	{
		boolean atEnd = scrollOffset + scrollStep >= textHeight;
		textPanel.setText(text);
		textHeight = textPanel.lineCount * (textPanel.lineHeight + 1);
		if (force || atEnd)
		{
			scrollOffset = 0;
			while (scrollOffset + scrollStep < textHeight)
			{
				scrollOffset += scrollStep;
			}
			textPanel.setOffset(0, -scrollOffset);
		}
	}

	/**
	 * Reuses the first removed child that has bit 1048576 set, or else makes a new text block.
	 * Either way it sets that bit and adds the sprite as a child.
	 */
	Sprite findFreeSprite()
	{
		Sprite sprite = null;
		int count = removedChildren.size;
		int i;
		for (i = 0; i < count; i++)
		{
			sprite = (Sprite)removedChildren.elements[i];
			if ((sprite.flags & 1048576) != 0)
			{
				break;
			}
		}
		if (i < removedChildren.size)
		{
			removedChildren.removeAt(i);
		}
		else
		{
			sprite = new TextBlock(false);
		}
		if (sprite != null)
		{
			sprite.flags |= 1048576;
			addChild(sprite);
		}
		return sprite;
	}

	/**
	 * Runs one stage per call and returns the next one: 0 background and cursor, 20 page data, 50
	 * map layer, 60 text panel and frame, 80 first page, 99 to finish at 100. It returns -1 if a
	 * text block cannot be made.
	 */
	public int loadResource(int state)
	{
		SWGGApp app = SWGGApp.instance;
		switch (state)
		{
			case 0:
				if (!isMenu)
				{
					background = app.loadImage(levelIndex);
					cursorSprite = new Sprite(Config.cursorSpriteId, -1);
					if (cursorSprite != null)
					{
						// A result of 100 from the sprite's loader means loaded. Otherwise the
						// cursor is dropped and the list uses a highlight box instead.
						if (cursorSprite.loadResource(0) != 100)
						{
							cursorSprite = null;
						}
						else
						{
							addChild(cursorSprite);
						}
					}
				}
				state3 = 20;
				break;

			case 20:
				// The top 16 bits of defaultCode give the data size in bytes; the same value then
				// names the resource to open.
				int size = (LocalStrings.defaultCode & -65536) >> 16;
				rawData = new byte[size];
				levelData = new short[size >> 1];
				try
				{
					InputStream stream = SWGGApp.openResource(LocalStrings.defaultCode);
					if (stream != null)
					{
						// A single read is made; words are built low byte first from however many
						// bytes it returned.
						int read = stream.read(rawData, 0, rawData.length);
						if (read != -1)
						{
							for (int j = 0; j < read; j += 2)
							{
								levelData[j >> 1] = (short)(rawData[j + 1] << 8 & 65280);
								levelData[j >> 1] |= (short)(rawData[j] & 255);
							}
						}
						stream.close();
						stream = null;
					}
				}
				catch (Exception ex)
				{
				}
				// Read failures are swallowed, leaving levelData as zeroes, and loading goes on.
				state3 = 50;
				break;

			case 50:
				mapLayer = new TextBlock(false);
				if (mapLayer == null)
				{
					return -1;
				}
				mapLayer.alignH = 1;
				addChild(mapLayer);
				state3 = 60;
				break;

			case 60:
				textPanel = new TextBlock(true);
				if (textPanel == null)
				{
					return -1;
				}
				addChild(textPanel);
				textPanel.flags &= ~2;
				int x = LocalStrings.headerHeight << 12;
				int y = LocalStrings.buttonHeight << 12;
				int screenW = SWGGApp.instance.screenWidth << 12;
				int screenH = SWGGApp.instance.screenHeight << 12;
				int listW = screenW - (LocalStrings.headerHeight + LocalStrings.rowHeight << 12);
				int listH = screenH - (LocalStrings.buttonHeight + LocalStrings.footerY << 12);
				if (isMenu)
				{
					int panelW = listW;
					// By precedence this is ((screenWidth << 12) - panelW) >> 1, which centres the
					// panel.
					x = (SWGGApp.instance.screenWidth << 12) - panelW >> 1;
				}
				frameX = (x >> 12) - framePadding;
				frameY = (y >> 12) - framePadding;
				frameW = (listW >> 12) + (framePadding << 1);
				frameH = (listH >> 12) + (framePadding << 1);
				if (titleImageId != -1)
				{
					titleSprite = new Sprite(titleImageId, -1);
					if (titleSprite != null)
					{
						if (titleSprite.loadResource(0) != 100)
						{
							titleSprite = null;
						}
						else
						{
							addChild(titleSprite);
							titleSprite.setPosition(x + (listW >> 1), y + (titleSprite.height >> 1), 0);
							// A title sprite takes its height plus padding off the top of the text
							// area.
							y += titleSprite.height + (framePadding << 12);
							listH -= titleSprite.height + (framePadding << 12);
						}
					}
				}
				int textW = listW - (arrowSize << 1 << 12);
				textPanel.setPosition(x, y, 0);
				textPanel.setSize(textW, listH);
				textPanel.flags |= 64;
				// The panel height in pixels is rounded down to whole text lines. For example, 105
				// pixels with lineHeight 9 gives 105 / 10 * 10 = 100.
				scrollStep = listH >> 12;
				scrollStep /= textPanel.lineHeight + 1;
				scrollStep *= textPanel.lineHeight + 1;
				state3 = 80;
				break;

			case 80:
				// With a pending target, that entry is acted on; otherwise pendingLevel, 0 unless
				// set, is loaded.
				if (hasPending)
				{
					activateEntry(pendingLevel, pendingCell);
				}
				else
				{
					loadLevel(pendingLevel);
				}
				if (pendingText != null)
				{
					textPanel.setText(pendingText);
					textHeight = textPanel.lineCount * (textPanel.lineHeight + 1);
				}
				state3 = 99;
				break;

			case 99:
				state3 = 100;
				break;
		}
		return state3;
	}

	/**
	 * Lets the group take the event first. Type 4 presses run handleKey and relayout once loaded,
	 * if the app is not busy or this is a menu. Type 5 releases stop repeating, type 9 restores
	 * audio, and 3001 or 6 reload the list outside text mode.
	 */
	public boolean handleEvent(Sprite sprite, int eventType, Object data, int key)
	{
		if (super.handleEvent(sprite, eventType, data, key))
		{
			return true;
		}
		SWGGApp app = SWGGApp.instance;
		if (eventType == 4)
		{
			if (state3 == 100)
			{
				if (!app.busy || isMenu)
				{
					switch (key)
					{
						case 4:
						case 32768:
							// Each direction sets its own bit and clears the other three, so
							// advance repeats only the latest held direction.
							autoRepeatTimer = repeatDelay;
							flags |= 128;
							flags &= ~256;
							flags &= ~1024;
							flags &= ~512;
							break;

						case 256:
						case 65536:
							autoRepeatTimer = repeatDelay;
							flags |= 256;
							flags &= ~128;
							flags &= ~1024;
							flags &= ~512;
							break;

						case 8192:
						case 16:
							autoRepeatTimer = repeatDelay;
							flags |= 512;
							flags &= ~1024;
							flags &= ~128;
							flags &= ~256;
							break;

						case 16384:
						case 64:
							autoRepeatTimer = repeatDelay;
							flags |= 1024;
							flags &= ~512;
							flags &= ~128;
							flags &= ~256;
							break;
					}
					handleKey(key);
					if (!app.busy || isMenu)
					{
						layoutEntries();
					}
				}
			}
			return true;
		}
		else
		{
			if (eventType == 5)
			{
				if (state3 == 100)
				{
					switch (key)
					{
						case 4:
						case 32768:
							flags &= ~128;
							autoRepeatTimer = -1;
							break;

						case 256:
						case 65536:
							flags &= ~256;
							autoRepeatTimer = -1;
							break;

						case 8192:
						case 16:
							flags &= ~512;
							autoRepeatTimer = -1;
							break;

						case 16384:
						case 64:
							flags &= ~1024;
							autoRepeatTimer = -1;
							break;
					}
				}
			}
			else if (eventType == 0)
			{
				// Outside a menu, event 0 also stops music, sets app state 1 and clears busy
				// before start.
				if (!isMenu)
				{
					app.stopMusic();
					app.setState(1);
					app.busy = false;
				}
				app.start();
			}
			else if (eventType == 9)
			{
				app.setMusic(musicId);
				app.setSound(soundId);
			}
			else if (eventType == 3001 || eventType == 6)
			{
				if (state3 == 100)
				{
					if (!isTextMode)
					{
						clearEntries();
						loadLevel(currentLevel);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Draws the frame or background, then either the text arrows or the list highlight and list
	 * arrows, then the child sprites on top.
	 */
	public void paint(Graphics graphics)
	{
		if (hasPending)
		{
			hasPending = false;
			return;
		}
		SWGGApp.instance.activeSprite = -1;
		int px;
		int py;
		int pw;
		int ph;
		if (isMenu)
		{
			int fx = frameX;
			int fy = frameY;
			int fw = frameW;
			int fh = frameH;
			graphics.setColor(frameColor);
			graphics.fillRect(fx, fy, fw, fh);
			// The white border sits half the padding inside the filled frame; the arrow area
			// starts below the title row.
			int ix = fx + (framePadding >> 1);
			int iy = fy + (framePadding >> 1);
			int iw = fw - (framePadding + 1);
			int ih = fh - (framePadding + 1);
			graphics.setColor(16777215);
			graphics.drawRect(ix, iy, iw, ih);
			px = ix;
			py = iy + mapLayer.lineHeight + framePadding;
			pw = iw;
			ph = ih - mapLayer.lineHeight - framePadding;
		}
		else
		{
			px = LocalStrings.headerHeight;
			py = LocalStrings.buttonHeight + 1;
			pw = SWGGApp.instance.screenWidth - (LocalStrings.headerHeight + LocalStrings.rowHeight);
			ph = SWGGApp.instance.screenHeight - (LocalStrings.buttonHeight + LocalStrings.footerY);
			if (background != null)
			{
				graphics.setClip(0, 0, width2 >> 12, height2 >> 12);
				graphics.drawImage(background, 0, 0, 20);
			}
			else
			{
				SWGGApp.instance.drawBackground(graphics, 0, 0, SWGGApp.instance.screenWidth, SWGGApp.instance.screenHeight, bgFillType, bgFillParam);
			}
		}
		if (isTextMode)
		{
			if (scrollOffset > 0)
			{
				graphics.setColor(16777215);
				int arrow = arrowSize;
				int ax = (textPanel.right >> 12) + arrow;
				int ay = textPanel.top >> 12;
				int step = 0;
				// Draws arrowSize lines, each 2 pixels wider than the last, moving down into an
				// upward triangle at the panel's top; the bottom loop mirrors it.
				while (arrow > 0)
				{
					graphics.drawLine(ax, ay, ax + step, ay);
					ax--;
					ay++;
					step += 2;
					arrow--;
				}
			}
			if (scrollOffset + scrollStep < textHeight)
			{
				graphics.setColor(16777215);
				int arrow = arrowSize;
				int ax = (textPanel.right >> 12) + arrow;
				int ay = (textPanel.bottom >> 12) - 1;
				int step = 0;
				while (arrow > 0)
				{
					graphics.drawLine(ax, ay, ax + step, ay);
					ax--;
					ay--;
					step += 2;
					arrow--;
				}
			}
		}
		else
		{
			if (cursorSprite == null)
			{
				graphics.setColor(15155778);
				graphics.fillRect(highlightX, highlightY, highlightW, highlightH);
			}
			if (firstVisible > 0)
			{
				graphics.setColor(16777215);
				int arrow = arrowSize;
				int ax = px + pw - arrow;
				int ay = py - arrow;
				int step = 0;
				while (arrow > 0)
				{
					graphics.drawLine(ax, ay, ax + step, ay);
					ax--;
					ay++;
					step += 2;
					arrow--;
				}
			}
			// The lower arrow shows while entries remain past the last row drawn.
			if (firstVisible + drawCount < entryCount)
			{
				graphics.setColor(16777215);
				int arrow = arrowSize;
				int ax = px + pw - arrow;
				int ay = py + ph + arrow;
				int step = 0;
				while (arrow > 0)
				{
					graphics.drawLine(ax, ay, ax + step, ay);
					ax--;
					ay--;
					step += 2;
					arrow--;
				}
			}
		}
		super.paint(graphics);
	}

	/**
	 * Counts the repeat timer down by delta. When it expires, the timer is reloaded, the held
	 * direction is replayed through handleKey using the second code of its pair, and the list is
	 * laid out again.
	 */
	public void advance(int delta)
	{
		if (autoRepeatTimer > 0)
		{
			autoRepeatTimer -= delta;
			if (autoRepeatTimer <= 0)
			{
				autoRepeatTimer = repeatDelay;
				if ((flags & 128) != 0)
				{
					handleKey(32768);
					layoutEntries();
				}
				else
				{
					if ((flags & 256) != 0)
					{
						handleKey(65536);
						layoutEntries();
					}
					else if ((flags & 512) != 0)
					{
						handleKey(8192);
						layoutEntries();
					}
					else if ((flags & 1024) != 0)
					{
						handleKey(16384);
						layoutEntries();
					}
				}
			}
		}
		super.advance(delta);
	}
}
