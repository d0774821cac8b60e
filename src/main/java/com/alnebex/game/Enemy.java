/*
 * Moves one enemy along an axis-aligned path from ShopState.pathTable, applies hits and timed
 * status effects, and removes it when it dies or reaches the last point, with an optional item
 * drop. update runs each frame: it advances travel along the current segment, ticks the effect
 * timers and handles death. takeDamage applies hits and fills effectTimers, which update and draw
 * then read. draw renders the sprite, the effect overlays, the health bar, the selection marker
 * and the death fade. Both death paths call startDeathAnim and then dieAndDrop, guarded by sprite
 * state 13, so score and the live-enemy count change once.
 */
package com.alnebex.game;

import android.graphics.Color;

public final class Enemy
{
    int index;
    int typeId;
    TowerSprite sprite;
    String name;
    short variant;
    short speed;
    int health;
    /**
     * Lives taken when the enemy reaches the last path point outside game mode 1; also picks the
     * dropChances column on death.
     */
    short damage;
    boolean isFlying;
    boolean isBoss;
    private boolean showScore;
    /**
     * Derived from ShopState.frameDelta and recomputed at the top of each update; a frameDelta of
     * 40 gives 40 * 450 / 10 = 1800.
     */
    static short moveSpeed = (short)(ShopState.frameDelta * 450 / 10);
    static byte baseRate = 52;
    static byte hitRadius = 20;
    
    static short[][][] widthTable = new short[][][] { { { 100, 100 }, { 140, 120 }, { 200, 150 }, { 300, 200 } }, { { 140, 120 }, { 200, 150 }, { 300, 200 }, { 400, 250 } }, { { 170, 135 }, { 250, 175 }, { 350, 225 }, { 450, 275 } }, { { 200, 150 }, { 300, 200 }, { 400, 250 }, { 500, 300 } }, { { 250, 200 }, { 400, 250 }, { 500, 300 }, { 600, 400 } } };
    static short[][][] heightTable = new short[][][] { { { 100, 100 }, { 130, 120 }, { 160, 140 }, { 190, 160 } }, { { 130, 120 }, { 160, 140 }, { 190, 160 }, { 220, 180 } }, { { 145, 130 }, { 175, 150 }, { 205, 170 }, { 235, 190 } }, { { 160, 140 }, { 190, 160 }, { 220, 180 }, { 250, 200 } }, { { 190, 160 }, { 220, 180 }, { 250, 200 }, { 280, 220 } } };
    /**
     * A value of 100 passes any roll from 1 to 100, so that level and damage always roll a drop.
     */
    static short[][] dropChances = new short[][] { { 5, 10, 100 }, { 6, 10, 100 }, { 4, 7, 100 }, { 2, 5, 100 } };
    /**
     * Added to ShopState.score once on death and drawn as the number in the score popup during the
     * death fade.
     */
    short scoreReward;
    // Subtracted from a bullet's power before it hits this enemy.
    short defense;
    short stageLevel;
    boolean atEnd;
    boolean reachedEnd;
    boolean passedEnd;
    /**
     * Row of ShopState.pathTable this enemy follows; each point holds x at [0] and y at [1].
     */
    byte pathIndex;
    /**
     * Index of the point the current segment starts from; the segment runs to point pathStep + 1.
     */
    byte pathStep;
    /**
     * Counted up each time the enemy loops back to the first point in game mode 1.
     */
    short segmentCount;
    /**
     * Speed for the current stretch; when scaledSpeed differs, update banks travelDistance into
     * travelBase and restarts moveCounter, so the distance stays continuous across a slow.
     */
    short currentSpeed;
    short scaledSpeed;
    short moveCounter;
    /**
     * Distance moved from the segment start, or from startX while hidden, computed as travelBase +
     * moveCounter * currentSpeed / 1000.
     */
    int travelDistance;
    int travelBase;
    /**
     * A positive value counts frames until the sprite is shown; 0 shows it on the next update and
     * then becomes -1. While it is -1 and the sprite is hidden, movement runs from startX instead
     * of from the path point.
     */
    int pauseTimer;
    int tintTimer;
    /**
     * Start coordinate of the hidden approach, on whichever axis the facing moves along;
     * finishPath fires when travel from here reaches the current path point.
     */
    int startX;
    /**
     * Compared with ShopState.selectedTarget to tell whether this enemy is the selected one.
     */
    int slotIndex;
    /**
     * Full health; draw scales the bar width by health / maxHealth.
     */
    int maxHealth;
    /**
     * update runs only when waveActive is set or frozen is clear; finishPath reports an escape
     * only when both are clear.
     */
    boolean waveActive;
    boolean frozen;
    /**
     * Eight status slots of three ints: [0] strength, [1] time left (counted down by frameDelta),
     * [2] tick interval. Slot 1 slows movement, slot 2 drains health each interval, slot 3 stops
     * movement while its time is positive, and slot 4 only draws an overlay. It becomes null on
     * death, and every reader in this class checks for null.
     */
    int[][] effectTimers;
    private int effectDamage;
    /**
     * -1 means no death fade; draw advances it from 0 to deathAnimLimit and then sets it back to
     * -1, while deathAnimMax caps the drawn size step.
     */
    private int deathAnimTimer;
    private int deathAnimMax;
    private int deathAnimLimit;
    // Drop weights per item type, indexed by the selected level
    static short[][] dropWeights = new short[][]{{5,5,2,5,50,200,100,50},{2,2,1,5,30,200,100,50},{0,0,1,2,10,200,100,50},{0,0,0,1,10,200,100,50}};
    
