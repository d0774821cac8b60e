/*
 * Plays saving, loading and purchase flows through the game's own code under Robolectric, then
 * checks the static state left in SaveData, ShopState, GameScene and PakReader, and the files
 * written to app storage. SMSPurchase.answerPaid decides whether the next order comes back paid.
 * printedBy captures System.out so that assertOrdered can find the single order line and match it
 * to a pay point's code. The stock and unlocked helpers snapshot every card so that a test can
 * compare the cards before and after a flow. The record round trip, the pay point table and the
 * billing code tests check rules directly instead of going through the menus.
 */
package com.alnebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import mm.sms.purchasesdk.SMSPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Saving, loading and purchases, played through the game's
 * own code under Robolectric, and the rules they rest on: the record's layout, the pay points read
 * from payPoint.txt, and which billing codes count as paid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.ShadowHostSurfaceView.class)
public class SaveJobsTest {
	/**
	 * The prefix of each order line the game prints; assertOrdered expects exactly one such line,
	 * ending in the pay code of the chosen pay point.
	 */
	private static final String ORDER = "GCanvas.msg.str_mm[paycode]===";

	// --- progress, with the one paid order (its grant) ---

	@Test
	public void wonStageAndPaidCardPackAreReadBackByANewStart() throws IOException {
		Host.bootToTitle();
		Host.startStage(2);
		short[] stock = stock();
		Host.tap(20, 40); // button 31: the shop
		assertEquals(23, GameContext.getSystemEvent());
		Host.tap(140, 150); // item slot 0: card 0's pack, pay point 1
		// The paid answer is switched on only around the BUY tap. The finally block switches it
		// off again even if the tap throws, so later orders come back unpaid.
		SMSPurchase.answerPaid(true);
		try {
			Host.tap(240, 240); // BUY
		} finally {
			SMSPurchase.answerPaid(false);
		}
		assertEquals(1, SaveData.selectedPay);
		// The pack holds ten of card 0, beyond what every card gets with it.
		assertEquals(10, (GameScene.cards[0].stock - stock[0]) - (GameScene.cards[1].stock - stock[1]));
		assertTrue(GameScene.cards[0].unlocked);
		assertFalse(SaveData.paying);
		assertEquals("pay point 1 (code 0) is spent", 0, SaveData.payStatus[1]);
		// The granted purchase must already be on disk: the bytes of td_ppdata equal payStatus.
		assertArrayEquals("grantReward wrote td_ppdata", SaveData.payStatus, file("td_ppdata"));

		Host.tap(25, 25); // the shop's BACK
		assertFalse(GameContext.hasSystemEvent());
		ShopState.endStage(); // won with every life left
		assertEquals(18, GameContext.getSystemEvent());
		assertEquals(3, ShopState.scores[2]);
		// The pay status and card stock are snapshotted after the win is saved, so the new start
		// can be compared against them.
		byte[] pay = SaveData.payStatus.clone();
		short[] cards = stock();
		assertTrue(file("songgetdrecord").length > 0);

		Host.bootToTitle(); // a new start of the program finds the files
		assertEquals("stage 2 still won", 3, ShopState.scores[2]);
		assertTrue("stage 3 still open", ShopState.flags[3]);
		assertTrue("chapter 1 still visited", GameScene.visited[1]);
		assertArrayEquals(cards, stock());
		assertArrayEquals(pay, SaveData.payStatus);
	}

	// --- purchase: every way to the order, answered unpaid ---

	@Test
	public void levelGateOrdersDuePayPointZeroAndUnpaidStaysOnLevelSelect() {
		Host.bootToTitle();
		// Pay point 0 is marked due before Adventure is opened, so starting level 0 must place an
		// order instead of entering the stage.
		SaveData.payStatus[0] = 1; // pay point 0 is due, billing is on
		assertTrue(PakReader.smsEnabled);
		Host.tap(423, 207); // Adventure
		Host.frameUntil(37);
		Host.tap(236, 198); // chapter 0
		Host.frameUntil(98);
		short[] stock = stock();
		// The order line is printed during the tap itself, so only that tap's output is captured.
		String out = printedBy(() -> Host.tap(239, 283)); // start level 0
		assertOrdered(out, 0);
		assertFalse(SaveData.paying);
		assertEquals("level select is loaded again", 61, GameContext.state);
		Host.frameUntil(98);
		assertFalse("the stage was not entered", ShopState.gameActive);
		assertEquals("nothing granted", 1, SaveData.payStatus[0]);
		assertArrayEquals(stock, stock());
	}

