/*
 * Keeps one tower's stats, its TowerSprite, its current target and the animated sell and upgrade
 * menu drawn around it. copyFrom builds a placed tower from a template and picks sounds and a
 * launch offset from bulletType. launch then anchors the sprite at a map point and resets its
 * animation. findTarget runs against the shared ShopState tables: a target the player has selected
 * wins over an automatic scan. animateUpgrade draws the range circle and the two menu icons, and
 * moves animFrame one step per call toward open or closed.
 */
package com.alnebex.game;

public final class Tower {
	static boolean enabled;
	TowerSprite sprite;
	boolean upgrading;
	byte targetType;
	int animFrame;
	int entityIndex;
	byte sellIcon;
	short sellPrice;
	int offsetX;
	int offsetY;
	byte levelIcon;
	short upgradePrice;
	int iconOffsetX;
	int iconOffsetY;
	String label;
	String description;
	int typeIndex;
	short spriteId;
	byte bulletType;
	int soundId;
	int hitSoundId;
	short nextType;
	short power;
	short price;
	short attackRange;
	byte levelCap;
	byte levelStep;
	byte levelBonus;
	short muzzleX;
	short muzzleY;
	byte level;
	byte towerType;
	short statusId;
	byte aimStyle;
	byte levelMax;
	byte launchOffset;
	int fireTimer;
	short[][] frameOffsets = new short[8][2];
	int targetIndex = -1;
	int lockTimer;
	int aimLock;
	int swipeCount;
	/**
	 * Index into ShopState.units when targetType is 1, or into ShopState.enemies when it is 0; -1
	 * means no target.
	 */
	int lockedTarget = -1;
	/**
	 * Number of steps the menu animation takes; animateUpgrade divides by it, so it must stay
	 * above zero.
	 */
	int animLength = 6;
	short maxLife = 40;
	
	int ownerId;// copy形式没有设置
	public Tower() {
		this.lockedTarget = -1;
	}

	public Tower(int ownerId) {
		this();
		this.ownerId = ownerId;
	}
	
	/**
	 * Does nothing unless the target or its kind changed. If the sprite is in a firing state, it
	 * is sent back to state -1 so the attack restarts on the new target.
	 */
	private void setTargetType(byte type) {
		if (this.lockedTarget != ShopState.selectedTarget || this.targetType != type) {
			this.targetType = type;
			this.lockedTarget = ShopState.selectedTarget;
			if (this.sprite.isFiring()) {
				this.sprite.setState((byte) -1);
			}
		}
	}
	
	/**
	 * The frame picks one cell of a 4 by 1 grid in image 9. The price is drawn 8 pixels lower, and
	 * only when it is positive.
	 */
	private static void drawMenuIcon(int frame, short price, int x, int y, float scale,
			int[] rotation) {
		Renderer.drawGridFrame(0, 9, x, y, 4, 1, frame, 0, scale, scale, (byte) 4, (byte) 0, 0x0fa1, rotation);
		if (price > 0) {
			Renderer.drawSpriteRotated(price, 0, 2, x, y + 8, scale, scale, (byte) 3, 0x0fa1, rotation);
		}
	}

	/**
	 * Adds extra to the radius, so with range 90 and a hit radius of 20 the circle test uses 110.
	 */
	static boolean isWithinRange(int x1, int y1, int x2, int y2, int range, int extra) {
		return Renderer.isInCircle(x1, y1, x2, y2, range + extra);
	}

	private static boolean isTargetable(Enemy t) {
		return t.sprite.visible && !t.isDefeated();
	}

