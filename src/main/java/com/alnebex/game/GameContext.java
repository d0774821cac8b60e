/*
 * Runs the game's screen as an Android SurfaceView: it draws every frame for a 480x320 logical
 * screen and routes touch and key input to the menu code. Nearly all state is static and shared
 * with the other game classes: state chooses what drawFrame draws, setState changes it at once or
 * through a 15-step fade, and requests made while stateReady is false wait in pendingState until
 * the loading state 61 applies them. render holds the Renderer class lock while drawFrame advances
 * tickCount, runs the fade, draws the current state, overlays the system-event menu and text box,
 * then flushes the Renderer draw queue. surfaceCreated starts a GameThread and surfaceDestroyed
 * clears its running flag. Touches are scaled back to logical coordinates before MenuState sees
 * them, and key handlers map keys to MenuState slot taps per state or per system event.
 */
package com.alnebex.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Most fields are static, so static helpers here and in other classes read and write the same
 * state; the constructor stores the one created view in instance.
 */
public final class GameContext extends SurfaceView implements
		GestureDetector.OnGestureListener, SurfaceHolder.Callback,
		View.OnTouchListener {
	/**
	 * Cleared each time setSystemEvent installs a new event.
	 */
	public static boolean eventConsumed;
	/**
	 * Row height of the system-event menu and text box; with 20 the menu box is 20 * 7 + 4 = 144
	 * pixels wide.
	 */
	public static int lineHeight = 20;
	public static Resources appResources;
	/**
	 * Index into textSlideOffsets; showTextLines resets it to 0 and drawFrame steps it once per
	 * frame up to 3.
	 */
	public static byte textScroll;
	/**
	 * Frame count for states 0 and 4, fed to isPopFrame. At -1, -1 % 612 is -1 in Java, -1 % 9 is
	 * -1, so row is 0, which is not in rowIndices, and no stripe pops.
	 */
	public static int frameIndex = -1;
	/**
	 * Frames drawn in state 4; drawFrame turns it into a segment and an index through Renderer's
	 * segment helpers.
	 */
	public static int roundCount = 0;
	/**
	 * Last touch point in 480x320 logical coordinates, written by onTouchEvent.
	 */
	public static int[] touchPos = new int[2];
	/**
	 * Last MotionEvent action seen by onTouchEvent, read by drawReel; -1 until the first touch.
	 */
	public static int touchAction = -1;
	public static boolean busy = false;
	static boolean running = true;
	byte levelIndex = 0;
	int stage = 1;
	byte mapState = 0;
	byte[][] rects = { { 0, 0, 24, 24 }, { 24, 0, 18, 18 },
			{ 42, 0, 12, 12 }, { 42, 12, 12, 12 } };
	/**
	 * Horizontal shift of the text box for each textScroll step, added to both the box and its
	 * text.
	 */
	int[] textSlideOffsets = { 240, 120, 60, 0, -60, -120, -240, -480 };
	GameScene scene;
	/**
	 * Image index in group 8 for the animated figure on the loading screen, picked on its first
	 * frame.
	 */
	private int loadingSprite = -1;
	/**
	 * Counts stripe pops in states 0 and 4; drawStripes turns it into the stripe to raise.
	 */
	private int popCount = 0;
	/**
	 * Rows of nine frames inside the 612-frame cycle (68 rows) on which a stripe pops.
	 */
	private int[] rowIndices = { 8, 15, 22, 26, 29, 33, 45, 52, 58, 65 };
	/**
	 * One entry per stripe: its x, its y offset added below 320, and the last argument passed to
	 * Renderer.drawImageAt.
	 */
	private int[][] stripes = { { -40, 20, 10 }, { 79, 12, 20 },
			{ 163, 51, 30 }, { 270, 17, 20 }, { 325, 6, 10 }, { 369, 7, 0 } };
	private SurfaceHolder surfaceHolder;
	private GestureDetector gestures;
	/**
	 * Chooses the branch of drawFrame; -5 is the first screen, -4 and -3 the logo screens, 61 the
	 * deferred loader.
	 */
	static byte state = -5;
	static byte prevState = -5;
	/**
	 * Target of a fade; drawFrame copies it into state, or into savedState while paused, when the
	 * fade ends.
	 */
	static byte nextState = -5;
	/**
	 * State to return to after the pause screen 9; pauseForMenu and pauseForDialog fill it.
	 */
	static byte savedState;
	static int frameCounter = 0;
	// transition type: 0 switches at once, 1 and 2 fade
	static byte mode;
	/**
	 * Action handed to GameScene.scheduleAction on the first frame of state 61.
	 */
	static byte loadingAction;
	/**
	 * Index into fadeColors, 0 to 14; drawFrame advances it by one per frame.
	 */
	static byte fadeStep;
	static boolean fading;
	/**
	 * One colour per fade frame, drawn over the whole screen; mode 2 reads them from first to
	 * last, mode 1 from last to first.
	 */
	static int[] fadeColors = { 285212672, 570425344, 855638016, 1140850688,
			1426063360, 1711276032, 1996488704, -2013265920, -1728053248,
			-1442840576, -1157627904, -872415232, -587202560, -301989888,
			-16777216 };
	/**
	 * Music stream volume read once in the constructor.
	 */
	static int volume;
	static int maxVolume;
	static int counter;
	/**
	 * Grows by one per frame while paused and shrinks to 0 otherwise; state 4 turns it into the
	 * scale of its four buttons.
	 */
	static int progress;
	private static int maxProgress = 5;
	static boolean paused = false;
	/**
	 * Frame of the state 13 strip effect; wipeWidth is each strip's width in pixels.
	 */
	static byte wipeStep;
	static byte wipeWidth = 15;
	static byte titleSize = 12;
	static byte spacing = 2;
	static char[][] charBuffer = new char[2][];
	static int menuSelection;
	/**
	 * Footer drawn under the system-event menu unless it equals the string "null".
	 */
	static String menuFooter;
	static String[] menuItems;
	static String[] labels;
	/**
	 * 0 means no event; setSystemEvent refuses a new event while this is nonzero.
	 */
	private static byte systemEvent;
	/**
	 * 1 makes drawFrame show the text box built by showTextLines; 0 hides it.
	 */
	static byte textState;
	static GameSprite[] textBoxes;
	static char[][][] textLines;
	private static byte textCloseStep = 7;
	static boolean eventHandled = false;
	/**
	 * keyTimer, keyActive, holdTimer, holdFrames, repeatCount and directionPressed are written by
	 * pressDirection.
	 */
	private static int keyTimer;
	private static boolean keyActive = true;
	private static int holdTimer = 240;
	private static int holdFrames = 4;
	private static int repeatCount;
	private static boolean[] directionPressed = new boolean[4];
	/**
	 * Centre of the logical screen; the Enter key taps this point.
	 */
	static int enterX = 240;
	static int enterY = 160;
	/**
	 * States in which canAct returns false, so pressDirection does nothing.
	 */
	private static final int[] blockedStates = { 37, 98, 97, -4, -5, -3, 2,
			5, 6, 4, 19 };
	private static int[] stepTable = { 2, 2, 4, 6, 10 };
	private static int[] growthTable = { 1, 1, 2, 4, 6, 10, 18, 28, 40 };
	/**
	 * Built with five rows of two ints in the static block.
	 */
	static int[][] grid;
	/**
	 * Request saved by setState while stateReady is false and applied by state 61.
	 */
	private static byte pendingState;
	private static int pendingArg;
	/**
	 * Incremented once per drawFrame; the pulse, blink and cycle animations divide it by 2 or 3.
	 */
	static int tickCount = 0;
	static int surfaceWidth = 0;
	static int surfaceHeight = 0;
	/**
	 * True scales x and y separately to fill the surface; false uses the smaller factor on both
	 * axes.
	 */
	static boolean useDensity = true;
	private static float scaleX;
	private static float scaleY;
	static float scale;
	static PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reel position: cursorPos is the settled index, targetPos the wanted one, and slideOffset
	 * runs from -1 to 1 as a fraction of a 173-pixel drag.
	 */
	static int cursorPos = 0;
	static int targetPos = 0;
	static float slideOffset = 0f;
	static float slideSpeed = 0.3f;
	static boolean slidingLeft;
	static boolean slidingRight;
	/**
	 * Frames shown by updateLoading; frame 0 triggers the preloads and from frame 6 stateReady
	 * turns true.
	 */
	static int loadingFrame = 0;
	/**
	 * While false, setState defers every state but 61.
	 */
	static boolean stateReady = true;
	static GameContext instance;
	static SoundPlayer audioPlayer;
	static SaveData input;
	static byte idleState = -1;

	static {
		grid = new int[5][2];
	}

	public GameContext(Context context) throws IOException {
		super(context);
		instance = this;
		scene = new GameScene();
		audioPlayer = new SoundPlayer(context);
		appResources = getResources();
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		gestures = new GestureDetector(this);
		setKeepScreenOn(true);
		setFocusable(true);
		setLongClickable(true);
		setOnTouchListener(this);
		gestures.setIsLongpressEnabled(true);
		// Maps the real screen onto 480x320: an 800x480 screen gives scaleX 1.667, scaleY 1.5 and
		// scale 1.5. GMIDlet.screenWidth and screenHeight must be set before this view is built.
		scaleX = GMIDlet.screenWidth / 480.0F;
		scale = Math.min(scaleY = GMIDlet.screenHeight / 320.0F, scaleX);
		volume = GMIDlet.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		input = new SaveData();
	}

	/**
	 * When unpausing, progress is clamped to maxProgress so state 4 shrinks the buttons back from
	 * full size instead of first counting down the wobble frames. The call always switches to
	 * state 4 with no fade.
	 */
	public static void togglePause() {
		paused = !paused;
		if (!paused && progress > maxProgress) {
			progress = maxProgress;
		}
		MenuState.loadUpgradeButtons();
		setState((byte) 4, 0);
	}

	/**
	 * Mode 0 swaps state at once. Mode 1 also swaps at once and then fades over the new screen,
	 * and mode 2 keeps the old screen until the fade ends.
	 */
	public static void setState(byte newState, int transition) {
		System.out.println("setST st = " + newState + ", with = "
				+ transition + ", finish = " + stateReady);
		// Only state 61 is let through while stateReady is false; each other request overwrites
		// the pending one, so only the latest is applied later.
		if (!stateReady && newState != 61) {
			// remembered until loading is done
			pendingState = newState;
			pendingArg = transition;
		} else {
			frameCounter = 0;
			prevState = state;
			mode = (byte) transition;
			// A fresh vector drops every effect queued by the previous screen.
			EffectQueue.effects = new Vector<>();
			ShopState.scrollOffset = 0;
			switch (mode) {
			case 0:
				state = newState;
				fading = false;
				break;
			case 1:
				state = newState;
			// Case 1 falls through here, so mode 1 sets nextState and starts the fade as well.
			case 2:
				nextState = newState;
				fadeStep = 0;
				fading = true;
				break;
			default:
				break;
			}
			// busy is cleared and Renderer.reserved is called only when the state really changes,
			// not when a request is deferred.
			busy = false;
			Renderer.reserved();
		}
	}

	/**
	 * Draws only for the slot equal to MenuState.scrollBase. While the finger is down or moving,
	 * slideOffset follows the drag: touchX 413 gives (413 - 240) / 173 = 1.0. After release
	 * approachValue eases it toward -1 or 1 by slideSpeed, and when it reaches a magnitude of 1
	 * cursorPos takes scrollIndex. The side of 240 where the press began picks which neighbour is
	 * drawn.
	 */
	static void drawReel(int slot) {
		boolean isSelected = slot == MenuState.scrollBase;
		if (isSelected) {
			targetPos = MenuState.scrollIndex;
			int dx = MenuState.touchX - 240;
			if (touchAction == MotionEvent.ACTION_MOVE
					|| touchAction == MotionEvent.ACTION_DOWN) {
				slideOffset = dx / 173.0f;
			}
			slidingLeft = MenuState.pressX < 240;
			slidingRight = MenuState.pressX > 240;
			if (slidingLeft) {
				if (touchAction != MotionEvent.ACTION_MOVE) {
					if (targetPos < cursorPos) {
						slideOffset = Renderer.approachValue(slideOffset, 1.0f,
								slideSpeed);
					} else {
						slideOffset = Renderer.approachValue(slideOffset, -1.0f,
								slideSpeed);
					}
					// When the left slide ends, the offset snaps to -1, so the next frame counts
					// as settled.
					if (Math.abs(slideOffset) == 1) {
						cursorPos = MenuState.scrollIndex;
						slideOffset = -1;
					}
				}
				int tempPos = cursorPos;
				float tempOffset = slideOffset;
				// Settled draws the current beam at full width; otherwise the earlier beam stays
				// behind while the moving one is drawn at width |slideOffset|.
				boolean settled = Math.abs(slideOffset) == 1;
				if (settled) {
					drawBeam(cursorPos, 0, 0, 0, 1);
				} else {
					if (cursorPos > 0) {
						drawBeam(cursorPos - 1, 0, 0, 0, 1);
					}
				}
				drawBeam(cursorPos, 1, 0, 1, 1);
				if (!settled) {
					if (tempOffset < 0) {
						drawBeam(tempPos, 0, 0, 0, tempOffset);
					}
					if (tempOffset > 0) {
						if (tempPos > 0) {
							drawBeam(tempPos - 1, 1, 0, 1, tempOffset);
						} else {
							drawBeam(tempPos, 0, 1, 1, tempOffset);
						}
					}
				}
			}
			if (slidingRight) {
				if (touchAction != MotionEvent.ACTION_MOVE) {
					if (targetPos > cursorPos) {
						slideOffset = Renderer.approachValue(slideOffset, -1.0f,
								slideSpeed);
					} else {
						slideOffset = Renderer.approachValue(slideOffset, 1.0f,
								slideSpeed);
					}
					// When the right slide ends, the offset snaps to 1; scrollParams[7] - 1 is
					// used as the last reel index.
					if (Math.abs(slideOffset) == 1) {
						cursorPos = MenuState.scrollIndex;
						slideOffset = 1;
					}
				}
				int tempPos = cursorPos;
				float tempOffset = slideOffset;
				boolean settled = Math.abs(slideOffset) == 1;
				if (settled) {
					drawBeam(cursorPos, 1, 0, 1, 1);
				} else {
					if (cursorPos < MenuState.scrollParams[7] - 1) {
						drawBeam(cursorPos + 1, 1, 0, 1, 1);
					}
				}
				drawBeam(cursorPos, 0, 0, 0, 1);
				if (!settled) {
					if (tempOffset > 0) {
						drawBeam(tempPos, 1, 0, 1, tempOffset);
					}
					if (tempOffset < 0) {
						if (tempPos < MenuState.scrollParams[7] - 1) {
							drawBeam(tempPos + 1, 0, 0, 0, tempOffset);
						} else {
							drawBeam(tempPos, 1, 1, 0, tempOffset);
						}
					}
				}
			}
		}
	}

	/**
	 * angle is in degrees on a carousel. scale runs from 1.0 at the front (cos 1) to 0.5
	 * at the back (cos -1). Example: angle 90 gives scale 0.75, x 340 and y 155.
	 */
	static void drawCharacterIcon(int slot, int angle) {
		// Locked icons use base layer 5000 and unlocked ones 5010, and adding y puts icons lower
		// on the screen, nearer the front, above those behind.
		boolean unlocked = GameScene.visited[slot];
		int baseLayer = unlocked ? 5010 : 5000;
		// Index into Renderer.alphaColors: 0 for the selected slot, 10 for the others.
		int fade = slot == MenuState.scrollBase ? 0 : 10;
		double theta = angle * Math.PI / 180.0;
		double sin = Math.sin(theta);
		double cos = Math.cos(theta);
		float scale = (float) ((1.0 + cos) / 4.0 + 0.5);
		int offsetX = (int) (sin * 100.0);
		int offsetY = (int) (cos * 100.0 / 2.0);
		int y = offsetY + 155;
		int[] pivot = new int[] { offsetX + 240, y };
		Renderer.drawImageScaledPivot(10, slot * 2, offsetX + 240,
				offsetY + 155, 0, scale, scale, (byte) 4, (byte) 0,
				baseLayer + y, null, pivot);
		Renderer.drawImageScaledPivot(10, slot * 2 + 1, offsetX + 240,
				offsetY + 155, Renderer.alphaColors[fade], scale, scale,
				(byte) 4, (byte) 0, baseLayer + y, null, pivot);
		// The lock image goes one layer above the icon.
		if (!unlocked) {
			Renderer.drawImageScaledPivot(17, 30, offsetX + 240,
					offsetY + 155, 0, scale, scale, (byte) 4, (byte) 0,
					baseLayer + y + 1, null, pivot);
		}
	}

	/**
	 * Draws beam frame slot * 2 + index from group 21 at the screen centre, stretched on x by |s|.
	 * For 0 < |s| < 1 the skew's second value is -sign(s) * (1 - |s|) / (2|s|): s 0.5 gives -0.5
	 * and s -0.5 gives 0.5. At 0 or 1 no skew array is passed.
	 */
	private static void drawBeam(int slot, int index, int flip, int anchor,
			float s) {
		float[] skew = Math.abs(s) > 0.0F && Math.abs(s) < 1.0F
				? new float[] { 0.0F,
						s / Math.abs(s) * ((1.0F - Math.abs(s)) * 173.0F * 0.5F
								/ (-Math.abs(s) * 173.0F)), 2.0F }
				: null;
		s = Math.min(Math.abs(s), 1.0F);
		int drawMode;
		// anchor 0 selects draw mode 7 and any other value mode 1; a nonzero flip passes 1.
		if (anchor == 0) {
			drawMode = 7;
		} else {
			drawMode = 1;
		}
		Renderer.drawImageGridSkewed(21, slot * 2 + index, 240, 160, 1, 1, 0,
				0, 0, Math.abs(s), 1.0F, (byte) drawMode,
				flip == 0 ? (byte) 0 : (byte) 1, 0, skew, null);
	}

	static void onKey(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back acts only on the first press, not on key repeats.
			if (event.getRepeatCount() == 0) {
				ShopState.onBack();
				GMIDlet.activity.showExitDialog();
			}
			break;
		case KeyEvent.KEYCODE_ENTER:
			// Enter is treated as a tap at enterX, enterY.
			MenuState.dispatchTouch(enterX, enterY);
			break;
		default:
			break;
		}
	}

	/**
	 * Covers the 480x320 logical area; the canvas is already scaled, so this fills the surface.
	 */
	private static void fillRect(Canvas canvas, int color, Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRect(0.0F, 0.0F, 480.0F, 320.0F, paint);
	}

	private static void drawTitleText(boolean special) {
		// Changes scale every 2 frames in an 8-frame cycle: 0.96, 0.98, 1, 0.98.
		int index = tickCount / 2 % 4;
		float s = new float[] { .96f, 0.98f, 1f, 0.98f }[index];
		// The extra image is queued first, at the same position, scale and layer as the title.
		if (special) {
			Renderer.drawImageTransformed(9, 14, Layout.offsetX + 240, 55, 0,
					s, s, (byte) 4, (byte) 0, 7000, null);
		}
		Renderer.drawImageTransformed(13, 0, Layout.offsetX + 240, 55, 0, s,
				s, (byte) 4, (byte) 0, 7000, null);
	}

	/**
	 * Each line is parsed into two char arrays by MenuState.parseColoredText, and textState 1
	 * makes drawFrame show them. The loop builds exactly one GameSprite, set up from a six-value
	 * array whose fourth and fifth values are 480 and 320.
	 */
	public static void showTextLines(String[] lines) {
		textScroll = 0;
		int count = lines.length;
		textLines = new char[count][2][];
		for (int i = 0; i < count; i++) {
			MenuState.parseColoredText(lines[i], textLines[i]);
		}
		textState = 1;
		int[][] bounds = new int[1][];
		int[] rect = new int[6];
		rect[3] = 480;
		rect[4] = 320;
		bounds[0] = rect;
		textBoxes = new GameSprite[1];
		for (int i = 0; i <= 0; i++) {
			textBoxes[0] = new GameSprite();
			textBoxes[0].setup(bounds[0][0], bounds[0][1], bounds[0][2],
					bounds[0][3], bounds[0][4], bounds[0][5]);
		}
	}

	/**
	 * Layer 4 is cleared even when the event is refused. Returns true only if the event was
	 * stored; while another event is active it only prints a message and returns false.
	 */
	public static boolean setSystemEvent(byte event, boolean pause) {
		boolean set = false;
		Renderer.clearLayer(4);
		if (hasSystemEvent()) {
			System.out.println("event = " + event
					+ ", \u7cfb\u7edf\u4e8b\u4ef6\u8bbe\u7f6e\u5931\u8d25\uff01\u5f53\u524d\u4e8b\u4ef6 >> systemEvent = "
					+ systemEvent);
		} else {
			// The game is paused before the event is stored, so pauseGame runs while systemEvent
			// still holds its old value.
			if (pause) {
				ShopState.pauseGame();
			}
			systemEvent = event;
			eventConsumed = false;
			set = true;
		}
		return set;
	}

	/**
	 * Cuts the text into 10-character parts with a shorter last part: 23 characters give parts
	 * 0-10, 10-20 and 20-23; an empty string gives an empty array. count is a byte, so it is right
	 * only for texts up to 1270 characters.
	 */
	public static String[] splitText(String text) {
		byte count = (byte) ((text.length() + 10 - 1) / 10);
		String[] parts = new String[count];
		for (int i = 0; i < count; i++) {
			parts[i] = text.substring(i * 10,
					Math.min(i * 10 + 10, text.length()));
		}
		return parts;
	}

	public static byte getSystemEvent() {
		return systemEvent;
	}

	/**
	 * Keys 1, 2 and 3 tap slots 29, 30 and 28.
	 */
	public static void handleGameKey(int key) {
		switch (key) {
		case KeyEvent.KEYCODE_1:
			MenuState.tapSlot(29);
			break;
		case KeyEvent.KEYCODE_2:
			MenuState.tapSlot(30);
			break;
		case KeyEvent.KEYCODE_3:
			MenuState.tapSlot(28);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws only when |offset| is under twice scrollParams[4]. fade falls with distance: offset 0
	 * gives 20, 240 gives 10, 480 gives 0, as an index into Renderer.alphaColors. Locked slots use
	 * layer 4980 under unlocked ones at 5000. slot must be 0 to 11 to index icons.
	 */
	static void drawLevelCard(int slot, int offset) {
		if (Math.abs(offset) < MenuState.scrollParams[4] * 2) {
			int fade = (480 - Math.abs(offset)) * 20 / 480;
			int layer;
			if (ShopState.flags[GameScene.stageStartOffset(GameScene.selectedIndex, slot)]) {
				layer = 5000;
			} else {
				layer = 4980;
			}
			int id = GameScene.stageStartOffset(GameScene.selectedIndex, slot);
			int[] pivot = { offset + 240, 80 };
			Renderer.drawImageScaledPivot(12, 4, offset + 240 + 2, 110,
					Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 3, (byte) 0,
					layer, null, pivot);
			// The spinning image turns by 5 per frame over a 72-frame cycle, and each slot starts
			// 5 further on.
			int[] spin = { (tickCount % 72 + slot) * 5, offset + 240, 170 };
			Renderer.drawImageScaledPivot(12, 3, offset + 240, 170,
					Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 4, (byte) 0,
					layer, spin, pivot);
			Renderer.drawImageScaledPivot(12, 2, offset + 240, 65,
					Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 3, (byte) 0,
					5000, null, pivot);
			int[] icons = { 40, 41, 42, 43, 44, 45, 46, 47, 14, 22, 48, 49 };
			int x = offset + 240;
			switch (icons[slot]) {
			case 14:
				Renderer.drawImageScaledPivot(12, 10, x, 240,
						Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 5,
						(byte) 0, 5000, null, pivot);
				break;
			case 22:
				Renderer.drawImageScaledPivot(12, 11, x, 240,
						Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 5,
						(byte) 0, 5000, null, pivot);
				break;
			// Other icons are placed from motion frame data and a packed clip, centred on half the
			// clip width; icon 48 sits 30 pixels lower.
			default: {
				int icon = icons[slot];
				int iconX = GameScene.getMotionFrameValue((short) icon, (byte) 4,
						(byte) 3, 1) * -1 + x;
				int iconY = GameScene.getMotionFrameValue((short) icon, (byte) 4,
						(byte) 3, 1) * -1 + 265;
				int drawY = icon == 48 ? iconY + 30 : iconY;
				Renderer.drawPackedImage(8, icon,
						iconX + PakReader.clipData[icon][1][2] / 2, drawY,
						Renderer.alphaColors[fade], 0.0F, 0.0F,
						PakReader.clipData[icon][1],
						icon < 40 ? (byte) 5 : (byte) 2, (byte) 0, 5000, null);
				break;
			}
			}
			Renderer.drawImageScaledPivot(12, 6, offset + 240, 228,
					Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 3, (byte) 0,
					5000, null, pivot);
			if (ShopState.scores[id] > 0) {
				Renderer.drawImageScaledPivot(12, 5, offset + 282 - 10, 269,
						Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 2,
						(byte) 0, 5000, null, pivot);
			}
			if (!ShopState.flags[id]) {
				Renderer.drawImageScaledPivot(17, 30, offset + 240, 165,
						Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 4,
						(byte) 0, 5010, null, pivot);
				Renderer.drawImageScaledPivot(12, 22, offset + 240 - 112 + 50,
						255, Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 4,
						(byte) 0, 5010, null, pivot);
				// stars needed to unlock this slot
				int need = (slot + 1) * 9;
				Renderer.drawNumber(Math.min(ShopState.starCount, need), 7, 12,
						offset + 238, 255, 11, -5, Renderer.alphaColors[fade],
						0.0F, 0.0F, (byte) 7, 5010, pivot);
				Renderer.drawImageGridSkewed(7, 12, offset + 248, 255, 11, 1,
						10, 0, Renderer.alphaColors[fade], 0.0F, 0.0F,
						(byte) 4, (byte) 0, 5010, null, pivot);
				Renderer.drawNumber(need, 7, 12, offset + 258, 255, 11, -5,
						Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 1, 5010,
						pivot);
			} else {
				if (ShopState.cleared[id]) {
					Renderer.drawImageScaledPivot(1, 3, offset + 336 - 10, 269,
							Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 2,
							(byte) 0, 5000, null, pivot);
				}
				Renderer.drawImageScaledPivot(12, 7, offset + 148, 253,
						Renderer.alphaColors[fade], 0.0F, 0.0F, (byte) 1,
						(byte) 0, 5000, null, pivot);
				Renderer.drawNumber(ShopState.scores[id], 12, 8, offset + 211,
						253, 11, 0, Renderer.alphaColors[fade], 0.0F, 0.0F,
						(byte) 1, 5000, pivot);
			}
			int pulse = tickCount / 3 % 4;
			float s = (new float[] { 1.0F, 1.05F, 1.0F, 0.95F })[pulse] * 0.0F;
			Renderer.drawImageGridSkewed(12, 31, offset + 240, 100, 1, 12, 0,
					slot, Renderer.alphaColors[fade], s, s, (byte) 4, (byte) 0,
					5010, null, pivot);
			Renderer.drawPanel(offset + 135);
		}
	}

	/**
	 * Clears any system event and rebuilds the sprite pool, so setSystemEvent will accept the next
	 * event.
	 */
	public static void resetState() {
		systemEvent = 0;
		GameSprite.initPool();
	}

	/**
	 * Maps a key to a MenuState slot tap for the current state. States 2 and 4 fall back to
	 * handleMenuKey for keys they do not map, and other states ignore them.
	 */
	public static void handleStateKey(int key) {
		switch (state) {
		case 2:
			handleMenuKey(key);
			break;
		case 4:
			switch (key) {
			case KeyEvent.KEYCODE_1:
				MenuState.tapSlot(8);
				break;
			case KeyEvent.KEYCODE_2:
				MenuState.tapSlot(9);
				break;
			case KeyEvent.KEYCODE_3:
				MenuState.tapSlot(21);
				break;
			case KeyEvent.KEYCODE_4:
				MenuState.tapSlot(22);
				break;
			default:
				handleMenuKey(key);
				break;
			}
			break;
		case 5:
			switch (key) {
			case KeyEvent.KEYCODE_BACK:
				MenuState.tapSlot(23);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				MenuState.tapSlot(24);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				MenuState.tapSlot(25);
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (key) {
			case KeyEvent.KEYCODE_BACK:
				MenuState.tapSlot(32);
				break;
			default:
				break;
			}
			break;
		case 19:
			switch (key) {
			case KeyEvent.KEYCODE_7:
				MenuState.tapSlot(34);
				break;
			case KeyEvent.KEYCODE_9:
				MenuState.tapSlot(35);
				break;
			default:
				break;
			}
			break;
		case 37:
			switch (key) {
			case KeyEvent.KEYCODE_BACK:
				MenuState.tapSlot(0);
				break;
			case KeyEvent.KEYCODE_9:
				MenuState.tapSlot(2);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				MenuState.tapSlot(3);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				MenuState.tapSlot(4);
				break;
			case KeyEvent.KEYCODE_ENTER:
				MenuState.tapSlot(5);
				break;
			default:
				break;
			}
			break;
		case 97:
			switch (key) {
			case KeyEvent.KEYCODE_BACK:
				MenuState.tapSlot(20);
				break;
			case KeyEvent.KEYCODE_9:
				MenuState.tapSlot(18);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				MenuState.tapSlot(16);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				MenuState.tapSlot(17);
				break;
			case KeyEvent.KEYCODE_ENTER:
				MenuState.tapSlot(19);
				break;
			default:
				break;
			}
			break;
		case 98:
			switch (key) {
			case KeyEvent.KEYCODE_BACK:
				MenuState.tapSlot(12);
				break;
			case KeyEvent.KEYCODE_9:
				MenuState.tapSlot(13);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				MenuState.tapSlot(10);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				MenuState.tapSlot(11);
				break;
			case KeyEvent.KEYCODE_ENTER:
				MenuState.tapSlot(14);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Places the icon on an ellipse: x = 240 + 120 sin, y = 160 + 40 cos. Angle 0 gives zoom 1 at
	 * (240, 200); angle 180 gives zoom 0.5 at (240, 120). fade is 20 * zoom for the selected slot
	 * and half that for the others.
	 */
	static void drawLevelIcon(int slot, int angle) {
		boolean selected = slot == MenuState.scrollBase;
		int id = GameScene.stageStartOffset(GameScene.selectedIndex, slot);
		boolean open = ShopState.flags[id];
		double theta = angle * Math.PI / 180.0;
		double sin = Math.sin(theta);
		double cos = Math.cos(theta);
		float zoom = (float) (1.0 + cos) / 4.0F + 0.5F;
		int fade;
		if (selected) {
			fade = (int) (20.0F * zoom);
		} else {
			fade = (int) (20.0F * zoom) / 2;
		}
		int x = (int) (sin * 120.0) + 240;
		int y = (int) (cos * 120.0 / 3.0) + 160;
		int[] pivot = { x, y };
		int layer = y + 5000;
		Renderer.drawImageScaledPivot(1, selected ? 28 : 7, x, y,
				Renderer.alphaColors[fade], zoom, zoom, (byte) 4, (byte) 0,
				layer, null, null);
		if (ShopState.cleared[id]) {
			Renderer.drawImageScaledPivot(1, 10, x, y - (int) (15.0F * zoom),
					Renderer.alphaColors[fade], zoom, zoom, (byte) 4, (byte) 0,
					layer, null, null);
			Renderer.drawImageScaledPivot(1, 24, x - 7, y + 22,
					Renderer.alphaColors[fade], zoom, zoom, (byte) 8, (byte) 0,
					layer, null, pivot);
			Renderer.drawImageScaledPivot(1, 24, x + 7, y + 22,
					Renderer.alphaColors[fade], zoom, zoom, (byte) 2, (byte) 1,
					layer, null, pivot);
		}
		int earned = ShopState.scores[id];
		int starY = y + (int) (20.0F * zoom);
		if (earned > 0) {
			// Three stars at left, top and right; the first earned ones use frame 8 and the rest
			// frame 9, and the middle one is a layer higher.
			int[][] starOffsets = { { -15, 0 }, { 0, -10 }, { 15, 0 } };
			for (int i = 0; i < 3; i++) {
				Renderer.drawImageScaledPivot(1, i < earned ? 8 : 9,
						x + (int) (starOffsets[i][0] * zoom),
						starY + (int) (starOffsets[i][1] * zoom),
						Renderer.alphaColors[fade], zoom, zoom, (byte) 4,
						(byte) 0, layer + (i == 1 ? 1 : 0), null, null);
			}
		}
		Renderer.drawNumber(slot, 1, 6, x, y - 30, 9, 0,
				Renderer.alphaColors[fade], zoom, zoom, (byte) 3, layer, pivot);
		// The lock image sits two layers above the icon.
		if (!open) {
			layer += 2;
			Renderer.drawImageTransformed(1, 11, x, y, Renderer.alphaColors[fade], 0.0F, 0.0F,
					(byte) 4, (byte) 0, layer, null);
		}
	}

	/**
	 * eventHandled starts true; events 11 and 23 set it false for unmapped keys, and so does any
	 * event without a case, but events 7 and 26 leave it true for every key.
	 */
	public static void handleEventKey(int key) {
		eventHandled = true;
		switch (systemEvent) {
		case 7:
			switch (key) {
			case KeyEvent.KEYCODE_8:
				MenuState.tapEventSlot(0);
				break;
			default:
				break;
			}
			break;
		case 11:
			switch (key) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_1:
				MenuState.tapEventSlot(2);
				break;
			case KeyEvent.KEYCODE_2:
				MenuState.tapEventSlot(0);
				break;
			case KeyEvent.KEYCODE_3:
				MenuState.tapEventSlot(1);
				break;
			case KeyEvent.KEYCODE_7:
				MenuState.tapEventSlot(3);
				break;
			case KeyEvent.KEYCODE_9:
				MenuState.tapEventSlot(4);
				break;
			default:
				eventHandled = false;
				break;
			}
			break;
		case 23:
			switch (key) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_7:
				MenuState.tapEventSlot(3);
				break;
			case KeyEvent.KEYCODE_1:
				MenuState.tapEventSlot(0);
				break;
			case KeyEvent.KEYCODE_2:
				MenuState.tapEventSlot(1);
				break;
			case KeyEvent.KEYCODE_3:
				MenuState.tapEventSlot(2);
				break;
			case KeyEvent.KEYCODE_8:
				MenuState.tapEventSlot(4);
				break;
			case KeyEvent.KEYCODE_9:
				MenuState.tapEventSlot(5);
				break;
			default:
				eventHandled = false;
				break;
			}
			break;
		case 26:
			switch (key) {
			case KeyEvent.KEYCODE_7:
				MenuState.tapEventSlot(0);
				break;
			case KeyEvent.KEYCODE_9:
				MenuState.tapEventSlot(1);
				break;
			default:
				break;
			}
			break;
		default:
			eventHandled = false;
			break;
		}
	}

	public static boolean hasSystemEvent() {
		return systemEvent != 0;
	}

	public static void tickIdle() {
	}

	/**
	 * Does nothing in blocked states. Afterwards only the given direction is marked pressed, the
	 * hold counters are reset, and a new direction leaves repeatCount at 1.
	 */
	static void pressDirection(int direction) {
		if (canAct()) {
			if (!directionPressed[direction]) {
				repeatCount = 0;
			} else {
				repeatCount++;
			}
			for (int i = 0; i < directionPressed.length; i++) {
				directionPressed[i] = direction == i;
			}
			holdFrames = 4;
			holdTimer = 240;
			repeatCount++;
			if (!keyActive) {
				keyTimer = 0;
				keyActive = true;
			}
		}
	}

	/**
	 * Axis 0 is x and 1 is y; with useDensity false both axes use the smaller factor.
	 */
	private static float getScale(int axis) {
		return useDensity ? axis == 0 ? scaleX : scaleY : scale;
	}

	static void resetView() {
	}

	public static boolean hasTextLines() {
		return textState != 0;
	}

	// true on the frames where one of the stripes pops up
	private boolean isPopFrame(int frame) {
		// Each listed row pops for two frames, those with rem % 9 of 0 or 1. Frame 73: 73 % 9 is 1
		// and row 8 is listed, so true; frame 74 gives 2, so false.
		boolean valid = false;
		int rem = frame % 612;
		if (rem % 9 <= 1) {
			int row = rem / 9;
			for (int k = 0; k < rowIndices.length; k++) {
				if (row == rowIndices[k]) {
					return true;
				}
			}
			return valid;
		} else {
			return valid;
		}
	}

	/**
	 * Only from positive states other than 9 and not while SaveData.paying; the current state is
	 * saved in savedState and state 9 shows the pause screen.
	 */
	public static void pauseForMenu() {
		if (state != 9 && !SaveData.paying && state > 0) {
			SoundPlayer.pauseMusic();
			savedState = state;
			state = 9;
			ShopState.pauseGame();
		}
	}

	private void drawStripes(int popCount) {
		// popCount -1 gives raised -1, which matches no stripe, so no stripe is raised by 45 pixels.
		int raised = popCount % stripes.length;
		// Neighbouring stripes bob out of phase by one pixel every 3 frames; stripe 0 sits at y
		// 340, or 295 when raised.
		for (int i = 0; i < stripes.length; i++) {
			int pulse = (tickCount / 3 + i) % 2;
			Renderer.drawImageAt(i + 21, stripes[i][0],
					(raised == i ? -45 : 0) + (stripes[i][1] + (pulse + 320)),
					(byte) 2, stripes[i][2]);
		}
	}

	/**
	 * Same steps and conditions as pauseForMenu.
	 */
	public static void pauseForDialog() {
		if (state != 9 && !SaveData.paying && state > 0) {
			SoundPlayer.pauseMusic();
			savedState = state;
			state = 9;
			ShopState.pauseGame();
		}
	}

	/**
	 * Back, 0, 7 and 9 tap slots 36, 33, 1 and 15.
	 */
	private static void handleMenuKey(int key) {
		switch (key) {
		case KeyEvent.KEYCODE_BACK:
			MenuState.tapSlot(36);
			break;
		case KeyEvent.KEYCODE_0:
			MenuState.tapSlot(33);
			break;
		case KeyEvent.KEYCODE_7:
			MenuState.tapSlot(1);
			break;
		case KeyEvent.KEYCODE_9:
			MenuState.tapSlot(15);
			break;
		default:
			break;
		}
	}

	public static boolean canAct() {
		boolean allowed = false;
		for (int k = 0; k < blockedStates.length; k++) {
			if (state == blockedStates[k])
				return allowed;
		}
		allowed = true;
		return allowed;
	}

	private static void drawHeader() {
		Renderer.drawImageFrame(7, 8, Layout.offsetX, Layout.offsetY,
				(byte) 0, (byte) 0, 0);
	}

	/**
	 * Called once per frame in states 1 and 61. The bar width is clamp(loadingFrame, 0, 5) * 210 /
	 * 5: frame 0 gives 0, frame 3 gives 126, frame 5 or later gives 210. Images 26 and the figure
	 * are drawn only once their loads return them.
	 */
	private void updateLoading() {
		if (loadingFrame == 0) {
			try {
				loadingSprite = Renderer.randomRange(0, 12);
				Renderer.preloadImages(3, new String[] { "26" });
				Renderer.preloadImages(8, new String[] { "" + loadingSprite });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Renderer.drawImageFrame(14, 0, 0, 0, (byte) 0, (byte) 0, 0);
		Renderer.drawGridCell(14, 2, 135, 255, 0, 0, 210, 31, (byte) 0,
				(byte) 0, 0);
		Renderer.drawGridCell(14, 2, 135, 255, 0, 31,
				Renderer.clampInt(loadingFrame, 0, 5) * 210 / 5, 31, (byte) 0,
				(byte) 0, 0);
		// One effect every 8 frames once image 26 has loaded.
		if (Renderer.getImage(3, 26) != null && loadingFrame % 8 == 0) {
			EffectQueue.addEffect(240, 180, 26, 2000);
		}
		// The spinner switches between two 80-pixel-high cells every 2 frames.
		Renderer.drawGridCell(14, 7, 240, 160, 0, loadingFrame / 2 % 2 * 80,
				120, 80, (byte) 5, (byte) 0, 0);
		if (Renderer.getImage(8, loadingSprite) != null) {
			short idx = (short) loadingSprite;
			int cx = GameScene.getMotionFrameValue(idx, (byte) 8, (byte) 3,
					frameCounter) * -1 + 240;
			int cy = GameScene.getMotionFrameValue(idx, (byte) 8, (byte) 5,
					frameCounter) * -1 + 130;
			int count = GameScene.getMotionLength(idx, (byte) 8);
			byte frame = GameScene.getMotionFrameValue(idx, (byte) 8, (byte) 0,
					frameCounter);
			Renderer.drawPackedImage(8, idx,
					cx + PakReader.clipData[idx][frame][2] / 2, cy, 0, 0.0F,
					0.0F, PakReader.clipData[idx][frame], (byte) 5, (byte) 0,
					1000, null);
			// frameCounter loops over the figure's motion length.
			if (++frameCounter >= count) {
				frameCounter = 0;
			}
		}
		// The seventh call, at loadingFrame 6, lets setState act again.
		if (loadingFrame > 5 && !stateReady) {
			stateReady = true;
		}
		loadingFrame++;
	}

	private static void drawBackground() {
		// Cycles background images 10, 11 and 12, one every 3 frames.
		Renderer.drawImageAt(tickCount / 3 % 3 + 10, Layout.offsetX,
				Layout.offsetY, (byte) 0, 0);
	}

	private static void drawFooter() {
		Renderer.drawImageGrid(6, 8, 177, 80, 4, 1, tickCount / 3 % 4, 0,
				(byte) 0, 0);
	}

	protected final void render(Canvas canvas) {
		// A frame and a group's unloading take turns on the image loaders' lock, so no bitmap is
		// recycled between being queued and being drawn.
		synchronized (Renderer.class) {
			drawFrame(canvas);
		}
	}

	private void drawFrame(Canvas canvas) {
		// The scale is applied before save, so restore at the end of the frame leaves it on the
		// canvas.
		paint.reset();
		if (getScale(0) != 1.0F || getScale(1) != 1.0F) {
			canvas.scale(getScale(0), getScale(1));
		}
		canvas.save();
		tickCount++;
		GameScene.flashTick();
		EffectQueue.updateAll();
		// The fade is drawn at layer 8000 over the screen. After 15 frames it ends: the target
		// goes into savedState while paused, so the pause screen stays, and into state otherwise.
		if (fading) {
			int color = fadeColors[mode == 1 ? fadeColors.length - 1 - fadeStep
					: fadeStep];
			Renderer.drawRectFill(Layout.offsetX, Layout.offsetY, Layout.screenWidth,
					Layout.screenHeight, (byte) 13, color, 8000);
			boolean reached = false;
			if (++fadeStep >= fadeColors.length) {
				fadeStep = 0;
				reached = true;
			}
			if (reached) {
				if (state == 9) {
					savedState = nextState;
				} else {
					state = nextState;
				}
				fading = false;
				fadeStep = 0;
			}
		}
		switch (state) {
		case -5:
			if (frameCounter == 0) {
				// The action is scheduled once, on the first frame of the splash.
				GameScene.scheduleAction((byte) 0);
			}
			// The splash lasts 15 frames. The next screens wait for both their frame count and
			// GameScene.actionDone.
			if (++frameCounter >= 15) {
				setState((byte) -4, 1);
			}
			break;
		case -4: {
			fillRect(canvas, Color.BLACK, paint);
			Bitmap logo = BitmapFactory.decodeResource(appResources,
					R.drawable.cp);
			// The logo is centred in 480x320: a 200-pixel-wide logo starts 140 pixels from the
			// left edge.
			canvas.drawBitmap(logo,
					Layout.offsetX + (480 - logo.getWidth()) / 2,
					Layout.offsetY + (320 - logo.getHeight()) / 2, null);
			if (++frameCounter >= 40 && GameScene.actionDone) {
				MenuState.loadButtons(new short[] { 34, 35 });
				setState((byte) 19, 1);
			}
			break;
		}
		case -3: {
			fillRect(canvas, -1, paint);
			Bitmap infoBm = BitmapFactory.decodeResource(appResources,
					R.drawable.info);
			canvas.drawBitmap(infoBm,
					Layout.offsetX + (480 - infoBm.getWidth()) / 2,
					Layout.offsetY + (320 - infoBm.getHeight()) / 2, null);
			if (++frameCounter >= 35 && GameScene.actionDone) {
				MenuState.loadButtons(new short[] { 34, 35 });
				setState((byte) 19, 1);
				infoBm.recycle();
			}
			break;
		}
		case 0: {
			drawBackground();
			Renderer.drawImageAt(0, Layout.offsetX + 240, Layout.offsetY + 137,
					(byte) 3, 0);
			if (isPopFrame(frameIndex)) {
				drawStripes(popCount);
				// popCount advances once per valid pair, on the second frame, so the raised
				// stripe moves on one step per row hit.
				if (frameIndex % 9 == 1) {
					popCount++;
				}
			} else
				drawStripes(-1);
			drawFooter();
			// The prompt blinks: shown for 6 frames out of every 12.
			if (tickCount / 3 % 4 < 2) {
				Renderer.drawImageAt(14, Layout.offsetX + 240,
						Layout.offsetY + 190, (byte) 3, 0);
			}
			frameIndex++;
			break;
		}
		case 1:
			updateLoading();
			break;
		case 2:
			Renderer.drawImageAt(27, Layout.offsetX, Layout.offsetY, (byte) 0, 0);
			MenuState.notifyButtons(0);
			break;
		case 4: {
			int[] segments = Renderer.vec2(5, 10);
			// The message is queued once: bossHuntNotified blocks it on later frames.
			boolean hasEvent = PakReader.bossHuntOpen
					&& !PakReader.bossHuntNotified;
			if (hasEvent) {
				showTextLines(new String[] { "BOSS\u72e9\u730e\u5df2\u5f00\u542f\uff0c\u5feb\u53bb\u4f53\u9a8c\u5427\uff01" });
				PakReader.bossHuntNotified = true;
			}
			int segment = Renderer.findSegmentIndex(roundCount, segments);
			int idx = Renderer.pickSegment(segment, roundCount, segments);
			int len = Renderer.getOrLast(segment, segments);
			drawBackground();
			Renderer.drawImageAt(0, Layout.offsetX + 240, Layout.offsetY + 137,
					(byte) 3, 0);
			if (isPopFrame(frameIndex)) {
				drawStripes(popCount);
				if (frameIndex % 9 == 1) {
					popCount++;
				}
			} else {
				drawStripes(-1);
			}
			drawFooter();
			float heightScale = 0;
			// Segment 0 grows the image height from 0.01 up with idx / len; segment 1 wobbles
			// through four values, two frames each; other segments give height 0.
			switch (segment) {
			case 0:
				heightScale = idx * 1.0f / len + 0.01f;
				break;
			case 1: {
				float[] v = { 1.1f, .95f, 1.05f, .98f };
				if (idx / 2 < 4) {
					heightScale = v[idx / 2];
				}
				break;
			}
			default:
				break;
			}
			Renderer.drawImageTransformed(6, 13, Layout.offsetX + 240,
					Layout.offsetY, 0, 1.0f, heightScale, (byte) 3, (byte) 0, 0, null);
			MenuState.notifyButtons(100);
			roundCount++;
			frameIndex++;
			float scale;
			// Below maxProgress the buttons grow linearly: progress 3 gives 0.6. After it,
			// (progress - 5) / 2 picks a wobble value, capped at index 5, so from progress 15 the
			// scale stays 1.
			if (progress < maxProgress) {
				scale = progress * 1.0f / maxProgress;
			} else {
				int k = Math.min((progress - maxProgress) / 2, 5);
				float[] scales = { 1.1f, 1f, 0.95f, 1f, 1.02f, 1f };
				scale = scales[k];
			}
			int[] id = { 8, 9, 21, 22 };
			int[] frames = { SoundPlayer.musicEnabled ? 0 : 5,
					SoundPlayer.soundEnabled ? 1 : 4, 2, 3 };
			// The buttons are drawn only while paused or while they are still shrinking.
			if (paused || progress != 0)
				for (int i = 0; i < 4; i++) {
					int offset = i * 40 + 55;
					GameSprite button = MenuState.getButtonById(id[i]);
					// Button i sits at offset 55 + 40i scaled: at scale 1, dy is 82, 122, 162, 202
					// and the rotation is 0; at scale 0.5 button 0 has dy 54 and rotation 140.
					int dy = (int) (offset * scale) + 27;
					int[] rotation = { (offset - dy + 27) * 5, 450, dy };
					Renderer.drawGridFrame(6, 2, 450, dy, 6, 1,
							frames[i], 0, button.scaleX, button.scaleY * scale, (byte) 4,
							(byte) 0, 50, rotation);
				}
			if (paused) {
				progress++;
			} else {
				if (progress > 0) {
					progress--;
				}
			}
			break;
		}
		case 5:
			Renderer.drawImageFrame(21, 11, 0, 0, (byte) 0, (byte) 0, 0);
			Renderer.drawImageFrame(21, 12, 240, 2, (byte) 3, (byte) 0, 0);
			MenuState.updateScroll();
			MenuState.notifyButtons(0);
			break;
		case 6:
			Renderer.drawImageFrame(16, 0, 0, 0, (byte) 0, (byte) 0, 0);
			MenuState.notifyButtons(0);
			break;
		case 8:
			fillRect(canvas, Color.BLACK, paint);
			break;
		case 9: {
			float[] fs = { 1.0f, 1.03f, 1.0f, 0.97f };
			int i = tickCount / 3 % 4;
			Renderer.drawImageTransformed(14, 1, 240, 160, 0, fs[i], fs[i],
					(byte) 4, (byte) 0, 0, null);
			break;
		}
		case 13: {
			// vertical black strips closing over the screen
			byte count = (byte) (480 / wipeWidth + 1);
			boolean done;
			if (wipeStep <= wipeWidth / 3 + count) {
				for (int i = 0; i < count; i++) {
					if (wipeStep >= i) {
						Renderer.drawRectFill(Layout.offsetX + (wipeStep - i) * 3
								+ wipeWidth * i, Layout.offsetY,
								Math.max(0, 12 - (wipeStep - i) * 3), 320,
								(byte) 0, Color.BLACK, 9999);
					} else {
						Renderer.drawRectFill(Layout.offsetX + wipeWidth * i,
								Layout.offsetY, wipeWidth, 320, (byte) 0,
								Color.BLACK, 9999);
					}
				}
				wipeStep++;
				done = false;
			} else {
				wipeStep = 0;
				done = true;
			}
			if (done) {
				setState((byte) 7, 1);
			}
			break;
		}
		case 14:
			// For frames 0 to 8 black squares grow from the centre of each 30-pixel cell, 4 pixels
			// wider per frame, in a grid of 17 columns and 11 rows; then the screen stays black
			// until the state changes.
			if (frameCounter <= 8) {
				int cell = wipeWidth * 2;
				for (int row = 0; row < 320 / cell + 1; row++) {
					for (int col = 0; col < 480 / cell + 1; col++) {
						Renderer.drawRectFill(Layout.offsetX + col * cell + cell
								/ 2 - frameCounter * 2, Layout.offsetY + row
								* cell + cell / 2 - frameCounter * 2,
								frameCounter * 4, frameCounter * 4, (byte) 0,
								Color.BLACK, 8000);
					}
				}
			} else {
				Renderer.drawRectFill(Layout.offsetX, Layout.offsetY, 480, 320,
						(byte) 0, Color.BLACK, 8000);
				if (GameScene.started) {
					setState((byte) 16, 1);
				} else {
					GameScene.resetGame((byte) 20);
				}
			}
			frameCounter++;
			break;
		case 16: {
			fillRect(canvas, Color.BLACK, paint);
			Layout.resetScroll();
			GameScene.fillScreenBlack();
			String[] tip = new String[] { "\u5df2\u901a\u5173",
					"\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8",
					"\u611f\u8c22\u4f7f\u7528\uff01" };
			for (int i = 0; i < 3; i++) {
				Renderer.enqueueText(tip[i], 240, i * 20 + 130, (byte) 4, -1,
						20, 18);
			}
			frameCounter++;
			break;
		}
		case 17:
			fillRect(canvas, Color.BLACK, paint);
			break;
		case 19:
			GameScene.fillScreenBlack();
			Renderer.drawImageFrame(6, 6, 240, 160, (byte) 4, (byte) 0, 0);
			MenuState.notifyButtons(0);
			break;
		case 37:
			drawHeader();
			Renderer.drawImageFrame(9, 17, 0, 320, (byte) 2, (byte) 0, 5000);
			Renderer.drawImageFrame(9, 22, 480, 320, (byte) 8, (byte) 0, 5000);
			MenuState.updateScroll();
			MenuState.notifyButtons(5000);
			drawTitleText(true);
			break;
		case 39:
			ShopState.update();
			GameScene.gameView.draw(canvas, paint);
			break;
		case 61:
			// The load action is scheduled only on the loader's first frame, and the pending
			// request waits for both the loader and the scheduled action.
			if (loadingFrame == 0) {
				GameScene.scheduleAction(loadingAction);
			}
			if (stateReady && GameScene.actionDone) {
				setState(pendingState, pendingArg);
			}
			updateLoading();
			break;
		case 97:
			drawHeader();
			Renderer.drawImageFrame(12, 0, 0, 0, (byte) 0, (byte) 0, 5000);
			Renderer.drawImageFrame(12, 1, 0, 320, (byte) 2, (byte) 0, 5000);
			drawTitleText(false);
			MenuState.updateScroll();
			MenuState.notifyButtons(5100);
			break;
		case 98:
			drawHeader();
			Renderer.drawImageFrame(9, 17, 0, 320, (byte) 2, (byte) 0, 5000);
			Renderer.drawImageFrame(9, 22, 480, 320, (byte) 8, (byte) 0, 5000);
			MenuState.updateScroll();
			drawTitleText(true);
			MenuState.notifyButtons(5000);
			break;
		default:
			break;
		}
		// The menu and text overlays are skipped on the pause screen.
		if (state != 9) {
			switch (systemEvent) {
			case 4: {
				int offsetX = Layout.offsetX;
				int offsetY = Layout.offsetY;
				// Example with three items: the box is 144 by 64 at (168, 128), and the highlight
				// bar is 19 pixels high at y 131 + 20 * menuSelection; its colour cycles every
				// frame over four values.
				int boxW = lineHeight * 7 + 4;
				int boxH = menuItems.length * lineHeight + 4;
				int left = offsetX + (480 - boxW) / 2;
				int top = offsetY + (320 - boxH) / 2;
				int y = top + 3 + menuSelection * lineHeight;
				int h = (boxH - 7) / menuItems.length;
				int tick = tickCount % 4;
				Renderer.drawRectFill(left + 3, y, boxW - 6, h, (byte) 0,
						(new int[] { -11323609, -9943759, -8629702, -9943759 })[tick],
						6000);
				for (int i = 0; i < menuItems.length; i++) {
					Renderer.enqueueText(menuItems[i], boxW / 2 + left, top + 2
							+ lineHeight / 2 + lineHeight * i, (byte) 4,
							i == menuSelection ? Color.WHITE : Color.BLACK, 6000, 18);
				}
				// menuFooter must not be null, since equals is called on it.
				if (!menuFooter.equals("null")) {
					MenuState.drawWrappedText(menuFooter, offsetX + 10,
							offsetY + 320 - 42, titleSize);
				}
				break;
			}
			default:
				break;
			}
			switch (textState) {
			case 1: {
				int offsetX = Layout.offsetX;
				int offsetY = Layout.offsetY;
				if (textLines != null) {
					int count = textLines.length;
					// A single line wraps at 12 characters: 30 characters give 3 rows, 72 pixels
					// high with 24-pixel rows. Several lines get one row each.
					int rows = count == 1 ? (textLines[0][0].length + 12 - 1) / 12
							: count;
					int rowH = lineHeight + 4;
					int h = rowH * rows;
					int midY = offsetY + 160;
					// textSlideOffsets[textScroll] slides the box in from the right; index 3 is 0, the
					// centred position.
					Renderer.drawRectFill(textSlideOffsets[textScroll] + offsetX, midY
							- h / 2 - 3, 480, h + 6, (byte) 0, 2139062143,
							7000);
					int startX = textSlideOffsets[textScroll] + (offsetX + 240);
					int startY = midY - h / 2 + lineHeight / 2;
					for (int i = 0; i < textLines.length; i++) {
						Renderer.enqueueCharGrid(textLines[i], startX, rowH * i
								+ startY, lineHeight, rowH,
								textLines.length == 1 ? 12 : 99, lineHeight);
					}
					// slides in up to the centre offset and stops there
					if (textScroll != 3) {
						textScroll++;
					}
					if (textScroll == textCloseStep) {
						textState = 0;
					}
				}
				break;
			}
			default:
				break;
			}
		}
		// Recomputed every 5 frames: frameTime 50 gives 20.
		if (tickCount % 5 == 0) {
			frameDelay = 1000L / GameThread.frameTime;
		}
		// Everything queued through Renderer this frame is painted here.
		Renderer.flushDrawQueue(canvas, paint);
		canvas.restore();
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}

	@Override
	public final void onLongPress(MotionEvent e) {
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public final void onShowPress(MotionEvent e) {
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Routes touches to the gesture detector, whose callbacks in this class do nothing and
		// return false.
		return gestures.onTouchEvent(event);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Converts to logical coordinates: with scaleX 1.667 and scaleY 1.5, a touch at (400, 240)
		// becomes (240, 160).
		touchPos[0] = (int) (x / getScale(0));
		touchPos[1] = (int) (y / getScale(1));

		// getAction keeps pointer bits, so secondary-pointer actions fall to default and are
		// ignored.
		switch (touchAction = event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			MenuState.onTouchPress(touchPos[0], touchPos[1]);
			break;
		case MotionEvent.ACTION_UP:
			try {
				MenuState.onTouchRelease(touchPos[0], touchPos[1]);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			MenuState.onDrag(touchPos[0], touchPos[1]);
			break;
		default:
			break;
		}
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		surfaceWidth = getWidth();
		surfaceHeight = getHeight();
		// A new thread is made each time the surface is created, and its running flag is set
		// before it starts.
		renderThread = new GameThread(this, getHolder());
		renderThread.running = true;
		if (!renderThread.isAlive()) {
			renderThread.start();
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Clears the flag for the render loop and pauses the music; the thread is not joined here.
		renderThread.running = false;
		SoundPlayer.pauseMusic();
	}

	private GameThread renderThread;
	private Paint paint;
	/**
	 * Set from GameThread.frameTime every 5 frames.
	 */
	private long frameDelay = 0L;

}
