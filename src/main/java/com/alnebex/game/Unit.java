/*
 * A target on the board with health, timed status effects, a score reward and a table of tower
 * types it may drop. When damage or damage over time takes an active unit to zero, update and
 * takeDamage run the same sequence: add the reward to the score, start the reward bubble, mark the
 * unit defeated, call ShopState.onAllDefeated if every unit is now dead, then drop towers. Type 46
 * delays its drop through a shared static timer that tickPending counts down each call, darkening
 * the screen until it drops at zero. activate turns a unit into type 46, revives it if gone and
 * removes units lying under its tiles. draw paints the health bar, status overlays, selection
 * marker, bubble animations and sprite.
 */
package com.alnebex.game;

import android.graphics.Color;

import java.util.ArrayList;

public final class Unit
{
	boolean active;
	
	/**
	 * Percent chance checked separately for each covered cell when towers drop.
	 */
	byte dropChance;
	byte[] dropTable;
	short price;
	short tileType;
	int health;
	int maxHealth;
	int reward;
	short originX;
	short originY;
	int screenX;
	int screenY;
	int hitRadius;
	int flashTimer;
	int cooldown;
	private boolean showReward;
	int hitCount;
	/**
	 * Eight status slots of [strength, remaining time, tick interval]; time is counted as 24 units
	 * per second and reduced by ShopState.frameDelta.
	 */
	int[][] statusTimers;
	short labelOffsetX;
	short labelOffsetY;
	short width;
	short height;
	byte iconId;
	int layer;
	int effectId;
	int slotIndex;
	int rowCount;
	// Subtracted from a bullet's power before it hits this unit.
	int defense;
	/**
	 * Shared countdown and unit slot for a delayed drop; -1 means none is waiting.
	 */
	private static int pendingTimer = -1;
	private static int pendingIndex = -1;
	
	Unit()
	{
		statusTimers = new int[8][3];
		this.bubbleFrame = -1;
		this.bubbleColumns = 3;
		this.bubbleFrames = 8;
		this.bubbleStep = -1;
		this.bubbleCount = 3;
		this.bubbleTotal = 8;
	}
	
	public static boolean hasPendingDrop()
	{
		return pendingTimer != -1;
	}
	
	/**
	 * Started at 10, this draws the full-screen rect on 11 calls (10 down to 0), drops on the call
	 * at 0, and ends at -1.
	 */
	static void tickPending()
	{
		if (pendingTimer != -1)
		{
			if (pendingTimer == 0)
			{
				ShopState.units[pendingIndex].dropTowers();
			}
			Renderer.drawFilledRect(0, 0, 480, 320, 1711276032, 1500);
			--pendingTimer;
		}
	}
	
	private void startBubbles()
	{
		this.bubbleStep = 0;
		this.showReward = true;
	}
	
	private void markDefeated()
	{
		ShopState.defeatedCount++;
		this.health = 0;
		this.active = false;
		// With statusTimers null, update and draw skip all status work for this unit until
		// activate allocates new slots.
		this.statusTimers = null;
		if (this.isTileSelected())
		{
			ShopState.selectedTarget = -1;
			ShopState.selectState = 0;
		}
	}
	
	private boolean isTileSelected()
	{
		return ShopState.selectState == 2 && ShopState.selectedTarget == this.slotIndex;
	}
	
	private void triggerDrop()
	{
		// Only type 46 waits for tickPending; every other type drops at once.
		if (this.tileType == 46)
		{
			EffectQueue.addEffect(this.originX + this.width / 2, this.originY, this.tileType, 2000);
			Unit.pendingTimer = 10;
			Unit.pendingIndex = this.slotIndex;
			GameContext.audioPlayer.playSound(R.raw.showdeck);
		}
		else
		{
			this.dropTowers();
		}
	}
	
