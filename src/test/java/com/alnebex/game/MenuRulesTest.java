/*
 * Drives the game through Host's simulated touches, key presses and frames under Robolectric, then
 * reads static state such as GameContext.state, the SoundPlayer flags, GameScene.selectedIndex and
 * MenuState.scrollBase to pin down the menu input rules. Each test boots through Host, usually to
 * the title screen. The helpers drag and toChapters put press, move and release in order and then
 * wait on frames. The tests rest on fixed screen coordinates and on the numeric states that
 * Host.frameUntil waits for.
 */
package com.alnebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/** The rules the menu jobs rest on: taps, drags and swipes, deferred transitions, key routing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.ShadowHostSurfaceView.class)
public class MenuRulesTest {

	/** A press at (x, y), a move by dx, and the release where the move ended. */
	static void drag(int x, int y, int dx) {
		// The release lands at the moved point, so the gesture ends dx pixels from where it began;
		// the twenty frames after it let the game act on the gesture before the caller asserts.
		Host.touch(MotionEvent.ACTION_DOWN, x, y);
		Host.touch(MotionEvent.ACTION_MOVE, x + dx, y);
		Host.touch(MotionEvent.ACTION_UP, x + dx, y);
		Host.frames(20);
	}

	static void toChapters() {
		Host.bootToTitle();
		// The tap is followed by a wait for state 37, which the later tests use as the chapter
		// screen.
		Host.tap(423, 207);
		Host.frameUntil(37);
	}

	@Test
	public void aTapFiresOnlyTheButtonBothPressedAndReleased() {
		Host.bootToTitle();
		// Neither pair presses and releases on the same spot: the second pair only releases on the
		// music toggle at (27, 191), so no toggle fires and both sound flags stay on.
		Host.touch(MotionEvent.ACTION_DOWN, 27, 191);
		Host.touch(MotionEvent.ACTION_UP, 27, 235);
		Host.touch(MotionEvent.ACTION_DOWN, 240, 160);
		Host.touch(MotionEvent.ACTION_UP, 27, 191);
		assertTrue(SoundPlayer.musicEnabled && SoundPlayer.soundEnabled);
	}

	@Test
	public void theTapThatResumesFromThePauseFiresNoButton() {
		Host.bootToTitle();
		Host.tap(27, 191);
		assertFalse(SoundPlayer.musicEnabled);
		// Robolectric pauses the activity; the next tap on the toggle is expected only to resume,
		// reaching state 2 with music still off.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(Host.activity);
		Host.tap(27, 191);
		assertEquals(2, GameContext.state);
		assertFalse("the resuming tap toggled the music", SoundPlayer.musicEnabled);
	}

	@Test
	public void aSidewaysDragOfMoreThanFivePixelsCancelsTheOpenAndStartButtons() {
		toChapters();
		// A 6-pixel drag is over the limit and leaves state 37, while a 5-pixel drag still opens
		// the chapter and reaches state 98.
		drag(236, 198, 6);
		assertEquals(37, GameContext.state);
		drag(236, 198, 5);
		Host.frameUntil(98);
		drag(240, 170, -6);
		assertEquals(98, GameContext.state);

		Host.key(4);
		Host.frameUntil(37);
		Host.key(4);
		Host.frameUntil(2);
		// A stage-0 score of 9 with recounted stars lets the tap at (418, 273) reach state 97,
		// whose button gets the same 6 versus 0 pixel check.
		ShopState.scores[0] = 9;
		ShopState.countStars();
		Host.tap(418, 273);
		Host.frameUntil(97);
		drag(240, 170, 6);
		assertEquals(97, GameContext.state);
		drag(240, 170, 0);
		Host.frameUntil(39);
	}

	@Test
	public void aSwipeOfEightyPixelsMovesOneItemWrappingOnlyOnTheCarousel() {
		toChapters();
		// A 79-pixel swipe falls one short of eighty and moves nothing; the 80-pixel swipe right
		// then steps back from 0 and wraps to 3.
		drag(300, 150, -79);
		assertEquals(0, GameScene.selectedIndex);
		drag(200, 150, 80);
		assertEquals(3, GameScene.selectedIndex);

		// In state 5 the list clamps instead of wrapping: a swipe right at 0 stays 0, and three
		// swipes left stop at 2.
		Host.tap(455, 25);
		Host.frameUntil(5);
		drag(200, 160, 100);
		assertEquals(0, MenuState.scrollBase);
		drag(300, 160, -100);
		drag(300, 160, -100);
		drag(300, 160, -100);
		assertEquals(2, MenuState.scrollBase);
	}

	@Test
	public void aTransitionAskedForWhileLoadingIsKeptAndReplayedByTheLoadingScreen() {
		Host.bootToTitle();
		Host.tap(27, 279);
		assertEquals(61, GameContext.state);
		Host.frame();
		// Polls at most 1000 times at 5 ms, about five seconds, for the background loader to
		// finish.
		for (int i = 0; i < 1000 && !GameScene.actionDone; i++) {
			Host.sleep(5);
		}
		assertTrue(GameScene.actionDone);
		assertEquals("the loader's setState(6) must wait", 61, GameContext.state);
		int frames = 0;
		// The check that more than five frames pass shows the kept transition is replayed later by
		// the loading screen, not applied at once.
		while (GameContext.state != 6 && frames < 50) {
			Host.frame();
			frames++;
		}
		assertEquals(6, GameContext.state);
		assertTrue(frames > 5);
	}

	@Test
	public void aTowerIconPressReleasedOffTheMapLeavesTheNextMapTapAlone() {
		Host.bootToTitle();
		Host.startStage(2);
		// A tower is built at (140, 100) and selected. The icon press at (110, 70) is then
		// released off the map, and the next map tap must neither sell the tower nor change the
		// score.
		BattleJobsTest.build(140, 100, 0);
		Host.tap(140, 100);
		Host.frames(8);
		Host.touch(MotionEvent.ACTION_DOWN, 110, 70);
		Host.touch(MotionEvent.ACTION_UP, 110, 300);
		Host.tap(400, 250);
		assertTrue("the tower was sold", ShopState.towers[0] != null);
		assertEquals(100, ShopState.score);
	}

	@Test
	public void onlyStatesOutsideTheMenusCanAct() {
		Host.boot();
		// Every listed state is checked by casting it into the byte-sized state field before
		// calling canAct.
		for (int s : new int[] { -5, -4, -3, 2, 4, 5, 6, 19, 37, 97, 98 }) {
			GameContext.state = (byte) s;
			assertFalse("state " + s, GameContext.canAct());
		}
		for (int s : new int[] { 0, 9, 16, 39, 61 }) {
			GameContext.state = (byte) s;
			assertTrue("state " + s, GameContext.canAct());
		}
	}
}
