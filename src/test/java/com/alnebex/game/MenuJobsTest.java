/*
 * Each test plays one menu job from boot or from the title through Host's taps, swipes, keys and
 * frames. It then checks GameContext.state, MenuState, GameScene, the SoundPlayer flags and pixels
 * of the shown frame. The music and effect players are private, so music() and effect() read them
 * by reflection, while AudioManager and the dialogs are reached through Robolectric's shadows. The
 * tests tell screens apart by state numbers: 2 the title, 37 the chapters, 98 the levels, 97 the
 * boss hunt and 39 the battle.
 */
package com.alnebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** One test a menu job, played through taps, keys and frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.ShadowHostSurfaceView.class)
public class MenuJobsTest {

	static int state() {
		return GameContext.state;
	}

	/** The title music's player: SoundPlayer shows it nowhere else. */
	static MediaPlayer music() {
		// Read again on each call, since SoundPlayer replaces the player when a new track starts.
		return ReflectionHelpers.getStaticField(SoundPlayer.class, "musicPlayer");
	}

	static MediaPlayer effect() {
		return ReflectionHelpers.getStaticField(SoundPlayer.class, "effectPlayer");
	}

	/** A horizontal swipe from x0 to x1 at height y. */
	static void swipe(int x0, int x1, int y) {
		Host.touch(MotionEvent.ACTION_DOWN, x0, y);
		// The single move event carries the whole drag, 100 pixels in the swipes below.
		Host.touch(MotionEvent.ACTION_MOVE, x1, y);
		Host.touch(MotionEvent.ACTION_UP, x1, y);
	}

	/** A tap, then frames enough for a list to settle and a button's cooldown to end. */
	static void tapAndSettle(int x, int y) {
		Host.tap(x, y);
		Host.frames(20);
	}

	@Test
	public void launchGoesThroughBootAndLogoToTheSoundPrompt() {
		Host.boot();
		// Records the starting state and then each change, so the list holds the states passed
		// through, in order, once each.
		List<Integer> seen = new ArrayList<Integer>(Arrays.asList((int) state()));
		for (int i = 0; i < 2000 && state() != 19; i++) {
			Host.frame();
			Host.sleep(2);
			if (state() != seen.get(seen.size() - 1)) {
				seen.add((int) state());
			}
		}
		// Boot goes through -5 and -4 to the sound prompt at 19, which offers exactly two buttons,
		// ids 34 and 35.
		assertEquals(Arrays.asList(-5, -4, 19), seen);
		assertEquals(2, MenuState.getButtonCount());
		assertNotNull(MenuState.getButtonById(34));
		assertNotNull(MenuState.getButtonById(35));
	}

	@Test
	public void soundOnPlaysTheTitleMusicAndSoundOffKeepsItSilent() {
		Host.bootToTitle();
		assertTrue(SoundPlayer.musicEnabled && SoundPlayer.soundEnabled);
		assertTrue(music().isPlaying());
		assertNotNull(MenuState.getButtonById(1));

		// A second boot resets the statics; (430, 300) on the prompt is the sound-off choice,
		// where bootToTitle taps (50, 300) for on.
		Host.boot();
		Host.frameUntil(19);
		Host.tap(430, 300);
		Host.frameUntil(2);
		assertFalse(SoundPlayer.musicEnabled || SoundPlayer.soundEnabled);
		assertFalse(music().isPlaying());
		assertNotNull(MenuState.getButtonById(1));
	}