	private void dropTowers()
	{
		ArrayList candidates = this.findTowersOfTable();
		int[][] slots = this.computeDropPositions();
		for (int i = 0; i < slots.length; ++i)
		{
			if (Renderer.randomUpTo(99) < this.dropChance)
			{
				GameContext.audioPlayer.playSound(R.raw.droptower);
				// A tower type listed more than once in the candidates is picked more often.
				int pick = (Integer)candidates.get(Renderer.randomUpTo(candidates.size() - 1));
				ShopState.pendingTowerId = ShopState.allocTower();
				EffectQueue.addEffect(slots[i][0], slots[i][1], 27, 0);
				ShopState.placeTower(ShopState.pendingTowerId, pick, slots[i][0], slots[i][1]);
			}
		}
	}
	
	// One tile centre per cell covered by the unit, row by row from its top-left corner
	private int[][] computeDropPositions()
	{
		// Example with 32x32 tiles, origin (100, 200), size 64x64: cells (116, 152), (148, 152),
		// (116, 184), (148, 184), so originY is the unit's bottom edge.
		int cols = this.width / Layout.tileWidth;
		int rows = this.height / Layout.tileHeight;
		int[][] slots = new int[rows * cols][2];
		for (int i = 0; i < slots.length; ++i)
		{
			slots[i][0] = this.originX + Layout.tileWidth / 2 + i % cols * Layout.tileWidth;
			slots[i][1] = this.originY - this.height + Layout.tileHeight / 2 + i / cols * Layout.tileHeight;
		}
		return slots;
	}
	
	final void update()
	{
		// effectId, passed to the sprite draw, lasts until the cooldown runs out.
		if (this.cooldown > 0)
		{
			this.cooldown -= ShopState.frameDelta;
		}
		else if (this.effectId != 0)
		{
			this.effectId = 0;
		}
		if (!ShopState.isPaused() && !this.isDead() && this.statusTimers != null)
		{
			for (int i = 0; i < this.statusTimers.length; ++i)
			{
				if (this.statusTimers[i][1] > 0)
				{
					this.statusTimers[i][1] -= ShopState.frameDelta;
					int interval = this.statusTimers[i][2];
					switch (i)
					{
					case 2:
					{
						// damage over time, applied once per interval
						if (this.statusTimers[i][1] % interval < ShopState.frameDelta)
						{
							this.health -= this.statusTimers[i][0];
							break;
						}
						break;
					}
					}
				}
			}
		}
		if (this.health <= 0 && this.active)
		{
			ShopState.score += this.reward;
			this.startBubbles();
			this.markDefeated();
			int i;
			// Stops at the first living unit, so i equals the length only if all are dead.
			for (i = 0; i < ShopState.units.length && ShopState.units[i].isDead(); ++i)
			{
			}
			if (i == ShopState.units.length)
			{
				ShopState.onAllDefeated();
			}
			this.triggerDrop();
		}
	}
	
