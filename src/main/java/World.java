/*
 * Runs one scrolling level of the game. Work moves up through two stacked tile maps. When the view
 * climbs into the upper map, `scrollMaps` moves every child down by one map height and swaps in
 * another map from `mapPool`. `loadResource` is a staged loader: each call runs one case and
 * returns the case to run next, until 100 or -1, and `paintLayer` shows its progress through
 * `loadStep`. `advance` then runs each frame: it turns keys into player motion checked against
 * `getTileCollision` and `getTileValue`, steers the camera and the hazard map, and fills rows of
 * `nextMap` through `spawnOnMap`. Sprites of each kind come from their own `ObjectList` pool and
 * go back to it, matched by their `reserved` code. `startLevel` resets all this for a retry
 * without reloading.
 */
import javax.microedition.lcdui.Graphics;

public class World extends SpriteGroup
{	
	/**
	 * `pauseTimer` drives `updateHazard`: a positive value counts down, -1 places the hazard, and
	 * 0 lets it move. `ticksElapsed` counts scrolls toward `finishTicks`. `loadStep` is loading
	 * progress from 0 to 100. `columnCursor` is the next map row (counting down) that `spawnOnMap`
	 * fills.
	 */
	int pauseTimer, ticksElapsed, loadStep, columnCursor;
	/**
	 * How many copies of each level's map `loadResource` case 10 loads. Level 4 loads a fifth
	 * copy, which `addMap` keeps apart as `bonusMap`.
	 */
	int []loadCounts = new int[5];
	int loadIndex;
	TextBlock overlay, scoreLabel;
	int levelIndex;
	boolean gameOver, finishing;
	int countdown;
	TileMap currentMap, nextMap, bonusMap, hazardMap;
	boolean frameToggle;
	/**
	 * HUD layout sizes in screen pixels, not in the <<12 fixed-point units that world positions
	 * use.
	 */
	public static int hudRow = 2, barHeight = 6, barWidth = 5, maxBarLength = 100, segmentSize = 20, minSegments = 1;
	public static int markerGap = 2, markerSize = 20, markerWidth = 4;
	public static int gaugeHeight = 70;
	public static int gaugeRange = 400;

	/**
	 * Loaded maps that are not on screen. Each map's `drawFlags` holds the order in which it was
	 * loaded, which `nextLoadedMap` and `collectSpawnPoints` rely on.
	 */
	ObjectList mapPool = new ObjectList();
	/**
	 * Per level, the two resource ids passed to the hazard `TileMap` in `loadResource` case 25.
	 */
	int[][] mapSpecs =  new int[5][2];
	int[] mapResources = new int[5];
	int[] mapYs = new int[5];
	/**
	 * One bit per level (1 << levelIndex). `loadResource` cases 40 and 45 test it against masks to
	 * decide which pools a level fills.
	 */
	int[] mapFlagBits = new int[5];
	
	/**
	 * Pools of idle sprites, one per kind. `spawnOnMap` takes from the end of a pool. `advance`
	 * and `releaseSprites` put a sprite back into the pool that matches its `reserved` code.
	 */
	ObjectList 
		coinPool = new ObjectList(),
		gemPool = new ObjectList(),
		mushroomPool = new ObjectList(),
		beetlePool = new ObjectList(),
		wormPool = new ObjectList(),
		spiderPool = new ObjectList(),
		bugPool = new ObjectList(),
		birdPool = new ObjectList(),
		fishPool = new ObjectList(),
		crabPool = new ObjectList(),
		turtlePool = new ObjectList(),
		ballPool = new ObjectList(),
		starPool = new ObjectList(),
		flamePool = new ObjectList();
	
	Enemy bossEnemy;
	
	int[] spawnCoordsA, spawnCoordsB;
	/**
	 * `moverSlots` holds the movers from `spawnMovers`, with `moverCount` of them filled.
	 * `validMovers` is scratch space for `pickRandomEnemy`, and only its first entries are valid
	 * in each call.
	 */
	Sprite[] moverSlots = new Sprite[12], validMovers = new Sprite[12];
	int moverCount, rivalDistance;
	
	ParticleSystem sparkSystem;
	String timeText;
	boolean levelDone;
	int inputState = 0;
	boolean letterbox;
	int bonusTimer, letterboxSize;
	TextBlock 
		minutesText, colonText, 
		secondsTens, secondsOnes;
	boolean exiting;
	int lastMinutes, lastSeconds, elapsedMs, timeBonus, finishTicks;
	
	/**
	 * One row per floating score text: x, y and remaining lifetime in ms. A lifetime of 0 marks a
	 * free slot. The matching `TextBlock` is in `floatingLabels` at the same index.
	 */
	int [][] floatingTexts = new int[10][3];
	TextBlock[] floatingLabels = new TextBlock[10];
	
	int[] spareA = new int[4];
	int[] spareB = new int[3];
	int gaugeWidth, barFillWidth, segmentCount;
	CombatUnit player, rival;
	
	/**
	 * Spawn points found by `collectSpawnPoints`, indexed by map load order, then by point (up to
	 * 10), then x and y in fixed point.
	 */
	int[][][] spawnTiles = new int[5][10][3];
	
	/**
	 * Only fills per-level lookup tables. Nothing is loaded until `loadResource` runs.
	 */
	World()
	{
		flags |= 8;

		mapResources[0] = GameConfig.mapLevel0;
		mapYs[0] = GameConfig.mapDataLevel0;
		loadCounts[0] = 4;
		
		mapResources[1] = GameConfig.mapLevel1;
		mapYs[1] = GameConfig.mapDataLevel1;
		loadCounts[1] = 4;
		
		mapResources[2] = GameConfig.mapLevel2;
		mapYs[2] = GameConfig.mapDataLevel1;
		loadCounts[2] = 4;
		
		mapResources[3] = GameConfig.mapLevel3;
		mapYs[3] = GameConfig.mapDataLevel3;
		loadCounts[3] = 4;
		
		mapResources[4] = GameConfig.mapLevel4;
		mapYs[4] = GameConfig.mapDataLevel3;
		loadCounts[4] = 5;
		
		mapSpecs[0][0] = GameConfig.hazardLevel0;
		mapSpecs[0][1] = GameConfig.hazardDataLevel0;
		mapSpecs[1][0] = GameConfig.hazardLevel1;
		mapSpecs[1][1] = GameConfig.hazardDataLevel1;
		mapSpecs[2][0] = GameConfig.hazardLevel2;
		mapSpecs[2][1] = GameConfig.hazardDataLevel2;
		mapSpecs[3][0] = GameConfig.hazardLevel3;
		mapSpecs[3][1] = GameConfig.hazardDataLevel3;
		mapSpecs[4][0] = GameConfig.hazardLevel4;
		mapSpecs[4][1] = GameConfig.hazardDataLevel4;
		
		// -1 can never equal a real minute or second, so the first `updateTimerLabel` call always
		// writes both labels.
		lastMinutes = lastSeconds = -1;
		finishTicks = 25;
		// `finishTicks` is the number of scrolls in `scrollMaps` before `onReachGoal`. It is 25
		// scrolls, or 15 on difficulty 0.
		if (SWGGApp.instance.difficulty == 0)
			finishTicks = 15;

		mapFlagBits[0] = 1;     
		mapFlagBits[1] = 2;    
		mapFlagBits[2] = 4;
		mapFlagBits[3] = 8;		
		mapFlagBits[4] = 16;
	}

	/**
	 * Restarts the current level without reloading. Pooled sprites go back to their pools, both
	 * maps return to `mapPool`, the first-loaded map is shown again, and the units, camera, timer
	 * and score are reset.
	 */
	void startLevel()
	{
		releaseSprites(children);
		
		// `bonusMap` is never put into `mapPool`, so `takeRandomMap` can never draw it as an
		// ordinary map.
		if (currentMap != bonusMap)
			mapPool.add(currentMap);
		
		if (nextMap != bonusMap)
			mapPool.add(nextMap);
		
		children.remove(currentMap);
		children.remove(nextMap);
		
		exiting = letterbox = false;
		letterboxSize = 0;
		
		// `nextLoadedMap` returns the map whose load index is 0, so every retry starts on the same
		// map. It goes at y = height, below `nextMap` at y = 0. The world is two maps tall, as set
		// in `loadResource` case 20.
		currentMap = nextLoadedMap();
		currentMap.setPosition(0, currentMap.height, 0);
		addChild(currentMap);

		nextMap = takeRandomMap();					
		nextMap.setPosition(0, 0, 0);
		addChild(nextMap);

		// 131072 is 32 << 12, so the player starts 32 pixels above the bottom of the world.
		player.setPosition(width >> 1, height - 131072, player.speed);
		player.health = player.maxHealth;
		player.energy = 128;
		player.flags |= 2;
		player.flags |= 0x10;
		player.weapon.flags |= 2;
		player.body.flags |= 2;
		
		if (player.pendingShot != null)
		{
			player.pendingShot.flags |= 1;
			player.pendingShot.locked = false;
			player.pendingShot = null;
		}

		rival.setPosition(width >> 1, height - (SWGGApp.instance.screenHeight >> 1 << 12), rival.speed+1);
		rival.setTarget(0, 0);
		rival.health = rival.maxHealth;				
	
		if (SWGGApp.instance.primaryMode)
		{
			rival.pathIndex = 0;
		}
		else
		{
			ticksElapsed = 0;
		}
		
		gameOver = finishing = false;
		
		int focusX = player.posX;
		int focusY = player.posY; 
	
		// Centres the player horizontally and places them three quarters of the way down the view.
		// For example, with `height2` of 160 pixels, `viewY` is the player's y minus 120 pixels.
		// The view is then clamped inside the world, and the group is moved by the negated view
		// origin.
		int viewX = focusX - (width2 >> 1);
		int viewY = focusY - ((height2 >> 1) + (height2 >> 2));
	
		if (viewX < 0)
		{
			viewX = 0;
		} 
		else if (viewX >= currentMap.width - width2)
		{
			viewX = currentMap.width - width2 - 1;
		}
		
		if (viewY < 0)
		{
			viewY = 0;
		}
		else if (viewY >= height - height2)
		{
			viewY = height - height2 - 1;
		}

		setPosition(-viewX, -viewY, speed);
		resetTimer();
		
		// Restores the score held at level start, so points earned in the failed attempt are
		// dropped.
		SWGGApp.instance.score = SWGGApp.instance.levelStartScore;
		updateScoreLabel();
	}

