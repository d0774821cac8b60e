package com.alnebex.game;

import java.io.IOException;
import java.util.Timer;

public final class GameManager {
	GameContext context;
	static Timer timer;
	static byte stage;

	static boolean[] keysPressed = new boolean[10];
	public static GameManager instance;

	public GameManager() {
		instance = this;
		context = GameContext.instance;
		playerView = new Layout();
		gameView = new ShopState(this);
	}

	static int gameMode = 0;
	static int selectedIndex = 0;
	static int stageIndex = 0;
	static int stageOffset = 0;

	public static boolean started = false;
	public static int maxScore = 9999;
	static byte flashCount = 0;

	static int flashColor = -16777216;
	static int shakeAmount = 2;

	public static Layout playerView;
	public static ShopState gameView;

	static CardMover[] bullets;
	static Bullet[] tiles;
	static Tower[] sprites;
	static Unit[] effects;
	static Actor[] actors;

	static short[][] levelData;
	static short[] stageLengths;
	static short[] hitMask;
	static boolean[] visited;

	static boolean paused;
	static int shakeTime;
	public static boolean restartFlag = false;
	static boolean loading;

	static boolean isIdle() {
		return gameMode == 0;
	}

	static boolean isGameRunning() {
		return gameMode == 1;
	}

	/**
	 * The flash count is doubled because only odd ticks draw, so count gives that many visible
	 * blinks. colorIndex must be 0 to 5.
	 */
	static void setFlash(int count, int colorIndex) {
		flashCount = (byte) (count * 2);
		int[] colors = new int[] { -1, -65536, -16776961, -256, -16711936, -16777216 };
		flashColor = colors[colorIndex];
	}

	static void flashTick() {
		if (flashCount != 0) {
			// A negative count never decreases, so the flash keeps going until it is reset.
			if (flashCount > 0) {
				--flashCount;
			}

			if (flashCount % 2 != 0) {
				ImageTools.drawRectFill(Layout.mapIndex, Layout.frameIndex, Layout.screenWidth, Layout.screenHeight,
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

			// The shake flips sign each counter tick around the current scroll, clamped to just
			// past the map's vertical bounds.
			short shakeX = (short) ((GMIDlet.unusedCounter % 2 == 0 ? shakeAmount : -shakeAmount) + Layout.frameIndex);
			shakeX = (short) Math.max(shakeX, -shakeAmount);
			shakeX = (short) Math.min(shakeX,
					Layout.mapRows * Layout.tileHeight - Layout.screenHeight + shakeAmount);
			Layout.frameIndex = shakeX;
		}
	}

	static void updateHighlights() {
		short[] ids;
		// Stages past the unlock table get one zero entry, so only tower 0 is marked.
		if (stageIndex >= PakReader.unlockTowerValues.length) {
			ids = new short[1];
		} else {
			ids = PakReader.unlockTowerValues[stageIndex];
		}

		hitMask = new short[sprites.length];
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				hitMask[ids[i]] = 1;
			}
		}
	}

	static void drawNameLabel() {
		ImageTools.drawRectFill(Layout.mapIndex, Layout.frameIndex - 20, Layout.screenWidth, Layout.screenHeight + 40,
				(byte) 0, -16777216, 0);
	}

	/**
	 * Walks the stage lengths to find the group that holds targetOffset. With lengths {10,10},
	 * offset 12 returns 1; past the end it returns the length.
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

	static int getCurrentScore() {
		return (stageLengths == null) ? 0 : (int) stageLengths[selectedIndex];
	}

	/**
	 * Adds up the lengths of the earlier groups. With lengths {10,12} and group 2, the start is
	 * stageOffset + inner + 22.
	 */
	static int stageStartOffset(int stageArrayIndex, int innerOffset) {
		int startOffset = 0;

		for (int k = 0; k < stageArrayIndex; k++) {
			startOffset += stageLengths[k];
		}

		return stageOffset + innerOffset + startOffset;
	}