	@Test
	public void aNewTrackAndASoundsFirstPlayReleaseThePlayersTheyReplace() {
		Host.bootToTitle();
		MediaPlayer title = music();
		MediaPlayer button = effect();
		// (423, 207) opens the chapter screen with its own track; the title's player and the
		// effect player held before the tap must both end in State.END.
		Host.tap(423, 207);
		Host.frameUntil(37);
		assertNotEquals(title, music());
		assertTrue(music().isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(title).getState());
		assertNotEquals("the entering sound's first play", button, effect());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(button).getState());
	}

	@Test
	public void quitAsksFirstAndOnlyTheConfirmEndsTheProgram() {
		Host.bootToTitle();
		Host.tap(15, 15);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Cancel keeps the title at state 2.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(2, state());

		Host.key(4);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		// The positive button is read from the dialog's internals and not clicked; the test only
		// checks that it carries an ExitListener, the confirm that ends the program.
		Message confirm = ReflectionHelpers.getField(ReflectionHelpers.getField(again, "mAlert"),
				"mButtonPositiveMessage");
		assertTrue(confirm.obj instanceof ExitListener);
	}

	@Test
	public void musicAndSoundTogglesFlipTheFlagsAndTheIcons() {
		Host.bootToTitle();
		Host.frame();
		// (6, 180) lies on the music button's icon, which changes with the flag and comes back
		// after a second toggle.
		int icon = Host.holder.shown.getPixel(6, 180);
		tapAndSettle(27, 191);
		assertFalse(SoundPlayer.musicEnabled);
		assertFalse(music().isPlaying());
		assertNotEquals(icon, Host.holder.shown.getPixel(6, 180));
		tapAndSettle(27, 191);
		assertTrue(SoundPlayer.musicEnabled);
		assertTrue(music().isPlaying());
		assertEquals(icon, Host.holder.shown.getPixel(6, 180));

		// Likewise (6, 224) for the sound button tapped at (27, 235).
		int soundIcon = Host.holder.shown.getPixel(6, 224);
		tapAndSettle(27, 235);
		assertFalse(SoundPlayer.soundEnabled);
		assertNotEquals(soundIcon, Host.holder.shown.getPixel(6, 224));
	}

	@Test
	public void settingsGearOpensTheDropDownWhoseButtonsActAndTheWayBackIsThroughAnotherScreen() {
		Host.bootToTitle();
		// (27, 279) opens state 6, the about screen, and (25, 25) there leads back to the title.
		Host.tap(27, 279);
		Host.frameUntil(6);
		tapAndSettle(25, 25);
		Host.frameUntil(2);
		// The gear at (452, 27) opens state 4 and pauses the game; a second tap unpauses it, but
		// the screen stays at 4, so the test leaves through the about screen.
		tapAndSettle(452, 27);
		assertEquals("the title's settings gear opens state 4", 4, state());
		assertTrue(GameContext.paused);
		tapAndSettle(27, 191);
		assertFalse("the music button acts where it is drawn", SoundPlayer.musicEnabled);
		tapAndSettle(452, 27);
		assertFalse(GameContext.paused);
		assertEquals(4, state());
		Host.tap(27, 279);
		Host.frameUntil(6);
		tapAndSettle(25, 25);
		Host.frameUntil(2);
	}

	@Test
	public void helpTurnsItsThreePagesAndGoesBackToTheTitle() {
		Host.bootToTitle();
		Host.tap(27, 144);
		// The help button moves to 61 at once, and frames then lead to 5, the help screen.
		assertEquals(61, state());
		Host.frameUntil(5);
		// Three right taps stop at page 2, since the pages run from 0 to 2.
		for (int i = 0; i < 3; i++) {
			tapAndSettle(445, 175);
		}
		assertEquals(2, MenuState.scrollBase);
		// A left-to-right swipe turns back one page, as the left arrow at (35, 175) does.
		swipe(200, 300, 160);
		Host.frames(12);
		assertEquals(1, MenuState.scrollBase);
		tapAndSettle(35, 175);
		assertEquals(0, MenuState.scrollBase);
		tapAndSettle(25, 25);
		Host.frameUntil(2);

		tapAndSettle(423, 207);
		Host.frameUntil(37);
		// Help opened from the chapter screen at (455, 25) starts on page 0.
		tapAndSettle(455, 25);
		Host.frameUntil(5);
		assertEquals(0, MenuState.scrollBase);
	}

	@Test
	public void aboutOpensAndGoesBackByButtonOrBackKey() {
		Host.bootToTitle();
		Host.tap(27, 279);
		Host.frameUntil(6);
		tapAndSettle(25, 25);
		Host.frameUntil(2);
		Host.tap(27, 279);
		Host.frameUntil(6);
		Host.key(4);
		Host.frameUntil(2);
	}

	@Test
	public void chapterCarouselTurnsRefusesALockedChapterAndOpensTheFirst() {
		Host.bootToTitle();
		Host.tap(423, 207);
		Host.frameUntil(37);
		tapAndSettle(445, 175);
		assertEquals(1, GameScene.selectedIndex);
		// Chapter 1 is locked: tapping it keeps the carousel at 37.
		tapAndSettle(236, 198);
		assertEquals(37, state());
		swipe(200, 300, 198);
		Host.frames(12);
		assertEquals(0, GameScene.selectedIndex);
		// From chapter 0 the left arrow wraps to index 3, and the right arrow from there wraps
		// back to 0, whose tap opens the level select.
		tapAndSettle(35, 175);
		assertEquals(3, GameScene.selectedIndex);
		tapAndSettle(445, 175);
		Host.tap(236, 198);
		Host.frameUntil(98);
	}

	@Test
	public void levelSelectStartsAnOpenLevelAndNotALockedOne() {
		Host.bootToTitle();
		Host.tap(423, 207);
		Host.frameUntil(37);
		Host.tap(236, 198);
		Host.frameUntil(98);
		tapAndSettle(445, 175);
		assertEquals(1, GameScene.stageIndex);
		// Stage 1 is locked, so neither tap leaves state 98.
		tapAndSettle(240, 170);
		tapAndSettle(239, 283);
		assertEquals(98, state());
		tapAndSettle(35, 175);
		assertEquals(0, GameScene.stageIndex);
		// Key code 66 is Android's enter key; it starts the selected stage 0.
		Host.key(66);
		Host.frameUntil(39);
		assertEquals(0, GameScene.stageIndex);
	}

	@Test
	public void bossHuntOpensWithNineStarsAndRefusesACardShortOfStars() {
		Host.bootToTitle();
		// With no stars the boss-hunt button at (418, 273) only shows text lines and the title
		// stays; a tap clears them.
		tapAndSettle(418, 273);
		assertEquals(2, state());
		assertTrue(GameContext.hasTextLines());
		tapAndSettle(240, 160);
		assertFalse(GameContext.hasTextLines());

		// Three stars on each of the first three stages make nine, counted by countStars, which
		// lets the hunt open at stage 6.
		ShopState.scores[0] = ShopState.scores[1] = ShopState.scores[2] = 3;
		ShopState.countStars();
		Host.tap(418, 273);
		Host.frameUntil(97);
		assertEquals(6, GameScene.stageIndex);
		tapAndSettle(445, 175);
		assertEquals(7, GameScene.stageIndex);
		// With nine stars stage 7's card is refused: it shows a text, and the screen stays at 97.
		tapAndSettle(240, 170);
		assertTrue(GameContext.hasTextLines());
		assertEquals(97, state());
		tapAndSettle(240, 160);
		tapAndSettle(35, 175);
		Host.tap(240, 170);
		Host.frameUntil(39);
		assertEquals(6, GameScene.stageIndex);
	}

	@Test
	public void backgroundPausesTheScreenAndItsMusicAndATapResumes() {
		Host.bootToTitle();
		// Pausing the activity moves the game to state 9 and stops the music; resuming alone keeps
		// 9, and only a tap returns to the title with the music on.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(Host.activity);
		assertEquals(9, state());
		assertFalse(music().isPlaying());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(Host.activity);
		Host.frames(3);
		assertEquals(9, state());
		Host.tap(240, 160);
		assertEquals(2, state());
		assertTrue(music().isPlaying());
	}

	@Test
	public void volumeKeysStepTheMusicStreamWithinItsRange() {
		Host.bootToTitle();
		AudioManager audio = GMIDlet.audioManager;
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The shadow's music stream starts at volume 0; the music is paused first, so the check
		// after the key shows that volume-up restarts it.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SoundPlayer.pauseMusic();
		Host.key(24);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(music().isPlaying());
		// max + 1 presses from volume 1 would go past the top, yet the volume stays at max; going
		// down, it likewise stays at 0.
		for (int i = 0; i <= max; i++) {
			Host.key(24);
		}
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Host.key(25);
		assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		for (int i = 0; i <= max; i++) {
			Host.key(25);
		}
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Host.key(24);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