	public final void copyFrom(Tower tower) {
		this.sprite = new TowerSprite(tower.spriteId);
		this.label = tower.label;
		this.description = tower.description;
		this.spriteId = tower.spriteId;
		this.typeIndex = tower.typeIndex;
		this.power = tower.power;
		this.price = tower.price;
		// Multiplies before dividing, so the result is truncated once: 120 becomes 90 and 121 also
		// becomes 90.
		this.attackRange = (short)(tower.attackRange*3/4);
		this.muzzleX = tower.muzzleX;
		this.muzzleY = tower.muzzleY;
		this.nextType = tower.nextType;
		this.level = tower.level;
		this.towerType = tower.towerType;
		this.statusId = tower.statusId;
		this.aimStyle = tower.aimStyle;
		this.bulletType = tower.bulletType;
		// Cases that do not assign launchOffset leave whatever value the field already holds. A
		// sound id of -1 marks no sound.
		switch (this.bulletType) {
		case 0:
			this.soundId = R.raw.sound_wandou;
			this.hitSoundId = R.raw.hit;
			this.launchOffset = 15;
			break;
		case 1:
			this.soundId = R.raw.sound_dianji;
			this.hitSoundId = R.raw.sound_dianji;
			break;
		case 2:
			this.soundId = R.raw.sound_yumi;
			this.hitSoundId = R.raw.hit_firenova;
			this.launchOffset = 15;
			break;
		case 3:
			this.soundId = R.raw.sound_duochongjian;
			this.hitSoundId = R.raw.hit_sanyecao;
			this.launchOffset = 15;
			break;
		case 4:
			this.soundId = R.raw.sound_jiguang;
			this.hitSoundId = -1;
			this.launchOffset = 8;
			break;
		case 5:
			this.soundId = R.raw.sound_sanyecao;
			this.hitSoundId = R.raw.hit_sanyecao;
			break;
		case 6:
			this.soundId = R.raw.sound_bingwandou;
			this.hitSoundId = R.raw.hit_douzi;
			this.launchOffset = 15;
			break;
		case 7:
			this.soundId = R.raw.sound_wandou;
			this.hitSoundId = R.raw.hit_firenova;
			break;
		case 8:
			this.soundId = R.raw.sound_wandou;
			this.hitSoundId = R.raw.hit_nova;
			break;
		case 9:
			this.soundId = R.raw.sound_lajiao;
			this.hitSoundId = R.raw.sound_lajiao;
			this.launchOffset = 18;
			break;
		case 11:
		case 12:
		case 13:
			this.soundId = R.raw.sound_mogu;
			this.hitSoundId = R.raw.hit_firenova;
			break;
		case 14:
		case 15:
		case 16:
			this.soundId = R.raw.sound_mogu;
			this.hitSoundId = R.raw.hit_nova;
			break;
		case 10:
			this.soundId = R.raw.sound_bingwandou;
			this.hitSoundId = R.raw.hit_douzi;
			this.launchOffset = 15;
			break;
		default:
			this.launchOffset = 0;
			this.soundId = -1;
			this.hitSoundId = -1;
			break;
		}
	}
	
	public final void launch(int x, int y) {
		sprite.moveX = x;
		sprite.moveY = y;
		// Frame offsets land in posX and posY before the anchor is added, so both end up as offset
		// plus anchor.
		sprite.setFrame((byte) 0, false);
		sprite.posX += this.sprite.moveX;
		sprite.posY += this.sprite.moveY;
		sprite.level = this.level;
		sprite.state = sprite.nextState = -1;
		sprite.facing = 2;
		sprite.frameCounter = 0;
		sprite.visible = true;
		sprite.attacking = false;
		sprite.holdTimer = 0;
		sprite.kind = towerType;
		this.fireTimer = 0;
		// Only kinds 1 and 4 get an aim array; it starts at angle 180 and pivots on the anchor.
		// TowerSprite.aimAt writes into this array.
		switch (this.towerType) {
		case 1:
		case 4:
			this.sprite.aimState = new int[] { 0xb4, this.sprite.moveX, this.sprite.moveY };
			break;
		}
		this.sprite.angleOffset = 180;
	}
	
	final boolean isTargetingEnemy() {
		return this.targetType == 0 && this.lockedTarget != -1;
	}
	
	final boolean isTargetingObstacle() {
		// The lock also has to equal the current selection, so clearing the selection drops an
		// obstacle target at once.
		return this.targetType == 1 && this.lockedTarget != -1 && this.lockedTarget == ShopState.selectedTarget;
	}
	
