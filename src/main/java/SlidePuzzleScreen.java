import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen showing a scrollable list of entries read from packed level data.
 */
public class SlidePuzzleScreen extends SpriteLayer {
  /** Delay before a held key repeats. */
  public static int repeatDelay = 500;
  /** Margin size. */
  public static int marginSize = 4;
  /** Padding inside entries. */
  public static int cellPadding = 8;
  /** Border thickness for the framed drawing area. */
  public static int borderSize = 4;
  /** Gap between entries, in 20.12 fixed point. */
  public static int gapSize = 4096;
  /** Size of the scroll arrows. */
  public static int arrowSize = 3;

  /** Loading state; 100 once the screen is ready. */
  private int loadState;
  /** Level opened on start; 8 also paints the bottom screen of the stack. */
  int mode;
  /** Whether an entry is selected on start; the next paint is skipped. */
  boolean pendingInit;
  /** Entry selected on start. */
  int startEntry;
  /** Cursor index restored after the start entry opens a level. */
  int startCursor;
  /** First visible index restored after the start entry opens a level. */
  int startFirstVisible;

  /** Array containing level definitions after loading. */
  short[] levelData;
  /** Temporary buffer used when loading level data from the resources. */
  byte[] levelBytes;

  /** Index of the current level definition. */
  int menuId;
  /** Text block shown as the title. */
  TextBlock title;
  /** Text resource of the title. */
  int titleTextId;
  /** Text id for the lower status bar. */
  int lowerTextId;
  /** Text id for the upper status bar. */
  int upperTextId;
  /** Maximum number of rows that fit in the list area. */
  int maxVisibleRows;
  /** Index of the first visible option entry. */
  int firstVisible;
  /** Number of entries currently displayed. */
  int shownCount;
  /** Number of option entries in the current level. */
  int entryCount;
  /** Index of the currently selected option entry. */
  int cursorIndex;
  /** Highlight rectangle coordinates. */
  int highlightX, highlightY, highlightW, highlightH;
  /** Stack of saved level, scroll and cursor positions. */
  int[] undoStack = new int[16];
  /** Current undo stack pointer. */
  int undoTop;
  /** All option entries of the current level. */
  Vector entries = new Vector();
  /** Text block showing an entry's detail text. */
  TextBlock detailText;
  /** Total height of the detail text. */
  int detailHeight;
  /** Page height used to scroll {@link #detailText}. */
  int pageHeight;
  /** Vertical scroll offset for {@link #detailText}. */
  int detailScroll;
  /** Whether the detail text is currently shown. */
  boolean showingDetail;
  /** Left edge of the framed area. */
  int frameX;
  /** Top edge of the framed area. */
  int frameY;
  /** Width of the framed area. */
  int frameW;
  /** Height of the framed area. */
  int frameH;
  /** If true, the list is drawn in a centered frame. */
  public boolean compactLayout;
  /** Uses command 710 when leaving the detail text. */
  boolean introPage;
  /** Uses command 711 when leaving the detail text. */
  boolean briefingPage;
  /** Uses command 712 when leaving the detail text. */
  boolean resultPage;
  /** Fill color of the frame. */
  public int frameColor;
  /** Text set on the detail view once loading finishes. */
  public String pendingMessage;
  /** Time until the held key repeats; -1 when no key is held. */
  public int repeatTimer = -1;