    public Enemy() {
        super();
        // Starts every slot at zero, so no effect is active on a new enemy.
        this.effectTimers = new int[8][3];
        this.effectDamage = 0;
        this.deathAnimTimer = -1;
        this.deathAnimMax = 3;
        this.deathAnimLimit = 8;
        this.statusA = 0;
        this.statusB = 0;
        this.statusC = 0;
    }
    
    /**
     * A timer of 0 starts the fade in draw; showScore chooses whether the score popup is drawn
     * with it.
     */
    private void startDeathAnim(final boolean showScore) {
        this.deathAnimTimer = 0;
        this.showScore = showScore;
    }
    
    /**
     * Puts the sprite into state 13, which isDefeated and both death checks treat as dead, zeroes
     * health, hides the sprite and drops the status table. If this enemy was the selected target,
     * the selection is cleared. With withDrop set, a held key 4, or key 5 while PakReader.ready,
     * plays a tap effect instead of a drop; otherwise stage 1 gets no drop and levels 0 to 3 roll
     * one.
     */
    private void dieAndDrop(final boolean withDrop) {
        final short state = 13;
        this.sprite.nextState = state;
        this.sprite.state = state;
        this.sprite.frameCounter = 0;
        this.sprite.holdTimer = 0;
        this.health = 0;
        this.sprite.visible = false;
        this.effectTimers = null;
        if (this.isSelected()) {
            ShopState.selectedTarget = -1;
            ShopState.selectState = 0;
        }
        // The count of enemies out drops once per death, so dieAndDrop must run only once per enemy;
        // callers check state 13 first.
        --ShopState.enemiesOut;
        if (withDrop) {
            if (ShopState.isKeyDown(4)) {
                ShopState.playTapEffect(this.sprite.moveX, this.sprite.moveY, (byte)1);
                ShopState.closeDialog();
            }
            else if (ShopState.isKeyDown(5) && PakReader.ready) {
                ShopState.playTapEffect(this.sprite.moveX, this.sprite.moveY, (byte)0);
                PakReader.ready = false;
            }
            else if (GameScene.stageIndex == 1) {}
            else if (GameScene.selectedIndex < 4) {
                // Drop chance is a percentage from dropChances, indexed by selected level and by
                // damage minus one, so damage must be 1 to 3 and selectedIndex 0 to 3.
                final short chance = Enemy.dropChances[GameScene.selectedIndex][this.damage - 1];
                // At selectedIndex 0 and damage 2 the chance is 10, so rolls of 1 to 10 drop an
                // item.
                if (Renderer.randomRange(1, 100) <= chance) {
                    final short[] table = Enemy.dropWeights[GameScene.selectedIndex];
                    // Weighted pick: the roll walks the row, subtracting each weight until it is
                    // no larger than one. Row 0 sums to 417; a roll of 60 passes 5, 5, 2 and 5 to
                    // reach 43, which is at most 50, so item type 4 drops.
                    int total = 0;
                    for (int i = 0; i < table.length; ++i) {
                        total += table[i];
                    }
                    int roll = Renderer.randomUpTo(total);
                    int idx = 0;
                    CardMover mover = null;
                    while (idx < table.length) {
                        if (roll <= table[idx]) {
                            mover = new CardMover((short)idx);
                            break;
                        }
                        roll -= table[idx];
                        idx = idx + 1;
                    }
                    // The card starts at the dying enemy's position and ShopState takes it over to
                    // animate.
                    mover.placeAt(this.sprite.moveX, this.sprite.moveY);
                    mover.startAnimation();
                    ShopState.addMover(mover);
                }
            }
        }
    }
    
