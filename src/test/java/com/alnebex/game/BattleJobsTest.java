/*
 * Plays the battle through the game's own classes under Robolectric. Each test boots to the title
 * and starts a stage with Host.startStage. It then drives the stage only by taps, keys and
 * rendered frames, and reads the outcome from the ShopState, GameContext and GameScene statics.
 * The helpers build, fight and win wrap the common moves, and win chains three builds with a
 * bounded frame loop. All state is static and shared, so every test relies on the @Before boot,
 * which resets the game's statics, and on the seeded random to repeat the same fight each run.
 */
package com.alnebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Vibrator;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The battle jobs, played from the title through the game's own classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.ShadowHostSurfaceView.class)
public class BattleJobsTest {

	@Before
	public void title() {
		Host.bootToTitle();
		// The seed is set after the boot because the boot puts Renderer.random back to its
		// class-load value; a fixed seed of 7 makes the bounded frame loops below end the same way
		// on every run.
		Renderer.random = new Random(7);
	}

	/** Taps a free cell, then the build grid's cell of that tower template. */
	static void build(int x, int y, int template) {
		Host.tap(x, y);
		assertTrue(ShopState.gridActive);
		// Template 0 picks the grid's first cell and any other template its second; the tap lands
		// at the cell's centre, e.g. cell 1 at gridRect[0] + 60, twenty below the grid's top.
		int cell = template == 0 ? 0 : 1;
		Host.tap(ShopState.gridRect[0] + cell * 40 + 20, ShopState.gridRect[1] + 20);
	}

	/**
	 * Counts occupied slots: a sold or never-built slot holds null.
	 */
	static int towerCount() {
		int n = 0;
		for (Tower t : ShopState.towers) {
			n += t == null ? 0 : 1;
		}
		return n;
	}

	/** Frames until a dialog or the end of the stage, at most n. */
	static void fight(int n) {
		// Stops at the first frame on which any system event is raised or the state leaves 39, the
		// battle state that startStage waits for, so at most n frames are drawn.
		for (int i = 0; i < n && GameContext.getSystemEvent() == 0 && GameContext.state == 39; i++) {
			Host.frame();
		}
	}

	/** Builds three towers by the road and fights until the stage is won or lost. */
	static void win() {
		build(140, 100, 0);
		build(220, 100, 0);
		build(340, 140, 0);
		// Up to 4000 frames, ending early when the battle state is left or when event 18 or 19 is
		// raised, the events the won and lost tests expect at a stage's end.
		for (int i = 0; i < 4000 && GameContext.state == 39 && GameContext.getSystemEvent() != 18
				&& GameContext.getSystemEvent() != 19; i++) {
			// While event 28 is up, the tap is held back until cardDialogFrames passes 15, so it
			// is not sent on the dialog's first frames.
			if (GameContext.getSystemEvent() == 28 && ShopState.cardDialogFrames > 15) {
				Host.tap(240, 220);
			}
			Host.frame();
		}
	}

	@Test
	public void towerIsBuiltForItsPriceAndRefusedWhenGoldIsShort() {
		Host.startStage(2);
		build(140, 100, 0);
		assertEquals(1, towerCount());
		// Stage 2 starts with 150 gold, and the first template costs 50.
		assertEquals(150 - 50, ShopState.score);
		ShopState.score = 60;
		// With 60 gold the second cell's tower is not bought: no tower is added, no gold is spent,
		// and the grid stays open.
		build(220, 100, 3);
		assertTrue("the grid stays open", ShopState.gridActive);
		assertEquals(1, towerCount());
		assertEquals(60, ShopState.score);
	}