  /**
   * Read level data and attach text fields.
   */
  private void loadLevel(int lvlNo) {
    OptionCycler c;
    int No;
    int last;
    int dataPtr;
    int k;

    Screen.setCommandTypes(Command.OK, Command.BACK);

    SWGGApp app = SWGGApp.instance;
    // Each table entry holds a byte offset, halved here to index the short array; a stored 40
    // gives index 20. Level 0 reads slot 1, so lvlNo must have a table slot.
    dataPtr = levelData[1 + lvlNo] >> 1;

    // The record layout is fixed: id, title text, lower status text, upper status text, entry
    // count, then the entries. The reads must stay in this order.
    menuId = levelData[dataPtr++];
    titleTextId = levelData[dataPtr++];
    title.loadTextFromResource(titleTextId);

    lowerTextId = levelData[dataPtr++];
    app.setLowerTextId(lowerTextId);
    upperTextId = levelData[dataPtr++];
    app.setUpperTextId(upperTextId);
    entryCount = levelData[dataPtr++];
    last = entryCount;
    shownCount = 0;
    for (No = 0; No < last; No++) {
      c = new OptionCycler();
      // Every entry starts with its mode and source id. Modes 0, 1 and 3 add one value, mode 2
      // adds a count followed by that many values, and other modes add nothing.
      c.mode = levelData[dataPtr++];
      c.sourceId = levelData[dataPtr++];
      switch(c.mode) {
      case 0:
        c.selected = levelData[dataPtr++];
        break;
      case 1:
        c.selected = levelData[dataPtr++];
        break;
      case 2:
        int n = levelData[dataPtr++];
        for (int i = 0; i < n; i++) {
          c.addValue(levelData[dataPtr++]);
        }
        break;
      case 3:
        c.selected = levelData[dataPtr++];
        break;
      default:
        break;
      }

      // A negative answer drops the entry, but its data has already been read, so dataPtr stays
      // aligned. No is the position in the data and can be larger than the entry's index in entries
      // once an entry is dropped.
      k = app.handleCommand(5, menuId, No, 0);
      if (k >= 0) {
        if (c.mode == 2) {
          c.cursor = k;
        }

        c.attach(this);
        // Entry height in rows; all row sums for scrolling and layout add up these heights.
        c.rows = 1;
        entries.addElement(c);
      } else {
        // Keeps entryCount equal to entries.size().
        entryCount--;
      }
    }

    layoutEntries();
  }