	@Test
	public void shopBuyOrdersTheItemsPayPointAndUnpaidLeavesTheShopAsItWas() {
		Host.bootToTitle();
		Host.startStage(2);
		short[] stock = stock();
		Host.tap(57, 295); // button 37: the shop
		assertEquals(23, GameContext.getSystemEvent());
		Host.tap(425, 155); // ">": items 1 to 3 in view
		Host.tap(340, 150); // item slot 2: item 3, card 3's pack, pay point 4
		String out = printedBy(() -> Host.tap(240, 240)); // BUY
		assertOrdered(out, 4);
		assertFalse(SaveData.paying);
		assertEquals("still in the shop", 23, GameContext.getSystemEvent());
		assertEquals(39, GameContext.state);
		assertArrayEquals("nothing granted", stock, stock());
		assertEquals(1, SaveData.payStatus[4]);
	}

	@Test
	public void defeatOfferBuyOrdersPayPointZeroAndUnpaidGoesBackToLevelSelect() {
		Host.bootToTitle();
		Host.startStage(2);
		// With a single life, the first enemy that reaches home ends the stage in defeat, raising
		// event 19.
		ShopState.lives = 1;
		// Waits at most 2000 frames, so the test fails instead of hanging if no defeat comes.
		for (int i = 0; i < 2000 && GameContext.getSystemEvent() != 19; i++) {
			Host.frame();
		}
		assertEquals("an enemy reached home: defeat", 19, GameContext.getSystemEvent());
		short[] stock = stock();
		Host.tap(180, 220); // defeat slot 0, with pay point 0 not bought: the offer
		assertEquals(26, GameContext.getSystemEvent());
		String out = printedBy(() -> Host.tap(180, 220)); // the offer's BUY
		assertOrdered(out, 0);
		assertFalse(GameContext.hasSystemEvent());
		assertEquals("lives not given back", 0, ShopState.lives);
		Host.frameUntil(98);
		assertArrayEquals("nothing granted", stock, stock());
	}

	// --- wipe old record ---

	@Test
	public void deleteOldRecordConfirmClearsPayPointTwoAndClosesTheDialog() {
		Host.bootToTitle();
		Host.startStage(1);
		// Waits at most 100 frames for event 33. Pay point 2 must still be 1 at that point, so the
		// OK tap can be seen clearing it.
		for (int i = 0; i < 100 && GameContext.getSystemEvent() != 33; i++) {
			Host.frame();
		}
		assertEquals(33, GameContext.getSystemEvent());
		assertEquals(1, SaveData.payStatus[2]);
		Host.tap(240, 220); // OK
		assertEquals(0, SaveData.payStatus[2]);
		assertFalse(GameContext.hasSystemEvent());
		// Thirty more frames must pass without event 33 coming back.
		Host.frames(30);
		assertFalse("raised once", GameContext.hasSystemEvent());
		assertEquals(39, GameContext.state);
	}

	// --- rules ---

	@Test
	public void recordRoundTripRestoresEverythingItHolds() {
		Host.bootToTitle();
		// Scores of 70000 exceed a short's maximum of 32767, and stocks of 300 exceed a byte's
		// maximum of 127, so a field stored too narrow would read back changed.
		int n = ShopState.scores.length;
		for (int i = 0; i < n; i++) {
			ShopState.scores[i] = 70000 + i; // wider than a short
			ShopState.flags[i] = i % 2 == 0;
			ShopState.cleared[i] = i % 3 == 0;
		}
		for (int i = 0; i < ExprEvaluator.eventFlags.length; i++) {
			// The values start at -100 for index 0 and rise by 3, so both negative and positive
			// bytes must survive.
			ExprEvaluator.eventFlags[i] = (byte) (i * 3 - 100);
		}
		for (int i = 0; i < GameScene.visited.length; i++) {
			GameScene.visited[i] = i % 2 == 1;
		}
		for (int i = 0; i < GameScene.cards.length; i++) {
			GameScene.cards[i].stock = (short) (300 + i); // wider than a byte
			GameScene.cards[i].unlocked = i % 2 == 0;
		}
		// Each PakReader flag is set against the value written after the save, so only the record
		// can restore it.
		PakReader.ready = false;
		PakReader.loadFailed = true;
		PakReader.bossHuntOpen = false;
		int[] scores = ShopState.scores.clone();
		boolean[] flags = ShopState.flags.clone();
		boolean[] cleared = ShopState.cleared.clone();
		byte[] events = ExprEvaluator.eventFlags.clone();
		boolean[] visited = GameScene.visited.clone();
		short[] stock = stock();
		boolean[] unlocked = unlocked();
		assertTrue(SaveStorage.saveRecord());

		// Every field is overwritten with a value that differs from the saved one, so each assert
		// after loadRecord proves that the field was read back.
		Arrays.fill(ShopState.scores, 0);
		Arrays.fill(ShopState.flags, false);
		Arrays.fill(ShopState.cleared, true);
		Arrays.fill(ExprEvaluator.eventFlags, (byte) 0);
		Arrays.fill(GameScene.visited, false);
		for (CardMover card : GameScene.cards) {
			card.stock = 0;
			card.unlocked = true;
		}
		PakReader.ready = true;
		PakReader.loadFailed = false;
		PakReader.bossHuntOpen = true;
		assertTrue(SaveStorage.loadRecord());

		assertArrayEquals(scores, ShopState.scores);
		assertTrue(Arrays.equals(flags, ShopState.flags));
		assertTrue(Arrays.equals(cleared, ShopState.cleared));
		assertArrayEquals(events, ExprEvaluator.eventFlags);
		assertTrue(Arrays.equals(visited, GameScene.visited));
		assertArrayEquals(stock, stock());
		assertTrue(Arrays.equals(unlocked, unlocked()));
		assertFalse(PakReader.ready);
		assertTrue(PakReader.loadFailed);
		assertFalse(PakReader.bossHuntOpen);
	}