	/**
	 * Subtracts damage and shows the health bar for 96 draw calls. A status is applied only when
	 * its slot is idle or the new strength is at least the current one. Any partial progress
	 * toward the next tick is carried over: remaining 30 with interval 12 leaves 6, and 2 seconds
	 * makes it 6 + 48 = 54.
	 */
	final void takeDamage(final int damage, final int hitEffect, final int soundId, final int statusId) throws IllegalAccessException, NoSuchFieldException
	{
		if (!this.active)
		{
			return;
		}
		this.health -= damage;
		this.flashTimer = 96;
		if (hitEffect >= 0)
		{
			EffectQueue.addEffect(this.screenX, this.screenY, hitEffect, 2000);
		}
		if (soundId != -1)
		{
			GameContext.audioPlayer.playSound(soundId);
		}
		if (this.health > 0)
		{
			if (statusId > 0)
			{
				// Status rows in levelData: 3 slot, 0 strength, 1 seconds, 2 interval.
				final short slot = GameScene.levelData[statusId][3];
				final short strength = GameScene.levelData[statusId][0];
				final short seconds = GameScene.levelData[statusId][1];
				final short interval = GameScene.levelData[statusId][2];
				boolean canApply = this.active && this.statusTimers != null;
				if (canApply)
				{
					canApply = (this.statusTimers[slot][1] <= 0 || this.statusTimers[slot][0] <= strength);
				}
				if (canApply)
				{
					this.statusTimers[slot][0] = strength;
					int remainder = 0;
					if (this.statusTimers[slot][1] > 0 && this.statusTimers[slot][2] > 0)
					{
						remainder = this.statusTimers[slot][1] % this.statusTimers[slot][2];
					}
					this.statusTimers[slot][1] = (short)(remainder + seconds * 24);
					this.statusTimers[slot][2] = interval;
				}
			}
		}
		else if (this.active)
		{
			ShopState.score += this.reward;
			this.startBubbles();
			// markDefeated sets health to 0 before the scan, so this unit already counts as dead
			// there.
			this.markDefeated();
			int i;
			for (i = 0; i < ShopState.units.length && ShopState.units[i].isDead(); ++i)
			{
			}
			if (i == ShopState.units.length)
			{
				ShopState.onAllDefeated();
			}
			this.triggerDrop();
		}
	}
	
	final void draw()
	{
		final int barLayer = this.originY + 1000;
		--this.flashTimer;
		// The inner bar is health * 38 / maxHealth pixels wide, so 50 of 100 gives 19.
		if (this.flashTimer > 0 && this.active && this.health > 0 && this.health < this.maxHealth)
		{
			Renderer.drawRectFill(this.originX + this.width / 2 - 20, Math.max(0, this.originY - this.height - 8), 40, 8, (byte)0, Color.BLACK, barLayer);
			Renderer.drawRectFill(this.originX + this.width / 2 - 18, Math.max(2, this.originY - this.height - 6), this.health * 38 / this.maxHealth, 4, (byte)0, Color.GREEN, barLayer);
		}
		if (!this.isDead() && this.statusTimers != null)
		{
			if (this.statusTimers[4][1] > 0)
			{
				Renderer.drawImageGrid(0, 15, this.screenX, this.screenY, 6, 1, GameContext.tickCount % 6, 0, (byte)4, this.originY + 1000);
			}
			for (int i = 0; i < this.statusTimers.length; ++i)
			{
				if (this.statusTimers[i][1] > 0)
				{
					switch (i)
					{
					case 2:
					{
						Renderer.drawImageGrid(0, 17, this.screenX, this.screenY, 1, 2, 0, GameContext.tickCount / 3 % 2, (byte)4, this.originY + 1000);
						break;
					}
					case 4:
					{
						Renderer.drawImageGrid(0, 15, this.screenX, this.screenY, 6, 1, GameContext.tickCount % 6, 0, (byte)4, this.originY + 1000);
						break;
					}
					}
				}
			}
		}
		if (this.active && this.isTileSelected())
		{
			// The marker sits 10 pixels higher while the health bar shows, and never above
			// Layout.offsetY.
			final int markerY = Math.max(this.originY - this.height - ((this.flashTimer > 0) ? 27 : 17), Layout.offsetY);
			Renderer.drawImageGrid(0, 23, this.originX + this.width / 2, markerY, 4, 1, GameContext.tickCount / 3 % 4, 0, (byte)3, 3000);
		}
		final int rewardLayer = this.originY + 2000;
		// The reward bubble draws on steps 0 to 8 and then stops. The alpha index is 0 before step
		// 5, then (8 - step) * 20 / 3: 20 at step 5, 0 at step 8. Width grows by 84 per step up to
		// 3 steps.
		if (this.bubbleStep != -1)
		{
			if (this.bubbleStep > this.bubbleTotal)
			{
				this.bubbleStep = -1;
			}
			else
			{
				int rewardAlpha = 0;
				if (this.bubbleStep >= 5)
				{
					rewardAlpha = Renderer.alphaColors[(this.bubbleTotal - this.bubbleStep) * 20 / (this.bubbleTotal - 5)];
				}
				final int drawLevel = Math.min(this.bubbleCount, this.bubbleStep);
				Renderer.drawButton84(this.screenX, this.screenY, drawLevel * 84, rewardAlpha, rewardLayer);
				if (this.showReward)
				{
					final int screenX = this.screenX;
					final int rewardY = Math.max(0, this.screenY - drawLevel * 5 - 15 - 20);
					Renderer.drawImageSlice(0, 51, screenX, rewardY, rewardAlpha, (byte)3, (byte)0, rewardLayer);
					Renderer.drawNumber(this.reward, screenX + 9, rewardY + 7, rewardAlpha, rewardLayer);
				}
				++this.bubbleStep;
			}
		}
		
		final int fadeLayer = this.originY + 2000;
		// Same timing as the reward bubble, without the number; activate starts it.
		if (this.bubbleFrame != -1)
		{
			if (this.bubbleFrame > this.bubbleFrames)
			{
				this.bubbleFrame = -1;
			}
			else
			{
				int alpha = 0;
				if (this.bubbleFrame >= 5)
				{
					alpha = Renderer.alphaColors[(this.bubbleFrames - this.bubbleFrame) * 20 / (this.bubbleFrames - 5)];
				}
				final int fadeLevel = Math.min(this.bubbleColumns, this.bubbleFrame);
				Renderer.drawButton84(this.screenX, this.screenY, fadeLevel * 84, alpha, fadeLayer);
				++this.bubbleFrame;
			}
		}
		if (this.active)
		{
			Renderer.drawImageSlice(2, this.tileType, this.originX + this.labelOffsetX, this.originY + this.labelOffsetY, this.effectId, (byte)2, this.iconId, this.layer);
		}
	}
	
