package com.alnebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the battle rests on: paths, targeting, damage, drops, prices and the end of a stage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.ShadowHostSurfaceView.class)
public class BattleRulesTest {

	static void battle(int stage) {
		Host.bootToTitle();
		Host.startStage(stage);
	}

	/** A built tower, locked on the first enemy on the road, with the waves stopped. */
	static Tower towerLockedOnTheFirstEnemy() {
		battle(2);
		BattleJobsTest.build(140, 100, 0);
		Tower t = ShopState.towers[0];
		firstOnTheRoad();
		ShopState.disable();
		// Index 0 is the first enemy. With the waves stopped, only the shots fired below change
		// its health.
		t.lockedTarget = 0;
		t.targetType = 0;
		return t;
	}

	static Enemy firstOnTheRoad() {
		for (int i = 0; i < 200 && !ShopState.enemies[0].sprite.visible; i++) {
			Host.frame();
		}
		return ShopState.enemies[0];
	}

	@Test
	public void enemyWalksOneAxisAtATimeAndReachingHomeCostsItsDamageWithoutPay() {
		battle(2);
		Enemy e = firstOnTheRoad();
		int x = e.sprite.moveX;
		int y = e.sprite.moveY;
		int gold = ShopState.score;
		while (e.sprite.state != 13) {
			Host.frame();
			// Each tick moves along one axis only and never backwards, down to home at 460,220.
			assertTrue("one axis per tick", e.sprite.moveX == x || e.sprite.moveY == y);
			assertTrue(e.sprite.moveX >= x && e.sprite.moveY >= y);
			x = e.sprite.moveX;
			y = e.sprite.moveY;
		}
		assertEquals(460, x);
		assertEquals(220, y);
		// Reaching home takes the enemy's damage off the lives and pays no gold.
		assertEquals(ShopState.maxLives - e.damage, ShopState.lives);
		assertEquals(gold, ShopState.score);
	}

	@Test
	public void bossHuntEnemyGoesRoundAgainInsteadOfCostingLives() {
		battle(6);
		Enemy e = firstOnTheRoad();
		for (int i = 0; i < 1000 && e.segmentCount == 0; i++) {
			Host.frame();
		}
		// On the boss hunt stage the enemy counts a lap and starts its path again instead of
		// costing lives.
		assertEquals(1, e.segmentCount);
		assertTrue(e.pathStep <= 1);
		assertEquals(ShopState.maxLives, ShopState.lives);
		assertFalse(e.isDefeated());
	}

	@Test
	public void towerTakesTheLeadEnemyInRangeUnlessThePlayerChoseAnother() {
		battle(2);
		BattleJobsTest.build(140, 100, 0);
		Tower t = ShopState.towers[0];
		// With no power the tower kills nothing, so the enemy order stays fixed while targeting is
		// watched.
		t.power = 0;
		firstOnTheRoad();
		assertEquals("out of range", -1, t.lockedTarget);
		Enemy second = ShopState.enemies[1];
		// clear of the shop button at the road's start
		for (int i = 0; i < 400 && !(second.sprite.moveX > 50 && Tower.isWithinRange(second.sprite.moveX,
				second.sprite.moveY, 140, 100, t.attackRange, Enemy.hitRadius)); i++) {
			Host.frame();
		}
		// The first enemy leads, so the tower locks on to it.
		assertEquals(0, ShopState.enemyOrder[0]);
		assertEquals(0, t.lockedTarget);
		// Tapping just above the enemy selects it. The tower switches to it only on the next
		// frame.
		Host.tap(second.sprite.moveX, second.sprite.moveY - 10);
		assertEquals(1, ShopState.selectState);
		Host.frame();
		assertEquals(1, t.lockedTarget);
	}

