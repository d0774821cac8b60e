/*
 * Checks rules the drawing rests on. The real GameThread must keep rendering after an interrupt
 * and stop when running is cleared. An empty tile slot must draw nothing. A tower sprite without
 * clip and frame data must be drawn whole. LockingHolder makes any post without a prior lock throw
 * inside the render thread.
 */
package com.alnebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the drawing rests on: the render loop, tile slots and tower frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.ShadowHostSurfaceView.class)
public class DrawRulesTest {

	/** The host's surface, refusing as Android's does to post a canvas it has not locked. */
	static final class LockingHolder extends Host.Holder {
		/**
		 * Set by lockCanvas and cleared by each post, so a second post without a new lock throws.
		 */
		boolean locked;

		@Override
		public Canvas lockCanvas() { locked = true; return super.lockCanvas(); }
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			if (!locked) {
				throw new IllegalStateException("Surface was not locked");
			}
			locked = false;
			super.unlockCanvasAndPost(canvas);
		}
	}

	static boolean framesGoOn(GameThread loop, int n) {
		int start = GameThread.frameCount;
		// Polls every 10 ms, at most 500 times, so it waits about five seconds for the count to
		// reach start + n.
		for (int i = 0; i < 500 && loop.isAlive() && GameThread.frameCount < start + n; i++) {
			Host.sleep(10);
		}
		return loop.isAlive() && GameThread.frameCount >= start + n;
	}

	@Test
	public void theRenderLoopOutlivesAnInterruptedWaitAndStopsWhenTold() throws InterruptedException {
		Host.bootToTitle();
		GameThread loop = new GameThread(GameContext.instance, new LockingHolder());
		loop.running = true;
		loop.start();
		assertTrue(framesGoOn(loop, 3));
		// The interrupt lands in the loop's wait; the thread must stay alive and draw five more
		// frames.
		loop.interrupt();
		assertTrue("the loop died after an interrupted wait", framesGoOn(loop, 5));
		loop.running = false;
		loop.join(2000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void aTileSlotLeftEmptyByAMissingNameDrawsNothingAndTheOthersDraw() throws Exception {
		Host.boot();
		Renderer.loadImageGroups(new String[][] { { "1", "2" } });
		Canvas canvas = Host.holder.lockCanvas();
		canvas.drawColor(0xFF000000);
		// The two slots of one group, ids one apart, draw into adjacent 40x40 squares of the back
		// bitmap; the first covers the black at (20, 20), while the second leaves (60, 20) black.
		Renderer.drawBitmapPart(canvas, 29 * 800, 0, 0, 0, 0, 40, 40, (byte) 0, 0, 0, 0, 0, null, null, null, -1);
		Renderer.drawBitmapPart(canvas, 29 * 800 + 1, 40, 0, 0, 0, 40, 40, (byte) 0, 0, 0, 0, 0, null, null, null, -1);
		assertNotEquals(0xFF000000, Host.holder.back.getPixel(20, 20));
		assertEquals(0xFF000000, Host.holder.back.getPixel(60, 20));
	}

	@Test
	public void anUpgradedTowerWhoseSpriteHasNoRectsIsDrawnWhole() {
		Host.bootToTitle();
		Host.startStage(2);
		BattleJobsTest.build(140, 100, 0);
		TowerSprite sprite = ShopState.towers[0].sprite;
		sprite.level = 2;
		Host.frames(2);
		// A pixel 48 right of and 80 above the sprite's position is sampled on the road before the
		// sprite's clip and frame data are removed.
		int road = Host.holder.shown.getPixel(sprite.posX + 48, sprite.posY - 80);
		PakReader.clipData[sprite.spriteId] = null;
		PakReader.frameData[sprite.spriteId] = null;
		Host.frames(2);
		assertNotEquals("the whole sheet covers the road above", road,
				Host.holder.shown.getPixel(sprite.posX + 48, sprite.posY - 80));
	}
}