  private boolean handleKey(int key) {
    // Ignores the call when no key state is set at all.
    if (SWGGApp.instance.lastKeys == 0 && SWGGApp.instance.pressedKeys == 0 && SWGGApp.instance.heldKeys == 0) {
      return false;
    }

    int No;
    OptionCycler c;
    int done = -1;
    int k;

    SWGGApp app = SWGGApp.instance;

    if (showingDetail) {
      switch(key) {
      case 4:
      case 32768:
        if (detailScroll > 0) {
          detailScroll -= pageHeight;
          if (detailScroll < 0) {
            detailScroll = 0;
          }
        }
        break;
      case 32:
      case 4096:
      case 131072:
      case 262144:
      case 524288:
        // Picks the command sent when leaving the detail text, or -1 when no flag applies. A
        // non-negative answer consumes the key and keeps the detail shown.
        No = -1;
        if (introPage == true) {
          if (key != 131072 && key != 262144) {
            No = 710;
          } else {
            No = 0;
          }
        } else if (briefingPage == true) {
          if (key != 131072 && key != 262144) {
            No = 711;
          } else {
            No = 0;
          }
        } else if (resultPage == true) {
          if (key == 262144) {
            return true;
          } else {
            No = 712;
          }
        } else if (compactLayout == true) {
          if (key == 262144 || key == 131072) {
            return true;
          } else {
            No = 0;
          }
        }

        if (No != -1) {
          if (app.handleCommand(3, menuId, cursorIndex, No) >= 0) {
            return true;
          }
        }

        // Only these two codes close the detail text and put back the title and status texts of
        // the list.
        if (key == 131072 || key == 262144) {
          c = (OptionCycler)entries.elementAt(cursorIndex);
          app.handleCommand(13, menuId, cursorIndex, c.selected);
          detailScroll = 0;
          detailHeight = 0;
          showingDetail = false;

          title.loadTextFromResource(titleTextId);
          app.setLowerTextId(lowerTextId);
          app.setUpperTextId(upperTextId);
        }

        return true;
      case 256:
      case 65536:
        // Advances only while another page starts below the end of the text.
        if (detailScroll + pageHeight < detailHeight) {
          detailScroll += pageHeight;
        }
        break;
      default:
        break;
      }
    } else if(shownCount!=0)   {
      switch(key) {
      case 2:
        if (SWGGApp.unlockAll == false &&
            SWGGApp.defaultText.length() < SWGGApp.productCode.length()) {
          SWGGApp.defaultText = SWGGApp.defaultText.concat("1");
        }
        break;
      case 4:
      case 32768:
        // No keeps the old cursor, so command 0 is sent only when the cursor really moved; with
        // one entry it wraps to itself.
        No = cursorIndex--;
        if (cursorIndex < 0) {
          firstVisible = 0;
          cursorIndex = entryCount - 1;
          // On wrap to the last entry, rows are summed from the end until they exceed the visible
          // rows. With ten one-row entries and four visible rows, the sum passes 4 at index 5, so
          // firstVisible becomes 6 and entries 6 to 9 show.
          if (entryCount > shownCount) {
            k = 0;
            for (int n = entries.size() - 1; n >= 0; n--) {
              c = (OptionCycler) entries.elementAt(n);
              k += c.rows;
              if (k > maxVisibleRows) {
                firstVisible = n + 1;
                break;
              }
            }
          }
        }

        // Keeps the cursor on screen when moving up past the top row.
        if (firstVisible > cursorIndex) {
          firstVisible = cursorIndex;
        }

        app.menuCursor = firstVisible;

        if(No !=cursorIndex)
          app.handleCommand(0,menuId,cursorIndex,0);

        break;
      case 8:
        if (SWGGApp.unlockAll == false &&
            SWGGApp.defaultText.length() < SWGGApp.productCode.length()) {
          SWGGApp.defaultText = SWGGApp.defaultText.concat("3");
        }
        if (SWGGApp.unlockAll == false &&
            SWGGApp.defaultText.length() == SWGGApp.productCode.length() &&
            SWGGApp.defaultText.equals(SWGGApp.productCode)) {
          SWGGApp.unlockAll = true;
          app.maxLevel = 4;
          if (menuId == 0) {
            firstVisible = cursorIndex = 0;
            clearEntries();
            loadLevel(0);
          }
        }
        break;
      case 16:
      case 8192:
        c = (OptionCycler) entries.elementAt(cursorIndex);
        if (c.mode == 2) {
          c.previous();
          app.handleCommand(7, menuId, cursorIndex, c.cursor);
        }
        break;
      case 32:
      case 4096:
      case 524288:
        c = (OptionCycler) entries.elementAt(cursorIndex);
        switch (c.mode) {
        case 0:
          // An entry whose target is -1 acts as a back entry: it returns one level only if command
          // 3 is accepted.
          if (c.selected == -1) {
            if (app.handleCommand(3, menuId, cursorIndex, 0) >= 0) {
              restoreState();
            }
          } else {
            app.handleCommand(2, menuId, cursorIndex, c.selected);
            pushAndLoad(c.selected);
            done = 1;
          }
          break;
        case 1:
          if (c.selected >= 0) {
            app.handleCommand(12, menuId, cursorIndex, c.selected);
            detailScroll = 0;
            showingDetail = true;
            title.loadTextFromResource(c.sourceId);
            app.setLowerText(UiText.backLabels[app.languageIndex]);
            app.setUpperText(null);
            detailText.loadTextFromResource(c.selected);
            // Text height in pixels, one spare pixel per line, in the same unit as detailScroll and
            // pageHeight.
            detailHeight = detailText.lineCount * (TextBlock.lineHeight + 1);
            done = 1;
          }
          break;
        case 2:
          c.next();
          app.handleCommand(6, menuId, cursorIndex, c.cursor);
          break;
        case 3:
          app.handleCommand(8, menuId, cursorIndex, c.selected);
          done = 1;
          break;
        default:
          break;
        }
        break;
      case 64:
      case 16384:
        c = (OptionCycler) entries.elementAt(cursorIndex);
        if (c.mode == 2) {
          c.next();
          app.handleCommand(6, menuId, cursorIndex, c.cursor);
        }
        break;
      case 128:
        if (SWGGApp.unlockAll == false &&
            SWGGApp.defaultText.length() < SWGGApp.productCode.length()) {
          SWGGApp.defaultText = SWGGApp.defaultText.concat("7");
        }
        break;
      case 256:
      case 65536:
        No = cursorIndex++;
        // Wrapping to the first entry also scrolls back to the top.
        if (cursorIndex >= entryCount) {
          cursorIndex = 0;
          firstVisible = 0;
        }

        // scroll until the rows up to the cursor fit
        while (true) {
          k = 0;
          for (int n = firstVisible; n <= cursorIndex; n++) {
            k += ((OptionCycler) entries.elementAt(n)).rows;
          }
          if (k <= maxVisibleRows) {
            break;
          }
          firstVisible++;
        }

        app.menuCursor = firstVisible;

        if(No !=cursorIndex)
          app.handleCommand(1,menuId,cursorIndex,0);

        break;
      case 1024:
        if (SWGGApp.unlockAll == false) {
          SWGGApp.defaultText = "";
        }
        break;
      case 131072:
      case 262144:
        if (app.handleCommand(3, menuId, cursorIndex, 0) >= 0) {
          restoreState();
        }
        // These keys are always consumed in the list, whether or not a level was popped.
        return true;
      default:
        break;
      }
    }

    if (done != -1) {
      app.playSound();
    }

    // This code is reported as handled even when nothing acted on it.
    if (key == 131072) {
      return true;
    }
    return false;
  }