	void resetTimer() 
	{
		elapsedMs = 0;
		// The bonus is 480 × (difficulty + 1), and `updateTimerLabel` removes difficulty + 1 per
		// second change. It therefore runs out after 480 changes at every difficulty. For example,
		// 960 drops by 2 per change and reaches exactly 0.
		timeBonus = 480 * (SWGGApp.instance.difficulty + 1);
	}
		
	void showFloatingText(int amount, int x, int y)
	{
		// Scans slots 9 down to 0 and uses the first free one. When all ten are busy, the text is
		// not shown. `advance` counts the 2000 ms lifetime down and moves the label upward.
		int index = 10;
		
		while (--index >= 0)
		{
			if (floatingTexts[index][2] != 0) continue;
			
			floatingTexts[index][0] = x;
			floatingTexts[index][1] = y;
			floatingTexts[index][2] = 2000;
			
			if (amount > 0)
			{
				floatingLabels[index].setText("+" + amount);
			}
			else
			{
				floatingLabels[index].setText(String.valueOf(amount));
			}
			
			floatingLabels[index].layoutAndSize();

			break;
		}
	}
	
	public int getTileType(int x, int y) 
	{
		if (y <= nextMap.height)
		{
			return nextMap.drawFlags;
		}
		else
		{
			return currentMap.drawFlags;
		}
	}

	/**
	 * `nextMap` covers world y from 0 up to its height, and `currentMap` lies below it. For a
	 * point in the lower map, y is made local by subtracting `nextMap.height` before the bounds
	 * test. Points outside give 0.
	 */
	public int getTileValue(int x, int y) 
	{
		TileMap map = currentMap;
		
		if (y >= nextMap.height)
		{
			y -= nextMap.height;
		}
		else
		{
			map = nextMap;
		}
		
		if ((x < 0) || (x >= width) || (y < 0) || (y >= height) || (map == null))
			return 0;
		
		// Positions are pixel << 12, and a further >> 4 divides by 16. For example, x = 40 << 12
		// is pixel 40 and tile column 2.
		return map.getTileFlags(x >> 12 >> 4, y >> 12 >> 4); 
	}

	public int getTileCollision(int x, int y)
	{
		TileMap map = currentMap;
		
		if (y >= nextMap.height)
		{
			y -= nextMap.height;
		}
		else
		{
			map = nextMap;
		}
		
		// value reported for points outside the maps
		if ((x < 0) || (x >= width) || (y < 0) || (y >= height) || (map == null))
			return 133;
		
		// A point outside the maps gives a nonzero value here, so the `collision == 0` tests in
		// `advance` refuse moves off the maps.
		return map.getTileAttribute(x >> 12 >> 4, y >> 12 >> 4);
	}

	/**
	 * On level 4, the first call only sets `exiting`. `scrollMaps` then routes to `bonusMap`, and
	 * `advance` steers the player. Any later call, or any call on another level, starts the 3000
	 * ms countdown that `advance` ends with `finishLevel`.
	 */
	public void onReachGoal()
	{
		if ((levelIndex == 4) && !exiting)
		{
			exiting = true;
		}
		else
		{
			gameOver = true;
			countdown = 3000;
		}
	}
	
	/**
	 * Builds the result message, adds the time bonus to the score and keeps the elapsed time if it
	 * beats the stored best. Best times are indexed by mode, difficulty and level.
	 */
	void finishLevel()
	{
		SWGGApp app = SWGGApp.instance;
		
		timeText = LocalStrings.timeFormats[app.language];
		int[] values = new int[]
        {
        	elapsedMs / 1000 / 60, 
            elapsedMs / 1000 % 60, 
            app.bestTimes[(app.primaryMode) ? 0 : 1][app.difficulty][levelIndex] / 1000 / 60, 
            app.bestTimes[(app.primaryMode) ? 0 : 1][app.difficulty][levelIndex] / 1000 % 60, 
            app.score, 
            timeBonus, 
            app.score + timeBonus
        };
        
		for(int i = 0; i < values.length; i++)
        {
            // Each pass replaces the first '%' and the character after it with the next value. It
            // pads values below 10 with a 0, so 75,000 ms fills the first two slots with "01" and
            // "15". The message shows `score + timeBonus` before the bonus is actually added
            // below.
            String prefix = timeText.substring(0, timeText.indexOf('%'));
            String suffix = timeText.substring(timeText.indexOf('%') + 2, timeText.length());
            timeText = prefix;
            
            if(values[i] < 10)
            {
                timeText = timeText + 0;
            }
            
            timeText = timeText + values[i] + suffix;
        }
		
        app.showMessage(timeText);
        levelDone = true;
        app.score += timeBonus;
        
        if (elapsedMs < app.bestTimes[(app.primaryMode) ? 0 : 1][app.difficulty][levelIndex]) 
        {
			app.bestTimes[(app.primaryMode) ? 0 : 1][app.difficulty][levelIndex] = elapsedMs;
        }		
	}

	/**
	 * Searches the group's removed children from the end. It takes out and returns the first
	 * sprite that has any bit of `flag`, or returns null when none matches.
	 */
	static Sprite takeFlagged(SpriteGroup group, int flag)
	{
		Sprite sprite;
		int flags;
		int index = group.removedChildren.size;
		
		while (--index >= 0)
		{
			sprite = (Sprite) group.removedChildren.elements[index];
			flags = sprite.flags;
			
			if ((flags & flag) != 0)
			{
				group.removedChildren.removeAt(index);
				return sprite;
			}
		}
		
		return null;
	}
	
	/**
	 * Gathers movers that are not moving and for which `intersects` with their bounds is false,
	 * then picks one at random. It returns null when none qualify, including when `spawnMovers`
	 * never ran and `moverCount` is 0.
	 */
	Sprite pickRandomEnemy()
	{
		Mover mover;
		int count = 0;
		int moverIndex = moverCount;

		while (--moverIndex >= 0)
		{
			mover = (Mover) moverSlots[moverIndex];
			
			if (!mover.isMoving())
			{
				if (!intersects(mover.left, mover.top, mover.right, mover.bottom))
				{
					validMovers[count++] = mover;
				}
			}
		}

		if (count > 0)
		{
			// Masking with 0x7FFFFFFF clears the sign bit, so the remainder always lies in
			// 0..count-1.
			int pick = (SWGGApp.instance.random.nextInt() & 0x7FFFFFFF) % count;
			return validMovers[ pick ];
		}

		return null;
	}

	void updateScoreLabel()
	{
		if (scoreLabel != null)
		{		
			// A negative score is clamped to 0 in the app's own state, not only in the label.
			if (SWGGApp.instance.score < 0)
			{
				SWGGApp.instance.score = 0;
			}
			scoreLabel.setText(String.valueOf(SWGGApp.instance.score));
		}
	}
	
	void updateTimerLabel() 
	{
		// Labels are rewritten only when the minute or the second changes, so most frames do no
		// string work.
		int totalSeconds = elapsedMs / 1000;
		int secondsPart = totalSeconds % 60;
		int minutesPart = totalSeconds / 60;

		if (lastMinutes != minutesPart)
		{
			lastMinutes = minutesPart;
			minutesText.setText(String.valueOf(lastMinutes));
		}
		if (lastSeconds != secondsPart)
		{
			// The bonus drops once per change of the seconds value, not once per frame.
			if (timeBonus > 0)
			{
				timeBonus -= SWGGApp.instance.difficulty + 1;
			}
			
			lastSeconds = secondsPart;
			secondsTens.setText(String.valueOf(secondsPart / 10));
			secondsOnes.setText(String.valueOf(secondsPart % 10));
		}
	}

	/**
	 * Team 0 gets no halo (`roleFlag` stays -1), and team 1 gets its halo resource. `isPlayerTeam`
	 * is passed in by `loadResource`, which gives the player role to team 0 in primary mode and to
	 * team 1 otherwise.
	 */
	Sprite spawnUnit(int team, boolean isPlayerTeam)
	{
		CombatUnit unit = null;
		int bodyId;
		int weaponId;
		int roleFlag = -1;

		if (team == 0)
		{
			unit = new CombatUnit(GameConfig.unitTeam0, -1);
			unit.flags |= 8;
			bodyId = GameConfig.unitTeam0Body;
			weaponId = GameConfig.unitTeam0Weapon;
		}
		else
		{
			unit = new CombatUnit(GameConfig.unitTeam1, -1);
			unit.flags |= 8;
			bodyId = GameConfig.unitTeam1Body;
			weaponId = GameConfig.unitTeam1Weapon;
			roleFlag = GameConfig.unitTeam1Halo;
		}

		if (unit != null)
		{
			unit.isPlayerTeam = isPlayerTeam;
			unit.setRole(team);
			unit.attachHalo(roleFlag);			
			unit.loadResource(0);
			unit.attachBody(bodyId);
			unit.attachWeapon(weaponId);
		}
		
		return unit;
	}

	/**
	 * Builds one hitbox, adds it to this group and makes this World its delegate, so its events
	 * reach `handleEvent` (for example type 201). It returns null if the resource does not finish
	 * loading.
	 */
	Sprite spawnHitbox(int resourceId, int flags)
	{
		Sprite sprite = null;
		
		sprite = new Hitbox(resourceId);
		
		if (sprite == null)
			return null;
		
		// 100 is the value for a finished load, the same value `World.loadResource` returns from
		// its last step.
		if (sprite.loadResource(0) != 100) 
			return null;

		sprite.delegate = this;
		sprite.setPosition(0, 0, 81920);
		sprite.flags |= 1 | flags | 8;
		addChild(sprite);
		
		return sprite;
	}	
	
	/**
	 * Each `spawnX` pool filler builds `count` sprites and requires each to finish loading. It
	 * tags each sprite with the code that `spawnOnMap` uses for this kind (66 here) as `reserved`,
	 * and appends it to the pool. If one fails, the sprites already added stay pooled, and
	 * `loadResource` aborts with -1.
	 */
	boolean spawnCrabs(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Sprite(GameConfig.crabSprite, -1)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;

			sprite.reserved = 66;
			sprite.spare = 1;
			sprite.flags |= 0x2008;
			crabPool.add(sprite);
			sprite.owner = this;
			--count;
		}
		
