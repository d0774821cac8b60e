/*
 * Holds the static scene state shared across the game: the chosen mode, stage group and stage, the
 * stage count of each group, the Renderer groups each screen needs, and the screen flash and
 * shake. Menu screens come in enter and leave pairs that load and unload Renderer groups and menu
 * buttons. startGame, restartGame and restartRankGame set the key flags, load the scene for
 * stageIndex, spin until SceneLoader reports ready and only then call ShopState.finishLoad. A
 * global stage number is stageOffset plus the lengths of the earlier groups plus the index inside
 * the group.
 */
package com.alnebex.game;

import android.graphics.Color;

import java.io.IOException;
import java.util.Timer;

public final class GameScene {
	GameContext context;
	static Timer timer;
	static byte targetState;

	/**
	 * Ten key flags, all set true whenever a stage starts or restarts.
	 */
	static boolean[] keysPressed = new boolean[10];
	public static GameScene instance;

	/**
	 * Registers this instance as the singleton, then creates the map view and the game view, which
	 * receives this scene.
	 */
	public GameScene() {
		instance = this;
		context = GameContext.instance;
		mapView = new Layout();
		gameView = new ShopState(this);
	}

	/**
	 * 0 when entered from stage select and 1 from challenge select; selectedIndex is the stage
	 * group and stageIndex the global stage number.
	 */
	static int gameMode = 0;
	static int selectedIndex = 0;
	static int stageIndex = 0;
	static int stageOffset = 0;

	public static boolean started = false;
	/**
	 * Starts at 9999, but loadStage sets it to 0.
	 */
	public static int money = 9999;
	static byte flashCount = 0;

	static int flashColor = Color.BLACK;
	static int shakeAmount = 2;

	public static Layout mapView;
	public static ShopState gameView;

	static CardMover[] cards;
	static Bullet[] bulletTypes;
	static Tower[] towerTypes;
	static Unit[] obstacleTypes;
	static GameSprite[] buttons;

	static short[][] levelData;
	static short[] stageLengths;
	static short[] buildableTowers;
	static boolean[] visited;

	static boolean paused;
	static int shakeTime;
	public static boolean restartFlag = false;
	static boolean actionDone;

	static boolean isIdle() {
		return gameMode == 0;
	}

	static boolean isGameRunning() {
		return gameMode == 1;
	}

	/**
	 * Each requested flash takes two ticks, one drawn and one not; colorIndex picks one of six
	 * colors, 0 to 5.
	 */
	static void setFlash(int count, int colorIndex) {
		flashCount = (byte) (count * 2);
		int[] colors = new int[] { Color.WHITE, Color.RED, Color.BLUE, Color.YELLOW, Color.GREEN, Color.BLACK };
		flashColor = colors[colorIndex];
	}

	/**
	 * Counts down and fills the screen on odd counts: setFlash(3, 1) gives 6, and red is drawn at
	 * 5, 3 and 1. A negative count is never decremented.
	 */
	static void flashTick() {
		if (flashCount != 0) {
			if (flashCount > 0) {
				--flashCount;
			}

			if (flashCount % 2 != 0) {
				Renderer.drawRectFill(Layout.offsetX, Layout.offsetY, Layout.screenWidth, Layout.screenHeight,
						(byte) 0, flashColor, 4000);
			}
		}
	}

	// Shakes the view vertically, clamped to the map bounds
	static void shakeTick() {
		if (shakeTime != 0) {
			if (shakeTime > 0) {
				--shakeTime;
			}

			// Each tick adds shakeAmount on even frames and subtracts it on odd ones, so offsetY
			// 100 becomes 102 and then 100 again. A negative shakeTime keeps shaking until it is
			// changed.
			short shakeY = (short) ((GMIDlet.frameTick % 2 == 0 ? shakeAmount : -shakeAmount) + Layout.offsetY);
			shakeY = (short) Math.max(shakeY, -shakeAmount);
			shakeY = (short) Math.min(shakeY,
					Layout.mapRows * Layout.tileHeight - Layout.screenHeight + shakeAmount);
			Layout.offsetY = shakeY;
		}
	}