  private void layoutEntries() {
    OptionCycler c;
    int ypos;
    int ht;
    // Layout works in 20.12 fixed point; shifting by 12 converts pixels.
    int x = UiText.margin << 12;
    int y = UiText.borderWidth << 12;
    int w = SWGGApp.instance.canvasWidth << 12;
    int h = SWGGApp.instance.canvasHeight << 12;
    int maxWidth;
    int maxHeight;

    maxWidth = w - ((UiText.margin + UiText.padding) << 12);

    title.computeSize();
    // The title is centered horizontally, with its middle titleOffset pixels above the
    // canvas bottom.
    title.setPosition(x + (maxWidth >> 1) - (title.width >> 1),
                   h  - (UiText.titleOffset << 12) - (title.height >> 1), 0);

    maxHeight = h - ((UiText.borderWidth + UiText.labelHeight) << 12);
    if (showingDetail == false) {
      int lastId, No;
      int rows = 0;
      ht = (TextBlock.lineHeight + 1) << 12;
      if (compactLayout == true) {
        w = (SWGGApp.instance.canvasWidth - (borderSize << 1)) << 12;
        h = (SWGGApp.instance.canvasHeight - (borderSize << 1)) << 12;
        frameW = title.width;
        // The frame starts as one title line plus one border.
        frameH = ht + (borderSize << 12);
        int entryHeight = 0;
        for (int aa = 0; aa < entries.size(); aa++) {
          c = (OptionCycler) entries.elementAt(aa);
          // Only entries from firstVisible on add height, each with its gap, and only while the
          // frame stays inside the canvas.
          if (aa >= firstVisible) {
            entryHeight = gapSize;
            entryHeight += (c.rows * ht);
            if (frameH + entryHeight < h) {
              frameH += entryHeight;
            }
          }

          // Widths of all entries count, so the frame width stays the same while scrolling.
          if (c.primary != null) {
            c.primary.computeSize();
            if (c.primary.width > frameW) {
              frameW = c.primary.width;
            }
          }
        }

        if (frameW > w) {
          frameW = w;
        }

        maxWidth = frameW;
        // The list area is the frame without its title line.
        maxHeight = frameH - (ht + (borderSize << 12));

        frameW >>= 12;
        frameH >>= 12;
        frameX = (SWGGApp.instance.canvasWidth - frameW) >> 1;
        frameY = (SWGGApp.instance.canvasHeight - frameH) >> 1;
        // The frame is centered, then raised by half the bottom bar.
        frameY -= SWGGApp.bottomBarHeight >> 1;

        x = frameX << 12;
        y = frameY << 12;

        // The frame grows outward by the border after x and y are taken, so the content stays
        // inside it.
        frameX -= borderSize;
        frameY -= borderSize;
        frameW += (borderSize << 1);
        frameH += (borderSize << 1);

        title.setPosition(x, y, 0);
        y += (ht + (borderSize << 12));
      }

      ypos = y;

      // Whole rows that fit in the list area, each row being one line plus the gap.
      maxVisibleRows = (SWGGApp.divFixed(maxHeight, ht + gapSize)) >> 12;
      shownCount = entryCount;

      // hide every entry, then show the ones that fit
      No = entries.size();
      while (--No >= 0) {
        c = (OptionCycler) entries.elementAt(No);
        if (c.primary != null) {
          c.primary.flags &= ~2;
        }
        if (c.secondary != null) {
          c.secondary.flags &= ~2;
        }
      }

      for (lastId = firstVisible; lastId < entries.size(); lastId++) {
        c = (OptionCycler) entries.elementAt(lastId);
        rows += c.rows;
        // Stops at the first entry that does not fit; lastId is then one past the last shown
        // entry.
        if (rows > maxVisibleRows) {
          break;
        }

        if (c.primary != null) {
          c.primary.flags |= 2;
          c.primary.setPosition(x, ypos, 0);
          c.primary.setSize(maxWidth, ht * c.rows);
          c.primary.layoutLines();
        }

        if (c.secondary != null) {
          c.secondary.flags |= 2;
          c.secondary.setPosition(x, ypos, 0);
          c.secondary.setSize(maxWidth, ht * c.rows);
          c.secondary.layoutLines();
        }

        // The highlight lies one pixel outside the selected entry, and is empty when it has no
        // primary text.
        if (cursorIndex == lastId) {
          if (c.primary != null) {
            highlightX = (c.primary.x>>12) - 1;
            highlightY = (c.primary.y>>12) - 1;
            highlightW = (c.primary.width>>12) + 2;
            highlightH = (c.primary.height>>12)+ 2;
          } else {
            highlightX = 0;
            highlightY = 0;
            highlightW = 0;
            highlightH = 0;
          }
        }

        ypos += (c.rows * ht + gapSize);
      }

      // Zero here makes the list ignore keys.
      shownCount = lastId - firstVisible;
      detailText.flags &= ~2;
      SWGGApp.instance.menuCursor = firstVisible;
    } else {
      detailText.setPosition(0, -detailScroll);
      detailText.flags |= 2;
      if (compactLayout == true) {
        title.flags &= ~2;
        frameX = (detailText.x>>12) - borderSize;
        frameY = (detailText.y>>12) - borderSize;
        frameW = (detailText.width>>12) + (borderSize << 1);
        frameH = (detailText.height>>12) + (borderSize << 1);
        // Extra width on the right for the scroll arrows.
        frameW += arrowSize << 1;
      } else {
        // Text without width centers the title vertically in the list area.
        if (detailText.getMaxLineWidth() <= 0) {
          title.setPosition(title.x, (UiText.borderWidth<<12) + ((maxHeight - title.height) >> 1), 0);
        }
      }

      for (int aa = firstVisible; aa < entries.size(); aa++) {
        c = (OptionCycler) entries.elementAt(aa);
        if (c.primary != null) {
          c.primary.flags &= ~2;
        }
        if (c.secondary != null) {
          c.secondary.flags &= ~2;
        }
      }
    }
  }

