package com.alnebex.game;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The battle state: one stage of the game, from its map, paths and obstacles through the waves of
 * enemies, the towers the player builds, the dialogs of the stage and its end. Everything is
 * static except the constructor and draw, as GameScene keeps the one instance in gameView.
 */
public final class ShopState {
	// Progress per absolute stage id, saved by SaveStorage: stars (or the best score of a boss
	// stage), open, and every obstacle of the stage destroyed.
	static int[] scores;
	static boolean[] flags;
	static boolean[] cleared;
	static int starCount;

	// The stage definition read from the scene: map key, start gold, lives, paths and objects.
	static String mapKey;
	static int startGold;
	static int maxLives;
	static short[][][] pathTable;

	static Enemy[] enemies;
	static int[] enemyOrder;
	static Unit[] units;
	static Tower[] towers;
	static ArrayList<Bullet> bullets;
	static ArrayList cardList;
	static int cardIndex = -1;
	static int pendingTowerId = -1;

	// One selected enemy (state 1) or obstacle (state 2) that every tower in range shoots first.
	static int selectedTarget = -1;
	static int selectState;

	static int selectedTowerIndex = -1;
	static boolean cardReady;
	private static int cardSlot;
	static boolean gridActive;
	static int[] gridRect;
	static int gridCellSize = 40;
	static int gridColumns;
	static int[] gridCells;
	static int hoverType = -1;
	private static int buildX;
	private static int buildY;

	// score is the gold the player holds: kills and obstacles pay into it and towers cost from it.
	static int score;
	static int lives;
	static int energy;
	static int maxEnergy;
	static int rewardId;
	static int enemiesOut;
	static int defeatedCount;
	static int bonusTotal;
	private static boolean obstaclesCleared;
	private static int hudFlash;

	static byte speedLevel = 1;
	static int frameDelta = 1;
	static int tickScale = 1;
	static int gameSpeed = 1;

	static boolean gameActive;
	static boolean wavesRunning;
	static boolean finished;
	static boolean endPending;
	private static boolean enabled = true;
	private static boolean shopOpen;
	static int pageIndex = -1;
	static int mode = 1;
	static int cardDialogFrames;
	static int scrollOffset;
	static int focusIndex = -1;

	// Waves: groupTable[g] holds the spawn entries {enemy type, count, path, interval} of wave g.
	static short[][][] groupTable;
	private static short[] selection;
	private static int[] waveStart;
	private static int[] spawnGaps;
	private static int wave;
	private static int spawnIndex;
	private static int spawnTimer;

	// What the scripts drive.
	static short targetX;
	static short targetY;
	static boolean hasTarget;
	static boolean overlayVisible;
	static int overlayColor;
	static int overlayDuration;
	static boolean flagHookEnabled;
	static boolean alertActive;
	private static String alertText;
	private static int alertTimer;
	static byte guideType;
	static short[] guidePos;
	static boolean guideVisible;
	static byte hintType;
	static short[] hintValues;
	static boolean hintActive;
	static int hintTimer;
	static String promptText;
	static short[] promptData;
	static boolean promptShown;
	static boolean lockEnabled;
	static byte lockType;
	static short pauseFrames;
	static boolean pauseActive;
	static short[] markerPos;
	static boolean confirmPending;
	static boolean choiceShown;
	static short[] choiceValues;
	private static ArrayList<ScriptRunner> waitRunners = new ArrayList<ScriptRunner>();
	private static ArrayList<Short> waitKeys = new ArrayList<Short>();

	// Dialog slots {x, y, w, h} per system event, and their words.
	private static final int[] DIALOG_EVENTS = { 2, 7, 11, 18, 19, 21, 23, 26, 27, 28, 32, 33 };
	private static final short[][][] DIALOG_SLOTS = {
			{ { 190, 200, 100, 40 } },
			{ { 190, 200, 100, 40 } },
			{ { 80, 120, 100, 40 }, { 190, 120, 100, 40 }, { 300, 120, 100, 40 }, { 135, 180, 100, 40 }, { 245, 180, 100, 40 } },
			{ { 130, 200, 100, 40 }, { 250, 200, 100, 40 } },
			{ { 130, 200, 100, 40 }, { 250, 200, 100, 40 } },
			{ { 130, 200, 100, 40 }, { 250, 200, 100, 40 } },
			{ { 90, 100, 100, 100 }, { 190, 100, 100, 100 }, { 290, 100, 100, 100 }, { 0, 0, 50, 50 }, { 190, 220, 100, 40 }, { 30, 130, 50, 50 }, { 400, 130, 50, 50 } },
			{ { 130, 200, 100, 40 }, { 250, 200, 100, 40 } },
			{ { 0, 0, 480, 280 } },
			{ { 190, 200, 100, 40 } },
			{ { 190, 200, 100, 40 } },
			{ { 190, 200, 100, 40 } } };
	private static final String[][] DIALOG_WORDS = {
			{ "SHOP", "OK" }, { "NOTICE", "OK" }, { "PAUSED", "RETRY", "QUIT", "RESUME", "SOUND", "MUSIC" },
			{ "VICTORY", "NEXT", "BACK" }, { "DEFEAT", "RETRY", "BACK" }, { "OFFER", "OPEN", "CLOSE" },
			{ "SHOP", "", "", "", "BACK", "BUY", "<", ">" }, { "CONTINUE?", "BUY", "NO" }, { "TAP A TOWER" },
			{ "NEW CARD", "OK" }, { "NOTICE", "OK" }, { "DELETE OLD RECORD?", "OK" } };
	// The shop sells the first five cards, each through its own pay point (1 to 5).
	private static final int SHOP_ITEMS = 5;

	public ShopState(GameScene scene) {
		// Allocates shared static storage once; clearState and enterStage empty it between stages.
		bullets = new ArrayList<Bullet>();
		cardList = new ArrayList();
		guidePos = new short[2];
		choiceValues = new short[3];
		hintValues = new short[4];
		gridRect = new int[4];
	}

	/**
	 * Sizes the progress arrays once at boot from the stage table; ids are absolute, so the first
	 * stageOffset entries are never used. The first stage starts open.
	 */
	static void setupStage(int stageOffset, short[] stageLengths) {
		// Example: offset 2 and lengths {5, 5} size the arrays to 12, with ids 2 to 11 in use.
		int total = stageOffset;
		for (int i = 0; i < stageLengths.length; i++) {
			total += stageLengths[i];
		}
		scores = new int[total];
		flags = new boolean[total];
		cleared = new boolean[total];
		flags[stageOffset] = true;
	}

