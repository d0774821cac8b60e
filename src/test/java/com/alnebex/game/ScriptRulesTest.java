package com.alnebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scene scripts' blocks and waits (ScriptRunner) and their conditions (ExprEvaluator). */
@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest {
	static final int ALWAYS = 9;

	@Before
	public void scene() {
		Host.resetStatics();
		SceneLoader.sceneTexts = new String[] { "event[1]", "event[1]+1", "event[2]", "1", "event[1]<3", "2",
				"a expression,event[5]=1", "event[3]", "temp", "r expression,true" };
		SceneLoader.sceneInts = new int[] { 40 };
		SceneLoader.sceneTable = new short[0][];
	}

	/** A runner of the scene (tableSet 0) with the header and rows given. */
	static ScriptRunner runner(int ctrl, int header, short[]... rows) {
		ScriptRunner r = new ScriptRunner();
		r.rawFields = new short[] { (short) 0xA001, (short) ctrl, (short) header, (short) 0xE001 };
		r.load(rows);
		r.parseHeader();
		return r;
	}

	static short[] set(int target, int expression) {
		return new short[] { 35, (short) target, (short) expression };
	}

	static void run(ScriptRunner r, int updates) {
		for (int i = 0; i < updates; i++) {
			r.update();
		}
	}

	@Test
	public void sequenceRunsAStepAnUpdateAndParallelRunsAllAtOnce() {
		ScriptRunner r = runner(0xC001, ALWAYS, set(0, 1), set(2, 0));
		r.update();
		assertEquals(1, ExprEvaluator.eventFlags[1]);
		assertEquals(0, ExprEvaluator.eventFlags[2]);
		r.update();
		assertEquals(1, ExprEvaluator.eventFlags[2]);
		ScriptRunner p = runner(0xC001, ALWAYS, new short[] { 249 }, set(0, 1), set(2, 0), new short[] { 248 });
		p.update();
		assertEquals(2, ExprEvaluator.eventFlags[1]);
		assertEquals(2, ExprEvaluator.eventFlags[2]);
	}

	@Test
	public void ifTakesItsBranchOrTheElseAndWhileRepeatsUntilItsFlagFails() {
		short[][] ifElse = { { 255, (short) 0xE000 }, set(0, 3), { 247 }, set(2, 3), { 254 } };
		ScriptRunner yes = runner(0xC001, ALWAYS, ifElse);
		run(yes, 1);
		assertEquals(1, ExprEvaluator.eventFlags[1]);
		assertEquals(0, ExprEvaluator.eventFlags[2]);
		ifElse[0][1] = (short) 0xE001;
		ScriptRunner no = runner(0xC001, ALWAYS, ifElse);
		run(no, 1);
		assertEquals(1, ExprEvaluator.eventFlags[2]);
		ExprEvaluator.eventFlags[1] = 0;
		ScriptRunner loop = runner(0xC001, ALWAYS, new short[] { 253, 0x2004 }, set(0, 1), new short[] { 252 });
		run(loop, 20);
		assertEquals(3, ExprEvaluator.eventFlags[1]);
	}

	@Test
	public void runnerWaitsForItsConditionAndStopsWhenItsControlFlagIsSet() {
		ScriptRunner r = runner(0xA003, 6, set(0, 1), new short[] { 32, (short) 0xA001 });
		run(r, 3);
		assertEquals("the condition is not met", 0, ExprEvaluator.eventFlags[1]);
		ExprEvaluator.eventFlags[5] = 1;
		run(r, 6);
		assertEquals(1, ExprEvaluator.eventFlags[1]);
		assertEquals(1, ExprEvaluator.eventFlags[3]);
		run(r, 6);
		assertEquals("a set control flag stops the runner", 1, ExprEvaluator.eventFlags[1]);
	}

	@Test
	public void waitedStepGoesOnAtOnceWithNoStageAndHoldsInAStage() {
		short[] pause = { 103, (short) 0xA005 };
		ScriptRunner loading = runner(0xC001, ALWAYS, pause, set(0, 1));
		assertFalse(loading.isDone());
		assertTrue(loading.isDone());
		ShopState.gameActive = true;
		ScriptRunner playing = runner(0xC001, ALWAYS, pause, set(2, 0));
		playing.isDone();
		assertTrue(ShopState.pauseActive);
		assertFalse(playing.isDone());
		assertEquals(0, ExprEvaluator.eventFlags[2]);
	}

	@Test
	public void conditionsCombineAndOrNotBracketsAndComparisons() {
		ExprEvaluator.eventFlags[4] = 2;
		GameScene.money = 120;
		assertTrue(ExprEvaluator.evalCondition("event[4]=2&money>100"));
		assertFalse(ExprEvaluator.evalCondition("event[4]=2&money<100"));
		assertTrue(ExprEvaluator.evalCondition("event[4]~2@money>100"));
		assertFalse(ExprEvaluator.evalCondition("!(event[4]=2)"));
		assertTrue(ExprEvaluator.evalCondition("!(false)&(true@false)"));
		assertTrue(ExprEvaluator.evalCondition("event[4]-5=^3"));
		assertTrue(ExprEvaluator.evalCondition("7%4=3&money/4>29"));
	}

	@Test
	public void setStepsDoSumsLeftToRightTimesFirstWithALeadingCaretAndSpaces() {
		SceneLoader.sceneTexts = new String[] { "event[1]", "10-3-2", "event[2]", "2*3-1", "event[3]", "^5+3",
				"event[4]", "event[1] + 2", "", "r expression,true" };
		runner(0xC001, ALWAYS, new short[] { 249 }, set(0, 1), set(2, 3), set(4, 5), set(6, 7), new short[] { 248 })
				.update();
		assertEquals(5, ExprEvaluator.eventFlags[1]);
		assertEquals(5, ExprEvaluator.eventFlags[2]);
		assertEquals(-2, ExprEvaluator.eventFlags[3]);
		assertEquals(7, ExprEvaluator.eventFlags[4]);
		assertTrue(ExprEvaluator.evalCondition("event[4] = 7 & event[2]*2-1 > 8"));
	}

	@Test
	public void operandsAreStringsTableIntsLiteralsOrNegatives() {
		ExprEvaluator.tempValue = 9;
		SaveData.payStatus = new byte[] { 0, 1 };
		String[] texts = { "temp", "point[1]", "point[0]", "nothing" };
		assertEquals(9, ExprEvaluator.resolveValue((short) 0, texts, null));
		assertEquals(1, ExprEvaluator.resolveValue((short) 1, texts, null));
		assertEquals(0, ExprEvaluator.resolveValue((short) 2, texts, null));
		assertEquals(Integer.MAX_VALUE, ExprEvaluator.resolveValue((short) 3, texts, null));
		assertEquals(40, ExprEvaluator.resolveValue((short) 0x8000, texts, new int[] { 40 }));
		assertEquals(17, ExprEvaluator.resolveValue((short) 0xA011, texts, null));
		assertEquals(-17, ExprEvaluator.resolveValue((short) 0xC011, texts, null));
		assertEquals(Integer.MAX_VALUE, ExprEvaluator.resolveValue((short) 0xE000, texts, null));
	}
}