	final void findTarget() {
		boolean found = false;
		// A selected obstacle is tried first. If it is inactive or dead, the selection is cleared
		// for every tower. If it is only out of range, found stays false and the enemy checks run.
		if ( ( found = ShopState.hasSelectedObstacle() )) {
			if ( ( found = ShopState.units[ShopState.selectedTarget].active && !ShopState.units[ShopState.selectedTarget].isDead() ) ) {
				if ( ( found = isWithinRange(ShopState.units[ShopState.selectedTarget].screenX,
						ShopState.units[ShopState.selectedTarget].screenY, this.sprite.moveX, this.sprite.moveY, this.attackRange,
						ShopState.units[ShopState.selectedTarget].hitRadius) ) ) 
					this.setTargetType((byte) 1);
			} else {
				ShopState.selectState = 0;
				ShopState.selectedTarget = -1;
			}
		}
		boolean foundEnemy = false;
		if ( !found ) {
			if( ( foundEnemy = ShopState.hasSelectedEnemy() )) {
				if ( ( foundEnemy = isTargetable(ShopState.enemies[ShopState.selectedTarget])) ) {
					if ( ( foundEnemy = isWithinRange(ShopState.enemies[ShopState.selectedTarget].sprite.moveX,
							ShopState.enemies[ShopState.selectedTarget].sprite.moveY, this.sprite.moveX, this.sprite.moveY,
							this.attackRange, Enemy.hitRadius) )  )
						this.setTargetType((byte) 0);
				} else {
					ShopState.selectState = 0;
					ShopState.selectedTarget = -1;
				}
			}
		}
		if (found || foundEnemy) {
			// pass
		} else {
			// The automatic scan runs only while the sprite is idle (state -1); during an attack
			// the existing lock is kept.
			if (this.sprite.state == -1) {
				if ( ShopState.enemies == null ) {
					this.lockedTarget = -1;
					return;
				}
				if ( this.spriteId != 12 ) {
					// enemyOrder sets the scan order and the first match wins. Enemies the player
					// selected are skipped here.
					for (int i = 0; i < ShopState.enemyOrder.length; ++i) {
						int enemyIdx = ShopState.enemyOrder[i];
						boolean canTarget = !ShopState.enemies[enemyIdx].isSelected()
								&& isTargetable(ShopState.enemies[enemyIdx])
								&& isWithinRange(ShopState.enemies[enemyIdx].sprite.moveX, ShopState.enemies[enemyIdx].sprite.moveY,
										this.sprite.moveX, this.sprite.moveY, this.attackRange,
										Enemy.hitRadius);
						if (canTarget) {
							this.lockedTarget = enemyIdx;
							this.targetType = 0;
							found = true;
							break;
						}
					}
				} else {
					// prefers an enemy whose effect slot 2 is inactive, else the first one in range
					int firstInRange = -1;
					for (int i = 0; i < ShopState.enemyOrder.length; ++i) {
						int enemyIdx = ShopState.enemyOrder[i];
						boolean canTarget = !ShopState.enemies[enemyIdx].isSelected()
								&& isTargetable(ShopState.enemies[enemyIdx])
								&& isWithinRange(ShopState.enemies[enemyIdx].sprite.moveX, ShopState.enemies[enemyIdx].sprite.moveY,
										this.sprite.moveX, this.sprite.moveY, this.attackRange,
										Enemy.hitRadius);
						if (canTarget) {
							if (firstInRange == -1) firstInRange = enemyIdx;
							// Example: with A in range and its slot-2 timer above zero, followed
							// by B whose timer is zero, B is locked; if both timers are running, A
							// is locked after the loop.
							int[] poisonTimer = ShopState.enemies[enemyIdx].effectTimers[2];
							if ( poisonTimer != null ) {
								if (poisonTimer[1] > 0)
									continue;
							}
							this.lockedTarget = enemyIdx;
							this.targetType = 0;
							found = true;
							break;
						}
					}
					if (!found && firstInRange >= 0) {
						this.lockedTarget = firstInRange;
						this.targetType = 0;
						found = true;
					}
				}
				if ( !found )
					this.lockedTarget = -1;
			}
		}
	}
	
	final void animateUpgrade() {
		if (this.upgrading || this.animFrame != 0) {
			// With range 90 and tileWidth 60 the full radius is 90 + 20 = 110; at frame 3 of 6 it
			// is 55.
			int radius = (this.attackRange + Layout.tileWidth / 3)
					* this.animFrame / this.animLength;
			Renderer.drawCircleOp(this.sprite.moveX, this.sprite.moveY,
					radius);
			Renderer.drawOval(this.sprite.moveX - radius,
					this.sprite.moveY - radius, radius * 2, radius * 2);
			
			// The 0.1 floor keeps the icons from being drawn at zero size on the first frame.
			float animScale = Math.max(this.animFrame * 1.0F / this.animLength,
					0.1f);
			// Each missing step turns the icons by 40 degrees around the anchor. Example: opening
			// at frame 2 of 6 gives (360 - 160) % 360 = 200.
			int[] rotation = {
					(360 + ((this.upgrading ? this.animFrame - this.animLength : this.animLength - this.animFrame) * 40))
							% 360, this.sprite.moveX, this.sprite.moveY, };
			// Icon 3 shows there is no next type, 1 that the next type's price fits the score, and
			// 2 that it does not. The tower is read from ShopState.towers[entityIndex], not from
			// this object.
			if (ShopState.towers[this.entityIndex].nextType == -1) {
				this.levelIcon = 3;
			} else if (GameScene.towerTypes[ShopState.towers[this.entityIndex]
					.nextType].price <= ShopState.score) {
				this.levelIcon = 1;
			} else {
				this.levelIcon = 2;
			}
			// The icons slide sideways in proportion to the frame, while the vertical offset stays
			// fixed.
			drawMenuIcon(this.sellIcon, this.sellPrice, this.sprite.moveX
					+ this.offsetX * this.animFrame / this.animLength,
					this.sprite.moveY + this.offsetY, animScale, rotation);
			drawMenuIcon(this.levelIcon, this.upgradePrice, this.sprite.moveX
					+ this.iconOffsetX * this.animFrame / this.animLength,
					this.sprite.moveY + this.iconOffsetY, animScale, rotation);
			// The step counts up while upgrading and back down afterwards, so the menu expands and
			// collapses over animLength ticks.
			if (this.upgrading && this.animFrame < this.animLength) {
				++this.animFrame;
			}
			if (!this.upgrading && this.animFrame > 0) {
				--this.animFrame;
			}
		}
	}
}
