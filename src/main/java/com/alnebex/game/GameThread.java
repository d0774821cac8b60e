/*
 * A render loop that, while running is true, paces frames to at least 55 ms, locks the surface
 * canvas, clears it to black, has GameContext render into it and posts it. frameTime holds the
 * last frame's length (at least 55 ms), and frameCount counts rendered frames. The constructor
 * never sets running, so the loop runs only if running is set true before start.
 */
package com.alnebex.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

public final class GameThread extends Thread
{
	SurfaceHolder holder;
	boolean ready;
	volatile boolean running;
	GameContext game;
	static long frameTime;
	public static int frameCount;
	long lastFrameTime;
	
	static {
		frameTime = 0L;
	}
	
	public GameThread(final GameContext game, final SurfaceHolder holder) {
		this.game = game;
		this.holder = holder;
		this.ready = true;
	}
	
	@Override
	public final void run() {
		Canvas lockCanvas = null;
		while (this.running) {
			try {
				final long now = System.currentTimeMillis();
				final long elapsed = now - this.lastFrameTime;
				this.lastFrameTime = now;
				// each frame takes at least 55 ms
				if (elapsed < 55L) {
					GameThread.frameTime = 55L;
					Thread.sleep(55L - elapsed);
					// Moves the time base to the end of the sleep: elapsed 40 gives a 15 ms sleep
					// and lastFrameTime = now + 15.
					this.lastFrameTime += 55L - elapsed;
				} else {
					GameThread.frameTime = elapsed;
				}
				lockCanvas = this.holder.lockCanvas();
				lockCanvas.drawColor(Color.BLACK);
				++GMIDlet.frameTick;
				synchronized (this.holder) {
					this.game.render(lockCanvas);
					++GameThread.frameCount;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				// Posting in finally keeps the surface from staying locked when render throws.
				if (lockCanvas != null) {
					this.holder.unlockCanvasAndPost(lockCanvas);
					lockCanvas = null;
				}
			}
		}
	}
}