	/**
	 * Stars of the adventure stages, and what they open: boss stage s needs (s + 1) * 9 stars, and
	 * the boss hunt itself opens with the first of them.
	 */
	static void countStars() {
		int bossStart = GameScene.stageStartOffset(4, 0);
		starCount = 0;
		for (int i = GameScene.stageOffset; i < bossStart; i++) {
			starCount += scores[i];
		}
		// Boss flags are set each call from the current count. Example: boss stage 0 needs 9 stars
		// and stage 2 needs 27.
		for (int s = 0; bossStart + s < flags.length; s++) {
			flags[bossStart + s] = starCount >= (s + 1) * 9;
		}
		if (starCount >= 9) {
			PakReader.bossHuntOpen = true;
		}
	}

	/**
	 * The scene's header: the map key, the gold the stage starts with and the lives of the base.
	 */
	static void loadHeader(short[] header) {
		mapKey = ExprEvaluator.formatString(header[0], SceneLoader.sceneTexts);
		startGold = ExprEvaluator.resolveValue(header[1], SceneLoader.sceneTexts, SceneLoader.sceneInts);
		maxLives = ExprEvaluator.resolveValue(header[2], SceneLoader.sceneTexts, SceneLoader.sceneInts);
	}

	/**
	 * The scene's named rows, [name, row]: each "path" row lists the pixel points x0, y0, x1, y1 ...
	 * of one path, and each "object" row {object id, column, row, columns, rows} places an
	 * obstacle on the map.
	 */
	static void loadPathsAndObjects(short[][] rows) {
		ArrayList<short[][]> paths = new ArrayList<short[][]>();
		ArrayList<short[]> objects = new ArrayList<short[]>();
		for (int i = 0; i < rows.length; i++) {
			String name = ExprEvaluator.formatString(rows[i][0], SceneLoader.sceneTexts);
			short[] row = ExprEvaluator.getRow(rows[i][1], SceneLoader.sceneTable);
			if (name.equals("path")) {
				// Each pair of values is one point; an odd last value is dropped.
				short[][] points = new short[row.length / 2][];
				for (int p = 0; p < points.length; p++) {
					points[p] = new short[] { row[2 * p], row[2 * p + 1] };
				}
				paths.add(points);
			} else if (name.equals("object")) {
				objects.add(row);
			}
		}
		pathTable = paths.toArray(new short[paths.size()][][]);
		Layout.objectRows = objects.toArray(new short[objects.size()][]);
	}

	static void clearState() {
		gameActive = false;
		enemies = null;
		enemyOrder = null;
		units = null;
		towers = null;
		pathTable = null;
		groupTable = null;
		selection = null;
		// Cleared, not nulled: the lists are made once in the constructor and reused by every
		// stage.
		bullets.clear();
		cardList.clear();
		selectedTarget = -1;
		selectState = 0;
		selectedTowerIndex = -1;
		gridActive = false;
		cardReady = false;
		shopOpen = false;
		finished = false;
		endPending = false;
		wavesRunning = false;
		hasTarget = false;
		overlayVisible = false;
		alertActive = false;
		alertTimer = 0;
		guideVisible = false;
		hintActive = false;
		promptShown = false;
		lockEnabled = false;
		pauseActive = false;
		markerPos = null;
		confirmPending = false;
		choiceShown = false;
		waitRunners.clear();
		waitKeys.clear();
		Layout.objectRows = null;
	}

	/**
	 * Builds the stage from its definition: the map and its tiles, the towers open on this stage,
	 * the obstacles, an empty tower table and the camera at the map's corner. Script command 67
	 * runs it again for a new part of the stage.
	 */
	static void prepareStage() {
		try {
			Layout.loadMap(mapKey);
			Renderer.loadImageGroups(Layout.layerNames);
			GameScene.mapView.mapPixelW = Layout.pixelWidth;
			GameScene.mapView.mapPixelH = Layout.pixelHeight;
			Layout.collectNames();
			Renderer.loadGroup(8);
			Renderer.loadGroup(28);
			Renderer.loadGroup(2);
		} catch (IOException e) {
			// A failed load is only printed; the stage is still built from what Layout holds.
			e.printStackTrace();
		}
		GameScene.updateHighlights();
		Layout.offsetX = 0;
		Layout.offsetY = 0;
		// One slot per map cell, so allocTower can only fail once every cell holds a tower.
		towers = new Tower[Layout.mapColumns * Layout.mapRows];
		short[][] objects = Layout.objectRows == null ? new short[0][] : Layout.objectRows;
		units = new Unit[objects.length];
		for (int i = 0; i < objects.length; i++) {
			Unit template = GameScene.obstacleTypes[objects[i][0]];
			Unit u = units[i] = new Unit();
			u.slotIndex = i;
			u.width = (short) (objects[i][3] * Layout.tileWidth);
			u.height = (short) (objects[i][4] * Layout.tileHeight);
			u.originX = (short) (objects[i][1] * Layout.tileWidth);
			// originY is the obstacle's bottom edge and screenX/Y its centre. Example: column 3,
			// row 2, 2 by 1 tiles of 40 px give originX 120, originY 120 and centre (160, 100).
			u.originY = (short) (objects[i][2] * Layout.tileHeight + u.height);
			u.screenX = u.originX + u.width / 2;
			u.screenY = u.originY - u.height / 2;
			u.hitRadius = Math.min(u.width, u.height) / 2;
			int pair = Layout.indexOfPair(objects[i][0]);
			u.tileType = pair < 0 ? 0 : Layout.idPairs[pair][1];
			u.health = u.maxHealth = template.health;
			u.reward = template.reward;
			u.dropTable = template.dropTable;
			u.dropChance = template.dropChance;
			// Depth from the bottom edge, so lower obstacles draw over higher ones. This is the
			// same 1000 base as the towers' moveY + 1000.
			u.layer = u.originY + 1000;
			u.active = true;
		}
	}

	static void finishLoad() {
		MenuState.loadButtons(new short[] { 38, 29, 30, 28, 31, 37 });
		speedLevel = 1;
		gameActive = true;
	}