	@Test
	public void payPointsAreReadFromPayPointTxtAfterItsHeader() {
		Host.boot(); // SaveData reads the pay points as the game view is made
		assertArrayEquals(new String[] { "Go on", "Card 0 pack", "Card 1 pack", "Card 2 pack", "Card 3 pack",
				"Card 4 pack" }, SaveData.payNames);
		// Pay point 0 has status 0 and all the others 1, which is why the tests treat points 1 to
		// 5 as unbought at a fresh boot.
		assertArrayEquals(new byte[] { 0, 0, 1, 1, 1, 1 }, SaveData.payCodes);
		assertArrayEquals(new byte[] { 0, 1, 1, 1, 1, 1 }, SaveData.payStatus);
		assertEquals("PP_ITEM_0", SaveData.payIds[0]);
		assertEquals("PP_ITEM_5", SaveData.payIds[5]);
		assertEquals("placeholder: ten of card 4", SaveData.payDescs[5]);
	}

	@Test
	public void onlyBillingCodes1001And1214GrantTheReward() {
		Host.bootToTitle();
		PurchaseResultListener listener = new PurchaseResultListener(Host.activity);
		SaveData.selectedPay = 3; // card 2's pack
		// Each code here, including NOT_PAID, must end the purchase and leave every card's stock
		// as it was.
		for (int code : new int[] { SMSPurchase.NOT_PAID, 0, 1000, 1002, 1213, 1215 }) {
			short[] stock = stock();
			SaveData.paying = true;
			listener.onBillingFinish(code, null);
			assertFalse("code " + code + " ends the purchase", SaveData.paying);
			assertArrayEquals("code " + code + " grants nothing", stock, stock());
		}
		HashMap<String, String> answer = new HashMap<String, String>();
		// Code 1001 is answered with pay point 3's pay code and a trade id, and 1214 with no map;
		// both must still grant.
		answer.put("Paycode", GameContext.input.smsCodes[3]);
		answer.put("TradeID", "t1");
		for (int code : new int[] { 1001, 1214 }) {
			short before = GameScene.cards[2].stock;
			listener.onBillingFinish(code, code == 1001 ? answer : null);
			// The check is at least ten rather than exactly ten, since the pack may also add stock
			// to card 2 beyond its ten.
			assertTrue("code " + code + " grants card 2's pack", GameScene.cards[2].stock >= before + 10);
		}
	}

	// --- helpers ---

	private static short[] stock() {
		short[] s = new short[GameScene.cards.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = GameScene.cards[i].stock;
		}
		return s;
	}

	private static boolean[] unlocked() {
		boolean[] u = new boolean[GameScene.cards.length];
		for (int i = 0; i < u.length; i++) {
			u[i] = GameScene.cards[i].unlocked;
		}
		return u;
	}

	private static byte[] file(String name) throws IOException {
		// Reads a file from the app's private files directory, the place where getFileStreamPath
		// resolves the name.
		return Files.readAllBytes(GMIDlet.appContext.getFileStreamPath(name).toPath());
	}

	/** What the game prints while the action runs. */
	private static String printedBy(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The stream auto-flushes, and the original System.out is restored in finally even if the
		// action throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/** One order went out, for the pay code of pay point p. */
	private static void assertOrdered(String printed, int p) {
		assertEquals(p, SaveData.selectedPay);
		int orders = 0;
		// Splitting on an optional carriage return before each newline handles both line endings.
		for (String line : printed.split("\r?\n")) {
			if (line.startsWith(ORDER)) {
				assertEquals(ORDER + GameContext.input.smsCodes[p], line);
				orders++;
			}
		}
		assertEquals("orders placed", 1, orders);
	}
}