  /** Save the current position on the undo stack and load a new level. */
  public void pushAndLoad(int level) {
    // Packs level, scroll and cursor into the top three bytes, so each must stay below 256. Level
    // 3, scroll 2 and cursor 5 give 0x03020500.
    int i = ((menuId & 0xff) << 24) |
      ((firstVisible & 0xff) << 16) |
      ((cursorIndex & 0xff) << 8);

    undoStack[undoTop++] = i;
    firstVisible = 0;
    cursorIndex = 0;
    clearEntries();
    loadLevel(level);
  }

  /** Pop a level from the undo stack, or leave the screen when empty. */
  void restoreState() {
    // With an empty stack the whole screen is popped instead.
    if (undoTop > 0) {
      int i = undoStack[--undoTop];

      menuId = (i >> 24) & 0xff;
      firstVisible = (i >> 16) & 0xff;
      cursorIndex = (i >> 8) & 0xff;

      clearEntries();
      loadLevel(menuId);
    } else {
      SWGGApp.instance.popScreen();
    }
  }

  /** Clear all entries and release their text blocks. */
  public void clearEntries() {
    OptionCycler c;

    for (int No = entries.size() - 1; No >= 0; No--) {
      c = (OptionCycler) entries.elementAt(No);
      if (c.primary != null) {
        // The text blocks are flagged and dropped here; loadLevel sets entryCount again.
        c.primary.flags |= 1;
        c.primary = null;
      }

      if (c.secondary != null) {
        c.secondary.flags |= 1;
        c.secondary = null;
      }

      c.values.removeAllElements();
    }
    entries.removeAllElements();
  }

