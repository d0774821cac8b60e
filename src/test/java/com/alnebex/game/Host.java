package com.alnebex.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of Android for the game under Robolectric: a 480x320 surface the game draws on,
 * the surfaceCreated call, touches and keys as the system delivers them, and what a device's media
 * player knows of the app's clips. It also puts the game's static state back as it was at class
 * load, since Robolectric keeps application statics from one test to the next.
 */
public final class Host {
	static final int W = 480;
	static final int H = 320;
	static final String QUALIFIERS = "w480dp-h320dp-land-mdpi";
	/**
	 * One holder serves every SurfaceView, so callbacks from earlier boots stay in its list until
	 * boot clears them.
	 */
	static final Holder holder = new Holder();
	static GMIDlet activity;
	static ActivityController<GMIDlet> controller;

	/** A SurfaceView whose holder draws into a screen-sized bitmap. */
	@Implements(SurfaceView.class)
	public static class ShadowHostSurfaceView extends ShadowSurfaceView {
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Draws into a back bitmap and shows it on unlockCanvasAndPost, as a surface does. */
	static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<Callback>();
		/**
		 * The game draws into back; shown changes only on unlockCanvasAndPost, so tests read a
		 * finished frame, never one half drawn.
		 */
		Bitmap back = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		final Bitmap shown = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) { }
		public void setFixedSize(int width, int height) { }
		public void setSizeFromLayout() { }
		public void setFormat(int format) { }
		public void setKeepScreenOn(boolean screenOn) { }
		public Canvas lockCanvas() { return new Canvas(back); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) {
			// The render thread started by createSurface may post while shot compresses shown;
			// both lock shown, so a file never holds half of one frame.
			synchronized (shown) {
				new Canvas(shown).drawBitmap(back, 0, 0, null);
			}
		}
		public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
		public Surface getSurface() { return null; }
	}

	private static Map<Field, Object> initial;

	/**
	 * Starts GMIDlet as Android does; the game's statics are first put back to their values at
	 * class load, and every raw clip is known to the media player.
	 */
	static GMIDlet boot() {
		resetStatics();
		// Cleared before the new activity is built, or surfaceCreated would also reach views from
		// the previous test.
		holder.callbacks.clear();
		// Every data source is reported as a 50 ms clip ready at once, so the shadow player
		// accepts any of the app's clips.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
		controller = Robolectric.buildActivity(GMIDlet.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Android's surfaceCreated: the game starts its own render thread. */
	static void createSurface() {
		// Iterates a copy: a callback that adds or removes callbacks during surfaceCreated would
		// otherwise break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.callbacks)) {
			callback.surfaceCreated(holder);
		}
	}

	/** Draws one frame on the test's thread, as GameThread would. */
	static void frame() {
		Canvas canvas = holder.lockCanvas();
		// -16777216 is opaque black (0xFF000000), cleared first as each real frame would be.
		canvas.drawColor(-16777216);
		// Pins the frame time GameThread would measure, so a frame here does not depend on how
		// long the test took.
		GameThread.frameTime = 55;
		GameContext.instance.render(canvas);
		GameThread.frameCount++;
		holder.unlockCanvasAndPost(canvas);
		// Runs whatever the frame posted to the main thread before the test's next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Boots, waits for the sound prompt and chooses sound on: the title. */
	static void bootToTitle() {
		boot();
		// The sound prompt (19) must show before the tap at (50, 300) can choose sound on; state 2
		// is the title.
		frameUntil(19);
		tap(50, 300);
		frameUntil(2);
	}

	/**
	 * From the title, starts an adventure stage as level select does (ActionTask 20), or a boss
	 * stage as the boss-hunt select does (ActionTask 31), and waits for the battle.
	 */
	static void startStage(int stage) {
		// Stages from the fourth offset on are boss stages and take the boss-hunt path.
		boolean boss = stage >= GameScene.stageStartOffset(4, 0);
		GameScene.gameMode = boss ? 1 : 0;
		GameScene.selectedIndex = GameScene.findStageIndex(stage);
		GameScene.stageIndex = stage;
		GameScene.resetGame((byte) (boss ? 31 : 20));
		frameUntil(39);
	}

	/** Writes the last shown frame to target/shots/NAME.png. */
	static void shot(String name) {
		new java.io.File("target/shots").mkdirs();
		synchronized (holder.shown) {
			try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/shots/" + name + ".png")) {
				holder.shown.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Draws frames until the state is reached, giving the game's loading thread time to work. */
	static void frameUntil(int state) {
		// At most 2000 frames with 2 ms sleeps, a few seconds at least, before the wait fails.
		for (int i = 0; i < 2000 && GameContext.state != state; i++) {
			frame();
			sleep(2);
		}
		if (GameContext.state != state) {
			throw new AssertionError("state " + GameContext.state + ", wanted " + state);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A touch at layout point (x, y): down, then up, on the game's view. */
	static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	static void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Layout points are scaled to the real screen, e.g. x 240 with screenWidth 960 becomes
		// 480.
		MotionEvent event = MotionEvent.obtain(now, now, action, x * GMIDlet.screenWidth / 480f,
				y * GMIDlet.screenHeight / 320f, 0);
		GameContext.instance.onTouchEvent(event);
		// The event goes back to the pool here; nothing may keep it after onTouchEvent returns.
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A key pressed and released, delivered to the activity. */
	static void key(int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static final Class<?>[] GAME_CLASSES = { ActionTask.class, Bullet.class, CardMover.class, EffectQueue.class,
			Enemy.class, ExprEvaluator.class, GameContext.class, GameScene.class, GameSprite.class, GameThread.class,
			GMIDlet.class, Layout.class, MenuState.class, PakReader.class, Renderer.class, SaveData.class,
			SaveStorage.class, SceneLoader.class, ScriptRunner.class, ShopState.class, SoundPlayer.class,
			Tower.class, TowerSprite.class, Unit.class };

	/** Puts every static field of the game back to a copy of its value at class load. */
	static void resetStatics() {
		try {
			// Taken only on the first call, before any activity is built, so the snapshot holds
			// the values from class initialisation; later calls only restore.
			if (initial == null) {
				initial = new HashMap<Field, Object>();
				for (Class<?> c : GAME_CLASSES) {
					for (Field f : c.getDeclaredFields()) {
						int m = f.getModifiers();
						// Static finals are skipped: reflection cannot set them.
						if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
							f.setAccessible(true);
							// A copy is kept, so the game's writes into the live array leave the
							// snapshot untouched.
							initial.put(f, copy(f.get(null)));
						}
					}
				}
			}
			for (Map.Entry<Field, Object> e : initial.entrySet()) {
				// Copied again on restore, so one test's writes never reach the snapshot the next
				// test restores.
				e.getKey().set(null, copy(e.getValue()));
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object copy(Object value) {
		// Arrays are copied element by element, nested arrays included; other elements are shared.
		if (value != null && value.getClass().isArray()) {
			int n = Array.getLength(value);
			Object out = Array.newInstance(value.getClass().getComponentType(), n);
			for (int i = 0; i < n; i++) {
				Array.set(out, i, copy(Array.get(value, i)));
			}
			return out;
		}
		// Vector, ArrayList and HashMap get a new container, but their elements are shared with
		// the snapshot.
		if (value instanceof Vector) {
			return new Vector((Vector) value);
		}
		if (value instanceof ArrayList) {
			return new ArrayList((ArrayList) value);
		}
		if (value instanceof HashMap) {
			return new HashMap((HashMap) value);
		}
		// Any other object is returned as is, so its contents are shared from one test to the
		// next.
		return value;
	}
}