	static int getRemainingCount() {
		int remaining = 0;
		remaining = stageIndex - stageOffset;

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

	public static int getStageLength(short motion, byte dirIdx) {
		if (PakReader.motionData[motion] == null) {
			return 0;
		} else if (PakReader.motionData[motion][dirIdx] != null) {
			return PakReader.motionData[motion][dirIdx].length;
		} else {
			return PakReader.motionData[motion][0].length;
		}
	}

	public static byte lookupTile(short motion, byte dirIdx, byte keyIndex, int frame) {
		byte tile = 0;
		byte d = dirIdx;

		// Falls back to direction 0 when the given direction has no data. If direction 0 is also
		// null this loop never ends.
		while (PakReader.motionData[motion] != null) {
			if (PakReader.motionData[motion][d] != null) {
				tile = (byte) (ImageTools.getMotionValue(PakReader.motionData[motion][d][frame], keyIndex));
				break;
			} else {
				d = 0;
			}
		}
		return tile;
	}

	public static void resetGame(byte mode) {
		GameUi.clearButtons();
		GameContext.menuFrame = 0;
		GameContext.stateReady = false;
		GameContext.setState((byte) 61, 0);
		GameContext.savedMode = mode;
	}

	public static void showMessage() {
		GameContext.setState((byte) 14, 1);
		started = true;
	}

	/**
	 * The timer reference is dropped right after scheduling; the task still runs once after
	 * pollInterval.
	 */
	static void scheduleTick(byte delay) {
		loading = false;
		timer = new Timer();
		timer.schedule(new ActionTask(delay), GMIDlet.pollInterval);
		timer = null;
	}

	static void loadStage(short[] stageData) {
		started = false;
		maxScore = 0;
		SceneLoader.clearFlags();
		// The stage offset is cast to byte, so values outside -128 to 127 wrap.
		stageOffset = (byte) ExprEvaluator.resolveValue(stageData[0], SceneLoader.globalTexts, SceneLoader.globalInts);
		GMIDlet.pollInterval = (short) ExprEvaluator.resolveValue(stageData[1], SceneLoader.globalTexts,
				SceneLoader.globalInts);
		stageLengths = ExprEvaluator.getRow(stageData[2], SceneLoader.globalTable);
		ShopState.focusIndex = -1;
		ImageTools.initAlphaColors();
		ImageTools.initXfermodes();
		// Only the first stage group starts visited.
		visited = new boolean[stageLengths.length];

		for (int j = 0; j < visited.length; ++j) {
			visited[j] = j == 0;
		}

		ShopState.setupStage(stageOffset, stageLengths);
	}

	public static void startGame() throws IOException {
		GameUi.clearScrollTrack();
		ImageTools.unloadGroup(21);
		ImageTools.unloadGroup(7);
		started = false;
		Layout.resetScroll();
		GameContext.tickCount = 0;
		int idx = 0;

		// All keys are marked pressed so input held during loading is not read as a new press.
		for (idx = 0; idx < keysPressed.length - 0; ++idx) {
			keysPressed[idx] = true;
		}

		try {
			SceneLoader.loadScene(stageIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ShopState.prepareStage();
		ImageTools.loadGroup(3);
		ImageTools.loadGroup(0);
		ImageTools.loadGroup(18);
		if (isGameRunning()) {
			String[] names = new String[] { "7", "8" };
			ImageTools.preloadImages(12, names);
		}

		paused = false;

		// Busy-waits until the scene loader reports ready; load steps after this rely on a fully
		// loaded scene.
		while (!SceneLoader.isSceneReady()) {
			;
		}

		ShopState.finishLoad();
		ShopState.resetScore();
	}

	public static void restartGame() throws IOException {
		playerView.releaseResources();
		ShopState.clearState();
		SceneLoader.unloadScene();
		EffectQueue.effects.removeAllElements();
		ImageTools.unloadGroup(8);
		ImageTools.unloadGroup(28);
		ImageTools.unloadGroup(2);
		started = false;
		GameContext.tickCount = 0;
		int idx = 0;

		for (idx = 0; idx < keysPressed.length - 0; ++idx) {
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

	public static void loadResources() throws IOException {
		ImageTools.loadGroup(6);
		GameUi.loadUiAssets();
		ImageTools.loadGroup(7);
		ImageTools.loadGroup(14);
		Layout.objectDefs = PakReader.readData("data/Def_Obj.dat");
		PakReader.loadMotionData();
		PakReader.loadTables();
		actors = new Actor[10];

		for (int idx = 0; idx < actors.length; ++idx) {
			actors[idx] = new Actor();
		}

		try {
			SceneLoader.loadCommonScript();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SaveStorage.loadRecords();
		PakReader.loadLevels();
		SaveStorage.applySettings();
	}

	public static void restartRankGame() throws IOException {
		restartFlag = true;
		ShopState.clearState();
		started = false;
		Layout.resetScroll();
		GameContext.tickCount = 0;
		int idx = 0;

		for (idx = 0; idx < keysPressed.length - 0; ++idx) {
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

	static void releaseGameResources() throws IOException {
		ShopState.gameActive = false;
		GameUi.clearButtons();
		playerView.releaseResources();
		ShopState.clearState();
		SceneLoader.unloadScene();
		EffectQueue.effects.removeAllElements();
		ImageTools.unloadGroup(18);
		ImageTools.unloadGroup(3);
		ImageTools.unloadGroup(8);
		ImageTools.unloadGroup(28);
		ImageTools.unloadGroup(2);
		ImageTools.unloadGroup(4);
		ImageTools.unloadGroup(0);
		ImageTools.unloadGroup(15);
		ImageTools.unloadGroup(11);
		SaveStorage.saveRecord();
		ImageTools.loadGroup(7);
	}

	static void enterTitle() throws IOException {
		GameContext.menuOpened = false;
		GameContext.menuOffset = 0;
		ImageTools.loadGroup(6);
		GameUi.showTitleMenu();
		GameContext.menuSelection = -1;
		GameContext.menuScroll = 0;
		SoundPlayer.playMusic(R.raw.bgm_open, true);
	}

	static void leaveTitle() {
		GameUi.clearButtons();
		ImageTools.unloadGroup(6);
	}

	static void enterInfoScreen() {
		try {
			ImageTools.loadGroup(16);
			GameUi.showInfoPage();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void leaveInfoScreen() {
		GameUi.clearButtons();
		ImageTools.unloadGroup(16);
		GameUi.clearScrollTrack();
	}

	static void enterPanelScreen() throws IOException {
		ImageTools.loadGroup(21);
		GameUi.setupPanel(3, 3, 480, 320);
		GameUi.showPanelPage();
	}

	static void leavePanelScreen() {
		GameUi.clearButtons();
		ImageTools.unloadGroup(21);
		GameUi.clearScrollTrack();
	}

	static void leaveStageSelect() {
		GameUi.clearButtons();
		ImageTools.unloadGroup(10);
		ImageTools.unloadGroup(13);
		ImageTools.unloadGroup(9);
		ImageTools.unloadGroup(17);
		ImageTools.unloadGroup(8);
		GameUi.clearScrollTrack();
	}

	static void enterStageSelect() throws IOException {
		ImageTools.loadGroup(10);
		ImageTools.loadGroup(13);
		ImageTools.loadGroup(9);
		ImageTools.loadGroup(17);
		GameUi.setupList(0, 0, 4, 90, 20, 3);
		GameUi.showStageList();
		selectedIndex = 0;
		gameMode = 0;
		stageIndex = stageStartOffset(selectedIndex, 0);
		SoundPlayer.playMusic(R.raw.bgm_chooserank, true);
	}

	static void leaveRankSelect() {
		GameUi.clearButtons();
		ImageTools.unloadGroup(1);
		ImageTools.unloadGroup(13);
		ImageTools.unloadGroup(9);
		SoundPlayer.playMusic(R.raw.bgm_open, true);
		GameUi.clearScrollTrack();
	}

	static void enterRankSelect() throws IOException {
		ImageTools.loadGroup(13);
		ImageTools.loadGroup(9);
		// Row spacing splits 360 px over the stage count, so stageLengths[selectedIndex] must be
		// nonzero.
		GameUi.setupList(1, Math.max(0, getRemainingCount()), stageLengths[selectedIndex],
				360 / stageLengths[selectedIndex], 10, 2);
		SoundPlayer.playMusic(R.raw.bgm_chooserank, true);
		GameUi.showRankList();
	}

	static void enterChallengeSelect() throws IOException {
		ImageTools.loadGroup(12);
		ImageTools.loadGroup(17);
		ImageTools.loadGroup(13);
		GameUi.showChallengeList();
		gameMode = 1;
		// Challenge mode uses group 4, after the four normal levels.
		selectedIndex = 4;
		stageIndex = stageStartOffset(4, 0);
		GameUi.setupPanel(2, getCurrentScore(), 480, 106);
		SoundPlayer.playMusic(R.raw.bgm_chooserank, true);
	}

	static void leaveChallengeSelect() {
		GameUi.clearButtons();
		ImageTools.unloadGroup(12);
		ImageTools.unloadGroup(17);
		ImageTools.unloadGroup(13);
		GameUi.clearScrollTrack();
	}
}