    /**
     * Called when a hidden enemy reaches its current path point. When waveActive and frozen are
     * both clear this counts as an escape for typeId; otherwise travel restarts from that point,
     * effect 22 plays, and pauseTimer makes update show the sprite once it counts down.
     */
    private void finishPath() {
        if (!this.waveActive && !this.frozen) {
            ShopState.onEnemyEscaped(this.typeId);
        }
        else {
            this.pauseTimer = 5;
            this.moveCounter = 0;
            this.travelBase = 0;
            this.travelDistance = 0;
            EffectQueue.addEffect(this.sprite.moveX, this.sprite.moveY, 22, 2000);
        }
    }
    
    /**
     * Zeroes travel so distance is measured from the new point; updateSegmentDirection must follow
     * the pathStep change to read the new segment.
     */
    private void advanceSegment() {
        ++this.pathStep;
        this.moveCounter = 0;
        this.travelBase = 0;
        this.travelDistance = 0;
        this.updateSegmentDirection();
    }
    
    /**
     * Slot 1 strength counts as the slow percent only while both its strength and its time are
     * nonzero; otherwise 0.
     */
    private int getSlowPercent() {
        return (this.effectTimers != null && this.effectTimers[1][0] != 0 && this.effectTimers[1][1] != 0) ? this.effectTimers[1][0] : 0;
    }
    
