/*
 * Runs the animation state machine for a tower's sprite. setState queues a state, and update
 * applies it at the start of the next tick, resetting the hold and frame counters. update then
 * chooses a motion for the state and facing through setFrame and moves frameCounter on once each
 * hold runs out. One-shot attack states end through returnToIdle. posX and posY are rebuilt on
 * every update, so update must run before draw or drawUpgraded; aimAt rotates the shared aimState
 * for kinds 1 and 4.
 */
package com.alnebex.game;

public final class TowerSprite {
	/**
	 * Length of the current motion, set by setFrame and compared with frameCounter in update.
	 */
	private int frameLimit;
	byte level;
	byte state;
	byte nextState;
	byte frameIndex;
	int moveX;
	int moveY;
	int facing;
	int spriteDirection;
	int posX;
	int posY;
	int clipWidth;
	int spriteHeight;
	boolean visible;
	boolean attacking;
	byte flipped;
	boolean finished;
	int angleOffset;
	/**
	 * Holds angle, pivot x and pivot y; aimAt writes into it, so it must exist for kinds 1 and 4.
	 */
	int[] aimState;
	int aimAngle;
	int tintColor;
	byte kind;
	float scale;
	short overlayId;
	final byte spriteSize = 40;
	final byte hitRadius = 40;
	final byte attackRange = 20;
	short spriteId;
	int frameCounter;
	byte holdTimer;
	
	public TowerSprite(short spriteId) {
		this.spriteId = spriteId;
		this.frameCounter = 0;
		this.holdTimer = 0;
	}
	
	private int[] applyAngleOffset(int[] rotation) {
		// A zero offset returns the caller's array itself; otherwise a new array is built so the
		// stored aim state is never altered. Example: angle 300 with offset 180 gives
		// (300+180+360)%360 = 120.
		if (this.angleOffset != 0) {
			rotation = rotation == null ? null
					: new int[] { (rotation[0] + this.angleOffset + 360) % 360, rotation[1], rotation[2] };
		}
		return rotation;
	}
	
	/**
	 * Kinds 3 and 4 rest in state 19 and the others in -1. finished stays true only until the next
	 * update clears it.
	 */
	private void returnToIdle() {
		switch (this.kind) {
		case 3:
		case 4:
			this.setState((byte) 19);
			this.finished = true;
			break;
		default:
			this.setState((byte) -1);
			this.finished = true;
			break;
		}
	}
	
	final void update() {
		this.posX = this.posY = 0;
		if (this.state != this.nextState) {
			this.state = this.nextState;
			this.holdTimer = 0;
			this.frameCounter = 0;
		}
		this.finished = false;
		switch (this.state) {
		// At gameSpeed 3 the counter moves by 2, so a motion of 5 frames ends after the counter
		// goes 2, 4, 6.
		case -3:
			setFrame((byte) 8, false);
			if (--this.holdTimer <= 0) {
				this.frameCounter += ShopState.gameSpeed == 3 ? 2 : 1;
				if (this.frameCounter >= this.frameLimit) {
					returnToIdle();
				}
			}
			break;
		case 17:
			setFrame((byte) 9, false);
			if (--this.holdTimer <= 0) {
				this.frameCounter += ShopState.gameSpeed == 3 ? 2 : 1;
				if (this.frameCounter >= this.frameLimit) {
					returnToIdle();
				}
			}
			break;
		case -2:
		// Looping states wrap frameCounter back to 0 instead of leaving the state.
		case 16:
			switch (this.facing) {
			case 0:
			case 3:
				setFrame((byte) 4, true);
				break;
			case 1:
			case 2:
				setFrame((byte) 4, false);
				break;
			}
			if (--this.holdTimer <= 0) {
				if (++this.frameCounter >= this.frameLimit) {
					this.frameCounter = 0;
					this.holdTimer = 0;
				}
			}
			break;
		case -1:
		case 19:
			// Facings 0 and 3 use motion 1 and facings 1 and 2 use motion 0; facings 1 and 3 are
			// mirrored.
			switch (this.facing) {
			case 0:
				setFrame((byte) 1, false);
				break;
			case 1:
				setFrame((byte) 0, true);
				break;
			case 2:
				setFrame((byte) 0, false);
				break;
			case 3:
				setFrame((byte) 1, true);
				break;
			}
			if (--this.holdTimer <= 0) {
				if (++this.frameCounter >= this.frameLimit) {
					this.frameCounter = 0;
					this.holdTimer = 0;
				}
			}
			break;
		case 14:
			setFrame((byte) 0, false);
			if (--this.holdTimer <= 0) {
				if (++this.frameCounter >= this.frameLimit) {
					this.frameCounter = 0;
					this.holdTimer = 0;
				}
			}
			break;
		}
		this.posX += this.moveX;
		this.posY += this.moveY;
	}
	