		return true;
	}

	boolean spawnFish(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Sprite(GameConfig.fishSprite, -1)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;

			sprite.reserved = 64;
			sprite.spare = 1;
			sprite.flags |= 0x4008;
			fishPool.add(sprite);
			sprite.owner = this;
			--count;
		}
		
		return true;
	}
	
	/**
	 * For the `Enemy` and `Hunter` kinds, the third constructor argument (12 here) is the same
	 * number that `spawnOnMap` maps to this pool and that `advance` and `releaseSprites` route
	 * back to it.
	 */
	boolean spawnCoins(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Enemy(GameConfig.coinSprite, -1, 12)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;
			
			sprite.flags |= 0x100008;
			coinPool.add(sprite);
			sprite.owner = this;
			((Enemy)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}	

	boolean spawnGems(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Enemy(GameConfig.gemSprite, -1, 15)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;

			sprite.flags |= 0x100008;
			gemPool.add(sprite);
			sprite.owner = this;
			((Enemy)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}	

	/**
	 * Unlike the pool fillers, movers are added to the scene at once and recorded in `moverSlots`
	 * for `pickRandomEnemy`. The `--count` loop runs exactly `count` times.
	 */
	boolean spawnMovers(int count)
	{
		Mover mover;
		Sprite sprite = null;

		while (--count >= 0) 
		{
			// Levels 0 and 1 use the mirrored sprite and also set flag 0x1000.
			if ((levelIndex != 0) && (levelIndex != 1))
			{
				sprite = mover = new Mover(GameConfig.moverSprite);
			}
			else
			{
				sprite = mover = new Mover(GameConfig.mirroredMoverSprite);
				mover.flags |= 0x1000;
			}
			
			if (sprite.loadResource(0) != 100) 
				return false;

			sprite.flags |= 8;
			sprite.setPosition(0, 0, 20480);
			mover.homeX = 0;
			mover.homeY = 0;
			mover.state2 = 2;
			moverSlots[moverCount++] = mover;

			addChild(sprite);
		}
		
		return true;
	}	

	boolean spawnMushrooms(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Enemy(GameConfig.mushroomSprite, -1, 7)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;
			
			sprite.flags |= 0x100008;
			mushroomPool.add(sprite);
			sprite.owner = this;
			((Enemy)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}	
	
	boolean spawnBeetles(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Enemy(GameConfig.beetleSprite, -1, 9)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;
			
			sprite.flags |= 0x100008;
			beetlePool.add(sprite);
			sprite.owner = this;
			((Enemy)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}
	
	boolean spawnWorms(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Hunter(GameConfig.wormSprite, -1, 8)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;
			
			sprite.flags |= 0x800008;
			wormPool.add(sprite);
			sprite.owner = this;
			((Hunter)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}
	
	boolean spawnSpiders(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Hunter(GameConfig.wormSprite, GameConfig.spiderVariant, 13)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;
			
			sprite.flags |= 0x800008;
			spiderPool.add(sprite);
			sprite.owner = this;
			((Hunter)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}
	
	boolean spawnBugs(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Hunter(GameConfig.bugSprite, -1, 14)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;
			
			sprite.flags |= 0x800008;
			bugPool.add(sprite);
			sprite.owner = this;
			((Hunter)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}
	
	boolean spawnBirds(int count)
	{
		Sprite sprite = null;
		
		while (count > 0)
		{
			if ((sprite = new Enemy(GameConfig.birdSprite, -1, 11)) == null)
				return false;
			
			if (sprite.loadResource(0) != 100) 
				return false;
			
			sprite.flags |= 0x100008;
			birdPool.add(sprite);
			sprite.owner = this;
			((Enemy)sprite).randomizeAimDelay();
			--count;
		}
		
		return true;
	}
	
	/**
	 * `pickupType` is set on the pickup before its resource loads, and `reserved` gets the same
	 * code (32 here). Turtles, balls, stars and flames differ only in that code, 32 to 35.
	 */
	boolean spawnTurtles(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Pickup(GameConfig.pickupSprite)) == null)
			{
				return false;
			}
			
			((Pickup)sprite).pickupType = 32;
			
			if (sprite.loadResource(0) != 100) 
			{
				return false;
			}
			
			sprite.reserved = 32;
			sprite.spare = 1;
			sprite.flags |= 0x40008;
			turtlePool.add(sprite);
			sprite.owner = this;
			
			--count;
		}
		
		return true;
	}
	
	boolean spawnBalls(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Pickup(GameConfig.pickupSprite)) == null)
				return false;
			
			((Pickup)sprite).pickupType = 33;
			
			if (sprite.loadResource( 0 ) != 100) 
				return false;

			sprite.reserved = 33;
			sprite.spare = 1;
			sprite.flags |= 0x40008;
			ballPool.add(sprite);
			sprite.owner = this;
			
			--count;
		}
		
		return true;
	}
	
	boolean spawnStars(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Pickup(GameConfig.pickupSprite)) == null)
				return false;
			
			((Pickup)sprite).pickupType = 34;			
			if (sprite.loadResource(0) != 100) 
				return false;

			sprite.reserved = 34;
			sprite.spare = 1;
			sprite.flags |= 0x40008;
			starPool.add(sprite);
			sprite.owner = this;
			--count;
		}
		
		return true;
	}
	
	boolean spawnFlames(int count)
	{
		Sprite sprite = null;
		
		while (count > 0) 
		{
			if ((sprite = new Pickup(GameConfig.pickupSprite)) == null)
				return false;
			
			((Pickup)sprite).pickupType = 35;			
			if (sprite.loadResource( 0) != 100) 
				return false;
	
			sprite.reserved = 35;
			sprite.spare = 1;
			sprite.flags |= 0x40008;
			flamePool.add(sprite);
			sprite.owner = this;
			--count;
		}
		
		return true;
	}

	void collectSpawnPoints(TileMap map)
	{		
		int count = 0;		
		byte[] tileFlags = map.tileFlags;
		int index = (map.mapColumns * map.mapRows) - 1;

		while (index >= 0)
		{
			// Records every tile whose flag byte is 48, scanning from the last tile back. The flat
			// index splits into row and column, so index 37 in a 10-column map is row 3, column 7.
			if ((tileFlags[index] & 0xFF) == 48)
			{
				int row = index / map.mapColumns;
				int col = index - (row * map.mapColumns);
				
				// Positions are stored in fixed point, pixel << 12. Rows are keyed by the map's
				// load index, each holding up to 10 points.
				spawnTiles[map.drawFlags][count][0] = (col * TileMap.tileWidth) << 12;
				spawnTiles[map.drawFlags][count][1] = (row * TileMap.tileHeight) << 12;

				count++;
			}
			
			index--;
		} 
	}

	/**
	 * Loads one map copy and gives it the next load index. Only level 4 passes the extra final-map
	 * data.
	 */
	boolean addMap(int resourceId, int originY, int index)
	{
		TileMap map;
		
		if (levelIndex == 4)
			map = new TileMap(resourceId, originY, index, GameConfig.finalMapData);
		else 
			map = new TileMap(resourceId, originY, index, -1);

		if (map == null)
		{
			 return false;
		}
		
		// Later copies reuse the first pooled map's image. This is set before `loadResource`, so
		// that loading the resource can see it.
		if (mapPool.size > 0)
		{
			map.setImage(((TileMap) mapPool.elements[0]).image);
		} 

		if (map.loadResource(0) != 100)
		{
			return false;
		}
		
		map.flags |= 2;
		// While loading, nothing leaves `mapPool`, so this is 0, 1, 2, … in load order.
		map.drawFlags = mapPool.size;

		collectSpawnPoints(map);

		// On level 4, the fifth copy (index 4) becomes `bonusMap` and is kept out of `mapPool`.
		if ((levelIndex == 4) && (map.drawFlags == 4))
		{
			bonusMap = map;
		} 
		else
		{
			mapPool.add(map);
		}
		
		return true;
	}

	/**
	 * Fills `rowCount` rows of `map`, starting at `row`. Each tile code from 1 to 127 may take a
	 * sprite from the matching pool and place it at that tile in world coordinates. Callers pass
	 * one row at a time with a cursor that counts down, so maps fill from the bottom up.
	 */
	boolean spawnOnMap(TileMap map, int row, int rowCount)
	{
		Sprite sprite;
		int s = 0;
		byte[] tileFlags = map.tileFlags;
		int columns = map.mapColumns;
		int index = map.mapColumns * row;
		int limit;
		int col;
		int chance1, chance2;

		while (--rowCount >= 0)
		{
			col = 0;

			while (col < map.mapColumns)
			{				
				s = tileFlags[index] & 0xFF;

				try
				{
					if ((s != 0) && (s < 128))
					{
						// On difficulty 2, `chance1` holds 1 three times in four. On other
						// difficulties, each chance is a coin flip. Enemy codes use `chance1`,
						// pickup codes use `chance2`, and codes 64 and 66 spawn without any roll.
						if (SWGGApp.instance.difficulty == 2)
						{
							chance1 = (SWGGApp.instance.random.nextInt() & 3) != 0 ? 1 : 0;
							chance2 = (SWGGApp.instance.random.nextInt() & 3) != 0 ? 0 : 1; // 25%
						}
						else
						{
							chance1 = (SWGGApp.instance.random.nextInt() & 1) == 0 ? 1 : 0; 							
							chance2 = (SWGGApp.instance.random.nextInt() & 1) == 0 ? 1 : 0;
						}
						
						sprite = null;
	
						if (SWGGApp.instance.primaryMode)
						{
							if (s == 7)
							{
								if (chance1 != 0) 
								{
									limit = mushroomPool.size - 1;
									sprite = (Sprite) mushroomPool.elements[limit];
									mushroomPool.removeAt(limit);
									((Enemy)sprite).reset();
								}
							}
							else if (s == 9)
							{
								if (chance1 != 0)
								{
									limit = beetlePool.size - 1;
									sprite = (Sprite) beetlePool.elements[limit];
									beetlePool.removeAt(limit);
									((Enemy)sprite).reset();
								}
							}
							else if (s == 11)
							{
								if (chance1 != 0)
								{
									limit = birdPool.size - 1;
									sprite = (Sprite) birdPool.elements[limit];
									birdPool.removeAt(limit);
									((Enemy)sprite).reset();
								}
							}
							else if (s == 32)
							{
								if (chance2 != 0)
								{
									limit = turtlePool.size - 1;
									sprite = (Sprite) turtlePool.elements[limit];
									turtlePool.removeAt(limit);
									sprite.flags |= 2;
								}
							}
						}
						else
						{
							if (s == 12)
							{
								if (chance1 != 0)
								{
									limit = coinPool.size - 1;
									sprite = (Sprite) coinPool.elements[limit];
									coinPool.removeAt(limit);
									((Enemy)sprite).reset();
								}
							}
							else if (s == 15)
							{
								if (chance1 != 0)
								{
									limit = gemPool.size - 1;
									sprite = (Sprite) gemPool.elements[limit];
									gemPool.removeAt(limit);
									((Enemy)sprite).reset();
								}
							}
							else if (s == 36)
							{
								if (chance2 != 0)
								{
									limit = turtlePool.size - 1;
									sprite = (Sprite) turtlePool.elements[limit];
									turtlePool.removeAt(limit);
									sprite.flags |= 2;
								}
							}
						}
						
						if (s == 14)
						{
							if (chance1 != 0)
							{
								limit = bugPool.size - 1;
								sprite = (Sprite) bugPool.elements[limit];
								bugPool.removeAt(limit);
								((Hunter)sprite).reset();
							}
						}
						else if (s == 8)
						{
							if (chance1 != 0)
							{
								// Code 8 splits evenly between worms and spiders after passing
								// `chance1`.
								if ((SWGGApp.instance.random.nextInt() & 1) == 0 ? true : false)
								{
									limit = wormPool.size - 1;
									sprite = (Sprite) wormPool.elements[limit];
									wormPool.removeAt(limit);
									((Hunter)sprite).reset();
								}								
								else
								{
									limit = spiderPool.size - 1;
									sprite = (Sprite) spiderPool.elements[limit];
									spiderPool.removeAt(limit);
									((Hunter)sprite).reset();
								}
							}
						}
						else if (s == 64) 
						{
							// If a pool is empty, `size - 1` is -1, and the index exception is
							// caught below, so that tile gets no sprite.
							limit = fishPool.size - 1;
							sprite = (Sprite) fishPool.elements[limit];
							fishPool.removeAt(limit);
						}
						else if (s == 66) 
						{
							limit = crabPool.size - 1;
							sprite = (Sprite) crabPool.elements[limit];
							crabPool.removeAt(limit);
						}
						else if (s == 33) 
						{
							if (chance2 != 0)
							{
								limit = ballPool.size - 1;
								sprite = (Sprite) ballPool.elements[limit];
								ballPool.removeAt(limit);
								sprite.flags |= 2;
							}
						}
						else if (s == 34) 
						{
							if (chance2 != 0)
							{
								limit = starPool.size - 1;
								sprite = (Sprite) starPool.elements[limit];
								starPool.removeAt(limit);
								sprite.flags |= 2;
							}
						}
						else if (s == 35) 
						{
							if (chance2 != 0)
							{
								limit = flamePool.size - 1;
								sprite = (Sprite) flamePool.elements[limit];
								flamePool.removeAt(limit);
								sprite.flags |= 2;
							}
						}
	
						if (sprite != null)
						{
							// `map.posY` turns the tile's map-local position into world y.
							int spawnX = (col * TileMap.tileWidth) << 12;
							int spawnY = ((row * TileMap.tileHeight) << 12) + map.posY;
							
							sprite.setPosition(spawnX, spawnY, spawnY);
							addChild(sprite);
						}
					}
				}
				catch (Exception ignored)		
				{
				}
				
				col++;
				index++;
			}
			
			row++;
		}
		
		return true;
	}
	
	/**
	 * Returns and removes the first-loaded map (load index 0). It returns null when that map is
	 * not in the pool.
	 */
	TileMap nextLoadedMap()
	{
		TileMap map;

		for (int i = 0; i < mapPool.size; i++)
		{
			map = (TileMap) mapPool.elements[i];
			
			if (map.drawFlags == 0)
			{
				mapPool.removeAt(i);
				return map;
			}
		}
		
		return null;
	}

	/**
	 * Needs at least one map in `mapPool`, because with zero the modulo divides by zero.
	 */
	TileMap takeRandomMap()
	{
		int index = (SWGGApp.instance.random.nextInt() & 0x7FFFFFFF) % mapPool.size;
		TileMap map = (TileMap) mapPool.elements[index]; 
		mapPool.removeAt(index);
		return map;
	}

	/**
	 * Called once the view has climbed into the upper map. Every child moves down by one map
	 * height and the camera moves up by the same amount, so nothing visibly jumps. The lower map
	 * goes back to the pool, the upper one becomes `currentMap`, and a new `nextMap` is placed at
	 * the top.
	 */
	void scrollMaps() 
	{
		int shift = currentMap.height;
		int index = children.size;
		Sprite sprite;
		TileMap previousMap;

		while (--index >= 0)
		{
			sprite = (Sprite) children.elements[index];		

			if ((sprite != currentMap) && (sprite != nextMap))
			{
				// The particle system is not shifted, only given a fixed third argument.
				if (sprite == sparkSystem)
				{
					sprite.setPosition(sprite.posX, sprite.posY, 4096000);
					continue;
				}
				else 
				{				
					// A role-1 rival's target is shifted too, so it keeps pointing at the same
					// spot after the move.
					if ((sprite == rival) && (rival.role == 1))
					{
						rival.setTarget(rival.targetX, rival.targetY + shift);
					}
					
					sprite.setPosition(sprite.posX, sprite.posY + shift, sprite.speed + shift);
				}
			}
			else
			{
				sprite.setPosition(sprite.posX, sprite.posY + shift, sprite.speed);
			}
		}

		children.remove(currentMap);
		previousMap = currentMap;
		currentMap = nextMap;

		// While `exiting`, the next map is `bonusMap`. Once `bonusMap` is current, `nextMap` still
		// refers to it, and the check below keeps it from being added twice.
		if (exiting)
		{
			if (currentMap == bonusMap)
			{
				if (player.role == 1)
					rival.speed3 = 0;
			}
			else
			{
				nextMap = bonusMap; 
			}
		}
		else
		{
			nextMap = takeRandomMap();
		}
		
		if (currentMap != nextMap)
		{
			nextMap.setPosition(0, 0, 0);
			addChild(nextMap);
		}
		
		children.remove(previousMap);
		mapPool.add(previousMap);
		// The cursor is sized from `currentMap` but drives the row filling of `nextMap` in
		// `advance`.
		columnCursor = currentMap.mapRows - 1;
		setPosition(posX, posY - currentMap.height, speed);

		// For a role-1 player, each scroll counts as one tick. With `finishTicks` of 25, the 25th
		// scroll calls `onReachGoal`.
		if ((player.role == 1) && (++ticksElapsed == finishTicks))
		{
			onReachGoal();
		}
	}

	/**
	 * Moves the camera sideways only when the player comes within 48 pixels (196608) of a clip
	 * edge, clamped so the view stays inside the world. Vertically it follows the player exactly:
	 * 32 pixels above the view bottom in primary mode, 64 otherwise.
	 */
	void updateCamera()
	{
		int camX = posX;
		int camY = posY;
	
		int leftEdge = player.posX - (clipLeft + 196608);
		if (leftEdge < 0)
		{
			camX = posX - leftEdge;
	
			if (camX > 0)
			{
				camX = 0;
			}
		}
	
		int rightEdge = player.posX - (clipRight - 196608);
		if (rightEdge > 0)
		{
			camX = posX - rightEdge;
	
			if (camX < -(width - width2))
			{
				camX = -(width - width2);
			}
		}

		int camYTarget;
		
		if (SWGGApp.instance.primaryMode)
		{
			camYTarget = -(player.posY + 131072 - height2);		
		}
		else
		{
			camYTarget = -(player.posY + 262144 - height2);
		}
		
		setPosition(camX, camYTarget, speed);
	}
	
	/**
	 * `pauseTimer` works as a small state machine. A positive value counts down (paused while
	 * `exiting`) and becomes -1. At -1 the hazard is placed just above the view's top and shown,
	 * and the state becomes 0. At 0 the hazard slides down.
	 */
	void updateHazard(int delta)
	{
		int step;
		
		if (pauseTimer == 0)
		{
			// Speed follows the player's `reserveTimer` × 1.25, and `advance` sets `reserveTimer`
			// to 0 when the player is blocked. For example, with a delta of 50 and 204800, the
			// step is 10000 + 2500 = 12500 units, about 3 pixels.
			step = (delta * player.reserveTimer) >> 10;
			step += step >> 2;
			hazardMap.setPosition(0, hazardMap.posY + step, 1 << 22);			
		}
		else if (pauseTimer == -1)
		{
			hazardMap.setPosition(0, -posY - hazardMap.height, speed);
			hazardMap.flags |= 2;
			pauseTimer = 0;
		}
		else
		{
			if (!exiting)
			{
				if ((pauseTimer -= delta) <= 0)
				{
					pauseTimer = -1;
				}
			}
		}	
	}

	/**
	 * Hides the hazard and waits 7000 to 14999 ms before the -1 state places it again.
	 */
	void resetHazardTimer()
	{
		hazardMap.flags &= ~2;
		pauseTimer = 7000 + (Math.abs(SWGGApp.instance.random.nextInt()) % 8000);
	}
	
	/**
	 * `inputState` is 0 while running. At 1 a pause has been requested, and `advance` turns that
	 * into `app.setState(5)` and the value 2. At 2 `advance` skips frames until something sets it
	 * back to 0.
	 */
	public boolean handleEvent(Sprite sprite, int type, Object arg, int flags)
	{
		SWGGApp app;
		
		switch (type)
		{
			case 9:
			{
				app = SWGGApp.instance;
				inputState = 0;
								
				// Type 9 after a finished level continues the game. At stage 4, primary mode
				// replays the stage and the other mode moves to the next one; at any other stage
				// it goes back to the menu. Otherwise type 9 falls through into the pause handling
				// below.
				if (levelDone)
				{
					levelDone = false;
					
					if (app.stage == 4)
					{
						if (app.primaryMode)
						{
							app.startStage(app.stage);
						}
						else
						{
							app.startStage(app.stage + 1);
						}						
					}
					else
					{
						app.returnToMenu();
					}
					
					return true;
				}
			}
			// falls through to the pause menu
				
			case 0:
			{
				app = SWGGApp.instance;
				
				app.setLeftCommand(LocalStrings.pauseLabels[app.language]);
				app.setRightCommand((String) null);
				app.paused = true;

				if (inputState > 1) 
				{
					inputState = 0;
				}
				break;
			}

			// Moves every pooled sprite and map into `removedChildren` and empties all pools.
			case 1:
				int count = mapPool.size;				
				while (--count >= 0) 
					removedChildren.add(mapPool.elements[count]);
				mapPool.clear();
				
				count = coinPool.size;				
				while (--count >= 0) 
					removedChildren.add(coinPool.elements[count]);
				coinPool.clear();
				
				count = gemPool.size;				
				while (--count >= 0) 
					removedChildren.add(gemPool.elements[count]);
				gemPool.clear();
				
				count = mushroomPool.size;				
				while (--count >= 0) 
					removedChildren.add(mushroomPool.elements[count]);	
				mushroomPool.clear();
				
				count = beetlePool.size;				
				while (--count >= 0) 
					removedChildren.add(beetlePool.elements[count]);
				beetlePool.clear();
				
				count = wormPool.size;				
				while (--count >= 0) 
					removedChildren.add(wormPool.elements[count]);
				wormPool.clear();
				
				count = spiderPool.size;				
				while (--count >= 0) 
					removedChildren.add(spiderPool.elements[count]);				
				spiderPool.clear();
				
				count = bugPool.size;				
				while (--count >= 0) 
					removedChildren.add(bugPool.elements[count]);				
				bugPool.clear();
				
				count = birdPool.size;				
				while (--count >= 0) 
					removedChildren.add(birdPool.elements[count]);				
				birdPool.clear();
				
				count = fishPool.size;				
				while (--count >= 0) 
					removedChildren.add(fishPool.elements[count]);				
				fishPool.clear();
				
				count = crabPool.size;				
				while (--count >= 0) 
					removedChildren.add(crabPool.elements[count]);	
				crabPool.clear();
				
				count = turtlePool.size;				
				while (--count >= 0) 
					removedChildren.add(turtlePool.elements[count]);				
				turtlePool.clear();
				
				count = ballPool.size;				
				while (--count >= 0) 
					removedChildren.add(ballPool.elements[count]);				
				ballPool.clear();
				
				count = starPool.size;				
				while (--count >= 0) 
					removedChildren.add(starPool.elements[count]);				
				starPool.clear();
				
				count = flamePool.size;				
				while (--count >= 0) 
					removedChildren.add(flamePool.elements[count]);				
				flamePool.clear();
				return true;

			case 4:
				
				// A pause is requested only when World is not the app's current screen and the
				// level is still in play.
				if (((flags == 131072) || (flags == 262144)) && (this != SWGGApp.instance.currentScreen()) && !gameOver && !levelDone)
				{
					inputState = 1;
				}
				return true;

			case 6:

				if (!gameOver && !levelDone)
				{
					inputState = 1;
				}
				break;

			case 7:

				if (!gameOver && !levelDone)
				{
					inputState = 1;
				}
				return true;
				
			// The masks match flags given to sprites that have this World as delegate: hitboxes
			// (0x40000000, 0x10000000), pooled effect sprites (0x10000) and blink sprites
			// (0x8000). The first group is rewound and marked with flag 1, and blink sprites lose
			// flag 0x10.
			case 201:
			
				if ((sprite.flags & 0x70010000) != 0)
				{
					sprite.setSubFrame(0);
					sprite.flags |= 1;
				}
				else if ((sprite.flags & 0x8000) != 0)
				{
					sprite.flags &= ~0x10;
				}
				
				return true;

			default:
				break;
		}	
	
		return false;
	}

	/**
	 * Each case returns the case to run next: 10 and 50 return themselves until their work is
	 * done. `loadStep` holds the progress that `paintLayer` draws. 100 means finished, and -1
	 * means a resource failed or the step was unknown.
	 */
	public int loadResource(int step)
	{
		Sprite sprite = null;
		SWGGApp app = SWGGApp.instance;
		Hitbox hitbox = null;
		
		switch (step)
		{
			case 0:

				visibleChildren = new Sprite[64];
				unusedIndex = 64;
				
				overlay = new TextBlock(false);
				overlay.setPosition(0, 0, 0);
				overlay.setSize(app.screenWidth << 12, app.screenHeight << 12);
				overlay.hAlign = 1;
				overlay.vAlign = 1;				
				overlay.setText(LocalStrings.loadingLabels[SWGGApp.instance.language]);

				scoreLabel = new TextBlock(false);
				// HUD text is placed in fixed point. The score sits one quarter across the screen,
				// is one quarter wide and is right-aligned. The timer pieces start at `hudRow` × 2
				// pixels, and each piece follows 1 pixel after the previous piece's right edge.
				scoreLabel.setPosition((app.screenWidth >> 2) << 12, hudRow << 12, 0);
				scoreLabel.setSize((app.screenWidth >> 2) << 12, scoreLabel.lineHeight << 12);
				scoreLabel.hAlign = 2;
				updateScoreLabel();

				minutesText = new TextBlock(false);
				minutesText.setText("00");
				minutesText.layoutAndSize();
				minutesText.setPosition((hudRow << 12) << 1, hudRow << 12, 0);
				minutesText.hAlign = 2;

				colonText = new TextBlock(false);
				colonText.setText(":");
				colonText.layoutAndSize();
				colonText.setPosition(minutesText.right + 4096, hudRow << 12, 0);

				secondsTens = new TextBlock(false);
				secondsTens.setText("0");
				secondsTens.layoutAndSize();
				secondsTens.setPosition(colonText.right + 4096, hudRow << 12, 0);

				secondsOnes = new TextBlock(false);
				secondsOnes.setText("0");
				secondsOnes.layoutAndSize();
				secondsOnes.setPosition(secondsTens.right + 4096, hudRow << 12, 0);

				loadStep = 10;
				return loadStep;
			
			case 10:
				
				// Only the first copy gets the level's origin data, and later copies pass -1.
				// Progress runs from 10 to 19; with 4 copies, `loadStep` reads 12, 15 and 17 after
				// copies one to three.
				if (mapResources[levelIndex] != -1)
				{
					int originY = -1;
				
					if (loadIndex == 0) 
					{
						originY = mapYs[levelIndex];
					}
				
					if (!addMap(mapResources[levelIndex], originY, loadIndex))
					{ 
						return -1;
					}
				
					loadIndex++;
				
					if (loadIndex < loadCounts[levelIndex]) 
					{
						loadStep = 10 + ((loadIndex * 10) / loadCounts[levelIndex]);
						return 10;
					}
				}
				
				loadStep = 20;
				return loadStep;
				
			case 20:
				currentMap = nextLoadedMap();
				// The world is two maps tall: `currentMap` at y = height, and `nextMap` above it.
				setSize(currentMap.width, currentMap.height + currentMap.height);				
				currentMap.setPosition( 0, currentMap.height, 0 );				
				addChild(currentMap);
				nextMap = takeRandomMap();
				addChild(nextMap);
				loadStep = 25;
				return loadStep;
				
			case 25:
				
				hazardMap = new TileMap(mapSpecs[levelIndex][0], mapSpecs[levelIndex][1], 0, -1);
				
				if (hazardMap == null)
				{
					return -1;
				}
				
				if (hazardMap.loadResource( 0 ) != 100) 
				{  
					return -1;
				}
				
				resetHazardTimer();
				addChild(hazardMap);
				
				loadStep = 30;
				return loadStep;

			case 30:
			{
				sparkSystem = new ParticleSystem();
				sparkSystem.owner = this;

				sparkSystem.setSize(currentMap.width, currentMap.height << 1);
				sparkSystem.loadResource(0);
				sparkSystem.flags |= 2;
				
				addChild(sparkSystem);
				
				// Team 0 is the player in primary mode and the rival otherwise. Case 35 gives team
				// 1 the other role, so both `player` and `rival` are set once case 35 succeeds.
				CombatUnit unit = (CombatUnit) spawnUnit(0, !app.primaryMode);
				
				if (unit == null)
				{
					return -1;
				}
				
				addChild(unit);
				addChild(unit.body);
				addChild(unit.weapon);
				
				unit.setPosition(width >> 1, height - 131072, unit.speed);
				
				if (app.primaryMode)
				{
					player = unit;					
				}
				else
				{
					rival = unit;
				}
				
				loadStep = 35;
				return loadStep;
			}
				
			case 35:
			{
				CombatUnit unit = (CombatUnit) spawnUnit(1, app.primaryMode);
				
				if (unit == null)
				{
					return -1;
				}
				
				addChild(unit);
				addChild(unit.body);
				addChild(unit.weapon);
				addChild(unit.halo);
			
				unit.setPosition(width >> 1, height - ((app.screenHeight >> 1) << 12), unit.speed + 1);
				
				if (app.primaryMode)
				{
					rival = unit;
				}
				else
				{
					player = unit;
					ticksElapsed = 0;		
				}
				
				// The boss exists only in primary mode on stage 2.
				if (app.primaryMode && (app.stage == 2))
				{
					Enemy boss = new Enemy(GameConfig.bossSprite, -1, 10);
					
					if (boss.loadResource(0) != 100) 
					{
						return -1;
					}
					
					boss.flags |= 0x100008;					
					boss.owner = this;
					boss.randomizeAimDelay();

					addChild(boss);
					bossEnemy = boss;
				}

				loadStep = 40;
				return loadStep;
			}
				
			case 40:

				for (int i = 0; i < 10; i++)
				{
					floatingLabels[i] = new TextBlock(false);
					floatingLabels[i].setPosition(0, 0, 0);
					floatingLabels[i].owner = this;
				}

				// With bit 1 << levelIndex: mushrooms (0x18) load on levels 3 and 4, and beetles
				// (0x13) on levels 0, 1 and 4. Birds, coins and gems (0x1F) load on every level.
				if (app.primaryMode)
				{
					if ((mapFlagBits[levelIndex] & 0x18) != 0)
					{
						if (!spawnMushrooms(10))
						{
							return -1;
						}
					}
	
					if ((mapFlagBits[levelIndex] & 0x13) != 0)
					{	
						if (!spawnBeetles(10))
						{
							return -1;
						}
					}
	
					if ((mapFlagBits[levelIndex] & 0x1F) != 0)
					{
						if (!spawnBirds(10))
						{
							return -1;
						}
					}
				}
				else
				{
					if ((mapFlagBits[levelIndex] & 0x1F) != 0)
					{
						if (!spawnCoins(10))
						{
							return -1;
						}
					}
	
					if ((mapFlagBits[levelIndex] & 0x1F) != 0)
					{
						if (!spawnGems(10))
						{
							return -1;
						}
					}
					
					if (!spawnMovers(5))
					{
						return -1;
					}
				}

				loadStep = 45;
				return loadStep;
				
			case 45:
				
				if (!spawnTurtles(4))
				{
					return -1;
				}
				
				if (!spawnBalls(4))
				{
					return -1;
				}
				
				if (!spawnStars(4))
				{
					return -1;
				}
				
				if (!spawnFlames(5))
				{
					return -1;
				}
				
				// Worms, spiders and bugs (bit 2) load only on level 1. Fish (7) load on levels 0
				// to 2, and crabs (4) only on level 2.
				if ((mapFlagBits[levelIndex] & 2) != 0)
				{
					if (!spawnWorms(10))
					{
						return -1;
					}
				}
				
				if ((mapFlagBits[levelIndex] & 2) != 0)
				{
					if (!spawnSpiders(10))
					{
						return -1;
					}
				}
				if ((mapFlagBits[levelIndex] & 2) != 0)
				{
					if (!spawnBugs(10))
					{
						return -1;
					}
				}
				
				if ((mapFlagBits[levelIndex] & 7) != 0)
				{
					if (!spawnFish(6))
					{
						return -1;
					}
				}
				
				if ((mapFlagBits[levelIndex] & 4) != 0)
				{
					if (!spawnCrabs(12))
					{
						return -1;
					}
				}
				
				columnCursor = currentMap.mapRows - 1;
				loadStep = 50;
				return loadStep; 
				
			case 50:
				
				// Fills `currentMap` two rows per call, from the bottom. Progress runs from 50 to
				// 75; with 20 rows, the first call leaves the cursor at 17, and (3 × 100 / 20) >>
				// 2 gives 53.
				spawnOnMap(currentMap, columnCursor--, 1);
				
				if (columnCursor >= 0) 
				{
					spawnOnMap(currentMap, columnCursor--, 1);
				}
				
				if (columnCursor >= 0) 
				{
					loadStep = 50 + ( ( ( (currentMap.mapRows - columnCursor) * 100 ) / currentMap.mapRows ) >> 2 );
					return 50;
				}

				columnCursor = currentMap.mapRows - 1;
				loadStep = 75;
				return loadStep;
				
			case 75:
				
				// These sprites go straight into `removedChildren`, where `takeFlagged` can later
				// find them by flag: 20 movers, 10 effect sprites (0x10000) and 10 blink sprites
				// (0x8000).
				for (int i = 20; i != 0; i--)
				{
					int id = GameConfig.pooledMoverSprite;
					sprite = new Mover(id);
					
					if (sprite == null)
					{
						return -1;
					}
	
					if (sprite.loadResource(0) != 100) 
					{
						return -1;
					}
	
					sprite.flags |= 8;
					sprite.setPosition(0, 0, 61440);
					sprite.owner = this;
					
					removedChildren.add(sprite);
				}
				
				for (int i = 10; i != 0; i--)
				{
					int id = GameConfig.pooledEffectSprite;
					sprite = new Sprite(id, -1);
					
					if (sprite == null)
					{
						return -1;
					}
	
					if (sprite.loadResource(0) != 100) 
					{
						return -1;
					}
	
					sprite.setPosition(0, 0, 81920);
					sprite.flags |= 0x10000;
					sprite.delegate = this;
					sprite.owner = this;
					
					removedChildren.add(sprite);				
				}
				
				for (int i = 10; i != 0; i--)
				{
					int id = GameConfig.pooledBlinkSprite;
					sprite = new Sprite(id, -1);
					
					if (sprite == null)
					{
						return -1;
					}
	
					if (sprite.loadResource(0) != 100) 
					{
						return -1;
					}
	
					sprite.setPosition(0, 0, 81920);
					sprite.flags |= 0x8008;
					sprite.delegate = this;
					sprite.spare = 1;
					sprite.owner = this;
					
					removedChildren.add(sprite);				
				}
				
				loadStep = 80;
				return loadStep;
				
			case 80:
				
				for (int i = 0; i < 5; i++)
				{		
					if ((hitbox = (Hitbox) spawnHitbox(GameConfig.hitboxSprite, 0x40000000)) == null)
					{
						return -1;
					}
					
					if (i == 0)
					{
						// The offsets read from the first hitbox are shared by all five hitboxes,
						// and a null result aborts loading.
						spawnCoordsA = hitbox.getOffsets();
						if (spawnCoordsA == null)
						{
							return -1;
						}
					}
					
					hitbox.bounds = spawnCoordsA;
				}
				
				loadStep = 85;
				return loadStep;
				
			case 85:
				
				for (int i = 0; i < 5; i++)
				{		
					if ((hitbox = (Hitbox) spawnHitbox(GameConfig.trailHitboxSprite, 0x10000000)) == null)
					{
						return -1;
					}
					
					if (i == 0)
					{
						spawnCoordsB = hitbox.getOffsets();
						if (spawnCoordsB == null)
						{
							return -1;
						}
					}
					
					hitbox.bounds = spawnCoordsB;
				}
				
				loadStep = 90;
				return loadStep; 
				
			case 90:

				// Same initial camera placement as in `startLevel`.
				int focusX = player.posX;
				int focusY = player.posY; 

				int viewX = focusX - (width2 >> 1);
				int viewY = focusY - ((height2 >> 1) + (height2 >> 2));

				if (viewX < 0)
				{
					viewX = 0;
				}
				else if (viewX >= currentMap.width - width2)
				{
					viewX = currentMap.width - width2 - 1;
				}

				if (viewY < 0)
				{
					viewY = 0;
				}
				else if (viewY >= height - height2)
				{
					viewY = height - height2 - 1;
				}

				setPosition(-viewX, -viewY, speed);
				
				loadStep = 95;
				return loadStep;
				
			case 95:

				// Gauge sizes in pixels. The rival bar is capped at 100 and rounded down to a
				// multiple of 20. For example, a 208-pixel-tall view gives min(100, 192) = 100 and
				// 5 segments; one segment or fewer is raised by 1.
				gaugeWidth = (((width2 >> 12) - (hudRow + 1)) / 3);
				barFillWidth = Math.min(maxBarLength, ((height2 >> 12) - ((barHeight + hudRow) << 1)) );
				segmentCount = (barFillWidth / segmentSize);
				
				if (segmentCount <= minSegments)
				{
					segmentCount += minSegments;
				}
				
				barFillWidth = segmentCount * segmentSize;
				
				loadStep = 99;
				return loadStep;

			case 99:
				// Dropping the overlay ends the loading text in `paintLayer`.
				overlay = null;
				resetTimer();
				loadStep = 100;
				return loadStep;
		}
		
		return -1;
	}
	
	/**
	 * Draws the scene, then the HUD on top: letterbox bars, or the health and energy gauges, the
	 * rival's health column and the finish gauge. Then it draws the text labels. Any exception
	 * ends this frame's HUD early.
	 */
	public void paint(Graphics g) 
	{
		try
		{
			SWGGApp app = SWGGApp.instance;
			int screenRows, screenCols;
			
			super.paint(g);
			
			// `advance` grows the bars by 1 pixel per 100 ms, up to 20.
			if (letterbox)
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, app.screenWidth, letterboxSize);
				g.fillRect(0, app.screenHeight - letterboxSize, app.screenWidth, letterboxSize);
			}
			else 
			{
				screenRows = height2 >> 12;
				screenCols = width2 >> 12;
				
				if (player != null)
				{
					int health = player.health;
					int top = World.hudRow;
					int x = screenCols - (screenCols >> 2) - (gaugeWidth >> 1);
					
					g.setColor(0xFFFFFF);
					g.drawRect(x, top, gaugeWidth - 1, barHeight - 1);
					
					// Any positive health shows at least 1 pixel. When `burstCount` is odd the
					// fill is skipped, so the bar blinks.
					int healthWidth = health * (gaugeWidth - 2) / player.maxHealth;		
					if ((health > 0) && (healthWidth <= 0)) 
					{
						healthWidth = 1;
					}
					if ((player.burstCount & 1) == 0)
					{
						g.setColor(0x00A000);
						g.fillRect(x + 1, top + 1, healthWidth, barHeight - 2);
						g.setColor(0xE74242);
						g.fillRect(x + 1 + healthWidth, top + 1, gaugeWidth - 2 - healthWidth, barHeight - 2);
					}
					
					int energy = player.energy;
					int y = World.hudRow + barHeight - 1;
					x = screenCols - (screenCols >> 2) - (gaugeWidth >> 1);
					
					g.setColor(0xFFFFFF);
					g.drawRect(x, y, gaugeWidth - 1, barHeight - 1);		
					
					// Energy is out of 128. For example, with `gaugeWidth` 40 and energy 64, 64 ×
					// 38 >> 7 = 19 pixels. The colour changes at 96.
					int energyWidth = energy * (gaugeWidth - 2) >> 7;		
					if ((energy > 0) && (energyWidth <= 0))
					{
						energyWidth = 1;
					}
					if (energy < 96)
					{
						g.setColor(0xF7F742);
					}
					else
					{
						g.setColor(0x8484FF);
					}
					
					g.fillRect(x + 1, y + 1, energyWidth, barHeight - 2);
					g.setColor(0xFF8484);
					g.fillRect(x + 1 + energyWidth, y + 1, gaugeWidth - 2 - energyWidth, barHeight - 2);
				}

				if (player.role == 0)
				{
					// Rival health maps to 0 to 20 segments, each `segmentCount` pixels tall with
					// a 1-pixel gap. The column is centred vertically: 20 × 5 = 100 =
					// `barFillWidth` pixels.
					int y = screenRows - ((screenRows - barFillWidth) >> 1) - segmentCount;
					int x = World.hudRow;
					int segments = rival.health * segmentSize / rival.maxHealth;
			
					for (int segment = 0; segment < segments; segment++)
					{
						if (segment < 4 )
						{
							g.setColor(0xFF0000);
						}
						else if (segment < 10)
						{
							g.setColor(0xFFFF00);					
						}
						else
						{
							g.setColor(0x00FF00);
						}
						
						g.fillRect(x, y, barWidth, segmentCount - World.minSegments);
						y -= segmentCount;
					}
				}

				if ((!app.primaryMode) && (rival != null))
				{
					// A 70-pixel vertical gauge with ticks at each quarter. The marker drops as
					// scrolls remain; with 25 total and 10 elapsed, the offset is 15 × 68 / 25 =
					// 40. It is drawn only when the offset is greater than 1 and less than 70.
					int ticksTotal = finishTicks;
					int remainingTicks = ticksTotal - ticksElapsed;
					int top = (screenRows - gaugeHeight) >> 1;
					int x = screenCols - (markerGap + markerWidth);
					
					g.setColor(16777215);
					g.drawRect(x, top, 1, gaugeHeight);
					g.drawLine(
							x - (markerWidth >> 1), 
							top, 
							1 + x + (markerWidth >> 1), 
							top
					);
					g.drawLine(
							x - (markerWidth >> 1), 
							top + (gaugeHeight >> 2), 
							1 + x + (markerWidth >> 1), 
							top + (gaugeHeight >> 2)
					);
					g.drawLine(
							x - (markerWidth >> 1),
							top + (gaugeHeight >> 1), 
							1 + x + (markerWidth >> 1), 
							top + (gaugeHeight >> 1)
					);
					g.drawLine(
							x - (markerWidth >> 1), 
							top + ((gaugeHeight >> 1) + (gaugeHeight >> 2)), 
							1 + x + (markerWidth >> 1),
							top + ((gaugeHeight >> 1) + (gaugeHeight >> 2))
					);
					g.drawLine(
							x - (markerWidth >> 1), 
							top + gaugeHeight, 
							1 + x + (markerWidth >> 1), 
							top + gaugeHeight
					);
					
					int markerOffset = remainingTicks * (gaugeHeight - 2) / ticksTotal;
					
					if (markerOffset <= 1)
					{
						markerOffset = 1;
					}
					else if (markerOffset < gaugeHeight)
					{
						g.setColor(255);
						g.fillRect(x - (markerWidth >> 1), top + markerOffset, markerWidth + 1, markerWidth);
					}
					
					g.setColor(8421504);
					g.fillRect(x - (markerWidth >> 1), top, markerWidth + 1, markerWidth);
				}
			}
			
			scoreLabel.paint(g);
			minutesText.paint(g);
			colonText.paint(g);
			secondsTens.paint(g);
			secondsOnes.paint(g);
			
			// Only slots with lifetime left are drawn, at the positions `advance` updates.
			int index = 10;
			
			while (--index >= 0)
			{
				if (floatingTexts[index][2] > 0)
				{
					floatingLabels[index].setPosition(floatingTexts[index][0], floatingTexts[index][1], 0);
					floatingLabels[index].paint(g);
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Draws the loading screen: black background, optional text, and a bar for `loadStep`. The
	 * world's size is set to the screen's for the drawing and restored afterwards.
	 */
	public void paintLayer( Graphics g, int layer )
	{
		int savedWidth = width;
		int savedHeight = height;
		
		setSize(SWGGApp.instance.screenWidth, SWGGApp.instance.screenHeight);
		
		g.setColor(0);
		g.fillRect(0, 0, SWGGApp.instance.screenWidth, SWGGApp.instance.screenHeight);
		
		if (overlay != null)
		{
			overlay.paint(g);
			g.setClip(0, 0, SWGGApp.instance.screenWidth, SWGGApp.instance.screenHeight);
		}
		
		drawProgressBar(g, loadStep, 0x2020FF);

		setSize(savedWidth, savedHeight);
	}
	
	/**
	 * Tests each unordered pair of visible sprites once, skipping any without flag 8 or with flag
	 * 1. A pair collides when one sprite's `spare` shares a bit with the other's `state` and the
	 * bounds test passes. Both sprites then get event 101.
	 */
	public boolean intersects(Sprite sprite)
	{
		Sprite a, b;
		int i;
		int startIndex, endIndex;
		endIndex = visibleCount;
		startIndex = endIndex;
		
		while (--startIndex >= 0)
		{
			a = visibleChildren[startIndex];			
			
			if ((a.flags & 8) == 0)
			{
				continue;
			}
			
			if ((a.flags & 1) != 0)
			{
				continue;
			}
			
			i = a.spare;
			int x = a.state;
			
			for (int j = startIndex + 1; j < endIndex; j++)
			{
				b = visibleChildren[j];
			
				if ((b.flags & 8) == 0)
				{
					continue;
				}
				
				if ((b.flags & 1) != 0)
				{
					continue;
				}
				
				if ((((i & b.state) != 0) && a.intersects(b)) 
						|| (((x & b.spare) != 0) && b.intersects(a)))
				{
					a.handleEvent(a, 101, b, 0);
					b.handleEvent(b, 101, a, 0);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Runs one frame. It handles pause and end states, converts keys (or autopilot) into speed and
	 * position, resolves tiles, moves the camera and hazard, and updates children. It recycles
	 * off-screen sprites on alternate frames, then either scrolls the maps or fills two more rows
	 * of `nextMap`. Any exception abandons the rest of the frame.
	 */
	public void advance(int delta) 
	{
		try {				
		
		int index;
		int collision, tile;
		int speed3, step, newX, newY, frame, weaponFrame;
		boolean chasingRival;
		Sprite sprite;
		SWGGApp app;
		int commands;
		
		if (levelDone)
		{
			return;
		}

		app = SWGGApp.instance;
		commands = app.keyStates;	
	
		// State 1 requests the pause once; state 2 freezes the level until `inputState` is set
		// back to 0.
		switch (inputState)
		{
			case 1:
			
				app.setState(5);
				inputState = 2;
				return;

			case 2:
				return;
				
			default:

				index = 10;

				while (--index >= 0)
				{	
					if (floatingTexts[index][2] <= 0)
					{
						continue;
					}
					floatingTexts[index][2] -= delta;
					if (floatingTexts[index][2] <= 0)
					{
						floatingTexts[index][2] = 0;
					}
					else
					{
						// Labels rise by 81920 units per 1024 ms, which is 20 pixels per second.
						floatingTexts[index][1] -= (delta * 81920) >> 10;
					}
				}

				elapsedMs += delta;
				updateTimerLabel();
				
				if (letterbox)
				{
					bonusTimer -= delta;
					
					if (bonusTimer <= 0)
					{	
						letterboxSize++;
						letterboxSize = Math.min(letterboxSize, 20);
						bonusTimer = 100;
					}
				}
				
				// When the countdown from `onReachGoal` hits 0, results are shown and the frame
				// ends.
				if (gameOver)
				{
					countdown -= delta;
					
					if (countdown < 0)
					{
						countdown = 0;
					}
					
					if (countdown == 0)
					{
						gameOver = false;
						finishLevel();
						app.showLevelResults();
						return;
					}
				}
				else if (finishing)
				{
					// After the death countdown, a primary-mode player on frame 5 gets a retry
					// through `startLevel`. Otherwise the game ends.
					if (countdown == 0)
					{
						if ((player.currentFrame == 5) && app.primaryMode)
						{
							startLevel();
						}
						else
						{
							app.endGame();
							app.setState(6);
						}
					}
					else
					{
						countdown -= delta;
						if (countdown < 0)
						{
							countdown = 0;
						}
					}
					
					// Keys are ignored while finishing. In the other mode, 0x4040 forces rightward
					// movement at a fixed speed.
					commands = 0;
					
					if (!app.primaryMode)
					{
						commands |= 0x4040;
						player.speed3 = 0x28000;
					}
				}

				if (!finishing && (player.health == 0))
				{
					finishing = true;
					countdown = 3000;
					commands = 0;
				}

				chasingRival = false;
				
				if (exiting && app.primaryMode)
				{
					chasingRival = true;					
				}

				// Autopilot while exiting in primary mode. It steers toward the rival's previous x
				// and accelerates straight ahead once within 10 pixels (40960), matching the
				// rival's speed.
				if (chasingRival)
				{
					int range = 40960;
					int holdCommands = 0;
					
					if ((rival.oldPosX - range) > player.posX) 
					{
						commands = holdCommands | 8;
					}
					else if ((rival.oldPosX + range) < player.posX) 
					{
						commands = holdCommands | 2;
					}
					else 
					{
						commands = holdCommands | 0x8004;
					}
					
					player.speed3 = rival.speed3;
				}

				// Action keys are checked in priority order, so only one action starts per frame.
				if (app.primaryMode)
				{
					if ((commands & 0x1020) != 0)
					{
						player.playAttack(1);
					}
					else if ((commands & 0x80) != 0)
					{
						player.playAttack(2);
					}
					else if ((commands & 0x200) != 0)
					{
						player.playAttack(3);
					}
					else if ((commands & 0xC00) != 0)
					{
						player.stall();
					}
					else if ((commands & 1) != 0)
					{
						player.launchGrapple();						
					}
				}
				else
				{
					if ((commands & 0x1020) != 0)
					{
						player.playAttack(1);
					}
					else if ((commands & 0xC00) != 0)
					{
						player.launchShell();
					}
					else if ((commands & 1) != 0)
					{
						player.activateBoost();						
					}
				}

				// Side keys also set the accelerate bits, so 2 becomes left plus accelerate, and 8
				// becomes right plus accelerate.
				if ((commands & 2) != 0) 
				{
					commands |= 0xA014;
				}
				else if ((commands & 8) != 0) 
				{
					commands |= 0xC044;
				}

				speed3 = player.speed3;
				frame = 0;
				
				// Acceleration and braking are 204800 units per 1024 ms, which is 50 pixels per
				// second². Speed is capped at 55 pixels per second, at 110 while the special
				// cooldown runs in the other mode, and at 40 on autopilot. Braking stops at 5
				// pixels per second.
				if ((commands & 0x8004) != 0)
				{
					speed3 += (delta * 204800) >> 10;
					
					int maxSpeed = 225280;
					
					if (!app.primaryMode && (player.specialCooldown > 0))
					{
						maxSpeed = 450560;
					}
					else if (chasingRival)
					{
						maxSpeed = 163840;
					}
					
					if (speed3 > maxSpeed)
					{
						speed3 = maxSpeed;
					}					
				}
				else if ((commands & 0x10100) != 0)
				{
					speed3 -= (delta * 204800) >> 10;
					
					if (speed3 < 20480)
						speed3 = 20480;
				}

				player.speed3 = speed3;
				step = (delta * speed3) >> 10;
				newX = player.posX;
				// Forward motion is upward, so y decreases.
				newY = player.posY - step;
				
				if (player.stunTimer == 0)
				{
					if ((commands & 0x2010) != 0)
					{
						// Move left
						
						newX -= step;
						
						if (!chasingRival)
						{
							// Steering gives back half the forward step, so diagonal movement
							// climbs more slowly.
							newY += step >> 1;
						}
						
						// 65536 is 16 pixels, the minimum margin from each side of the world.
						if (newX < 65536)
						{
							newX = 65536;
						}
						
						frame = 1;
					}
					else if ((commands & 0x4040) != 0)
					{
						// Move right
						
						newX += step;
						
						if (!chasingRival)
						{
							newY += step >> 1;
						}
						
						if (newX >= width - 65536)
						{
							newX = width - 65536 - 1;
						}
						
						frame = 2;						
					}
				}
				
				// Knockback replaces the computed move with a push sideways and 90 pixels per
				// second downward.
				if (player.knockbackTimer > 0)
				{
					newX = player.posX + ((delta * player.knockbackSpeed) >> 10);
					newY = player.posY + ((delta * 368640) >> 10);			
				}

				// If the full move is rejected, the player tries to slide by moving only in x,
				// then only in y.
				collision = getTileCollision(newX, newY);
				tile = getTileValue(newX, newY);
				
				if (!app.primaryMode || !finishing)
				{
					if (((collision == 0) && (tile != 133) 
							&& ((tile != 135) || app.primaryMode))
							|| ((getTileValue(newX, newY) == 135) && (player.stunTimer > 0)))
					{
						// No collision
						
						if (!gameOver && (tile == 135) && app.primaryMode && (player.stunTimer == 0) && !chasingRival && (player.currentFrame != 5))
						{
							// Fell into pit
							player.health = 0;
							player.flags |= 0x10;
							player.setFrame(5);
							player.weapon.flags &= ~2;
							player.body.flags &= ~2;																
						}						
						
						if (!gameOver || (tile != 135))
						{
							player.setPosition(newX, newY, 0);
							player.reserveTimer = player.speed3;
						}
					}
					else
					{
						// horizontal movement
						
						if ((getTileCollision(newX, player.posY) == 0) && (getTileValue(newX, player.posY) != 133) && ((getTileValue(newX, player.posY) != 135) || app.primaryMode))
						{
							if (player.stunTimer > 0)
								player.drawCorners();
							
							player.setPosition(newX, player.posY, 0);
							// A zero `reserveTimer` holds the hazard still, because `updateHazard`
							// scales its speed by this value.
							player.reserveTimer = 0;						
						}
						else if ((getTileCollision(player.posX, newY) == 0) && (getTileValue(player.posX, newY) != 133) && ((getTileValue(player.posX, newY) != 135) || app.primaryMode))
						{
							// vertical movement
							
							player.setPosition(player.posX, newY, 0);
							
							if (!app.primaryMode && finishing && ((player.flags & 2) != 0))
							{
								// Uses the first removed child that has flag 0x10000000.
								sprite = takeFlagged(this, 0x10000000);
								sprite.setPosition(player.posX, player.posY, player.speed + 1);
								addChild(sprite);
								player.flags &= ~2;
							}							
						}
						else
						{
							player.reserveTimer = 0;
						}	
						
						// In the other mode, each blocked frame lays a trail. On level 4 that also
						// reaches the goal once the bonus map is current.
						if (!app.primaryMode && ((player.flags & 2) != 0) && !gameOver)
						{
							player.spawnTrail(player.posX, player.posY, true);
							
							if ((levelIndex == 4) && (currentMap.drawFlags == 4))
							{
								onReachGoal();
							}
						}
					}
				}
				
				if (player.currentFrame != frame)
				{
					// if frame change
					
					if ((player.stunTimer == 0) && !finishing && (player.health > 0))
						player.setFrame(frame);
					
					// Left and right body frames use weapon frames 2 and 3; no steering uses
					// weapon frame 0.
					switch (frame)
					{
						case 1:
							weaponFrame = 2;
							break;
	
						case 2:
							weaponFrame = 3;
							break;
	
						default:
							weaponFrame = 0;
							break;
					}
					
					if (!finishing)
					{
						player.weapon.setFrame(weaponFrame);						
						
						if (!app.primaryMode)
						{
							if ((player.weapon.currentFrame == 2) || (player.weapon.currentFrame == 3))
							{
								player.weapon.flags &= ~2;
							}
							else
							{
								player.weapon.flags |= 2;
							}
						}
					}
				}		
				
				// Faster speed shortens the animation delay. At 225280 in primary mode, >>2 and
				// >>12 give 13, so the delay is 1000 / 13 = 76 ms. The other mode divides by 8
				// instead of 4.
				if (app.primaryMode)
				{
					speed3 = player.speed3;
					speed3 >>= 2;
					speed3 >>= 12;
					player.frameDelay = 1000 / Math.max(speed3, 1);				
				}
				else
				{
					speed3 = player.speed3;
					speed3 >>= 3;
					speed3 >>= 12;
					player.frameDelay = 1000 / Math.max(speed3, 1);
				}
				
				if (!finishing && !gameOver)
				{				
					if (app.primaryMode)
					{
						rivalDistance = (Math.max(player.posY - rival.posY, 0) >> 12);
					}
					else
					{
						rivalDistance = (Math.max(rival.posY - player.posY, 0) >> 12);
					}	
					
					updateCamera();
					updateHazard(delta);
				}
				
				super.advance(delta);
				sortChildrenIfDirty();
				
				// On alternate frames, children whose top is below the view are returned to the
				// pool matching their `reserved` code. The maps, the spark system, the halos and
				// the hazard are skipped.
				if (!frameToggle) 
				{
					index = children.size;

					while (--index >= 0)
					{
						if ((sparkSystem != children.elements[index]) 
								&& (nextMap != children.elements[index]) 
								&& (currentMap != children.elements[index]) 
								&& (player.halo != children.elements[index]) 
								&& (rival.halo != children.elements[index]))
						{
							if (hazardMap != children.elements[index])
							{
								sprite = (Sprite) children.elements[index];

								if (sprite.top > clipBottom)
								{
									if (sprite.reserved == 12)
									{
										children.removeAt(index);
										coinPool.add(sprite);
									}
									else if (sprite.reserved == 15)
									{
										children.removeAt(index);
										gemPool.add(sprite);
									}
									else if (sprite.reserved == 9)
									{
										children.removeAt(index);
										beetlePool.add(sprite);
									}
									else if (sprite.reserved == 7)
									{
										children.removeAt(index);
										mushroomPool.add(sprite);
									}
									else if (sprite.reserved == 8)
									{
										children.removeAt(index);
										wormPool.add(sprite);
									}
									else if (sprite.reserved == 13)
									{
										children.removeAt(index);
										spiderPool.add(sprite);
									}
									else if (sprite.reserved == 14)
									{
										children.removeAt(index);
										bugPool.add(sprite);
									}
									else if (sprite.reserved == 11)
									{
										children.removeAt(index);
										birdPool.add(sprite);
									}
									else if (sprite.reserved == 64) 
									{
										children.removeAt(index);
										fishPool.add(sprite);
									}
									else if (sprite.reserved == 66) 
									{
										children.removeAt(index);
										crabPool.add(sprite);
									}
									else if (sprite.reserved == 32) 
									{
										children.removeAt(index);
										turtlePool.add(sprite);
									}
									else if (sprite.reserved == 33) 
									{
										children.removeAt(index);
										ballPool.add(sprite);
									}
									else if (sprite.reserved == 34) 
									{
										children.removeAt(index);
										starPool.add(sprite);
									}
									else if (sprite.reserved == 35) 
									{
										children.removeAt(index);
										flamePool.add(sprite);
									}
									else if ((sprite.flags & 0x8000) != 0)
									{
										// Blink sprites are not pooled. They are reset in place
										// and marked with flags 0x10 and 1.
										sprite.setSubFrame(0);
										sprite.flags |= 0x10;
										sprite.flags |= 1;
									}										
								}
							}
							else
							{
								// A hazard that has passed below the view is hidden and its pause
								// timer restarted.
								if ((pauseTimer == 0) && (hazardMap.top > clipBottom))
								{
									resetHazardTimer();
								}
							}
						}
					}
				}		
				else
				{
					// On the other frames, pool-tagged sprites in `removedChildren` go back to
					// their pools.
					releaseSprites(this.removedChildren);
				}
				
				frameToggle = !frameToggle;
				
				// 101376 is 24.75 pixels. Once the view's bottom is that far inside the upper map,
				// the maps scroll; until then, two more rows of `nextMap` are filled per frame.
				if (clipBottom <= nextMap.height - 101376) 
				{
					scrollMaps();
				}
				else
				{
					if (columnCursor >= 0)
					{
						spawnOnMap(nextMap, columnCursor--, 1);
						
						if (columnCursor >= 0)
						{
							spawnOnMap(nextMap, columnCursor--, 1);
						}
					}
				}
			
				break;
			}

			} catch (Exception e)
		{
		}
	}
	
	/**
	 * Moves every pool-tagged sprite from `list` back to its pool and leaves other entries in
	 * place. Iterating from the end keeps each `removeAt` from shifting entries not yet visited.
	 */
	public void releaseSprites( ObjectList list )
	{
		int index = list.size;

		while (--index >= 0)
		{
			Sprite sprite;
			
			// Entries that fail the cast to `Sprite` are skipped.
			try
			{
				sprite = (Sprite) list.elements[index];
			}
			catch (Exception e)
			{
				continue;
			}

			if (sprite.reserved == 12)
			{
				list.removeAt(index);
				coinPool.add(sprite);
			}
			else if (sprite.reserved == 15)
			{
				list.removeAt(index);
				gemPool.add(sprite);
			}
			else if (sprite.reserved == 7)
			{
				list.removeAt(index);	
				mushroomPool.add(sprite);
			}
			else if (sprite.reserved == 9)
			{
				list.removeAt(index);
				beetlePool.add(sprite);
			}
			else if (sprite.reserved == 8)
			{
				list.removeAt(index);
				wormPool.add(sprite);
			}
			else if (sprite.reserved == 13)
			{
				list.removeAt(index);
				spiderPool.add(sprite);
			}
			else if (sprite.reserved == 14)
			{
				list.removeAt(index);
				bugPool.add(sprite);
			}
			else if (sprite.reserved == 11)
			{
				list.removeAt(index);	
				birdPool.add(sprite);					
			}
			else if (sprite.reserved == 64) 
			{
				list.removeAt(index);					
				fishPool.add(sprite);
			}
			else if (sprite.reserved == 66) 
			{
				list.removeAt(index);	
				crabPool.add(sprite);
			}
			else if (sprite.reserved == 32) 
			{
				list.removeAt(index);	
				turtlePool.add(sprite);
			}
			else if (sprite.reserved == 33) 
			{
				list.removeAt(index);	
				ballPool.add(sprite);
			}
			else if (sprite.reserved == 34) 
			{
				list.removeAt(index);	
				starPool.add(sprite);
			}
			else if (sprite.reserved == 35) 
			{
				list.removeAt(index);	
				flamePool.add(sprite);
			}
		}
	}
}