	@Test
	public void selectedTowerIsUpgradedAndSoldThroughItsRing() {
		Host.startStage(2);
		build(140, 100, 0);
		// Tapping the tower selects it; the eight frames come before the ring's upper-right point
		// at (170, 70) is tapped to upgrade it.
		Host.tap(140, 100);
		Host.frames(8);
		Host.tap(170, 70);
		Tower upgraded = ShopState.towers[0];
		assertEquals(1, upgraded.typeIndex);
		// Gold went from 150 to 100 on building, then from 100 to 40 on the 60-gold upgrade.
		assertEquals(100 - 60, ShopState.score);
		Host.tap(140, 100);
		Host.frames(8);
		Host.tap(110, 70);
		assertNull(ShopState.towers[0]);
		// Selling from the ring's upper-left point returns half of the 60 paid for the upgrade: 40
		// + 30 = 70.
		assertEquals(40 + 60 / 2, ShopState.score);
		Host.shot("battle-sold");
	}

	@Test
	public void towersShootEnemiesDeadAndKillsPay() {
		Host.startStage(2);
		build(140, 100, 0);
		build(220, 100, 0);
		int gold = ShopState.score;
		fight(900);
		Host.shot("battle-fight");
		int dead = 0;
		for (Enemy e : ShopState.enemies) {
			// A kill counts only if the enemy is defeated and its sprite has reached state 13.
			dead += e.isDefeated() && e.sprite.state == 13 ? 1 : 0;
		}
		assertTrue("kills " + dead, dead > 0);
		assertTrue(ShopState.score > gold);
	}

	@Test
	public void destroyedObstaclePaysAndDropsItsTowers() {
		Host.startStage(2);
		build(380, 140, 0);
		// Tapping the crate beside the tower sets selectState 2, and the tower is left to shoot it
		// until units[1] goes inactive.
		Host.tap(360, 180);
		assertEquals(2, ShopState.selectState);
		int gold = ShopState.score;
		for (int i = 0; i < 1500 && ShopState.units[1].active; i++) {
			Host.frame();
		}
		assertFalse(ShopState.units[1].active);
		assertTrue(ShopState.score >= gold + 30);
		// One built tower plus one dropped by each of the crate's two cells.
		assertEquals("the crate covers two cells, each dropping a tower", 3, towerCount());
	}

	@Test
	public void hudButtonsChangeSpeedStopPlayOpenMenuUseCardsAndShop() {
		Host.startStage(2);
		// (373, 297) raises the speed to level 2; frameDelta follows only on the next frame.
		Host.tap(373, 297);
		assertEquals(2, ShopState.speedLevel);
		Host.frame();
		assertEquals(2, ShopState.frameDelta);
		Host.tap(414, 297);
		assertFalse(ShopState.isEnabled());
		assertTrue(ShopState.isBusy());
		Host.tap(414, 297);
		assertTrue(ShopState.isEnabled());
		build(140, 100, 0);
		GameScene.cards[2].stock = 1;
		// Card i's button lies at x = 150 + 45 * i, so card 2 is at 240; its stock is set to 1
		// first so the card can be used.
		Host.tap(130 + 2 * 45 + 20, 300);
		assertTrue(ShopState.cardReady);
		Host.tap(140, 100);
		assertEquals("the card lifts the tower to its top level", 2, ShopState.towers[0].typeIndex);
		assertEquals(0, GameScene.cards[2].stock);
		Host.tap(455, 297);
		assertEquals(11, GameContext.getSystemEvent());
		// The same point closes both the HUD menu here and the pause menu in the next test.
		Host.tap(350, 140);
		assertEquals(0, GameContext.getSystemEvent());
		Host.tap(20, 40);
		assertEquals(23, GameContext.getSystemEvent());
		assertTrue(ShopState.isOpen());
		Host.tap(25, 25);
		assertFalse(ShopState.isOpen());
		assertEquals(0, GameContext.getSystemEvent());
	}