	@Test
	public void atDoubleSpeedEnemiesWalkTwiceAsFarATickAndTowersStillShoot() {
		battle(2);
		BattleJobsTest.build(140, 100, 0);
		Host.tap(373, 297);
		Enemy e = firstOnTheRoad();
		int x = e.sprite.moveX;
		Host.frames(10);
		// 10 ticks × 2 for double speed × 40 × 45 / 1000 = 36 px, within 1.
		assertEquals(10 * 2 * 40 * 45 / 1000, e.sprite.moveX - x, 1);
		int gold = ShopState.score;
		for (int i = 0; i < 400 && ShopState.score == gold; i++) {
			Host.frame();
		}
		assertTrue("a kill at double speed", ShopState.score > gold);
	}

	@Test
	public void hitDealsPowerLessDefenceAtLeastFiveAndSplashHalvesIt() {
		Tower t = towerLockedOnTheFirstEnemy();
		Enemy e = ShopState.enemies[0];
		// With no defence the shot takes 20. Defence 18 would leave 2, but a hit never takes less
		// than 5.
		assertEquals(20, hit(t, e, 0));
		assertEquals(5, hit(t, e, 18));
		Enemy near = ShopState.enemies[1];
		near.sprite.moveX = e.sprite.moveX + 6;
		near.sprite.moveY = e.sprite.moveY;
		near.sprite.visible = true;
		// Mode 4 splashes: the neighbour 6 px away takes 10, half of the hit.
		GameScene.bulletTypes[0].mode = 4;
		int nearHealth = near.health;
		assertEquals("half on the target, half again from the splash", 20, hit(t, e, 0));
		assertEquals(10, nearHealth - near.health);
	}

	@Test
	public void beamEndsWithItsTowerAndALineHitsEveryLiveEnemyOnIt() {
		Tower t = towerLockedOnTheFirstEnemy();
		Enemy e = ShopState.enemies[0];
		t.launchOffset = 10;
		GameScene.bulletTypes[0].mode = 6;
		Bullet.spawn(t);
		Bullet beam = ShopState.bullets.get(ShopState.bullets.size() - 1);
		// With its tower's slot emptied, the beam removes itself on its next update.
		ShopState.towers[0] = null;
		beam.update();
		assertFalse(ShopState.bullets.contains(beam));

		ShopState.towers[0] = t;
		Enemy behind = ShopState.enemies[1];
		behind.sprite.moveX = e.sprite.moveX;
		behind.sprite.moveY = e.sprite.moveY;
		behind.sprite.visible = true;
		GameScene.bulletTypes[0].mode = 8;
		GameScene.bulletTypes[0].kind = 4;
		Bullet.spawn(t);
		Bullet line = ShopState.bullets.get(ShopState.bullets.size() - 1);
		// The defeated enemy in front must not stop the line, which goes on to hit the enemy
		// behind it.
		e.health = 0;
		int health = behind.health;
		for (int i = 0; i < 3; i++) {
			line.update();
		}
		assertTrue("the enemy after the defeated one is hit", behind.health < health);
	}

	@Test
	public void obstaclesGoneToPoisonClearTheStageAndAGoneOneComesBack() throws Exception {
		battle(2);
		ShopState.units[0].takeDamage(100, -1, -1, 0);
		ShopState.units[1].takeDamage(100, -1, -1, 0);
		Unit last = ShopState.units[2];
		// A running poison timer finishes the last obstacle within two frames.
		last.statusTimers[2] = new int[] { 50, 25, 24 };
		Host.frames(2);
		assertFalse(last.active);
		ShopState.endStage();
		assertTrue("all obstacles cleared", ShopState.cleared[2]);

		// Grows the table so index 47 exists, filled with type 2's data.
		GameScene.obstacleTypes = java.util.Arrays.copyOf(GameScene.obstacleTypes, 48);
		GameScene.obstacleTypes[47] = GameScene.obstacleTypes[2];
		Unit u = ShopState.units[0];
		u.activate();
		assertTrue(u.active);
		assertEquals(40, u.health);
		// Reviving one of the three destroyed obstacles takes the defeated count back down to 2.
		assertEquals(2, ShopState.defeatedCount);
	}