  public final void setStartParams(int mode, int level, int cursor, int scroll) {
    this.mode = mode;
    startEntry = level;
    startCursor = cursor;
    startFirstVisible = scroll;
    // The next paint is skipped.
    pendingInit = true;
  }

  void selectEntry(int id, int entry) {
    OptionCycler c;
    SWGGApp app = SWGGApp.instance;

    // Loads the level, then acts on the given entry as if it had been chosen. entry indexes the
    // kept entries.
    loadLevel(id);
    c = (OptionCycler) entries.elementAt(entry);
    switch (c.mode) {
    case 0:
      cursorIndex = entry;
      if (c.selected == -1) {
        if (app.handleCommand(3, menuId, cursorIndex, 0) >= 0) {
          restoreState();
        }
      } else {
        app.handleCommand(2, menuId, cursorIndex, c.selected);
        pushAndLoad(c.selected);
        // Overrides the zeros set by pushAndLoad, so the opened level shows the saved cursor and
        // scroll.
        cursorIndex = startCursor;
        firstVisible = startFirstVisible;
      } break;
    case 1:
      if (c.selected >= 0) {
        app.handleCommand(12, id, entry, c.selected);
        detailScroll = 0;
        showingDetail = true;
        title.loadTextFromResource(c.sourceId);
        if (compactLayout == false && resultPage == false) {
          app.setLowerText(UiText.backLabels[app.languageIndex]);
        } else {
          app.setLowerText(null);
        }

        app.setUpperText(UiText.okLabels[app.languageIndex]);
        detailText.loadTextFromResource(c.selected);
        detailHeight = detailText.lineCount * (TextBlock.lineHeight + 1);
      } break;
    case 2:
      cursorIndex = entry;
      c.next();
      app.handleCommand(6, menuId, cursorIndex, c.cursor);
      break;
    case 3:
      cursorIndex = entry;
      app.handleCommand(8, menuId, cursorIndex, c.selected);
      break;
    default:
      break;
    }

    layoutEntries();
  }

  /** Obtain a text block from the removed sprites buffer. */
  Layer obtainSprite() {
    Layer s = null;
    int i, n;

    n = removedSprites.size();
    for (i = 0; i < n; i++) {
      s = (Layer)removedSprites.elementAt(i);
      // Only layers marked with this bit were made here and can be reused. When none matches, a
      // new block is made even though s still holds the last element.
      if ((s.flags & 0x100000) != 0) {
        break;
      }
    }

    if (i < removedSprites.size()) {
      removedSprites.removeElementAt(i);
    } else {
      s = new TextBlock(false);
    }

    if (s != null) {
      // The mark is set on both paths so the block can be found again after removal.
      s.flags |= 0x100000;
      addSprite(s);
    }
    return s;
  }