	@Test
	public void pauseMenuRetriesTogglesSoundAndMusicResumesAndQuits() {
		Host.startStage(2);
		// Key code 4 is Android's back key; it raises event 11, just as the HUD button at (455,
		// 297) does.
		Host.key(4);
		assertEquals(11, GameContext.getSystemEvent());
		// The latest alert dialog is dismissed before the menu is tapped.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Host.tap(185, 200);
		assertFalse(SoundPlayer.soundEnabled);
		Host.tap(295, 200);
		assertFalse(SoundPlayer.musicEnabled);
		Host.tap(350, 140);
		assertEquals(0, GameContext.getSystemEvent());
		assertFalse(ShopState.isBusy());
		build(140, 100, 0);
		Host.tap(455, 297);
		// Retry at (130, 140) restarts stage 2 with its starting 150 gold and no towers.
		Host.tap(130, 140);
		Host.frameUntil(39);
		assertEquals("the retry starts the stage anew", 0, towerCount());
		assertEquals(150, ShopState.score);
		Host.tap(455, 297);
		// Quitting asks through an alert dialog; its positive button leads to state 98, the level
		// select this test ends on.
		Host.tap(240, 140);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.frameUntil(98);
	}

	@Test
	public void lastWaveBeatenWinsStarsOpensTheNextStageAndGoesOn() {
		Host.startStage(0);
		Host.frames(5);
		Host.tap(240, 240);
		win();
		Host.shot("battle-won");
		assertEquals(18, GameContext.getSystemEvent());
		// Stars come from the lives left: 5 gives 3, 3 or 4 give 2, and fewer give 1, e.g. 4 lives
		// store 2 in scores[0].
		assertEquals(ShopState.lives == 5 ? 3 : ShopState.lives >= 3 ? 2 : 1, ShopState.scores[0]);
		assertTrue(ShopState.flags[1]);
		// The won dialog's point (180, 220) starts the next stage, index 1.
		Host.tap(180, 220);
		Host.frameUntil(39);
		assertEquals(1, GameScene.stageIndex);
	}

	@Test
	public void livesGoneLosesAndTheWayBackLeadsToLevelSelect() {
		Host.startStage(2);
		// No towers are built, so enemies reach home until event 19 is raised or 4000 frames pass.
		for (int i = 0; i < 4000 && GameContext.getSystemEvent() != 19; i++) {
			Host.frame();
		}
		Host.shot("battle-lost");
		assertEquals(19, GameContext.getSystemEvent());
		assertEquals(0, ShopState.lives);
		// A lost stage records no stars for stage 2.
		assertEquals(0, ShopState.scores[2]);
		Host.tap(300, 220);
		Host.frameUntil(98);
	}

	@Test
	public void sceneScriptStartsTheWavesAndHoldsThemOnATextUntilItsWaitIsTappedAway() {
		Host.startStage(0);
		assertTrue("the gate started the waves", ShopState.wavesRunning);
		Host.frames(60);
		assertTrue(ShopState.promptShown);
		assertFalse("the text holds the stage", ShopState.enemies[0].sprite.visible);
		// Tapping the text away clears the prompt; three frames later the script's step after the
		// wait has set eventFlags[1] to 1, and the first enemy shows within 60 more frames.
		Host.tap(240, 240);
		assertFalse(ShopState.promptShown);
		Host.frames(3);
		assertEquals("the step after the wait ran", 1, ExprEvaluator.eventFlags[1]);
		Host.frames(60);
		assertTrue(ShopState.enemies[0].sprite.visible);
	}

	@Test
	public void beatingTheLastStageWipesToTheEnding() {
		Host.startStage(5);
		win();
		// Stage 5 is the last: winning it moves to state 14, the wipe, which then leads on to
		// state 16.
		assertEquals(14, GameContext.state);
		Host.frameUntil(16);
		Host.frames(3);
		Host.shot("ending");
	}

	@Test
	public void enemyReachingHomeVibratesWithSoundOn() {
		Host.startStage(2);
		Vibrator vibrator = GMIDlet.vibrator;
		// Frames run until an enemy reaches home and costs a life, at most 2000; sound was turned
		// on at the title, so the vibrator is given a pattern.
		for (int i = 0; i < 2000 && ShopState.lives == ShopState.maxLives; i++) {
			Host.frame();
		}
		assertTrue(ShopState.lives < ShopState.maxLives);
		assertNotNull(shadowOf(vibrator).getPattern());
	}
}
