/*
 * Holds the pay point table read from payPoint.txt and applies a purchase's reward. startPurchase
 * stores the point in selectedPay and places the order; grantReward adds card stock, updates the
 * point's status and writes both save files through SaveStorage, while onPurchaseDone resets the
 * game for point 0. The pay arrays are static and filled by the constructor, which also stores
 * itself in instance.
 */
package com.alnebex.game;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class SaveData {

	static SaveData instance;
	static byte[] payStatus;
	static String[] payNames;
	static String[] payDescs;
	static String[] payIds;
	static byte[] payCodes;
	static int selectedPay;
	
	String[] smsCodes;
	
	boolean disabled;
	
	static boolean paying = false;
	private int hitOffsetX;
	private int hitOffsetY;
	/**
	 * Each row is x, y, width and height of a dialog button, as passed to Renderer.containsPoint;
	 * rows 0 and 1 match the cases in onRelease.
	 */
	private final int[][] buttonRects = {
			{ 136, 210, 50, 46 },//矩形区域的宽和高
			{ 294, 210, 50, 46 } };

	/**
	 * -1 means no button is held; otherwise the button the press landed in, which the release must
	 * land in again to count.
	 */
	private byte pressedButton;
	
	public SaveData() throws IOException {
		this.smsCodes = new String[] { "YOUR_PAYCODE_01", "YOUR_PAYCODE_01", "YOUR_PAYCODE_02",
				"YOUR_PAYCODE_03", "YOUR_PAYCODE_04", "YOUR_PAYCODE_05" };
		this.hitOffsetX = 20;
		this.hitOffsetY = 20;
		this.pressedButton = -1;
		instance = this;
		loadPayPoints();
	}

	static void grantReward() throws FileNotFoundException {
		paying = false;
		payStatus[selectedPay] = 0;
		switch (selectedPay) {
		case 0:
			ShopState.resetShop();
			// Pay point 0 resets the shop and adds 10 to cards 0 and 1. Points 1 to 5 each add
			// 10 to one card and then unlock every card.
			GameScene.cards[1].stock += 10;
			GameScene.cards[0].stock += 10;
			break;
		case 1:
			GameScene.cards[0].stock += 10;
			unlockAll();
			break;
		case 2:
			GameScene.cards[1].stock += 10;
			unlockAll();
			break;
		case 3:
			GameScene.cards[2].stock += 10;
			unlockAll();
			break;
		case 4:
			GameScene.cards[3].stock += 10;
			unlockAll();
			break;
		case 5:
			GameScene.cards[4].stock += 10;
			unlockAll();
			break;
		}

		// Status was cleared above, so a point whose code is 0 ends at 0 and isPurchased reports
		// false for it.
		if (payCodes[selectedPay] != 0) {
			payStatus[selectedPay] = 1;
		}

		SaveStorage.saveProgress();
		SaveStorage.saveRecord();
		if (SoundPlayer.soundEnabled) {// 如果音效可用
			SoundPlayer.resumeMusic();
		}
	}
	
	/**
	 * 游戏中付费点
	 * */
	public static void startPurchase(int purchaseType) {
		try {
			Renderer.preloadImages(1, new String[] { "0" });
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When a purchase type is already marked in payStatus, paying is set, and type 0 also sets
		// PakReader.loadFailed. selectedPay is set either way before the order is placed.
		if (purchaseType != -1 && isPurchased(purchaseType)) {
			selectedPay = purchaseType;
			paying = true;
			if (purchaseType == 0) {
				PakReader.loadFailed = true;
			}
		}
		selectedPay = purchaseType;
		GMIDlet.purchaseOrder(purchaseType);
		SoundPlayer.pauseMusic();
	}

	/**
	 * Only point 0 resets the context and the game with code 21; every point clears paying and
	 * resumes music when sound effects are enabled.
	 */
	static void onPurchaseDone() {
		switch (selectedPay) {
		case 0:
			GameContext.resetState();
			GameScene.resetGame((byte) 21);
		}
		paying = false;
		if (SoundPlayer.soundEnabled) {
			SoundPlayer.resumeMusic();
		}
	}

	public final void onPress(int[] pressXY) {
		if (!disabled) {
			for (int i = 0; i < this.buttonRects.length; i++) {
				if (Renderer.containsPoint(buttonRects[i], pressXY)) {
					this.pressedButton = (byte) i;
					return;
				}
			}
			this.pressedButton = -1;
		}
	}

	public final void onRelease(int[] pressXY) {
		if (!disabled) {
			for (int i = 0; i < this.buttonRects.length; i++)
				if ((this.pressedButton == i)
						&& (Renderer.containsPoint(this.buttonRects[i],
								pressXY))) {
					switch (i) {
					case 0:
						paying = false;
						break;
					case 1:
						paying = false;
						if (SoundPlayer.musicEnabled) {
							SoundPlayer.resumeMusic();
						}
						break;
					}
				}
		}
	}
	
	static boolean isPurchased(int index) {
		return payStatus[index] > (byte) 0;
	}

	private static void loadPayPoints() throws IOException {
		String[] lines = ExprEvaluator.splitTokens(SceneLoader.readTextAsset("payPoint.txt"), "\n");
		// The first line is a header, so n lines give n - 1 pay points.
		int count = lines.length - 1;
		payStatus = new byte[count];
		payNames = new String[count];
		payCodes = new byte[count];
		payIds = new String[count];
		payDescs = new String[count];

		// 第一行为表头，跳过
		for (int i = 0; i < count; i++) {
			// Each line is name#code#id#description; the code must parse as a byte or
			// NumberFormatException reaches the constructor.
			String[] parts = ExprEvaluator.splitTokens(lines[i + 1], "#");
			payNames[i] = parts[0];
			payCodes[i] = Byte.parseByte(parts[1]);
			payIds[i] = parts[2];
			payDescs[i] = parts[3];
			payStatus[i] = 1;
			// Point 0 starts at status 0, so isPurchased(0) is false until a status is loaded or
			// set.
			if (i == 0) {
				payStatus[i] = 0;
			}
		}

	}
	
	/**
	 * Also adds one to each card's stock, so a point 1 purchase gives card 0 eleven in total.
	 */
	private static void unlockAll() {
		for (int i = 0; i < GameScene.cards.length; i++) {
			GameScene.cards[i].stock++;
			GameScene.cards[i].unlocked = true;
		}
	}
}