  public int getPercent(int step) {
    int i, j;

    switch(step) {
    // Each call runs one loading step and returns the state; 100 means ready.
    case 0:
      // the high 16 bits of the resource id hold the data size
      levelBytes = new byte[(UiText.menuData&~0xffff) >> 16];
      levelData = new short[levelBytes.length >> 1];
      try {
        InputStream stream = SWGGApp.openResource(UiText.menuData);
        if(stream != null) {
          i =  SWGGApp.readFully(stream, levelBytes, 0, levelBytes.length);
          if(i!=-1){
            for (j = 0; j < i; j += 2) {
              // Values are stored little-endian: bytes 0x34, 0x12 give 0x1234.
              levelData[j >> 1] = (short) ((levelBytes[j + 1] << 8) & 0xff00);
              levelData[j >> 1] |= (short)(levelBytes[j] & 0xff);
            }
          }

          stream.close();
        }
      } catch (Exception ex) {
        // A failed read is only printed; loading goes on with the data read so far.
        ex.printStackTrace();
      }
      loadState = 50; break;

    case 50:
      title = new TextBlock(false);
      title.alignment = 1;
      addSprite(title);

      loadState = 60;
      break;
    case 60:
      detailText = new TextBlock(true);
      addSprite(detailText);
      detailText.flags &= ~2;
      i = UiText.margin << 12;
      j = UiText.borderWidth << 12;
      int w = SWGGApp.instance.canvasWidth << 12;
      int h = SWGGApp.instance.canvasHeight << 12;
      int maxWidth = w - ((UiText.margin + UiText.padding) << 12);
      h -= (UiText.borderWidth + UiText.labelHeight) << 12;
      if (compactLayout == true) {
        i = ((SWGGApp.instance.canvasWidth << 12) - maxWidth) >> 1;
      }

      frameX = (i>>12) - borderSize;
      frameY = (j>>12) - borderSize;
      frameW = (maxWidth>>12) + (borderSize << 1);
      frameH = (h>>12) + (borderSize << 1);

      // Leaves room on the right for both arrow widths.
      maxWidth -= (arrowSize << 1) << 12;
      detailText.setPosition(i, j, 0);
      detailText.setSize(maxWidth, h);
      detailText.flags |= 0x40;

      // page height rounded down to whole lines
      pageHeight = h >> 12;
      pageHeight /= TextBlock.lineHeight + 1;
      pageHeight *= TextBlock.lineHeight + 1;
      loadState = 80; break;
    case 80:
      if (pendingInit == true) {
        selectEntry(mode, startEntry);
      } else {
        loadLevel(mode);
      }

      if (pendingMessage != null) {
        detailText.setText(pendingMessage);
      }
      loadState = 99;
      break;
    case 99:
      loadState = 100;
      break;
    default:
      break;
    }
    return loadState;
  }

  public boolean handleEvent(Layer src, int event, Object arg1, int arg2) {
    SWGGApp app = SWGGApp.instance;

    if(super.handleEvent(src, event, arg1, arg2)) {
      return true;
    } else if(event == 4) {
      // Keys are ignored until loading reaches 100. Throttling is bypassed in the compact layout.
      if (loadState == 100) {
        if (app.throttled == false || compactLayout == true) {
          // remember the held direction for key repeat
          switch(arg2) {
          case 4:
          case 32768:
            repeatTimer = repeatDelay;
            // Only the last pressed direction keeps its bit, so only one direction repeats.
            flags |= 0x80;
            flags &= ~0x100;
            flags &= ~0x400;
            flags &= ~0x200;
            break;
          case 16:
          case 8192:
            repeatTimer = repeatDelay;
            flags |= 0x200;
            flags &= ~0x400;
            flags &= ~0x80;
            flags &= ~0x100;
            break;
          case 64:
          case 16384:
            repeatTimer = repeatDelay;
            flags |= 0x400;
            flags &= ~0x200;
            flags &= ~0x80;
            flags &= ~0x100;
            break;
          case 256:
          case 65536:
            repeatTimer = repeatDelay;
            flags |= 0x100;
            flags &= ~0x80;
            flags &= ~0x400;
            flags &= ~0x200;
            break;
          default:
            break;
          }

          handleKey(arg2);
          if (app.throttled == false || compactLayout == true) {
            layoutEntries();
          }
        }
      }

      // Key presses are always reported as handled, even while still loading.
      return true;
    } else if(event == 5) {
      if(loadState==100) {
        switch(arg2) {
        case 4:
        case 32768:
          // Releasing a direction stops the repeat, even if another direction is still held.
          flags &= ~0x80;
          repeatTimer = -1;
          break;
        case 16:
        case 8192:
          flags &= ~0x200;
          repeatTimer = -1;
          break;
        case 64:
        case 16384:
          flags &= ~0x400;
          repeatTimer = -1;
          break;
        case 256:
        case 65536:
          flags &= ~0x100;
          repeatTimer = -1;
          break;
        default:
          break;
        }
      }

    } else if (event == 0) {
      if (compactLayout == false) {
        app.throttled = false;
      }

      app.resetKeyMasks();
    } else if(event == 9){
      app.setLowerTextId(lowerTextId);
      app.setUpperTextId(upperTextId);
    } else if(event == 3001) {
      clearEntries();
      loadLevel(menuId);
    }

    return false;
  }