	/**
	 * Takes effect only at the next update; frameCounter is reset right away so the old motion's
	 * count is not carried over.
	 */
	final void setState(byte state) {
		this.frameCounter = 0;
		this.nextState = state;
	}
	
	/**
	 * Reads columns of the motion table: 0 is the frame, 1 is the flip bit (flipped again when
	 * mirrored), 3 or 4 is the x offset, 5 is the y offset and 2 is the hold. The hold is reloaded
	 * only after it runs out, so calling this every tick does not extend a frame.
	 */
	final void setFrame(byte dirIdx, boolean mirror) {
		this.frameIndex = GameScene.getMotionFrameValue(this.spriteId, dirIdx, (byte) 0, this.frameCounter);
		this.flipped = (byte) (mirror
				? GameScene.getMotionFrameValue(this.spriteId, dirIdx, (byte) 1, this.frameCounter) ^ 1
				: GameScene.getMotionFrameValue(this.spriteId, dirIdx, (byte) 1, this.frameCounter));
		// frame offsets are stored negated
		this.posX = this.posX + GameScene.getMotionFrameValue(this.spriteId, dirIdx,
				!mirror ? (byte) 3 : (byte) 4, this.frameCounter) * -1;
		this.posY = this.posY + GameScene.getMotionFrameValue(this.spriteId, dirIdx, (byte) 5,
				this.frameCounter) * -1;
		if (this.holdTimer <= 0) {
			this.holdTimer = GameScene.getMotionFrameValue(this.spriteId, dirIdx, (byte) 2, this.frameCounter);
		}
		this.frameLimit = GameScene.getMotionLength(this.spriteId, dirIdx);
	}
	
	/**
	 * With no clip data the whole image is drawn, with clips but no frame data one packed clip is
	 * drawn, and otherwise the animation path is used; x is shifted by half the frame width.
	 */
	final void draw(int layer) {
		if (this.visible) {
			if (PakReader.clipData[this.spriteId] == null) {
				Renderer.drawImageTransformed(8, this.spriteId, this.posX + this.clipWidth / 2, this.posY, this.tintColor, this.scale, this.scale, (byte) 5, (byte) 0, layer, null);
			} else if (PakReader.frameData[this.spriteId] == null) {
				int[] dims = Renderer.decodeOffsets(PakReader.clipData[this.spriteId][this.frameIndex]);
				Renderer.drawPackedImage(8, this.spriteId, this.posX + dims[2] / 2, this.posY, this.tintColor, this.scale, this.scale, PakReader.clipData[this.spriteId][this.frameIndex], (byte) 5, this.flipped == 0 ? (byte) 0 : 1, layer, this.aimState);
			} else {
				short[] dims = Renderer.decodePair(PakReader.frameData[this.spriteId][this.frameIndex]);
				Renderer.drawAnimation(8, this.spriteId, PakReader.frameData[this.spriteId], PakReader.clipData[this.spriteId], this.posX + dims[0] / 2, this.posY, this.frameIndex, this.flipped != 0, (byte) 5, layer, this.tintColor, this.scale, this.aimState, new int[] { this.posX + dims[0] / 2, this.posY });
			}
			if (this.overlayId > 0) {
				Renderer.drawImageTransformed(0, this.overlayId, this.moveX, this.moveY, 0, this.scale, this.scale, (byte) 4, (byte) 0, 0, null);
			}
		}
	}
	