    /**
     * Skipped entirely while frozen unless waveActive is set. Speed is recomputed before movement,
     * and effect damage is applied before the death check, so a kill by effect damage is handled
     * in the same frame.
     */
    final void update() {
        if (this.waveActive || !this.frozen) {
            Enemy.moveSpeed = (short)(ShopState.frameDelta * 450 / 10);
            this.scaledSpeed = (short)(this.getSpeedScale() * Enemy.moveSpeed);
            if (!ShopState.isBusy() && !this.isDefeated()) {
                // The tint from a slot 1 or slot 2 status stays until tintTimer, counted down by
                // frameDelta, runs out; it does not tick while ShopState is busy or the enemy is
                // defeated.
                if (this.tintTimer > 0) {
                    this.tintTimer -= ShopState.frameDelta;
                }
                else if (this.sprite.tintColor != 0) {
                    this.sprite.tintColor = 0;
                }
            }
            movement: {
                // Movement runs only in sprite state -2, while waves run, when the game is neither
                // busy nor paying, and when slot 3 has no time left.
                if (this.sprite.state == -2 && !ShopState.isBusy() && ShopState.wavesRunning && (this.effectTimers == null || this.effectTimers[3][1] <= 0) && !SaveData.paying) {
                    // At or past the last path point: outside game mode 1 the enemy's damage comes
                    // off ShopState.lives, the game ends at 0 lives, and the enemy dies with no
                    // drop or score; in mode 1 it loops back to the first point and counts the
                    // lap.
                    if (this.pathStep >= ShopState.pathTable[this.pathIndex].length - 1 && !this.isDefeated()) {
                        if (!GameScene.isGameRunning()) {
                            GameContext.audioPlayer.playSound(R.raw.hurthome);
                            ShopState.lives -= this.damage;
                            ShopState.refreshHud();
                            if (SoundPlayer.soundEnabled) {
                                GMIDlet.startVibration();
                            }
                            if (ShopState.lives <= 0) {
                                ShopState.lives = 0;
                                ShopState.gameOver();
                            }
                            this.startDeathAnim(false);
                            this.dieAndDrop(false);
                            break movement;
                        }
                        ++this.segmentCount;
                        this.pathStep = 0;
                        this.moveCounter = 0;
                        this.travelBase = 0;
                        this.travelDistance = 0;
                        this.updateSegmentDirection();
                    }
                    // A speed change banks the distance covered so far, so a slow alters only the
                    // movement that follows. With currentSpeed 2000 and moveCounter 3, travel is
                    // the base plus 6.
                    if (this.currentSpeed != this.scaledSpeed) {
                        this.travelBase = this.travelDistance;
                        this.moveCounter = 0;
                        this.currentSpeed = this.scaledSpeed;
                    }
                    this.moveCounter += 1;
                    this.travelDistance = this.travelBase + this.moveCounter * this.currentSpeed / 1000;
                    // Facing 0 moves toward smaller y. A walking enemy starts from point pathStep
                    // and snaps to the next point once it would pass it; a hidden one approaches
                    // point pathStep from startX and calls finishPath on arrival.
                    if (this.sprite.facing == 0) {
                        if (this.sprite.visible || this.pauseTimer >= 0) {
                            if (ShopState.pathTable[this.pathIndex][this.pathStep][1] - this.travelDistance <= ShopState.pathTable[this.pathIndex][this.pathStep + 1][1]) {
                                this.sprite.moveY = ShopState.pathTable[this.pathIndex][this.pathStep + 1][1];
                                this.advanceSegment();
                                break movement;
                            }
                            this.sprite.moveY = ShopState.pathTable[this.pathIndex][this.pathStep][1] - this.travelDistance;
                        }
                        else if (this.startX - this.travelDistance <= ShopState.pathTable[this.pathIndex][this.pathStep][1]) {
                            this.sprite.moveY = ShopState.pathTable[this.pathIndex][this.pathStep][1];
                            this.finishPath();
                            break movement;
                        }
                        else {
                            this.sprite.moveY = this.startX - this.travelDistance;
                        }
                    }
                    // Facing 2 is the same as facing 0, moving toward larger y.
                    if (this.sprite.facing == 2) {
                        if (this.sprite.visible || this.pauseTimer >= 0) {
                            if (ShopState.pathTable[this.pathIndex][this.pathStep][1] + this.travelDistance >= ShopState.pathTable[this.pathIndex][this.pathStep + 1][1]) {
                                this.sprite.moveY = ShopState.pathTable[this.pathIndex][this.pathStep + 1][1];
                                this.advanceSegment();
                                break movement;
                            }
                            this.sprite.moveY = ShopState.pathTable[this.pathIndex][this.pathStep][1] + this.travelDistance;
                        }
                        else if (this.startX + this.travelDistance >= ShopState.pathTable[this.pathIndex][this.pathStep][1]) {
                            this.sprite.moveY = ShopState.pathTable[this.pathIndex][this.pathStep][1];
                            this.finishPath();
                            break movement;
                        }
                        else {
                            this.sprite.moveY = this.startX + this.travelDistance;
                        }
                    }
                    // Facing 3 moves toward smaller x, with the same walking and hidden cases.
                    if (this.sprite.facing == 3) {
                        if (this.sprite.visible || this.pauseTimer >= 0) {
                            if (ShopState.pathTable[this.pathIndex][this.pathStep][0] - this.travelDistance <= ShopState.pathTable[this.pathIndex][this.pathStep + 1][0]) {
                                this.sprite.moveX = ShopState.pathTable[this.pathIndex][this.pathStep + 1][0];
                                this.advanceSegment();
                                break movement;
                            }
                            this.sprite.moveX = ShopState.pathTable[this.pathIndex][this.pathStep][0] - this.travelDistance;
                        }
                        else if (this.startX - this.travelDistance <= ShopState.pathTable[this.pathIndex][this.pathStep][0]) {
                            this.sprite.moveX = ShopState.pathTable[this.pathIndex][this.pathStep][0];
                            this.finishPath();
                            break movement;
                        }
                        else {
                            this.sprite.moveX = this.startX - this.travelDistance;
                        }
                    }
                    // Facing 1 moves toward larger x; as the last case it needs no break after
                    // advancing.
                    if (this.sprite.facing == 1) {
                        if (this.sprite.visible || this.pauseTimer >= 0) {
                            if (ShopState.pathTable[this.pathIndex][this.pathStep][0] + this.travelDistance >= ShopState.pathTable[this.pathIndex][this.pathStep + 1][0]) {
                                this.sprite.moveX = ShopState.pathTable[this.pathIndex][this.pathStep + 1][0];
                                this.advanceSegment();
                            }
                            else {
                                this.sprite.moveX = ShopState.pathTable[this.pathIndex][this.pathStep][0] + this.travelDistance;
                            }
                        }
                        else if (this.startX + this.travelDistance >= ShopState.pathTable[this.pathIndex][this.pathStep][0]) {
                            this.sprite.moveX = ShopState.pathTable[this.pathIndex][this.pathStep][0];
                            this.finishPath();
                        }
                        else {
                            this.sprite.moveX = this.startX + this.travelDistance;
                        }
                    }
                }
            }
            // passedEnd latches true once reachedEnd is set and is not cleared here.
            if (this.reachedEnd) {
                this.passedEnd = true;
            }
            this.sprite.update();
            if (!ShopState.isBusy() && !this.isDefeated() && this.effectTimers != null) {
                // Each active slot loses frameDelta of time. Slot 2 deals its strength whenever
                // the remaining time crosses a multiple of its interval: with interval 20 and
                // frameDelta 5, going from 45 to 40 gives 40 % 20 = 0, which is under 5, so it
                // hits once per 20 units.
                for (int i = 0; i < this.effectTimers.length; ++i) {
                    if (this.effectTimers[i][1] > 0) {
                        this.effectTimers[i][1] -= ShopState.frameDelta;
                        final int interval = this.effectTimers[i][2];
                        switch (i) {
                            case 2: {
                                if (this.effectTimers[i][1] % interval < ShopState.frameDelta) {
                                    this.health -= this.effectTimers[i][0];
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Covers deaths from effect damage; the state 13 check keeps the reward, the sound and
            // dieAndDrop from repeating on later frames.
            if (this.health <= 0 && this.sprite.state != 13) {
                ShopState.score += this.scoreReward;
                if (this.isBoss) {
                    GameContext.audioPlayer.playSound(R.raw.boss_dead);
                }
                else if (this.isFlying) {
                    GameContext.audioPlayer.playSound(R.raw.fly_dead);
                }
                else {
                    GameContext.audioPlayer.playSound(R.raw.dead);
                }
                this.startDeathAnim(true);
                this.dieAndDrop(true);
            }
            // pauseTimer counts down to 0, then shows the sprite and parks at -1; a timer already
            // at -1 leaves visibility alone.
            if (this.pauseTimer > 0) {
                --this.pauseTimer;
            }
            else if (this.pauseTimer == 0 && !this.sprite.visible) {
                this.sprite.visible = true;
                this.pauseTimer = -1;
            }
        }
    }
    
    /**
     * The amount is the damage. The hit shows only on
     * visible enemies, and a surviving enemy may get the status effect of the given statusId.
     */
    final void takeDamage(final int amount, final int hitEffect, final int soundId, final int statusId) throws IllegalAccessException, NoSuchFieldException {
        // The hit effect plays 28 px above the sprite even when the enemy is hidden, but damage
        // needs a visible sprite.
        if (hitEffect >= 0) {
            EffectQueue.addEffect(this.sprite.moveX, this.sprite.moveY - 18 - 10, hitEffect, 2000);
        }
        if (this.sprite.visible) {
            this.effectDamage = amount;
            this.health -= amount;
            // Shows the health bar for the next 96 draws.
            this.hitFlashTimer = 96;
            if (soundId != -1) {
                GameContext.audioPlayer.playSound(soundId);
            }
            if (this.health > 0) {
                if (statusId > 0) {
                    // Row statusId of levelData gives slot, strength, duration and interval; a
                    // statusId of 0 or less applies nothing.
                    final short slot = GameScene.levelData[statusId][3];
                    final short strength = GameScene.levelData[statusId][0];
                    final short seconds = GameScene.levelData[statusId][1];
                    final short interval = GameScene.levelData[statusId][2];
                    // A new status replaces a running one only when it is at least as strong; a
                    // weaker one is ignored until the slot's time runs out.
                    if (this.sprite.visible && this.effectTimers != null && (this.effectTimers[slot][1] <= 0 || this.effectTimers[slot][0] <= strength)) {
                        this.effectTimers[slot][0] = strength;
                        // The leftover part of the current period is kept and the new length is
                        // added in 24 ticks per unit. With 50 left, period 20 and seconds = 3, the
                        // new time is 10 + 72 = 82.
                        this.effectTimers[slot][1] = (short)(((this.effectTimers[slot][1] > 0 && this.effectTimers[slot][2] > 0) ? (this.effectTimers[slot][1] % this.effectTimers[slot][2]) : 0) + seconds * 24);
                        this.effectTimers[slot][2] = interval;
                        // Only slots 1 and 2 tint the sprite, and the tint lasts as long as the
                        // effect time.
                        switch (slot) {
                            case 1: {
                                // The tint color is kept in tintColor while tintTimer runs;
                                // update resets it to 0 when the timer ends.
                                this.sprite.tintColor = Color.BLUE;
                                this.tintTimer = this.effectTimers[slot][1];
                                break;
                            }
                            case 2: {
                                this.sprite.tintColor = Color.GREEN;
                                this.tintTimer = this.effectTimers[slot][1];
                                break;
                            }
                        }
                    }
                }
            }
            else if (this.sprite.state != 13) {
                ShopState.score += this.scoreReward;
                if (this.isBoss) {
                    GameContext.audioPlayer.playSound(R.raw.boss_dead);
                }
                else if (this.isFlying) {
                    GameContext.audioPlayer.playSound(R.raw.fly_dead);
                }
                else {
                    GameContext.audioPlayer.playSound(R.raw.dead);
                }
                this.startDeathAnim(true);
                this.dieAndDrop(true);
            }
        }
    }
    
    final boolean isSelected() {
        return ShopState.selectState == 1 && ShopState.selectedTarget == this.slotIndex;
    }
    
    /**
     * Sets facing for movement and spriteDirection for drawing from the segment between point
     * pathStep and point pathStep + 1, and does nothing at the last point. Both start at -1, and
     * facing stays -1 when neither coordinate of the segment matches.
     */
    final void updateSegmentDirection() {
        if (this.pathStep < ShopState.pathTable[this.pathIndex].length - 1) {
            this.sprite.facing = -1;
            this.sprite.spriteDirection = -1;
            final short curX = ShopState.pathTable[this.pathIndex][this.pathStep][0];
            final short curY = ShopState.pathTable[this.pathIndex][this.pathStep][1];
            final short nextX = ShopState.pathTable[this.pathIndex][this.pathStep + 1][0];
            final short nextY = ShopState.pathTable[this.pathIndex][this.pathStep + 1][1];
            // Lookahead stays on the next point when that is the last one, so it never reads past
            // the last point.
            final short afterX = ShopState.pathTable[this.pathIndex][this.pathStep + 2 >= ShopState.pathTable[this.pathIndex].length ? (this.pathStep + 1) : (this.pathStep + 2)][0];
            if (curX == nextX) {
                this.sprite.facing = ((nextY > curY) ? 2 : 0);
            }
            else if (curY == nextY) {
                this.sprite.facing = ((nextX > curX) ? 1 : 3);
            }
            // On a vertical segment the drawn direction looks ahead to the point after next: going
            // down and then right gives 1, going down and then left or straight gives 2; going up
            // gives 0 or 3 in the same way.
            if (curY == nextY) {
                this.sprite.spriteDirection = ((nextX > curX) ? 1 : 2);
            }
            else if (curX == nextX) {
                if (nextY > curY) {
                    this.sprite.spriteDirection = ((afterX > nextX) ? 1 : 2);
                }
                else {
                    this.sprite.spriteDirection = ((afterX > nextX) ? 0 : 3);
                }
            }
        }
    }
    
    /**
     * The sprite and its overlays use moveY + 1000 as the depth key; the death fade uses moveY +
     * 2000.
     */
    final void draw() {
        this.sprite.draw(this.sprite.moveY + 1000);
        if (!this.isDefeated() && this.effectTimers != null) {
            for (int effect = 0; effect < this.effectTimers.length; ++effect) {
                // Each active slot draws its own overlay: slot 4 cycles six frames with tickCount,
                // slots 1 and 2 flip between two frames every 3 ticks, and slot 3 shows one fixed
                // frame.
                if (this.effectTimers[effect][1] > 0) {
                    switch (effect) {
                        case 4: {
                            Renderer.drawImageGrid(0, 15, this.sprite.moveX, this.sprite.moveY - 10, 6, 1, GameContext.tickCount % 6, 0, (byte)4, this.sprite.moveY + 1000);
                            break;
                        }
                        case 1: {
                            Renderer.drawImageGrid(0, 16, this.sprite.moveX, this.sprite.moveY + 10, 1, 2, 0, (GameContext.tickCount / 3) % 2, (byte)5, this.sprite.moveY + 1000);
                            break;
                        }
                        case 2: {
                            Renderer.drawImageGrid(0, 17, this.sprite.moveX, this.sprite.moveY - 10, 1, 2, 0, (GameContext.tickCount / 3) % 2, (byte)4, this.sprite.moveY + 1000);
                            break;
                        }
                        case 3: {
                            Renderer.drawImageFrame(0, 14, this.sprite.moveX, this.sprite.moveY + 5, (byte)5, (byte)0, this.sprite.moveY + 1000);
                            break;
                        }
                    }
                }
            }
        }
        // Counted down once per draw, so the bar after a hit lasts 96 draws.
        --this.hitFlashTimer;
        // The health bar shows only after a recent hit and while health is between 0 and full
        // (maxHealth). The width is scaled to 38 px, so half health gives 19.
        if (this.hitFlashTimer > 0 && this.sprite.visible && this.health > 0 && this.health < this.maxHealth) {
            Renderer.drawRectFill(this.sprite.moveX - 20, this.sprite.moveY - 48, 40, 8, (byte)0, Color.BLACK, this.sprite.moveY + 1000);
            Renderer.drawRectFill(this.sprite.moveX - 18, this.sprite.moveY - 46, this.health * 38 / this.maxHealth, 4, (byte)0, Color.GREEN, this.sprite.moveY + 1000);
        }
        if (this.sprite.visible && this.isSelected()) {
            // The selection marker sits 67 px above the sprite but never above the top of the
            // view, Layout.offsetY.
            final int markerY = Math.max(this.sprite.moveY - 67, Layout.offsetY);
            Renderer.drawImageGrid(0, 23, this.sprite.moveX, markerY, 4, 1, (GameContext.tickCount / 3) % 4, 0, (byte)3, this.sprite.moveY + 1000);
        }
        // The fade runs for timer values 0 to 8 and then ends. From 5 on, the alpha index is (8 -
        // t) * 20 / 3, giving 20 at t = 5, 13 at 6, 6 at 7 and 0 at 8. The size grows 84 per step
        // and stops at step 3.
        if (this.deathAnimTimer != -1) {
            if (this.deathAnimTimer > this.deathAnimLimit) {
                this.deathAnimTimer = -1;
            }
            else {
                int alpha = 0;
                if (this.deathAnimTimer >= 5) {
                    alpha = Renderer.alphaColors[(this.deathAnimLimit - this.deathAnimTimer) * 20 / (this.deathAnimLimit - 5)];
                }
                final int drawLevel = Math.min(this.deathAnimMax, this.deathAnimTimer);
                Renderer.drawButton84(this.sprite.moveX, this.sprite.moveY, drawLevel * 84, alpha, this.sprite.moveY + 2000);
                if (this.showScore) {
                    final int sx = this.sprite.moveX;
                    // The score popup rises 5 px per size step and is never drawn above y 0.
                    final int sy = Math.max(0, this.sprite.moveY - drawLevel * 5 - 15 - 20);
                    Renderer.drawImageSlice(0, 51, sx, sy, alpha, (byte)3, (byte)0, this.sprite.moveY + 2000);
                    Renderer.drawNumber(this.scoreReward, sx + 9, sy + 7, alpha, this.sprite.moveY + 2000);
                }
                ++this.deathAnimTimer;
            }
        }
    }
    
    /**
     * Health at or below zero counts as defeated even before dieAndDrop has switched the sprite to
     * state 13.
     */
    final boolean isDefeated() {
        return this.sprite.state == 13 || this.health <= 0;
    }
    
    /**
     * Visible enemies scale speed by the slow percentage; hidden ones use a base of 40. A
     * slow of 25 on speed 80 gives 80*75/100 = 60.
     */
    final short getSpeedScale() {
        if (this.sprite != null && this.sprite.visible) {
            return (short)(this.speed * (100 - this.getSlowPercent()) / 100);
        }
        return (short)((100 - this.getSlowPercent()) * 40 / 100);
    }
    
    /**
     * Set to 96 by takeDamage and decremented in draw; the health bar shows while it is positive.
     */
    int hitFlashTimer;
    int statusA;
    int statusB;
    int statusC;
}