	static void resetScore() {
		score = startGold;
		lives = maxLives;
		bonusTotal = 0;
		defeatedCount = 0;
		obstaclesCleared = false;
		finished = false;
		endPending = false;
		enabled = true;
		GameScene.paused = false;
	}

	/** The retry of a stage starts it as new. */
	static void prepareRank() {
		resetScore();
	}

	static void update() {
		if (!gameActive) {
			return;
		}
		frameDelta = tickScale = speedLevel;
		gameSpeed = speedLevel == 2 ? 3 : 1;
		// A pause with no dialog left on screen has nothing to close it, so play resumes.
		if (GameScene.paused && !GameContext.hasSystemEvent()) {
			resume();
		}
		updateScriptState();
		GameScene.shakeTick();
		if (SceneLoader.activeIndices != null && !GameScene.paused) {
			SceneLoader.updateScene();
		}
		if (!isBusy()) {
			spawnEnemies();
			sortEnemies();
			if (enemies != null) {
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].update();
				}
			}
			updateTowers();
			// Iterates a copy because shots can add or remove bullets while updating.
			ArrayList<Bullet> shots = new ArrayList<Bullet>(bullets);
			for (int i = 0; i < shots.size(); i++) {
				shots.get(i).update();
			}
			for (int i = 0; i < units.length; i++) {
				units[i].update();
			}
			// Backwards, so remove(i) does not skip the next card. A card not picked up goes after
			// 200 of its elapsed ticks.
			for (int i = cardList.size() - 1; i >= 0; i--) {
				CardMover card = (CardMover) cardList.get(i);
				card.update();
				if (card.done || (!card.pickedUp && card.elapsed > 200)) {
					cardList.remove(i);
				}
			}
			// finished stops endStage from running again on the following frames.
			if (enemies != null && wave >= groupTable.length && enemiesOut <= 0 && !finished) {
				endStage();
			}
		}
		// Copied every frame, busy or not, so GameScene always shows the current gold.
		GameScene.money = score;
	}

	/** Timers of the script overlays, the camera pan, and the waits that have come to an end. */
	private static void updateScriptState() {
		if (GameContext.getSystemEvent() == 28) {
			cardDialogFrames++;
		}
		if (hudFlash > 0) {
			hudFlash--;
		}
		if (hintActive && ++hintTimer > 72) {
			hintActive = false;
		}
		// overlayDuration counts down by the frame time. A duration of 0 or less keeps the overlay
		// until a script clears it.
		if (overlayVisible && overlayDuration > 0 && (overlayDuration -= GameThread.frameTime) <= 0) {
			overlayVisible = false;
		}
		if (alertTimer > 0 && --alertTimer == 0) {
			alertActive = false;
		}
		if (pauseActive && --pauseFrames <= 0) {
			pauseActive = false;
		}
		// Rebuilt each frame until event 4 is accepted; after that the check is false.
		if (choiceShown && GameContext.getSystemEvent() != 4) {
			GameContext.menuItems = new String[] { String.valueOf(choiceValues[0]), String.valueOf(choiceValues[1]),
					String.valueOf(choiceValues[2]) };
			GameContext.menuFooter = "null";
			GameContext.menuSelection = 0;
			// The choice box lets its taps through to handleStageTouch, which reads the row.
			if (GameContext.setSystemEvent((byte) 4, true)) {
				GameContext.eventConsumed = true;
			}
		}
		if (hasTarget) {
			// The camera centres on the target within a 480 by 320 view clamped to the map. It
			// moves up to 16 px per axis each frame. hasTarget stays set until the view arrives.
			int x = Renderer.clampInt(targetX - 240, 0, Math.max(0, Layout.pixelWidth - 480));
			int y = Renderer.clampInt(targetY - 160, 0, Math.max(0, Layout.pixelHeight - 320));
			Layout.offsetX = Renderer.stepTowardInt(Layout.offsetX, x, 16);
			Layout.offsetY = Renderer.stepTowardInt(Layout.offsetY, y, 16);
			hasTarget = Layout.offsetX != x || Layout.offsetY != y;
		}
		// Waits end only when no pan, prompt, confirm, choice, pause, alert or dialog is left.
		// They end in the order they were queued; runners and keys are removed in pairs.
		if (!hasTarget && !promptShown && !confirmPending && !choiceShown && !pauseActive && alertTimer == 0
				&& !GameContext.hasSystemEvent()) {
			while (!waitRunners.isEmpty()) {
				waitRunners.remove(0).completeLeaf(waitKeys.remove(0));
			}
		}
	}

	/**
	 * Spawns the current wave one enemy at a time, each after the interval of its entry; the next
	 * wave starts a while after every enemy of this one is gone.
	 */
	private static void spawnEnemies() {
		if (enemies == null || !wavesRunning || wave >= groupTable.length) {
			return;
		}
		// spawnTimer counts down by frameDelta, so faster speeds spawn sooner. Example: a gap of
		// 12 at speed level 2 passes in 6 frames. It may go below zero; any value of 0 or less
		// lets the next enemy out.
		if (spawnTimer > 0) {
			spawnTimer -= frameDelta;
		} else if (spawnIndex < waveStart[wave + 1]) {
			Enemy e = enemies[spawnIndex];
			e.sprite.state = e.sprite.nextState = -2;
			e.pauseTimer = 0;
			e.updateSegmentDirection();
			enemiesOut++;
			spawnTimer = spawnGaps[spawnIndex++];
		} else if (enemiesOut <= 0) {
			wave++;
			spawnTimer = 36;
		}
	}

	/** Orders the enemies for targeting: the one furthest along its path comes first. */
	private static void sortEnemies() {
		if (enemies == null) {
			return;
		}
		// Insertion sort, descending by progress. enemyOrder keeps last frame's order, so it is
		// already nearly sorted and each pass moves few entries. Ties keep their order, so equal
		// enemies do not swap targets from frame to frame.
		for (int i = 1; i < enemyOrder.length; i++) {
			int e = enemyOrder[i];
			int k = i - 1;
			while (k >= 0 && progress(enemies[enemyOrder[k]]) < progress(enemies[e])) {
				enemyOrder[k + 1] = enemyOrder[k];
				k--;
			}
			enemyOrder[k + 1] = e;
		}
	}

	private static long progress(Enemy e) {
		// Packs the three fields into one key so a single comparison orders enemies: segmentCount
		// from bit 40, pathStep from bit 24, travelDistance below. Example: segment 2, step 3,
		// distance 100 gives 2·2^40 + 3·2^24 + 100. pathStep must stay below 2^16 and
		// travelDistance within 0..2^24-1. A negative distance sign-extends over the upper fields
		// and breaks the order.
		return (long) e.segmentCount << 40 | (long) e.pathStep << 24 | e.travelDistance;
	}

	/**
	 * Each tower finds its target, turns to it and plays its firing animation; the shot leaves as
	 * the animation ends. Towers of type 2 fire a fan of three.
	 */
	private static void updateTowers() {
		for (int i = 0; i < towers.length; i++) {
			Tower t = towers[i];
			if (t == null) {
				continue;
			}
			t.sprite.update();
			// Fires at the target locked before this frame's findTarget, on the frame the firing
			// animation ends.
			if (t.sprite.finished && t.lockedTarget != -1) {
				if (t.towerType == 2) {
					Bullet.spawnSpread(t, 3, 15);
				} else {
					Bullet.spawn(t);
				}
				SoundPlayer.playSound(t.soundId);
			}
			t.findTarget();
			if (t.lockedTarget != -1) {
				if (t.targetType == 1) {
					t.sprite.aimAt(units[t.lockedTarget].screenX, units[t.lockedTarget].screenY);
				} else {
					t.sprite.aimAt(enemies[t.lockedTarget].sprite.moveX, enemies[t.lockedTarget].sprite.moveY);
				}
				// Starts the animation only when the sprite's state is -1, so an animation under
				// way is not restarted.
				if (t.sprite.state == -1) {
					t.sprite.setState((byte) -3);
				}
			}
		}
	}

	/** Draws the stage; the queued parts are drawn by GameContext.render after this. */
	final void draw(Canvas canvas, Paint paint) {
		if (Layout.tileWidth > 0 && Layout.mapLayers != null) {
			// Draws only the tiles in the 480 by 320 view, clamped to the last column and row.
			GameScene.mapView.drawTiles(canvas, paint, Layout.offsetX / Layout.tileWidth,
					Layout.offsetY / Layout.tileHeight,
					Math.min(Layout.mapColumns - 1, (Layout.offsetX + 479) / Layout.tileWidth),
					Math.min(Layout.mapRows - 1, (Layout.offsetY + 319) / Layout.tileHeight));
		}
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				units[i].draw();
			}
			Unit.tickPending();
		}
		if (towers != null) {
			for (int i = 0; i < towers.length; i++) {
				if (towers[i] != null) {
					towers[i].sprite.drawUpgraded(towers[i].sprite.moveY + 1000);
					towers[i].animateUpgrade();
				}
			}
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].draw();
			}
		}
		ArrayList<Bullet> shots = new ArrayList<Bullet>(bullets);
		for (int i = 0; i < shots.size(); i++) {
			shots.get(i).draw();
		}
		ArrayList cards = new ArrayList(cardList);
		for (int i = 0; i < cards.size(); i++) {
			((CardMover) cards.get(i)).advance();
		}
		int x0 = Layout.offsetX;
		int y0 = Layout.offsetY;
		if (gridActive) {
			Renderer.drawRectFill(x0 + gridRect[0], y0 + gridRect[1], gridRect[2], gridRect[3] + 12, (byte) 0, 0xAA000000, 990);
			for (int i = 0; i < gridCells.length; i++) {
				int t = gridCells[i];
				int cx = x0 + gridRect[0] + i * gridCellSize + gridCellSize / 2;
				Renderer.drawIconSlot(cx, y0 + gridRect[1] + gridCellSize / 2, t * 40, 0, 0);
				Renderer.enqueueText(String.valueOf(GameScene.towerTypes[t].price), cx, y0 + gridRect[1] + gridCellSize + 10,
						(byte) 4, GameScene.towerTypes[t].price <= score ? 0xFFFFFF00 : 0xFF808080, 995, 12);
			}
		}
		drawHud(x0, y0);
		if (overlayVisible) {
			Renderer.drawRectFill(x0, y0, 480, 320, (byte) 0, overlayColor, 3500);
		}
		if (guideVisible) {
			Renderer.drawImageGrid(0, 23, guidePos[0], guidePos[1], 4, 1, GameContext.tickCount / 3 % 4, 0, (byte) 3, 6500);
		}
		if (markerPos != null) {
			Renderer.drawImageGrid(0, 23, markerPos[0], markerPos[1], 4, 1, GameContext.tickCount / 3 % 4, 0, (byte) 3, 6500);
		}
		if (hintActive) {
			Renderer.drawRectFill(hintValues[0], hintValues[1], hintValues[2], hintValues[3], (byte) 0, 0x66FFFF00, 6400);
		}
		if (alertTimer > 0) {
			Renderer.drawRectFill(x0, y0 + 130, 480, 60, (byte) 0, 0xAAAA0000, 6600);
			Renderer.enqueueText(alertText, x0 + 240, y0 + 160, (byte) 4, -1, 6610, 28);
		}
		if (promptShown) {
			int px = promptData != null && promptData.length > 1 ? promptData[0] : x0 + 240;
			int py = promptData != null && promptData.length > 1 ? promptData[1] : y0 + 240;
			Renderer.drawRectFill(px - 200, py - 20, 400, 40, (byte) 0, 0xDD202060, 6700);
			Renderer.enqueueText(promptText, px, py, (byte) 4, -1, 6710, 16);
		}
		if (confirmPending) {
			Renderer.enqueueText("TAP TO GO ON", x0 + 240, y0 + 260, (byte) 4, -1, 6710, 16);
		}
		drawDialog(x0, y0);
	}

	/** Lives, gold, wave, the shop and bonus buttons, the card bar and the HUD buttons. */
	private static void drawHud(int x0, int y0) {
		Renderer.drawRectFill(x0 + 44, y0, 392, 24, (byte) 0, 0x88000000, 5400);
		// For the 12 frames after refreshHud, the lives text alternates between white and red
		// every 2 frames.
		Renderer.enqueueText("LIVES " + lives, x0 + 50, y0 + 12, (byte) 13, hudFlash % 4 < 2 ? -1 : 0xFFFF0000, 5410, 16);
		Renderer.enqueueText("GOLD " + score, x0 + 160, y0 + 12, (byte) 13, 0xFFFFFF00, 5410, 16);
		int waves = groupTable == null ? 0 : groupTable.length;
		// Capped so the count reads waves/waves after the last wave ends instead of going past it.
		Renderer.enqueueText("WAVE " + Math.min(wave + 1, waves) + "/" + waves, x0 + 290, y0 + 12, (byte) 13, -1, 5410, 16);
		Renderer.drawRectFill(x0, y0, 40, 80, (byte) 0, 0xFF2E7D32, 5400);
		Renderer.enqueueText("SHOP", x0 + 20, y0 + 40, (byte) 4, -1, 5410, 12);
		Renderer.drawRectFill(x0, y0 + 270, 115, 50, (byte) 0, 0xFF6A1B9A, 5400);
		Renderer.enqueueText("BONUS " + bonusTotal, x0 + 57, y0 + 295, (byte) 4, -1, 5410, 14);
		for (int i = 0; i < SHOP_ITEMS; i++) {
			int x = x0 + 130 + i * 45;
			boolean chosen = cardReady && cardSlot == i;
			Renderer.drawRectFill(x + 2, y0 + 282, 41, 36, (byte) 0, chosen ? 0xFFFFA000 : 0xFF37474F, 5400);
			Renderer.enqueueText("C" + i + ":" + GameScene.cards[i].stock, x + 22, y0 + 300, (byte) 4, -1, 5410, 12);
		}
		MenuState.notifyButtons(5500);
	}

	/** The panel and slots of the system event this class raised, with the shop's items. */
	private static void drawDialog(int x0, int y0) {
		int d = dialogIndex(GameContext.getSystemEvent());
		if (d < 0) {
			return;
		}
		// Event 27 has one full-screen slot and draws no panel, only its title.
		if (DIALOG_EVENTS[d] != 27) {
			Renderer.drawRectFill(x0 + 60, y0 + 50, 360, 210, (byte) 0, 0xDD102030, 6000);
			Renderer.enqueueText(DIALOG_WORDS[d][0], x0 + 240, y0 + 75, (byte) 4, -1, 6010, 20);
		} else {
			Renderer.enqueueText(DIALOG_WORDS[d][0], x0 + 240, y0 + 30, (byte) 4, -1, 6010, 20);
		}
		if (DIALOG_EVENTS[d] == 18) {
			Renderer.enqueueText((GameScene.isGameRunning() ? "SCORE " : "STARS ") + scores[GameScene.stageIndex], x0 + 240, y0 + 150, (byte) 4, 0xFFFFFF00, 6010, 18);
		}
		if (shopOpen) {
			MenuState.updateScroll();
		}
		for (int i = 0; i < GameScene.buttons.length; i++) {
			GameSprite slot = GameScene.buttons[i];
			// Word 0 is the title, so slot i shows word i + 1. Empty words leave their slots to
			// drawShopItem.
			if (slot.width == 0 || i + 1 >= DIALOG_WORDS[d].length || DIALOG_WORDS[d][i + 1].length() == 0) {
				continue;
			}
			int color = slot.sizeLevel == 1 ? 0xFF1565C0 : 0xFF42A5F5;
			Renderer.drawRectFill(x0 + slot.posX, y0 + slot.posY, slot.width, slot.height, (byte) 0, color, 6020);
			Renderer.enqueueText(DIALOG_WORDS[d][i + 1], x0 + slot.centerX, y0 + slot.centerY, (byte) 4, -1, 6030, 16);
		}
	}

	private static int dialogIndex(int event) {
		for (int d = 0; d < DIALOG_EVENTS.length; d++) {
			if (DIALOG_EVENTS[d] == event) {
				return d;
			}
		}
		return -1;
	}

	/** Raises a system event and lays out its slots where MenuState hit-tests them. */
	private static void raise(int event) {
		// DIALOG_EVENTS, DIALOG_SLOTS and DIALOG_WORDS share one index. Slots are laid out only
		// when the event is accepted.
		if (GameContext.setSystemEvent((byte) event, true)) {
			int d = dialogIndex(event);
			for (int i = 0; d >= 0 && i < DIALOG_SLOTS[d].length; i++) {
				short[] r = DIALOG_SLOTS[d][i];
				GameScene.buttons[i].setup(i, r[0], r[1], r[2], r[3], 0);
			}
		}
	}

	/** Shop item i: its card, name and stock; the chosen one is framed. */
	static void drawShopItem(int i, int offsetX) {
		// three items show: the first in view at offset 0, the others 100 and 200 to its right
		if (i >= SHOP_ITEMS || offsetX < -50 || offsetX > 250) {
			return;
		}
		int x = Layout.offsetX + 140 + offsetX;
		int y = Layout.offsetY + 150;
		if (i == pageIndex) {
			Renderer.drawRectFill(x - 48, y - 48, 96, 96, (byte) 0, 0xFFFFA000, 6040);
		}
		Renderer.drawImageFrame(8, GameScene.cards[i].kind, x, y, (byte) 4, (byte) 0, 6050);
		Renderer.enqueueText(GameScene.cards[i].name + " x" + GameScene.cards[i].stock, x, y + 40, (byte) 4, -1, 6060, 12);
	}

	/** A tap on the map: a card waiting for its tower, a tower to select, or a free cell to build on. */
	static boolean tryPlaceAt(int x, int y) {
		if (lockEnabled || towers == null) {
			return false;
		}
		int mx = x + Layout.offsetX;
		int my = y + Layout.offsetY;
		int t = towerAt(mx, my);
		if (cardReady) {
			// A readied card is used up by the next map tap even if it misses. Stock drops only
			// when the tapped tower has a next type.
			cardReady = false;
			if (t != -1 && towers[t].nextType != -1) {
				MenuState.refreshUpgradeTower(t);
				GameScene.cards[cardSlot].stock--;
			}
			return true;
		}
		if (t != -1) {
			Tower tower = towers[t];
			selectedTowerIndex = t;
			tower.upgrading = true;
			tower.offsetX = -30;
			tower.offsetY = -30;
			tower.iconOffsetX = 30;
			tower.iconOffsetY = -30;
			tower.sellIcon = 0;
			tower.sellPrice = (short) (tower.price / 2);
			tower.upgradePrice = tower.nextType == -1 ? 0 : GameScene.towerTypes[tower.nextType].price;
			return true;
		}
		if (!canBuildAt(mx, my)) {
			return false;
		}
		int n = 0;
		int[] cells = new int[GameScene.buildableTowers.length];
		for (int i = 0; i < GameScene.buildableTowers.length; i++) {
			if (GameScene.buildableTowers[i] == 1) {
				cells[n++] = i;
			}
		}
		gridCells = new int[n];
		System.arraycopy(cells, 0, gridCells, 0, n);
		gridColumns = n;
		buildX = Layout.alignToTile(mx);
		buildY = Layout.alignToTileY(my);
		int top = buildY - Layout.offsetY - Layout.tileHeight / 2;
		// Centres the grid on the cell and keeps it inside the 480 px width.
		gridRect[0] = Renderer.clampInt(buildX - Layout.offsetX - n * gridCellSize / 2, 0, 480 - n * gridCellSize);
		// The grid goes above the cell when there is room for it and 16 px of labels, else below.
		// Example: top 100 with 40 px cells is at least 56, so the grid starts at 44.
		gridRect[1] = top >= gridCellSize + 16 ? top - gridCellSize - 16 : top + Layout.tileHeight + 4;
		gridRect[2] = n * gridCellSize;
		gridRect[3] = gridCellSize;
		gridActive = true;
		return true;
	}

	/** Inside the map, not on a path, not under an obstacle or a tower. */
	private static boolean canBuildAt(int mx, int my) {
		if (mx < 0 || my < 0 || mx >= Layout.pixelWidth || my >= Layout.pixelHeight || findSlot(mx, my) != -1
				|| towerAt(mx, my) != -1) {
			return false;
		}
		int cx = Layout.alignToTile(mx);
		int cy = Layout.alignToTileY(my);
		for (int p = 0; p < pathTable.length; p++) {
			for (int i = 0; i + 1 < pathTable[p].length; i++) {
				short[] a = pathTable[p][i];
				short[] b = pathTable[p][i + 1];
				// A cell is blocked when its centre lies within half a tile of a segment's
				// bounding box. A diagonal segment therefore blocks its whole box.
				if (cx > Math.min(a[0], b[0]) - Layout.tileWidth / 2 && cx < Math.max(a[0], b[0]) + Layout.tileWidth / 2
						&& cy > Math.min(a[1], b[1]) - Layout.tileHeight / 2
						&& cy < Math.max(a[1], b[1]) + Layout.tileHeight / 2) {
					return false;
				}
			}
		}
		return true;
	}

	private static int towerAt(int mx, int my) {
		for (int i = 0; towers != null && i < towers.length; i++) {
			if (towers[i] != null && Layout.alignToTile(mx) == towers[i].sprite.moveX
					&& Layout.alignToTileY(my) == towers[i].sprite.moveY) {
				return i;
			}
		}
		return -1;
	}

	/** A release on the build grid builds the chosen tower when the gold covers its price. */
	static void handleGridTouch(int x, int y) {
		if (MenuState.canPlaceTower(x, y)) {
			int i = allocTower();
			if (i != -1) {
				placeTower(i, hoverType, buildX, buildY);
				// Gold is taken here and not in placeTower, so scripted placements are free.
				score -= GameScene.towerTypes[hoverType].price;
				EffectQueue.addEffect(buildX, buildY, 18, 2000);
				SoundPlayer.playSound(R.raw.droptower);
			}
			// The grid closes even when every tower slot is full and nothing was built.
			gridActive = false;
		}
	}

	static int allocTower() {
		for (int i = 0; towers != null && i < towers.length; i++) {
			if (towers[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/** Puts a tower built from template tpl on the cell holding (x, y); no gold is taken here. */
	static void placeTower(int idx, int tpl, int x, int y) {
		if (idx < 0) {
			return;
		}
		Tower t = new Tower(idx);
		t.copyFrom(GameScene.towerTypes[tpl]);
		t.entityIndex = idx;
		t.launch(Layout.alignToTile(x), Layout.alignToTileY(y));
		towers[idx] = t;
	}

	/** Rebuilds slot i from template tpl where the old tower stood. */
	static void replaceTower(int i, int tpl, int x, int y) {
		placeTower(i, tpl, towers[i].sprite.moveX, towers[i].sprite.moveY);
	}

	static void sellTower(int i) {
		// Integer half: a price of 75 returns 37.
		score += towers[i].price / 2;
		EffectQueue.addEffect(towers[i].sprite.moveX, towers[i].sprite.moveY, 27, 2000);
		towers[i] = null;
		SoundPlayer.playSound(R.raw.button);
	}

	static void clearSelection() {
		if (towers != null && selectedTowerIndex >= 0 && towers[selectedTowerIndex] != null) {
			towers[selectedTowerIndex].upgrading = false;
		}
		gridActive = false;
		selectedTowerIndex = -1;
	}

	/** A tap on an enemy or an obstacle makes it every tower's first target; a second tap frees it. */
	static void selectTargetAt(int x, int y) {
		int mx = x + Layout.offsetX;
		int my = y + Layout.offsetY;
		int kind = 0;
		int index = -1;
		// Enemies are checked before obstacles and the first hit wins. The hit circle has radius
		// 20 around a point 10 px above the enemy's feet.
		for (int i = 0; enemies != null && i < enemies.length && index == -1; i++) {
			if (enemies[i].sprite.visible && !enemies[i].isDefeated()
					&& Renderer.isInCircle(mx, my, enemies[i].sprite.moveX, enemies[i].sprite.moveY - 10, 20)) {
				kind = 1;
				index = i;
			}
		}
		if (index == -1 && (index = findSlot(mx, my)) != -1) {
			kind = 2;
		}
		// Tapping the current target again, or empty ground, clears the selection.
		if (index == -1 || (kind == selectState && index == selectedTarget)) {
			selectState = 0;
			selectedTarget = -1;
		} else {
			selectState = kind;
			selectedTarget = index;
		}
	}

	static boolean hasSelectedEnemy() {
		return selectState == 1 && enemies != null && selectedTarget >= 0 && selectedTarget < enemies.length;
	}

	static boolean hasSelectedObstacle() {
		return selectState == 2 && units != null && selectedTarget >= 0 && selectedTarget < units.length;
	}

	/** The live obstacle covering the map point, or -1. */
	static int findSlot(int x, int y) {
		for (int i = 0; units != null && i < units.length; i++) {
			Unit u = units[i];
			if (u.active && x >= u.originX && x < u.originX + u.width && y >= u.originY - u.height && y < u.originY) {
				return i;
			}
		}
		return -1;
	}

	static void removeUnit(int i) {
		units[i].active = false;
		units[i].health = 0;
		// Drops the selection so no tower keeps aiming at a removed obstacle.
		if (selectState == 2 && selectedTarget == i) {
			selectState = 0;
			selectedTarget = -1;
		}
	}

	static void onAllDefeated() {
		obstaclesCleared = true;
	}

	static void refreshHud() {
		hudFlash = 12;
	}

	/** An enemy of this type that walked out hidden leaves the wave. */
	static void onEnemyEscaped(int typeId) {
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			// Only the first hidden enemy of this type still in state -2 is taken out, one per
			// call.
			if (enemies[i].typeId == typeId && !enemies[i].sprite.visible && enemies[i].sprite.state == -2) {
				enemies[i].sprite.state = enemies[i].sprite.nextState = 13;
				enemiesOut--;
				return;
			}
		}
	}

	static void addMover(CardMover mover) {
		cardList.add(mover);
	}

	/** Lives are gone: the stage stops and the defeat dialog offers a retry or the way back. */
	static void gameOver() {
		finished = true;
		wavesRunning = false;
		clearSelection();
		raise(19);
	}

	/**
	 * The stage is won. Its best result is kept (stars from the lives left, or the gold for a boss
	 * stage), the next stage and chapter open, and the record is saved. The last adventure stage
	 * goes on to the ending; any other shows the victory dialog.
	 */
	static void endStage() {
		finished = true;
		wavesRunning = false;
		clearSelection();
		int id = GameScene.stageIndex;
		// A boss stage keeps the gold. Otherwise stars come from lives left. Example, maxLives 20:
		// 20 gives 3, 10 to 19 give 2, fewer give 1.
		int result = GameScene.isGameRunning() ? score
				: lives >= maxLives ? 3 : lives * 2 >= maxLives ? 2 : 1;
		// Only a better result replaces the stored one, so a replay never lowers a record.
		scores[id] = Math.max(scores[id], result);
		cleared[id] |= obstaclesCleared;
		boolean last = false;
		if (!GameScene.isGameRunning()) {
			// The stage after this one opens unless it lies in chapter 4 or later, or past the
			// table's end. In those cases this was the last stage and the ending shows instead of
			// the victory dialog.
			int chapter = GameScene.findStageIndex(id + 1);
			last = chapter >= 4 || id + 1 >= flags.length;
			if (!last) {
				flags[id + 1] = true;
				GameScene.visited[chapter] = true;
			}
		}
		// Recounted after this stage's score is stored so the boss flags include it, then saved
		// with the new flags.
		countStars();
		SaveStorage.saveRecord();
		if (last) {
			GameScene.showMessage();
		} else {
			raise(18);
		}
	}

	static void pauseGame() {
		GameScene.paused = true;
	}

	static void resume() {
		GameScene.paused = false;
	}

	/** The world stands still while paused, stopped by the player, in a dialog or a text, or ended. */
	static boolean isBusy() {
		return GameScene.paused || !enabled || finished || GameContext.hasSystemEvent() || GameContext.hasTextLines()
				|| promptShown || confirmPending || choiceShown || Unit.hasPendingDrop();
	}

	static boolean isPaused() {
		return isBusy();
	}

	static boolean isEnabled() {
		return enabled;
	}

	static void enable() {
		enabled = true;
	}

	static void disable() {
		enabled = false;
	}

	/** The pause menu. */
	static void showPauseMenu() {
		raise(11);
	}

	static void onBack() {
		if (GameContext.state == 39 && !GameContext.hasSystemEvent()) {
			showPauseMenu();
		}
	}

	/** Back to play from a dialog. */
	static void showMenu() {
		resume();
	}

	/** The in-battle shop: five cards, three in view, each bought through its pay point. */
	static void open() {
		shopOpen = true;
		pageIndex = -1;
		MenuState.resetScrollTrack(4, SHOP_ITEMS, 100, 40);
		raise(23);
	}

	static boolean isOpen() {
		return shopOpen;
	}

	static void closeShop() {
		shopOpen = false;
		MenuState.clearScrollTrack();
		GameContext.resetState();
		showMenu();
	}

	/** The shop's back slot. */
	static void nextPage() {
		closeShop();
	}

	/** Buys the chosen shop item. */
	static void saveOptions() {
		if (pageIndex < SHOP_ITEMS) {
			SaveData.startPurchase(pageIndex + 1);
		}
	}

	/** Pay point 0 was granted: the base is whole again and the stage goes on. */
	static void resetShop() {
		lives = maxLives;
		finished = false;
		wavesRunning = true;
		GameContext.resetState();
		showMenu();
	}

	/** After a defeat, pay point 0 is offered to go on. */
	static void showMainMenu() {
		raise(26);
	}

	static void onPurchased() {
		showMainMenu();
	}

	static void openPanel() {
		GameContext.resetState();
		open();
	}

	static void closePanel() {
		GameContext.resetState();
		showMenu();
	}

	/** A guided tap: the dialog closes and the tap goes to the map. */
	static void selectAt(int x, int y) {
		GameContext.resetState();
		showMenu();
		tryPlaceAt(x, y);
	}

	/** Shows the name and description of the tower tapped. */
	static void showTowerInfo(int x, int y) {
		GameContext.resetState();
		showMenu();
		int t = towerAt(x + Layout.offsetX, y + Layout.offsetY);
		if (t != -1) {
			GameContext.showTextLines(new String[] { towers[t].label, towers[t].description });
		}
	}

	/** A tap on a card bar slot readies that card; the next tap on a tower upgrades it to the top. */
	static void readyCard(int slot) {
		if (slot >= 0 && slot < SHOP_ITEMS && GameScene.cards[slot].stock > 0) {
			cardSlot = slot;
			cardReady = true;
		}
	}

	/**
	 * Taps the stage takes before its buttons: closing a prompt, answering a confirm or a choice,
	 * and picking up a dropped card.
	 */
	static boolean handleStageTouch(int x, int y) {
		if (promptShown || confirmPending) {
			promptShown = false;
			confirmPending = false;
			return true;
		}
		if (choiceShown && GameContext.getSystemEvent() == 4) {
			// The choice box sits centred in the 320 px height with 2 px padding above its first
			// row. Example: 3 rows of 20 give boxH 64 and top 128, so y 170 picks row (170 - 128 -
			// 2) / 20 = 2. The result is clamped to a valid row.
			int boxH = GameContext.menuItems.length * GameContext.lineHeight + 4;
			GameContext.menuSelection = Renderer.clampInt((y - (320 - boxH) / 2 - 2) / GameContext.lineHeight, 0,
					GameContext.menuItems.length - 1);
			choiceShown = false;
			GameContext.resetState();
			return true;
		}
		for (int i = 0; i < cardList.size(); i++) {
			CardMover card = (CardMover) cardList.get(i);
			// A card's hit circle has radius 24, centred 18 px above the card.
			if (!card.pickedUp && Renderer.isInCircle(x + Layout.offsetX, y + Layout.offsetY, card.sprite.moveX,
					card.sprite.moveY - 18, 24)) {
				card.computeTarget();
				return true;
			}
		}
		return false;
	}

	/** A script step waits here until what it started is over; with no stage running it goes on at once. */
	static void waitFor(ScriptRunner runner, short key) {
		if (!gameActive) {
			runner.completeLeaf(key);
		} else {
			// waitRunners and waitKeys are parallel lists and must always grow and shrink
			// together.
			waitRunners.add(runner);
			waitKeys.add(key);
		}
	}

	static void onFlagChanged() {
		SaveStorage.saveRecord();
	}

	static void setGroup(int group, short[] row) {
		// Four values per entry; leftover values are dropped. groupTable must already be sized
		// past group.
		short[][] entries = new short[row.length / 4][];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new short[] { row[4 * i], row[4 * i + 1], row[4 * i + 2], row[4 * i + 3] };
		}
		groupTable[group] = entries;
	}

	static void updateGroup(int group, short[] row) {
		setGroup(group, row);
	}

	/** Entry e of a group is given another enemy type. */
	static void setEntry(int group, int entry, int type) {
		groupTable[group][entry][0] = (short) type;
	}

	/** The wave the spawning starts from. */
	static void setSelection(short[] waves) {
		selection = waves;
	}

	/** Makes every enemy of every wave, waiting at the start of its path. */
	static void rebuildGroups() {
		int total = 0;
		for (int g = 0; g < groupTable.length; g++) {
			// A null group counts as a wave with no enemies.
			for (int i = 0; groupTable[g] != null && i < groupTable[g].length; i++) {
				total += groupTable[g][i][1];
			}
		}
		enemies = new Enemy[total];
		enemyOrder = new int[total];
		spawnGaps = new int[total];
		// One entry more than there are waves, so waveStart[g + 1] always marks the end of wave g,
		// even for the last wave. Example: counts 3 and 2 give {0, 3, 5}.
		waveStart = new int[groupTable.length + 1];
		int n = 0;
		for (int g = 0; g < groupTable.length; g++) {
			waveStart[g] = n;
			for (int i = 0; groupTable[g] != null && i < groupTable[g].length; i++) {
				short[] entry = groupTable[g][i];
				for (int k = 0; k < entry[1]; k++, n++) {
					enemies[n] = makeEnemy(n, entry[0], entry[2]);
					spawnGaps[n] = entry[3];
					// enemyOrder starts as the identity; sortEnemies reorders it from here.
					enemyOrder[n] = n;
				}
			}
		}
		waveStart[groupTable.length] = n;
	}

	/** Columns of enemyTD: health, speed, gold, lives taken, defence, sprite, flying, boss. */
	private static Enemy makeEnemy(int index, int type, int path) {
		int[] stats = PakReader.enemyStats[type];
		Enemy e = new Enemy();
		e.index = index;
		e.typeId = type;
		e.slotIndex = index;
		e.health = e.maxHealth = stats[0];
		e.speed = (short) stats[1];
		e.scoreReward = (short) stats[2];
		e.damage = (short) stats[3];
		e.defense = (short) stats[4];
		e.isFlying = stats[6] != 0;
		e.isBoss = stats[7] != 0;
		e.pathIndex = (byte) path;
		// -1 with state -1 marks an enemy that has not spawned yet. spawnEnemies sets state -2 and
		// pauseTimer 0 when it lets it out.
		e.pauseTimer = -1;
		e.sprite = new TowerSprite((short) stats[5]);
		e.sprite.moveX = pathTable[path][0][0];
		e.sprite.moveY = pathTable[path][0][1];
		e.sprite.state = e.sprite.nextState = -1;
		e.sprite.facing = 2;
		return e;
	}

	static void initGroups() {
		// Only the first entry of selection is read. wave and spawnIndex must point into the
		// tables rebuildGroups just built.
		wave = selection[0];
		spawnIndex = waveStart[wave];
		spawnTimer = 36;
		enemiesOut = 0;
	}

	/** A new part of the stage begins: shots, cards and selections of the old part are gone. */
	static void enterStage() {
		bullets.clear();
		cardList.clear();
		clearSelection();
		selectedTarget = -1;
		selectState = 0;
		wavesRunning = false;
	}

	static void showStage() {
		wavesRunning = true;
	}

	static void closeStage() {
		wavesRunning = false;
	}

	static void raiseAlert() {
		alertText = "ALERT";
		alertTimer = 36;
	}

	static void raiseWarning() {
		alertText = "WARNING";
		alertTimer = 36;
	}

	static void raiseCrisis() {
		alertText = "BOSS";
		alertTimer = 36;
	}

	static void setMode(int m) {
		mode = m;
	}

	/** A dialog raised by a script; the choice of script command 108 uses event 4, drawn by GameContext. */
	static void showDialog(int event, int arg) {
		raise(event);
	}

	static boolean isKeyDown(int k) {
		return GameScene.keysPressed[k];
	}

	/**
	 * Kind 0 is the first card of the tutorial: it drops where the enemy fell and its dialog asks
	 * the player to take it. Kind 1 only marks the spot.
	 */
	static void playTapEffect(int x, int y, byte kind) {
		if (kind == 0) {
			CardMover card = new CardMover((short) 0);
			card.placeAt(x, y);
			card.startAnimation();
			addMover(card);
			cardIndex = cardList.size() - 1;
			cardDialogFrames = 0;
			raise(28);
		} else {
			EffectQueue.addEffect(x, y, 27, 2000);
		}
	}

	/** Ends the tutorial step on screen. */
	static void closeDialog() {
		promptShown = false;
		confirmPending = false;
	}
}