	final boolean isDead()
	{
		return this.health <= 0;
	}
	
	/**
	 * Sets tile type 46 but copies drop, reward and health values from obstacleTypes[47].
	 */
	final void activate()
	{
		this.tileType = 46;
		this.dropChance = GameScene.obstacleTypes[47].dropChance;
		this.dropTable = GameScene.obstacleTypes[47].dropTable;
		this.reward = GameScene.obstacleTypes[47].reward;
		this.health = (this.maxHealth = GameScene.obstacleTypes[47].health);
		// A unit that is gone comes back to life as this type.
		if (!this.active)
		{
			ShopState.defeatedCount--;
			this.active = true;
			this.statusTimers = new int[8][3];
			int[][] cells;
			for (int length = (cells = this.computeDropPositions()).length, j = 0; j < length; ++j)
			{
				final int[] cell = cells[j];
				// Removes any other unit whose cell lies under one of this unit's tiles.
				final int slot = ShopState.findSlot(cell[0], cell[1]);
				if (slot != -1 && slot != this.slotIndex)
				{
					ShopState.removeUnit(slot);
				}
			}
		}
		this.bubbleFrame = 0;
		GameContext.audioPlayer.playSound(R.raw.showdeck);
		Renderer.getImage(2, 46);
	}
	
	private int bubbleFrame;
	private int bubbleColumns;
	private int bubbleFrames;
	private int bubbleStep;
	private int bubbleCount;
	private int bubbleTotal;
	
	/**
	 * Returns the tower type indices whose typeIndex equals any drop table entry; a type matched
	 * by repeated entries appears once per match.
	 */
	public final ArrayList findTowersOfTable()
	{
		final ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < this.dropTable.length; ++i)
		{
			for (int j = 0; j < GameScene.towerTypes.length; ++j)
			{
				if (GameScene.towerTypes[j].typeIndex == this.dropTable[i])
				{
					list.add(j);
				}
			}
		}
		return list;
	}
}