	/**
	 * Turns at most gameSpeed times 20 degrees per call, always the short way round. Example: aim
	 * 300, target 10, rate 20 gives delta -290, below -180, so the aim rises to 320. Within rate
	 * of the target, or across the 0 and 360 seam, it snaps.
	 */
	final void aimAt(int targetX, int targetY) {
		switch (this.kind) {
		case 1:
		case 4:
			int[] rotation = { Renderer.computeAngleBetween(this.moveX, this.moveY, targetX, targetY), this.moveX, this.moveY };
			this.aimAngle = rotation[0];
			this.aimState[1] = rotation[1];
			this.aimState[2] = rotation[2];
			int delta = rotation[0] - this.aimState[0];
			int rate = ShopState.gameSpeed * 20;
			
			if (Math.abs(delta) > rate
					&& Math.abs(delta) < 360 - rate) {
				if (delta < 0) {
					if (delta > -180) {					// [0,-180]
						this.aimState[0] -= rate;
					} else {							// [-360,-180]
						this.aimState[0] += rate;
					}
				} else if (delta > 0) {
					if (delta > 180) {					// [180,360]
						this.aimState[0] -= rate;
					} else {							// [0,180]
						this.aimState[0] += rate;
					}
				}
			} else {
				this.aimState[0] = rotation[0];
			}
			// Wraps the result: 350 + 20 = 370 becomes 10, and 10 - 20 = -10 becomes 350.
			this.aimState[0] = (this.aimState[0] + 360) % 360;
			break;
		}
	}
	
	/**
	 * True once the counter reaches the last frame of motion dirIdx while in the given state.
	 */
	final boolean isFrameReady(byte state, byte dirIdx) {
		return this.state == state
				&& this.frameCounter >= GameScene.getMotionLength(this.spriteId, dirIdx) - 1;
	}
	
	final void drawUpgraded(int layer) {
		int effectId = -1;
		// Sprites 0, 1, 4, 10 and 11 have a base effect image drawn under the tower first.
		switch (this.spriteId) {
		case 0:
			effectId = 60;
			break;
		case 1:
			effectId = 61;
			break;
		case 4:
			effectId = 63;
			break;
		case 11:
			effectId = 65;
			break;
		case 10:
			effectId = 64;
			break;
		}
		if (effectId != -1) {
			Renderer.drawImageFrame(0, effectId, this.moveX, this.moveY, (byte) 4, (byte) 0, layer);
		}
		// frames are split into three equal groups, one per upgrade level
		int frame = this.frameIndex;
		final int len = PakReader.clipData[this.spriteId] == null ? 0 : PakReader.clipData[this.spriteId].length;
		final int div = len / 3;
		// level picks the group: with 30 frames, div is 10, and frame 4 at level 2 draws frame
		// 24. An index past the end is logged and drawing falls back to frame 0. Without rects
		// (len 0) the whole image is drawn and the index is not used.
		if (len > 0 && frame + this.level * div >= len) {
			System.out.println("Sprite[getUpdateTowerIndex] error!!! >> curIndex =  " + frame + ", level = " + this.level);
			frame = 0;
		} else {
			frame = Math.min(len, frame + div * this.level);
		}
		if (this.visible) {
			if (PakReader.clipData[this.spriteId] == null) {
				Renderer.drawImageFrame(8, this.spriteId, this.posX, this.posY, (byte) 2, (byte) 0, layer);
			} else if (PakReader.frameData[this.spriteId] == null) {
				Renderer.drawPackedImage(8, this.spriteId, this.posX, this.posY, this.tintColor, this.scale, this.scale, PakReader.clipData[this.spriteId][frame], (byte) 2, this.flipped == 0 ? (byte) 0 : 1, layer, applyAngleOffset(this.aimState));
			} else {
				Renderer.drawAnimation(8, this.spriteId, PakReader.frameData[this.spriteId], PakReader.clipData[this.spriteId], this.posX, this.posY, frame, this.flipped != 0, (byte) 2, layer, this.tintColor, this.scale, applyAngleOffset(this.aimState), null);
			}
		}
	}
	
	final boolean isFiring() {
		return this.state == -3 || this.state == 19 || this.state == -5;
	}
}