	/**
	 * Marks which tower types can be built in the current stage from PakReader.unlockTowerValues;
	 * past the end of that table the list holds a single 0, so only tower type 0 is buildable.
	 * Each id must be below towerTypes.length.
	 */
	static void updateHighlights() {
		short[] ids;
		if (stageIndex >= PakReader.unlockTowerValues.length) {
			ids = new short[1];
		} else {
			ids = PakReader.unlockTowerValues[stageIndex];
		}

		buildableTowers = new short[towerTypes.length];
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				buildableTowers[ids[i]] = 1;
			}
		}
	}

	static void fillScreenBlack() {
		Renderer.drawRectFill(Layout.offsetX, Layout.offsetY - 20, Layout.screenWidth, Layout.screenHeight + 40,
				(byte) 0, Color.BLACK, 0);
	}

	/**
	 * Maps a global stage number to its group by subtracting group lengths: with stageOffset 2 and
	 * lengths {5, 5, 5}, stage 9 leaves 7, then 2, then -3, so the result is group 1. A number
	 * past every group returns stageLengths.length.
	 */
	static int findStageIndex(int targetOffset) {
		int remaining = targetOffset - stageOffset;
		int i = 0;

		while (true) {
			if (i >= stageLengths.length) {
				return i;
			}

			remaining -= stageLengths[i];
			if (remaining < 0) {
				break;
			}

			++i;
		}
		return i;
	}

	/**
	 * Returns 0 before loadStage has set stageLengths.
	 */
	static int getGroupLength() {
		return (stageLengths == null) ? 0 : stageLengths[selectedIndex];
	}

	/**
	 * The inverse of findStageIndex: group 1 with inner index 2, stageOffset 2 and lengths {5, 5,
	 * 5} gives 2 + 2 + 5 = 9.
	 */
	static int stageStartOffset(int stageArrayIndex, int innerOffset) {
		int startOffset = 0;

		for (int k = 0; k < stageArrayIndex; k++) {
			startOffset += stageLengths[k];
		}

		return stageOffset + innerOffset + startOffset;
	}

	/**
	 * Mode 0 subtracts the groups before selectedIndex, and mode 1 subtracts every group but the
	 * last. With stageOffset 2, lengths {5, 5, 5}, mode 0, group 1 and stage 9, the result is 2.
	 */
	static int getIndexInGroup() {
		int remaining = stageIndex - stageOffset;

		if (isIdle()) {
			for (int j = 0; j < selectedIndex; ++j) {
				remaining -= stageLengths[j];
			}
		}

		if (isGameRunning()) {
			for (int l = 0; l < stageLengths.length - 1; ++l) {
				remaining -= stageLengths[l];
			}
		}
		return remaining;
	}

	/**
	 * Uses the frames of direction 0 when dirIdx has none, and returns 0 when the motion has no
	 * data.
	 */
	public static int getMotionLength(short motion, byte dirIdx) {
		if (PakReader.motionData[motion] == null) {
			return 0;
		} else if (PakReader.motionData[motion][dirIdx] != null) {
			return PakReader.motionData[motion][dirIdx].length;
		} else {
			return PakReader.motionData[motion][0].length;
		}
	}

	/**
	 * Same fallback as getMotionLength: a missing direction is retried as direction 0 before the
	 * key value is read for the frame.
	 */
	public static byte getMotionFrameValue(short motion, byte dirIdx, byte keyIndex, int frame) {
		byte value = 0;
		byte d = dirIdx;

		while (PakReader.motionData[motion] != null) {
			if (PakReader.motionData[motion][d] != null) {
				value = (byte) (Renderer.getMotionValue(PakReader.motionData[motion][d][frame], keyIndex));
				break;
			} else {
				d = 0;
			}
		}
		return value;
	}

	/**
	 * Enters state 61 with its loading frame reset and the menu buttons cleared; mode is stored as
	 * loadingAction for that state to act on.
	 */
	public static void resetGame(byte mode) {
		MenuState.clearButtons();
		GameContext.loadingFrame = 0;
		GameContext.stateReady = false;
		GameContext.setState((byte) 61, 0);
		GameContext.loadingAction = mode;
	}

	public static void showMessage() {
		GameContext.setState((byte) 14, 1);
		started = true;
	}

	/**
	 * One timer thread, made on the first call, runs each task once after pollInterval.
	 */
	static void scheduleAction(byte action) {
		actionDone = false;
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new ActionTask(action), GMIDlet.pollInterval);
	}

	/**
	 * Reads the stage header through ExprEvaluator: [0] the first global stage number, [1] the
	 * delay used by scheduleAction, and [2] the table row of group lengths. Only group 0 starts as
	 * visited, and ShopState.setupStage runs last because it takes both the offset and the
	 * lengths.
	 */
	static void loadStage(short[] stageData) {
		started = false;
		money = 0;
		SceneLoader.clearFlags();
		stageOffset = (byte) ExprEvaluator.resolveValue(stageData[0], SceneLoader.globalTexts, SceneLoader.globalInts);
		GMIDlet.pollInterval = (short) ExprEvaluator.resolveValue(stageData[1], SceneLoader.globalTexts,
				SceneLoader.globalInts);
		stageLengths = ExprEvaluator.getRow(stageData[2], SceneLoader.globalTable);
		ShopState.focusIndex = -1;
		Renderer.initAlphaColors();
		Renderer.initXfermodes();
		visited = new boolean[stageLengths.length];

		for (int j = 0; j < visited.length; ++j) {
			visited[j] = j == 0;
		}

		ShopState.setupStage(stageOffset, stageLengths);
	}

	/**
	 * Frees panel group 21 and menu group 7 before loading the scene for stageIndex; a load
	 * exception is printed and setup continues. Mode 1 also preloads two images from group 12.
	 */
	public static void startGame() throws IOException, IllegalAccessException, NoSuchFieldException {
		MenuState.clearScrollTrack();
		Renderer.unloadGroup(21);
		Renderer.unloadGroup(7);
		started = false;
		Layout.resetScroll();
		GameContext.tickCount = 0;

		for (int idx = 0; idx < keysPressed.length; ++idx) {
			keysPressed[idx] = true;
		}

		try {
			SceneLoader.loadScene(stageIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ShopState.prepareStage();
		Renderer.loadGroup(3);
		Renderer.loadGroup(0);
		Renderer.loadGroup(18);
		if (isGameRunning()) {
			String[] names = new String[] { "7", "8" };
			Renderer.preloadImages(12, names);
		}

		paused = false;

		// Spins without sleeping until the scene is ready, so finishLoad and resetScore run only
		// after loading has finished.
		while (!SceneLoader.isSceneReady()) {
			;
		}

		ShopState.finishLoad();
		ShopState.resetScore();
	}

	/**
	 * Unlike startGame, first releases the map view, ShopState, the effects and groups 8, 28 and
	 * 2, and saves the record after the scene is loaded.
	 */
	public static void restartGame() throws IOException, IllegalAccessException, NoSuchFieldException {
		mapView.releaseResources();
		ShopState.clearState();
		SceneLoader.unloadScene();
		EffectQueue.effects.removeAllElements();
		Renderer.unloadGroup(8);
		Renderer.unloadGroup(28);
		Renderer.unloadGroup(2);
		started = false;
		GameContext.tickCount = 0;

		for (int idx = 0; idx < keysPressed.length; ++idx) {
			keysPressed[idx] = true;
		}

		try {
			System.out.println("SM_RankToRank ******************************** loadScript");
			SceneLoader.loadScene(stageIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ShopState.prepareStage();
		paused = false;

		while (!SceneLoader.isSceneReady()) {
			;
		}

		ShopState.finishLoad();
		SaveStorage.saveRecord();
		ShopState.resetScore();
	}

	/**
	 * Loads the resource groups, object definitions, sprites, database and global scene, and
	 * creates ten button sprites; saved records come next, with countStars run after loadRecord.
	 */
	public static void loadResources() throws IOException {
		Renderer.loadGroup(6);
		MenuState.loadGameInfo();
		Renderer.loadGroup(7);
		Renderer.loadGroup(14);
		Layout.idPairs = PakReader.readShortGrid("data/Def_Obj.dat");
		PakReader.loadSprites();
		PakReader.loadDb();
		buttons = new GameSprite[10];

		for (int idx = 0; idx < buttons.length; ++idx) {
			buttons[idx] = new GameSprite();
		}

		try {
			SceneLoader.loadGlobal();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SaveStorage.loadRecord();
		ShopState.countStars();
		PakReader.loadEffects();
		SaveStorage.loadProgress();
	}

	/**
	 * Reloads the same stage without releasing the map view, sets restartFlag, and ends with
	 * prepareRank instead of resetScore.
	 */
	public static void restartRankGame() throws IOException, IllegalAccessException, NoSuchFieldException {
		restartFlag = true;
		ShopState.clearState();
		started = false;
		Layout.resetScroll();
		GameContext.tickCount = 0;

		for (int idx = 0; idx < keysPressed.length; ++idx) {
			keysPressed[idx] = true;
		}

		try {
			System.out.println("SM_Rank_Restart ******************************** loadScript");
			SceneLoader.loadScene(stageIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ShopState.prepareStage();
		paused = false;

		while (!SceneLoader.isSceneReady()) {
			;
		}

		ShopState.finishLoad();
		ShopState.prepareRank();
	}

	/**
	 * Tears down the game screen: clears state and effects, unloads the stage groups, saves the
	 * record and reloads menu group 7, which startGame unloaded.
	 */
	static void releaseGameResources() throws IOException {
		ShopState.gameActive = false;
		MenuState.clearButtons();
		mapView.releaseResources();
		ShopState.clearState();
		SceneLoader.unloadScene();
		EffectQueue.effects.removeAllElements();
		Renderer.unloadGroup(18);
		Renderer.unloadGroup(3);
		Renderer.unloadGroup(8);
		Renderer.unloadGroup(28);
		Renderer.unloadGroup(2);
		Renderer.unloadGroup(4);
		Renderer.unloadGroup(0);
		Renderer.unloadGroup(15);
		Renderer.unloadGroup(11);
		SaveStorage.saveRecord();
		Renderer.loadGroup(7);
	}

	static void enterTitle() throws IOException {
		GameContext.paused = false;
		GameContext.progress = 0;
		Renderer.loadGroup(6);
		MenuState.loadUpgradeButtons();
		GameContext.menuSelection = -1;
		GameContext.roundCount = 0;
		SoundPlayer.playMusic(R.raw.bgm_open, true);
	}

	static void leaveTitle() {
		MenuState.clearButtons();
		Renderer.unloadGroup(6);
	}

	static void enterInfoScreen() {
		try {
			Renderer.loadGroup(16);
			MenuState.loadIconButtons();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void leaveInfoScreen() {
		MenuState.clearButtons();
		Renderer.unloadGroup(16);
		MenuState.clearScrollTrack();
	}

	static void enterPanelScreen() throws IOException {
		Renderer.loadGroup(21);
		MenuState.resetScrollTrack(3, 3, 480, 320);
		MenuState.loadShopButtons();
	}

	static void leavePanelScreen() {
		MenuState.clearButtons();
		Renderer.unloadGroup(21);
		MenuState.clearScrollTrack();
	}

	static void leaveStageSelect() {
		MenuState.clearButtons();
		Renderer.unloadGroup(10);
		Renderer.unloadGroup(13);
		Renderer.unloadGroup(9);
		Renderer.unloadGroup(17);
		Renderer.unloadGroup(8);
		MenuState.clearScrollTrack();
	}

	/**
	 * Resets to mode 0 and group 0; the first stage of group 0 works out to stageOffset itself.
	 */
	static void enterStageSelect() throws IOException {
		Renderer.loadGroup(10);
		Renderer.loadGroup(13);
		Renderer.loadGroup(9);
		Renderer.loadGroup(17);
		MenuState.resetScrollTrackWithWidth(0, 0, 4, 90, 20, 3);
		MenuState.loadMenuButtons();
		selectedIndex = 0;
		gameMode = 0;
		stageIndex = stageStartOffset(selectedIndex, 0);
		SoundPlayer.playMusic(R.raw.bgm_chooserank, true);
	}

	static void leaveRankSelect() {
		MenuState.clearButtons();
		Renderer.unloadGroup(1);
		Renderer.unloadGroup(13);
		Renderer.unloadGroup(9);
		SoundPlayer.playMusic(R.raw.bgm_open, true);
		MenuState.clearScrollTrack();
	}

	/**
	 * The scroll track spreads one group's stages across 360 px, so a group of 5 gives 72 px each,
	 * and it starts at the current stage's index in the group, never below 0.
	 */
	static void enterRankSelect() throws IOException {
		Renderer.loadGroup(13);
		Renderer.loadGroup(9);
		MenuState.resetScrollTrackWithWidth(1, Math.max(0, getIndexInGroup()), stageLengths[selectedIndex],
				360 / stageLengths[selectedIndex], 10, 2);
		SoundPlayer.playMusic(R.raw.bgm_chooserank, true);
		MenuState.loadTowerButtons();
	}

	/**
	 * Switches to mode 1 and group 4, whose first stage is stageOffset plus the lengths of groups
	 * 0 to 3, so stageLengths needs at least five entries.
	 */
	static void enterChallengeSelect() throws IOException {
		Renderer.loadGroup(12);
		Renderer.loadGroup(17);
		Renderer.loadGroup(13);
		MenuState.loadHudButtons();
		gameMode = 1;
		selectedIndex = 4;
		stageIndex = stageStartOffset(4, 0);
		MenuState.resetScrollTrack(2, getGroupLength(), 480, 106);
		SoundPlayer.playMusic(R.raw.bgm_chooserank, true);
	}

	static void leaveChallengeSelect() {
		MenuState.clearButtons();
		Renderer.unloadGroup(12);
		Renderer.unloadGroup(17);
		Renderer.unloadGroup(13);
		MenuState.clearScrollTrack();
	}
}
