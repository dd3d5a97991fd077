/*
 * Runs the whole program as a MIDlet: a background thread ticks the game logic and then asks the
 * canvas to repaint, and paint draws the state that tick left. Screens move through three Vectors:
 * addScreen queues them, updateGame makes the first queued one current while getPercent loads it,
 * and at 100 pushes it onto the stack. popScreen and flushScreens mark screens as removed, and the
 * next tick disposes of them. updateKeys turns changes in the key flags into press (4) and release
 * (5) events. handleCommand answers menu queries and actions by screen id, and loadSettings and
 * saveSettings keep level, difficulty and settingsBits in one 7-byte record.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SWGGApp extends MIDlet implements Runnable {
	static public boolean unlockAll = false;
	static public String defaultText = "";
	static public String productCode = "177313";
	static public boolean gcEnabled = true;
	static public String resourcePrefix = "/";
	/**
	 * Bit of settingsBits that enables sound; playSound tests it and menu 3 toggles it, and
	 * defaultSettings starts with it set.
	 */
	static public int soundBit = 0x0001;
	static public int defaultSettings = soundBit;
	static public int splashDuration = 3000;

	protected boolean started = false;
	protected boolean exitPending = false;

	/**
	 * Screens bottom to top; only the first screenCount entries are live, because popScreen lowers
	 * screenCount before the next tick takes the screen out of this Vector.
	 */
	Vector screenStack = new Vector();
	/**
	 * Screens waiting to load; updateGame takes at most one per tick, and only when no screen is
	 * loading.
	 */
	Vector queuedScreens = new Vector();
	/**
	 * Screens that the next tick sends event 1, removes from screenStack and clears.
	 */
	Vector removedScreens = new Vector();
	/**
	 * Screen being loaded; while set it gets every key event and paints through paintBackground
	 * with screenState as its progress.
	 */
	SpriteLayer currentScreen;

	Thread gameThread;
	/**
	 * Handshake with paint: run ticks only while this is 0 and then raises it, and paint draws
	 * only when it is non-zero and then resets it, so logic never runs ahead of an unpainted
	 * frame.
	 */
	public int repaintRequest;

	public MidiController engine;

	public String version;
	/**
	 * Load progress of currentScreen as returned by getPercent; 100 means done.
	 */
	public int screenState;
	public int screenCount;

	public GameScreen canvas;

	public int canvasHeight, canvasWidth;

	static public int bottomBarHeight = 12;
	static public int bottomBarColor = 0x000000;

	static public SWGGApp instance = null;

	long startTime;

	public int viewScale = 4096 >> 5;

	/**
	 * When set, the next paint draws every stacked screen from index 0 and clears the flag.
	 */
	public boolean fullRepaint;

	/**
	 * Masks updateKeys walks; keyMaskTable is the full list built in startApp, and resetKeyMasks
	 * restores it.
	 */
	int[] keyMasks;
	int keyMaskCount;
	int[] keyMaskTable;
	int keyMaskTableSize;

	/**
	 * heldKeys has a bit for each mask reported as pressed, pressedKeys holds the raw flags fed to
	 * updateKeys, and lastKeys holds the flags from the last processed call.
	 */
	int heldKeys, pressedKeys;
	protected int lastKeys;

	int splashTimer = 1;
	int splashRepeats = -1;
	private boolean reopenLevel;

	// low bits hold options, bit 27 marks the language as chosen, bits 28-31 hold the language
	public int settingsBits;

	private int selectedSongIndex;
	private MidiPlayer midiPlayer;
	public int selectedLevel;
	public int menuCursor;

	private int savedMenuCursor;
	public boolean inLevelMode;
	public boolean suppressExit;
	public boolean throttled;
	boolean settingsLoaded;

	/**
	 * Level to continue from, with -1 for none; it is stored as a signed byte so -1 survives a
	 * save.
	 */
	private int savedLevel;
	public int maxLevel;
	public int languageIndex;

	/**
	 * Kept in 0..2 by the wrapping in menu 0 and by the % 3 on load.
	 */
	int difficulty;

	public Random random;

	public Layer loadingScreen;

	public char[][] keypadLetters;

	protected TextBlock lowerText;
	protected TextBlock upperText;

	private int frameDelta;
	private long lastTickTime;
	/**
	 * Layers that copyLoaded can copy from.
	 */
	private Vector loadedLayers;

	private static final long[] crcTable = buildCrcTable();

	public static boolean jumpCheat = false;
	public static boolean info = false;

	public void resetKeyMasks() {
		keyMasks = keyMaskTable;
		keyMaskCount = keyMaskTableSize;
	}

	/**
	 * instance is set here, so static helpers such as openResource work from then on.
	 * keypadLetters is indexed by digit key, and each row lists that key's letters followed by the
	 * digit itself.
	 */
	public SWGGApp() {
		String param = getAppProperty("JumpCheat");
		if (param != null && param.equals("true"))
			jumpCheat = true;

		keypadLetters = new char[10][];

		lastTickTime = System.currentTimeMillis();
		loadedLayers = new Vector();
		instance = this;
		canvas = new GameScreen();

		viewScale = 4096 >> 5;
		splashTimer = 1;
		splashRepeats = -1;
		keypadLetters[0] = new char[] { '0' };
		keypadLetters[1] = new char[] { '1' };
		keypadLetters[2] = new char[] { 'a', 'b', 'c', '2' };
		keypadLetters[3] = new char[] { 'd', 'e', 'f', '3' };
		keypadLetters[4] = new char[] { 'g', 'h', 'i', '4' };
		keypadLetters[5] = new char[] { 'j', 'k', 'l', '5' };
		keypadLetters[6] = new char[] { 'm', 'n', 'o', '6' };
		keypadLetters[7] = new char[] { 'p', 'q', 'r', 's', '7' };
		keypadLetters[8] = new char[] { 't', 'u', 'v', '8' };
		keypadLetters[9] = new char[] { 'w', 'x', 'y', 'z', '9' };
	}

	/**
	 * Compares keyFlags with heldKeys mask by mask. Each mask whose state differs flips its bit in
	 * heldKeys and sends event 4 for a press or 5 for a release. Example: heldKeys 0 and keyFlags
	 * 1 << 4 add bit 4 to heldKeys and send event 4 with mask 1 << 4.
	 */
	public void updateKeys(int keyFlags) {

		// With bit 18 present, bit 19 is dropped from the input and from all three key states, so
		// the two are never reported together.
		if ((keyFlags & 1 << 18) != 0) {
			keyFlags &= ~(1 << 19);
			lastKeys &= ~(1 << 19);
			heldKeys &= ~(1 << 19);
			pressedKeys &= ~(1 << 19);
		}

		int changed = lastKeys ^ keyFlags;

		int count = instance.screenCount;

		// Returns without touching lastKeys when no screen is loading and none is stacked.
		if (count <= 0 && currentScreen == null)
			return;

		if (changed == 0)
			return;

		for (int mi = 0; mi < keyMaskCount; mi++) {
			int wasDown = heldKeys & keyMasks[mi];
			if (wasDown != (keyFlags & keyMasks[mi])) {

				// A loading screen takes each event alone; stacked screens are skipped until it
				// finishes.
				if (currentScreen != null) {
					if (wasDown == 0) {

						heldKeys |= keyMasks[mi];

						currentScreen.handleEvent(currentScreen, 4, null, keyMasks[mi]);
					} else {

						heldKeys &= ~keyMasks[mi];
						currentScreen.handleEvent(currentScreen, 5, null, keyMasks[mi]);
					}
				} else {
					int topIndex = count - 1;
					SpriteLayer sl;

					// pass the key down the stack while screens let input through
					do {
						sl = (SpriteLayer) screenStack.elementAt(topIndex--);
						if (wasDown == 0) {

							heldKeys |= keyMasks[mi];
							sl.handleEvent(currentScreen, 4, null, keyMasks[mi]);
						} else {

							heldKeys &= ~keyMasks[mi];
							sl.handleEvent(sl, 5, null, keyMasks[mi]);
						}
					} while ((sl.flags & 0x40) != 0 && topIndex >= 0);
				}
			}
		}
		lastKeys = keyFlags;

		// Clearing bits 18 and 19 after dispatch means that, if the flags still carry them, the
		// next call reports a new press and never a release.
		if (GameScreen.ready) {
			lastKeys &= ~0xc0000;
			heldKeys &= ~0xc0000;
			pressedKeys &= ~0xc0000;
		}
	}

	/**
	 * Queues a menu of the given type. Type 5 can be open only once: suppressExit blocks another
	 * until menu 5 clears it, and the method then returns false.
	 */
	public boolean pushScreen(int menuType) {
		if (menuType == 5 && suppressExit)
			return false;

		SlidePuzzleScreen screen = new SlidePuzzleScreen();
		screen.mode = menuType;
		addScreen(screen);

		if (menuType == 5) {
			suppressExit = true;
			info = false;
		}
		return true;
	}

	/**
	 * Like pushScreen, but a non-negative arg0 passes all three arguments to setStartParams; type
	 * 5 here leaves info unchanged.
	 */
	boolean pushScreenWithArgs(int menuType, int arg0, int arg1, int arg2) {
		if (menuType == 5 && suppressExit)
			return false;

		SlidePuzzleScreen screen = new SlidePuzzleScreen();
		if (arg0 >= 0) {
			screen.setStartParams(menuType, arg0, arg1, arg2);
		} else
			screen.mode = menuType;

		addScreen(screen);
		if (menuType == 5)
			suppressExit = true;
		return true;
	}

	/**
	 * Queues a compact menu with its cursor starting on index 1; nothing blocks it.
	 */
	boolean pushTransientScreen(int menuType) {
		SlidePuzzleScreen screen = new SlidePuzzleScreen();
		screen.compactLayout = true;
		screen.frameColor = UiText.shadowColor;
		screen.mode = menuType;
		screen.cursorIndex = 1;

		addScreen(screen);
		return true;
	}

	/**
	 * Closes every screen and queues a GameLevel, which loads through currentScreen on the
	 * following ticks.
	 */
	public SpriteLayer openLevel(int level) {
		flushScreens();
		GameLevel screen = new GameLevel();
		screen.levelIndex = level;
		selectedLevel = level;
		addScreen(screen);
		return screen;
	}

	/**
	 * Type 7 page parameters differ by use: this intro page passes 0, a briefing passes level + 1
	 * and a result passes arg + 2, so level 2 gives 3 and result 1 gives 3.
	 */
	public void pushMainMenu() {
		SlidePuzzleScreen screen = new SlidePuzzleScreen();
		screen.introPage = true;

		screen.setStartParams(7, 0, 0, 0);
		addScreen(screen);
	}

	/**
	 * A briefing for the level is shown unless reopenLevel is set, in which case the flag is
	 * cleared and selectedLevel opens directly.
	 */
	public void resumeOrPushLevel(int level) {
		flushScreens();
		if (reopenLevel) {
			reopenLevel = false;
			openLevel(selectedLevel);
		} else {
			SlidePuzzleScreen screen = new SlidePuzzleScreen();
			screen.briefingPage = true;

			screen.setStartParams(7, level + 1, 0, 0);
			addScreen(screen);
		}
	}

	public void pushLevelResult(int arg) {
		flushScreens();
		SlidePuzzleScreen screen = new SlidePuzzleScreen();
		screen.resultPage = true;

		screen.setStartParams(7, arg + 2, 0, 0);
		addScreen(screen);
	}

	/**
	 * In level mode the next level is saved as the continue point and its briefing is shown. Past
	 * the last one, for example 3 becoming 4, savedLevel becomes -1, maxLevel takes 4 and menu 0
	 * follows. Outside level mode only menu 0 is pushed.
	 */
	public void advanceLevel() {
		info = false;
		flushScreens();
		if (inLevelMode) {
			if (++selectedLevel < 4) {
				savedLevel = selectedLevel;
				maxLevel = Math.max(maxLevel, selectedLevel);
				saveSettings();
				resumeOrPushLevel(selectedLevel);
				return;
			}
			savedLevel = -1;

			maxLevel = Math.max(maxLevel, selectedLevel);

			saveSettings();
		}
		pushScreen(0);
	}

	/**
	 * Defaults are set first, so a store with no record or several records keeps them. The
	 * DefaultSound app property overrides the sound bit. Opening with false throws when store "s"
	 * does not exist, which is caught and returns false.
	 */
	public boolean loadSettings() {
		savedLevel = -1;
		difficulty = 1;
		settingsBits = defaultSettings;
		settingsLoaded = true;

		String defSound = getAppProperty("DefaultSound");
		if (defSound != null) {
			int v = Integer.parseInt(defSound);
			if (v == 0)
				settingsBits &= ~soundBit;
			else
				settingsBits |= soundBit;
		}

		try {
			int index = 0;
			RecordStore rs = RecordStore.openRecordStore("s", false);
			if (rs != null) {
				if (rs.getNumRecords() == 1) {
					// Layout: byte 0 savedLevel, byte 1 maxLevel, byte 2 difficulty, bytes 3 to 6
					// settingsBits with the high byte first.
					byte[] data = new byte[7];
					if (rs.getRecord(1, data, 0) != -1) {
						// savedLevel keeps the byte's sign, so 0xff reads as -1, while maxLevel is
						// masked to 0..255.
						savedLevel = data[index++];
						maxLevel = data[index++] & 0xff;
						difficulty = (data[index++] & 0xff) % 3;

						// Masking after each shift stops sign extension from spilling into other
						// bytes: byte 0x81 << 8 gives 0xffff8100, and the mask leaves 0x8100.
						settingsBits = data[index++] << 24 & 0xff000000;
						settingsBits |= data[index++] << 16 & 0x00ff0000;
						settingsBits |= data[index++] << 8 & 0x0000ff00;
						settingsBits |= data[index++] << 0 & 0x000000ff;
					}
				}
				rs.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Creates the store if needed. The first save adds the record, which becomes id 1; later saves
	 * overwrite record 1. Any exception returns false.
	 */
	public boolean saveSettings() {
		int index = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("s", true);
			byte[] data = new byte[7];
			data[index++] = (byte) savedLevel;
			data[index++] = (byte) maxLevel;
			data[index++] = (byte) difficulty;

			data[index++] = (byte) (settingsBits >> 24 & 0xff);
			data[index++] = (byte) (settingsBits >> 16 & 0xff);
			data[index++] = (byte) (settingsBits >> 8 & 0xff);
			data[index++] = (byte) (settingsBits >> 0 & 0xff);

			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The language takes the top 4 bits; all other settings bits are kept.
	 */
	public void setLanguage(int language) {
		languageIndex = language;
		// The language indexes UiText.textResources; for language 2, settingsBits 0x00000001
		// becomes 0x20000001.
		TextBlock.loadResource(UiText.textResources[language]);

		settingsBits &= 0x0fffffff;

		settingsBits |= language << 28 & 0xf0000000;
	}

	/**
	 * Reads back the top 4 bits: 0x20000001 gives 2.
	 */
	public int getLanguage() {
		return (settingsBits & 0xf0000000) >> 28;
	}

	/**
	 * Returns whether play was requested. When throttled, the calling thread first sleeps 40 ms.
	 */
	public boolean playSound() {
		if (engine != null && (settingsBits & soundBit) != 0) {
			if (throttled) {
				try {
					Thread.sleep(40);
				} catch (Exception ex) {
				}
			}
			engine.play(midiPlayer);

			return true;
		}
		return false;
	}

	void disposeEngine() {
		if (engine != null)
			engine.stop();
	}

	/**
	 * The first call does one-time setup and starts the game thread. Later calls clear the key
	 * states and send event 7 to the top stacked screen. Both refresh startTime.
	 */
	protected void startApp() {
		if (!started) {
			int keyMaskIndex = 0;

			// updateKeys checks masks in this order: bits 0 to 9, then 17 to 19, then 11, 10 and
			// 12 to 16, 20 masks in all.
			keyMaskTableSize = 20;
			keyMaskTable = new int[keyMaskTableSize];
			keyMaskTable[keyMaskIndex++] = 1;
			keyMaskTable[keyMaskIndex++] = 1 << 1;
			keyMaskTable[keyMaskIndex++] = 1 << 2;
			keyMaskTable[keyMaskIndex++] = 1 << 3;
			keyMaskTable[keyMaskIndex++] = 1 << 4;
			keyMaskTable[keyMaskIndex++] = 1 << 5;
			keyMaskTable[keyMaskIndex++] = 1 << 6;
			keyMaskTable[keyMaskIndex++] = 1 << 7;
			keyMaskTable[keyMaskIndex++] = 1 << 8;
			keyMaskTable[keyMaskIndex++] = 1 << 9;
			keyMaskTable[keyMaskIndex++] = 1 << 17;
			keyMaskTable[keyMaskIndex++] = 1 << 18;
			keyMaskTable[keyMaskIndex++] = 1 << 19;
			keyMaskTable[keyMaskIndex++] = 1 << 11;
			keyMaskTable[keyMaskIndex++] = 1 << 10;
			keyMaskTable[keyMaskIndex++] = 1 << 12;
			keyMaskTable[keyMaskIndex++] = 1 << 13;
			keyMaskTable[keyMaskIndex++] = 1 << 14;
			keyMaskTable[keyMaskIndex++] = 1 << 15;
			keyMaskTable[keyMaskIndex++] = 1 << 16;

			resetKeyMasks();

			if (canvas != null)
				Display.getDisplay(this);

			version = "1.0.5";

			// Settings load before setLanguage so the stored language is applied; unlockAll then
			// overrides maxLevel.
			loadSettings();

			if (unlockAll)
				maxLevel = 4;

			// The shared buffer is sized for the largest string table (size in the high 16
			// bits), so any language loads into it.
			int dataSize = 0;
			for (int i = UiText.textResources.length; --i >= 0;) {
				int size = (UiText.textResources[i] & 0xffff0000) >> 16;
				if (size > dataSize)
					dataSize = size;
			}
			TextBlock.resourceData = new byte[dataSize];
			// Re-applies the stored language so its string table is loaded.
			setLanguage(getLanguage());

			engine = new MidiController();

			int resourceId = GameConstants.musicResource;

			// high 16 bits hold the resource size, low 16 bits its file number
			int size = (resourceId & 0xffff0000) >> 16;

			InputStream in = openResource(resourceId);

			if (in != null) {
				byte[] buffer = new byte[size];
				try {
					readFully(in, buffer, 0, size);
					in.close();
					if (gcEnabled)
						System.gc();
					midiPlayer = new MidiPlayer(buffer, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			random = new Random();
			resourceId = GameConstants.preloadResource;
			lastKeys = 0;

			if (instance == null)
				instance = this;

			// When this load succeeds its player replaces the one built above; any Throwable is
			// only printed.
			try {
				byte[] resourceBytes = Screen.loadResource("/1.mid");
				midiPlayer = new MidiPlayer(resourceBytes, 1);
			} catch (Throwable e) {
				System.out.println("Error Detected");
			}

			Layer.loadChunkTable(resourceId);

			// The canvas is shown before the thread starts, so run's first repaint has a current
			// display.
			if (canvas != null)
				Display.getDisplay(instance).setCurrent(canvas);

			gameThread = new Thread(this);
			gameThread.start();
		} else {
			pressedKeys = 0;
			lastKeys = 0;
			heldKeys = 0;

			Layer screen = null;
			if (screenStack != null && screenStack.size() != 0)
				screen = (SpriteLayer) screenStack.lastElement();

			if (screen != null)
				screen.handleEvent(screen, 7, null, 0);
		}
		startTime = System.currentTimeMillis();

		started = true;
	}

	/**
	 * Clears the key states so no key stays held, sends event 6 to the top stacked screen and to
	 * any loading screen, then stops the engine.
	 */
	protected void stopScreens() {
		pressedKeys = 0;
		heldKeys = 0;
		lastKeys = 0;

		Layer screen = null;
		if (screenStack != null && screenStack.size() != 0)
			screen = (SpriteLayer) screenStack.lastElement();

		if (screen != null)
			screen.handleEvent(screen, 6, null, 0);

		if (currentScreen != null)
			currentScreen.handleEvent(currentScreen, 6, null, 0);
		disposeEngine();
	}

	/**
	 * Also reached from updateGame once every screen list is empty; settings are saved before
	 * notifyDestroyed ends the MIDlet.
	 */
	protected void destroyApp(boolean unconditional) {
		disposeEngine();
		saveSettings();
		notifyDestroyed();
	}

	/**
	 * Menus call this with an event, their screen id, a data value and the chosen elementId. Event
	 * 5 asks about item data and gets a value back: difficulty, sound 1 or 0, or -1 under the
	 * conditions below. Events 6 and 7 step a value, event 8 reports a chosen element, and event 3
	 * is handled per menu. Unmatched cases return 0.
	 */
	public int handleCommand(int event, int screenId, int data, int elementId) {
		switch (screenId) {
		case 0:
			switch (event) {
			case 3:
				// Opens the compact menu type 8 and answers -1.
				if (pushTransientScreen(8))
					return -1;
				break;
			case 5:
				if (data == 1)
					return difficulty;
				else if (data == 2) {
					// The item with data 2 answers -1 until some level has been reached.
					if (maxLevel <= 0)
						return -1;
				}
				break;
			case 6:
				if (data == 1) {
					// Steps forward 0, 1, 2, 0; event 7 steps back, so 0 wraps to 2.
					if (++difficulty >= 3)
						difficulty = 0;
				}
				break;
			case 7:
				if (data == 1) {
					if (--difficulty < 0)
						difficulty = 2;
				}
				break;
			}
			break;
		case 1:
			// Remembered so that leaving menu 7 rebuilds menu 0 with this cursor.
			savedMenuCursor = menuCursor;
			if (event == 8) {
				inLevelMode = true;
				// 101 starts again at level 0; 102 continues from savedLevel.
				if (elementId == 101) {
					selectedLevel = 0;
					savedLevel = 0;
					flushScreens();
					pushMainMenu();
				} else if (elementId == 102) {
					selectedLevel = savedLevel;
					flushScreens();
					resumeOrPushLevel(selectedLevel);
				}
			} else if (event == 5 && data == 1) {
				// The item with data 1 answers -1 while savedLevel is below 1, which covers -1 and
				// level 0.
				if (savedLevel < 1)
					return -1;
			}
			break;
		case 2:
			savedMenuCursor = menuCursor;
			if (event == 8) {
				inLevelMode = false;
				// With inLevelMode false, advanceLevel returns to menu 0 after this level.
				selectedLevel = data;
				resumeOrPushLevel(selectedLevel);
			} else if (event == 5) {
				// Levels from maxLevel up to 3 answer -1: with maxLevel 2, data 2 and 3 give -1
				// and data 1 gives 0.
				if (data >= maxLevel && data < 4)
					return -1;
			}
			break;
		case 3:
			switch (event) {
			case 5:
				switch (data) {
				case 0:
					return (settingsBits & soundBit) != 0 ? 1 : 0;
				}
				break;
			case 6:
			case 7:
				// Both directions toggle; turning sound on plays it once.
				settingsBits ^= soundBit;
				if ((settingsBits & soundBit) != 0)
					playSound();
				break;
			}
			break;
		case 5:
			if (event == 8) {
				// 501 clears suppressExit and info and goes back to menu 0; event 3 instead sets
				// throttled and info.
				if (elementId == 501) {
					suppressExit = false;
					info = false;
					flushScreens();
					pushScreen(0);
				}
			} else if (event == 3) {
				throttled = true;
				suppressExit = false;
				info = true;
			}
			break;
		case 6:
			if (event == 8) {
				// 603 returns to menu 0, and 601 reopens the current level with info set.
				if (elementId == 603) {
					flushScreens();
					pushScreen(0);
				} else if (elementId == 601) {
					info = true;
					openLevel(selectedLevel);
				}
			} else if (event == 3)
				return -1;
			break;
		case 7:
			// 710 shows the briefing again, 711 replays the level and 712 advances. Any other
			// element rebuilds menu 0 with the saved cursor: in level mode arg0 is 0 and the next
			// argument is 1 past level 0; otherwise arg0 is 2 with the level index.
			if (event == 3) {
				if (elementId == 710)
					resumeOrPushLevel(selectedLevel);
				else if (elementId == 711) {
					info = true;
					openLevel(selectedLevel);
				} else if (elementId == 712)
					advanceLevel();
				else {
					flushScreens();
					if (inLevelMode)
						pushScreenWithArgs(0, 0, selectedLevel > 0 ? 1 : 0, savedMenuCursor);
					else
						pushScreenWithArgs(0, 2, selectedLevel, savedMenuCursor);
				}
			}
			break;
		case 8:
			// With nothing queued afterwards, the next tick sees every list empty and calls
			// destroyApp.
			if (event == 8)
				flushScreens();
			break;
		case 11:
			if (event == 8) {
				// Language ids start at 1101. Every stacked screen gets event 3001, then the top
				// screen gets a synthetic bit 18 press.
				setLanguage(elementId - 1101);
				for (int i = 0; SWGGApp.instance.getScreenAt(i) != null; i++) {
					SWGGApp.instance.getScreenAt(i).handleEvent(null, 3001, null, 0);
				}
				Layer screen = SWGGApp.instance.getTopScreen();
				if (screen != null)
					screen.handleEvent(null, 4, null, 1 << 18);
			}
			break;
		case 12:
			if (event == 8) {
				// Language ids for this menu start at 1201.
				setLanguage(elementId - 1201);
				// Bit 27 records that a language was chosen, so later starts skip menu 12.
				settingsBits |= 0x8000000;
				flushScreens();
				pushScreen(0);
			}
			break;
		}
		return 0;
	}

	/**
	 * Null drops the block. Otherwise the block is created once, measured, and placed bottom
	 * right, or bottom left when okOnLeft. Example: a 176-pixel canvas gives x = 720896 - width -
	 * 8192.
	 */
	public void setUpperText(String text) {
		if (text == null) {
			upperText = null;
		} else {
			if (upperText == null) {
				upperText = new TextBlock(false);

				upperText.setAlignment(0);
			}
			upperText.setText(text);
			upperText.computeSize();
			// Positions are 20.12 fixed point: 8192 is a 2 pixel margin from the bottom edge.
			// UiText.okOnLeft swaps the left and right corners.
			if (UiText.okOnLeft)
				upperText.setPosition(8192, (canvasHeight << 12) - upperText.height - 8192, 0);
			else
				upperText.setPosition((canvasWidth << 12) - upperText.width - 8192, (canvasHeight << 12) - upperText.height - 8192, 0);
		}
	}

	/**
	 * Same placement as setUpperText, with the text loaded from a resource id; there is no null
	 * case here.
	 */
	public void setUpperTextId(int textId) {
		if (upperText == null) {
			upperText = new TextBlock(false);

			upperText.setAlignment(0);
		}
		upperText.loadTextFromResource(textId);
		upperText.computeSize();
		if (UiText.okOnLeft)
			upperText.setPosition(8192, (canvasHeight << 12) - upperText.height - 8192, 0);
		else
			upperText.setPosition((canvasWidth << 12) - upperText.width - 8192, (canvasHeight << 12) - upperText.height - 8192, 0);
	}

	/**
	 * Mirror of setUpperText: bottom left normally, bottom right when okOnLeft.
	 */
	public void setLowerText(String text) {
		if (text == null) {
			lowerText = null;
		} else {
			if (lowerText == null) {
				lowerText = new TextBlock(false);

				lowerText.setAlignment(0);
			}
			lowerText.setText(text);
			lowerText.computeSize();
			if (UiText.okOnLeft)
				lowerText.setPosition((canvasWidth << 12) - lowerText.width - 8192, (canvasHeight << 12) - lowerText.height - 8192, 0);
			else
				lowerText.setPosition(8192, (canvasHeight << 12) - lowerText.height - 8192, 0);
		}
	}

	public void setLowerTextId(int textId) {
		if (lowerText == null) {
			lowerText = new TextBlock(false);

			lowerText.setAlignment(0);
		}
		lowerText.loadTextFromResource(textId);
		lowerText.computeSize();
		if (UiText.okOnLeft)
			lowerText.setPosition((canvasWidth << 12) - lowerText.width - 8192, (canvasHeight << 12) - lowerText.height - 8192, 0);
		else
			lowerText.setPosition(8192, (canvasHeight << 12) - lowerText.height - 8192, 0);
	}

	/**
	 * Holds the MIDlet's lock for the thread's whole life. Each pass sleeps 100 ms, so there are
	 * at most about ten ticks a second, and any Throwable ends the loop after printing.
	 */
	public synchronized void run() {
		try {
			while (true) {
				if (repaintRequest == 0) {
					// The delta includes any passes spent waiting for paint.
					frameDelta = (int) (System.currentTimeMillis() - lastTickTime);
					lastTickTime = System.currentTimeMillis();

					updateGame(frameDelta);

					// release the key that is still reported as held
					if (!GameScreen.inKeyEvent
							&& GameScreen.heldKey != 35
							&& GameScreen.heldKey != 42
							&& (GameScreen.heldKeyFlag = canvas.mapKeyToFlag(GameScreen.heldKey)) != -999) {
						pressedKeys &= ~GameScreen.heldKeyFlag;
					}
					repaintRequest++;
				}

				canvas.repaint();
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Runs the splash phase until splashTimer ends, then the screen lifecycle: disposal, loading,
	 * and then updating of the stacked screens.
	 */
	public void updateGame(int elapsed) {
		if (splashTimer > 0) {
			// splashTimer starts at 1, so the first tick only builds the splash layer. The next
			// tick drops the timer to 0 or below, raises splashRepeats from -1 to 0 and sets
			// splashDuration. When that runs out, splashRepeats reaches 1 and a menu is pushed.
			if (loadingScreen == null) {
				loadingScreen = new Layer(GameConstants.splashResource, -1);
				loadingScreen.getPercent(0);
			} else {

				// A bit 12 press ends the current splash interval at once.
				if ((pressedKeys & 1 << 12) != 0) {
					pressedKeys = 0;
					splashTimer = 0;
				}
				splashTimer -= elapsed;

				if (splashTimer <= 0) {
					if (++splashRepeats < 1) {
						splashTimer = splashDuration;
					} else {
						splashTimer = 0;
						// The language menu (12) is shown only when there is more than one language
						// and bit 27 says none was chosen yet.
						if (UiText.textResources.length > 1
								&& (settingsBits & 0x8000000) == 0)
							pushScreen(12);
						else
							pushScreen(0);
					}
				}
			}
		} else {
			SpriteLayer sl = null;

			// The clamp keeps a long stall from feeding a step of more than 500 ms to update.
			if (frameDelta > 500)
				frameDelta = 500;

			if (removedScreens.size() != 0) {
				while (removedScreens.size() != 0) {
					sl = (SpriteLayer) removedScreens.elementAt(0);

					if (sl != null) {
						removedScreens.removeElementAt(0);
						sl.handleEvent(sl, 1, null, 0);

						// An index above 0 means a screen lies below this one; it gets event 9
						// unless it is also being removed.
						if (screenStack.indexOf(sl, 0) > 0) {
							Layer r = (SpriteLayer) screenStack.elementAt(screenStack.indexOf(sl, 0) - 1);

							if (!removedScreens.contains(r))
								r.handleEvent(r, 9, null, 0);
						}
						screenStack.removeElement(sl);
						sl.clearSprites();

						// Removing a screen still loading resets the loading state.
						if (sl == currentScreen) {
							currentScreen = null;
							screenState = 0;
							viewScale = 4096 >> 5;
						}
						sl = null;
					}
				}

				if (gcEnabled)
					System.gc();
			}

			// Keys go to the loading screen and its commands are blanked. At 100 it joins the
			// stack, gets event 0, and all key states clear, so keys held during loading do not
			// carry over.
			if (currentScreen != null) {
				int keys = pressedKeys;
				exitPending = true;
				Screen.setCommands(canvas, " ", " ");
				updateKeys(keys);

				if (!removedScreens.contains(currentScreen)) {
					screenState = currentScreen.getPercent(screenState);
					if (screenState == 100) {
						screenStack.addElement(currentScreen);
						screenCount++;
						currentScreen.handleEvent(sl, 0, null, 0);
						currentScreen = null;
						screenState = 0;
						pressedKeys = 0;
						lastKeys = 0;
						heldKeys = 0;
						viewScale = 4096 >> 5;
					}
				}
			} else if (queuedScreens.size() != 0) {
				currentScreen = (SpriteLayer) queuedScreens.elementAt(0);

				queuedScreens.removeElement(currentScreen);
			} else if (screenStack.size() != 0) {
				// Walks down from the top, updating screens while flag 0x40 is set, so such a
				// screen lets the one below update too; updateKeys passes keys the same way.
				int c = screenCount - 1;

				updateKeys(pressedKeys);

				SpriteLayer screen;
				do {
					screen = (SpriteLayer) screenStack.elementAt(c--);
					screen.update(frameDelta);
				} while ((screen.flags & 0x40) != 0);
			}

			// exitPending is set once any screen has loaded, so an empty program after that ends
			// the MIDlet.
			if (exitPending && screenStack.size() == 0 && removedScreens.size() == 0 && currentScreen == null) {
				try {
					destroyApp(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (engine != null && selectedSongIndex != 0)
				selectedSongIndex = 0;
		}
	}

	/**
	 * Skips drawing when no tick has run since the last paint.
	 */
	public void paint(Graphics g) {
		if (repaintRequest == 0)
			return;

		if (splashTimer > 0) {
			int c = canvasWidth >> 1;
			int top = 5;

			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(0xffffff);

			g.setFont(KeyUtil.getFont(0, 1, 0));
			// Anchor 17 is HCENTER | TOP and 33 is HCENTER | BOTTOM in MIDP Graphics.
			g.drawString("Star Wars", c, top, 17);
			top += 20;
			g.setFont(KeyUtil.getFont(0, 1, 8));
			g.drawString("Grievous Getaway", c, top, 17);

			top = canvasHeight - 5;

			g.setFont(KeyUtil.getFont(0, 0, 8));
			g.drawString("THQ Wireless", c, top, 33);
		} else {
			if (currentScreen != null) {
				currentScreen.paintBackground(g, screenState);
			} else if (screenStack.size() > 0) {
				int c = screenCount;
				int i = c - 1;
				SpriteLayer sl;

				int cw4096 = canvasWidth << 12;
				int ch4096 = canvasHeight << 12;

				// screenCount can be 0 while popped screens still sit in the Vector.
				if (i < 0) {
					repaintRequest = 0;
					return;
				}

				// start from the topmost screen that covers the whole display
				if (!fullRepaint) {
					// Sizes are compared in 20.12 fixed point; a 176 by 208 canvas needs 720896 by
					// 851968. The loop stops at index 0, so the bottom screen is drawn when none
					// covers the display.
					for (; i > 0; i--) {
						sl = (SpriteLayer) screenStack.elementAt(i);
						if (sl.width >= cw4096 && sl.height >= ch4096)
							break;
					}
				} else {
					i = 0;
					fullRepaint = false;
				}
				do {
					sl = (SpriteLayer) screenStack.elementAt(i++);

					g.setClip(0, 0, sl.width >> 12, sl.height >> 12);
					sl.paintSprites(g);
				} while (i < c);

				g.setClip(0, 0, canvasWidth, canvasHeight + bottomBarHeight);
				if (bottomBarHeight > 0) {
					// The bar is filled only while some soft-key text exists.
					if (lowerText != null || upperText != null) {
						g.setColor(bottomBarColor);

						g.fillRect(0, canvasHeight - bottomBarHeight, canvasWidth, bottomBarHeight);
					}
				}
				// The upper text goes as the first command label and the lower as the second, with
				// " " in place of a missing one; info replaces both with the pause label.
				if (info) {
					Screen.setCommands(canvas, " ", UiText.getPauseLabel(getLanguage()));
				} else if (upperText != null && lowerText != null && upperText.text != null && lowerText.text != null) {
					Screen.setCommands(canvas, new String(upperText.text, 0, upperText.textLength), new String(lowerText.text, 0, lowerText.textLength));
				} else if (upperText != null && upperText.text != null) {
					Screen.setCommands(canvas, new String(upperText.text, 0, upperText.textLength), " ");
				} else if (lowerText != null && lowerText.text != null) {
					Screen.setCommands(canvas, " ", new String(lowerText.text, 0, lowerText.textLength));
				}
			}
			g.setClip(0, 0, canvasWidth, canvasHeight);
		}

		repaintRequest = 0;
	}

	/**
	 * Needs at least one live screen.
	 */
	public final SpriteLayer getTopScreen() {
		return (SpriteLayer) screenStack.elementAt(screenCount - 1);
	}

	/**
	 * Index 0 is the top. With screenCount 3, index 0 gives element 2, index 2 gives element 0 and
	 * index 3 gives null, which ends the loop in handleCommand.
	 */
	public final SpriteLayer getScreenAt(int index) {
		if (index < screenCount)
			return (SpriteLayer) screenStack.elementAt(screenCount - 1 - index);
		return null;
	}

	public SpriteLayer getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * A screen already in the Vector moves to its end and screenCount grows by one; a new screen
	 * is queued for loading.
	 */
	public void addScreen(SpriteLayer screen) {
		heldKeys = 0;
		lastKeys = 0;
		int i;

		if ((i = screenStack.indexOf(screen, 0)) != -1) {
			screenStack.removeElementAt(i);

			screenStack.addElement(screen);
			screenCount++;
		} else {
			queuedScreens.addElement(screen);
		}
	}

	/**
	 * A loading screen is removed first; otherwise the top live screen is uncounted and marked.
	 * With one loading and two stacked, the calls return true, true, false. Removal happens on the
	 * next tick.
	 */
	public final boolean popScreen() {
		heldKeys = 0;
		lastKeys = 0;

		SpriteLayer sl = null;
		if (currentScreen != null && !removedScreens.contains(currentScreen)) {

			removedScreens.addElement(currentScreen);
			return true;
		} else if (screenCount > 0) {
			sl = (SpriteLayer) screenStack.elementAt(screenCount - 1);

			screenCount--;

			removedScreens.addElement(sl);
			return screenCount != 0;
		}
		return false;
	}

	/**
	 * Queued screens are dropped without loading, then popScreen runs until it reports none left.
	 */
	void flushScreens() {
		SpriteLayer screen = null;

		while (queuedScreens.size() != 0) {
			screen = (SpriteLayer) queuedScreens.elementAt(0);
			removedScreens.addElement(screen);
			queuedScreens.removeElement(screen);
		}

		while (popScreen()) {
		}
	}

	/**
	 * Searches from the newest loaded layer; the first with the same resource and palette is copied
	 * into target.

	 */
	public boolean copyLoaded(Layer target) {
		Layer l = null;
		if (target != null) {
			for (int i = loadedLayers.size() - 1; i >= 0; i--) {
				if ((l = (Layer) loadedLayers.elementAt(i)) != null && l.resource == target.resource && l.palette == target.palette) {
					target.copyFrom(l);

					return true;
				}
			}
		}
		return false;
	}

	public void addLoaded(Layer l) {
		if (l != null && !loadedLayers.contains(l))
			loadedLayers.addElement(l);
	}

	/**
	 * Returns whether l was in the list.
	 */
	public boolean removeLoaded(Layer l) {
		boolean r = false;
		if (l != null)
			r = loadedLayers.removeElement(l);
		return r;
	}

	public boolean isLoaded(Layer l) {
		boolean r = false;
		if (l != null)
			r = loadedLayers.contains(l);
		return r;
	}

	/**
	 * The low 16 bits become the file name after resourcePrefix; this relies on instance having
	 * been set.
	 */
	static public InputStream openResource(int id) {
		return instance.getClass().getResourceAsStream(SWGGApp.resourcePrefix + (id & 0xffff));
	}

	/**
	 * A single read may return fewer bytes than asked; this reads until length bytes are in or the
	 * stream ends, and returns the count read.
	 */
	static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		// A read returning 0 or -1 stops the loop, so the result can be less than length.
		int total = 0, count;
		while (total < length && (count = in.read(buffer, offset + total, length - total)) > 0)
			total += count;
		return total;
	}

	/**
	 * Builds the reflected CRC-32 table for polynomial 0xEDB88320, shifting each byte value eight
	 * times; entry 1 comes out as 0x77073096.
	 */
	private static final long[] buildCrcTable() {
		long[] d = new long[256];
		int b, i;
		long r;

		for (b = 0; b < 256; b++) {
			r = b;

			for (i = 0; i < 8; i++) {
				if ((r & 0x01) != 0)
					r = 0xedb88320L ^ (r >> 1);
				else
					r >>= 1;
			}

			d[b] = r;
		}
		return d;
	}

	/**
	 * Multiplies in 20.12 fixed point, where 4096 is 1.0, using a long product to avoid overflow:
	 * mulFixed(8192, 6144) is 12288, that is 2.0 times 1.5 equals 3.0.
	 */
	static public final int mulFixed(int a, int b) {
		return (int) ((long) a * b >> 12);
	}

	/**
	 * Divides in 20.12 fixed point: divFixed(12288, 8192) is 6144, that is 1.5; a b of 0 throws
	 * ArithmeticException.
	 */
	static public final int divFixed(int a, int b) {
		return (int) (((long) a << 12) / b);

	}

	/**
	 * Pausing does nothing here; the resume work is in the second branch of startApp.
	 */
	public void pauseApp() {
	}
}