	/** Fires one shot of the tower at an enemy of the given defence; returns the health it took. */
	static int hit(Tower t, Enemy e, int defence) {
		e.defense = (short) defence;
		int health = e.health;
		Bullet.spawn(t);
		Bullet b = ShopState.bullets.get(ShopState.bullets.size() - 1);
		// Capped at 60 updates in case the bullet never lands.
		for (int i = 0; i < 60 && ShopState.bullets.contains(b); i++) {
			b.update();
		}
		return health - e.health;
	}

	@Test
	public void destroyedObstacleDropsByItsChanceAndAGiftAfterItsPause() throws Exception {
		battle(2);
		ShopState.units[0].takeDamage(100, -1, -1, 0);
		assertEquals("the rock drops nothing", 0, BattleJobsTest.towerCount());
		ShopState.units[2].takeDamage(100, -1, -1, 0);
		assertTrue(Unit.hasPendingDrop());
		assertTrue(ShopState.isBusy());
		// The drop waits through a pause, and the stage stays busy until it lands.
		Host.frames(12);
		assertFalse(Unit.hasPendingDrop());
		assertEquals(1, BattleJobsTest.towerCount());
		assertEquals(100, ShopState.towers[0].sprite.moveX);
		assertEquals(3, ShopState.towers[0].typeIndex);
		assertEquals(150 + 20 + 50, ShopState.score);
	}

	@Test
	public void buildGridClosesOnATapOutsideItAndBuildsOnlyWhatTheGoldCovers() {
		battle(2);
		Host.tap(140, 100);
		assertTrue(ShopState.gridActive);
		Host.tap(400, 250);
		assertFalse(ShopState.gridActive);
		assertFalse(MenuState.canPlaceTower(0, 0));
		// One gold short of the 50 price, so the cell refuses the build.
		ShopState.score = 49;
		Host.tap(140, 100);
		assertFalse(MenuState.canPlaceTower(ShopState.gridRect[0] + 20, ShopState.gridRect[1] + 20));
		ShopState.score = 50;
		assertTrue(MenuState.canPlaceTower(ShopState.gridRect[0] + 20, ShopState.gridRect[1] + 20));
		// 100,60 lies on the path.
		assertFalse("a path cell is no place to build", ShopState.tryPlaceAt(100, 60));
	}

	@Test
	public void starsFollowTheLivesLeftTheBestIsKeptAndTheChapterEndOpensTheNext() {
		battle(2);
		ShopState.lives = 2;
		// Two lives earn 1 star and open stage 3. As the end of a chapter, this stage also opens
		// the next one.
		ShopState.endStage();
		assertEquals(1, ShopState.scores[2]);
		assertTrue(ShopState.flags[3]);
		assertTrue(GameScene.visited[1]);
		// A worse result never lowers the stars stored for the stage: after 5 lives and then 3, 3
		// stars remain.
		for (int lives : new int[] { 5, 3 }) {
			GameContext.resetState();
			ShopState.lives = lives;
			ShopState.endStage();
		}
		assertEquals(3, ShopState.scores[2]);
		ShopState.lives = 3;
		ShopState.scores[2] = 0;
		GameContext.resetState();
		ShopState.endStage();
		assertEquals(2, ShopState.scores[2]);
	}

	@Test
	public void bossStagesOpenWithNineStarsEach() {
		battle(2);
		// Three stages at 3 stars make 9, enough for the first boss stage but not the second.
		ShopState.scores[0] = ShopState.scores[1] = ShopState.scores[2] = 3;
		ShopState.countStars();
		assertEquals(9, ShopState.starCount);
		assertTrue(ShopState.flags[6]);
		assertFalse(ShopState.flags[7]);
		assertTrue(PakReader.bossHuntOpen);
	}

	@Test
	public void lastLifeLostStopsTheStage() {
		battle(2);
		ShopState.lives = 1;
		for (int i = 0; i < 2000 && GameContext.getSystemEvent() != 19; i++) {
			Host.frame();
		}
		assertEquals(0, ShopState.lives);
		assertTrue(ShopState.finished);
		assertTrue(ShopState.isBusy());
		assertFalse(ShopState.wavesRunning);
	}
}