  public void paintSprites(Graphics g) {
    SWGGApp app = SWGGApp.instance;

    // The bottom screen is painted first so this screen draws over it.
    if(mode==8) {
      ((SpriteLayer)app.screenStack.elementAt(0)).paintSprites(g);
    }

    // The paint right after setStartParams only clears the flag and draws nothing.
    if(pendingInit) {
      pendingInit = false;
      return;
    }

    app.splashRepeats = -1;
    int x, y, w, h;
    if (compactLayout == true) {
      x = frameX;
      y = frameY;
      w = frameW;
      h = frameH;
      g.setColor(frameColor);
      g.fillRect(x, y, w, h);
      // The white outline sits half a border inside the fill. Content starts below the title line.
      x += borderSize>>1;
      y += borderSize>>1;
      w -= borderSize + 1;
      h -= borderSize + 1;
      g.setColor(0xffffff);
      g.drawRect(x, y, w, h);
      y += TextBlock.lineHeight + borderSize;
      h -= TextBlock.lineHeight + borderSize;
    } else {
      x = UiText.margin;
      y = (UiText.borderWidth + 1);
      w = app.canvasWidth - (UiText.margin + UiText.padding);
      h = app.canvasHeight - (UiText.borderWidth + UiText.labelHeight);

      g.setColor(0x000000);
      g.fillRect(0, 0, app.canvasWidth, app.canvasHeight);
    }

    if (showingDetail) {
      if (detailScroll > 0) {
        g.setColor(0xffffff);
        int tmp = arrowSize;
        // The arrows are drawn one line at a time, each two pixels wider. With arrowSize 3 the
        // widths are 1, 3 and 5, narrow end on top so the arrow points up.
        int xpos = (detailText.right>>12) + tmp, ypos = detailText.top>>12;
        int tmp1 = 0;
        while (tmp > 0) {
          g.drawLine(xpos, ypos, xpos + tmp1, ypos);
          xpos--;
          ypos++;
          tmp1 += 2;
          tmp--;
        }
      }

      if (detailScroll + pageHeight < detailHeight) {
        g.setColor(0xffffff);
        int tmp = arrowSize;
        // Same triangle growing upward, so it points down.
        int xpos = (detailText.right>>12) + tmp,ypos = (detailText.bottom>>12) - 1;
        int tmp1 = 0;
        while (tmp > 0) {
          g.drawLine(xpos, ypos, xpos + tmp1, ypos);
          xpos--;
          ypos--;
          tmp1 += 2;
          tmp--;
        }
      }
    } else {
      g.setColor(0xe74242);
      g.fillRect(highlightX, highlightY, highlightW, highlightH);

      if (firstVisible > 0) {
        g.setColor(0xffffff);
        int tmp = arrowSize;
        int xpos = x + w - tmp,ypos = y - tmp;
        int tmp1 = 0;
        while (tmp > 0) {
          g.drawLine(xpos, ypos, xpos + tmp1, ypos);
          xpos--;
          ypos++;
          tmp1 += 2;
          tmp--;
        }
      }

      // Compares entry counts with rows; this is exact only when every entry is one row high.
      if (firstVisible + maxVisibleRows < entryCount) {
        g.setColor(0xffffff);
        int tmp = arrowSize;
        int xpos = x + w - tmp, ypos = y + h + tmp;
        int tmp1 = 0;
        while (tmp > 0) {
          g.drawLine(xpos, ypos, xpos + tmp1, ypos);
          xpos--;
          ypos--;
          tmp1 += 2;
          tmp--;
        }
      }
    }

    super.paintSprites(g);
  }

  public void update(int ticks) {
    if (repeatTimer > 0) {
      repeatTimer -= ticks;
      if (repeatTimer <= 0) {
        // While a direction bit is set, the key repeats every repeatDelay and the list is laid out
        // again. Repeats always send the second code of each key pair.
        repeatTimer = repeatDelay;
        if ((flags&0x80)!=0) {
          handleKey(32768);
          layoutEntries();
        } else if ((flags&0x100)!=0) {
          handleKey(65536);
          layoutEntries();
        } else if ((flags&0x200)!=0) {
          handleKey(8192);
          layoutEntries();
        } else if ((flags&0x400)!=0) {
          handleKey(16384);
          layoutEntries();
        }
      }
    }
    super.update(ticks);
  }
}
