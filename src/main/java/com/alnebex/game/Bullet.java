/*
 * Creates and runs the shots that towers fire, from straight or homing projectiles to beams, rays
 * and expanding rings. The private constructor copies the firing tower's stats and reads the entry
 * of GameScene.bulletTypes picked by the tower's bulletType. It then sets the start point, slices
 * the image into frames and does the setup for the bullet's mode: angle, beam stretch, velocity
 * and a snapshot of possible targets. spawn and spawnSpread add new bullets to ShopState.bullets.
 * Each tick, update moves the bullet, tests hits, deals damage through takeDamage and removes
 * spent bullets, and draw renders the current frame. All target, owner and list state is stored as
 * indices into the shared ShopState.enemies, units and towers arrays, so those arrays must keep
 * their order while a bullet lives.
 */
package com.alnebex.game;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public final class Bullet {
    /**
     * Base speeds picked by a template's speed value. With three entries, that value must be 0, 1
     * or 2.
     */
    static byte[] speedTable;
    /**
     * Per-tick step in pixels. It is set in the constructor or spawnSpread and recomputed every
     * tick by moveTowardTarget.
     */
    int velocityX;
    int velocityY;
    /**
     * Attack value. A hit deals power minus the target's defense, and never less than 5 before any
     * scaling.
     */
    private int power;
    /**
     * Passed unchanged to takeDamage with every hit.
     */
    private int statusId;
    /**
     * Picks the frame layout and hit effect in the constructor, and the extra target animation in
     * draw.
     */
    short kind;
    /**
     * Image number inside image group 28. A value of -1 makes draw skip the bullet.
     */
    int imageIndex;
    int frameCount;
    /**
     * Draw mode handed to the renderer, either 4 or 5 depending on kind.
     */
    byte drawMode;
    /**
     * Effect code passed to takeDamage. Kinds 1 and 9 use -1.
     */
    byte hitEffect;
    /**
     * One entry per frame, holding {x, 0, width, height} of a horizontal strip of the image. It
     * stays null when initClipData is not run or gets no frames.
     */
    int[][] frameRects;
    int speed;
    short range;
    /**
     * Selects the setup branch in the constructor and the per-tick behaviour in update.
     */
    byte mode;
    String label;
    /**
     * Integer indices into ShopState.units that can still be hit. collectTargets fills this list
     * only for modes 1, 3, 8, 9 and 11; in every other mode it stays null.
     */
    ArrayList unitTargets;
    /**
     * Integer indices into ShopState.enemies, filled and used the same way as unitTargets.
     */
    ArrayList enemyTargets;
    /**
     * Holds {angle in degrees, x, y} for rotated drawing. It stays null until a mode sets an
     * angle, and position updates write slots 1 and 2 alongside posX and posY.
     */
    int[] angleAndPos;
    float scaleY;
    float scaleX;
    /**
     * When non-null, the current frame is used as a position in this table, and the value found
     * there selects the rect in frameRects.
     */
    int[] frameSequence;
    private static int[] frameIndexTable;
    int frameWidth;
    int frameHeight;
    /**
     * Counts up by ShopState.tickScale each tick. Beams deal damage once it passes cooldownLimit.
     */
    short cooldown;
    short cooldownLimit;
    int frame;
    /**
     * Index of the firing tower in ShopState.towers. followOwner and trackOwner read the tower
     * through it.
     */
    int ownerIndex;
    /**
     * 0 means the target is in ShopState.enemies and 1 means ShopState.units. Any other value
     * makes getTargetX and getTargetY return 0.
     */
    int targetType;
    int targetIndex;
    int targetY;
    int targetX;
    int hitSoundId;
    /**
     * Distance from the launch point at which followOwner places the bullet, turned by the current
     * aim angle. A value of 0 leaves the bullet at its start point.
     */
    short launchOffset;
    /**
     * Effect clip number used by kinds 11 to 16. It indexes PakReader.effectClipData.
     */
    short animId;
    private int[] scratch;
    int posX;
    int posY;
    /**
     * Launch point. followOwner places the bullet relative to it.
     */
    int startX;
    int startY;
    
/**
 * Leaves every field at its default value except scratch.
 */
public Bullet() {
        this.scratch = new int[3];
    }
    
    /**
     * The steps run in a fixed order. kind and imageIndex must be set before initClipData loads
     * the image, and frameHeight must exist before beam modes divide by it. followOwner runs last,
     * so it can read the angle set by the mode branch.
     */
    private Bullet(final Tower tower) {
        this.scratch = new int[3];
        this.ownerIndex = tower.ownerId;
        this.targetIndex = tower.lockedTarget;
        this.targetType = tower.targetType;
        this.hitSoundId = tower.hitSoundId;
        this.launchOffset = tower.launchOffset;
        this.power = tower.power;
        this.statusId = tower.statusId;
        // Template fields supply kind, image, mode, speed and range. Damage values come from the
        // tower instead.
        final Bullet template = GameScene.bulletTypes[tower.bulletType];
        final byte level = tower.level;
        final int originX = tower.sprite.moveX;
        final int originY = tower.sprite.moveY;
        this.kind = template.kind;
        if (template.imageIndex != -1) {
            // Rounds the template's image index down to a multiple of 3 and adds the tower's
            // level. For example, template index 7 with level 2 gives 6 + 2 = 8.
            this.imageIndex = level + template.imageIndex / 3 * 3;
        }
        else {
            this.imageIndex = -1;
        }
        this.mode = template.mode;
        // For example, a template speed of 1 with a tickScale of 2 gives 12 * 2 = 24 pixels per
        // tick.
        this.speed = Bullet.speedTable[template.speed] * ShopState.tickScale;
        this.range = template.range;
        // Kind 1 starts 10 pixels above the tower's position, and every other kind starts on it.
        // Both branches record the launch point for followOwner.
        switch (this.kind) {
            case 1: {
                this.posX = originX;
                this.startX = originX;
                this.startY = (this.posY = originY - 10);
                break;
            }
            default: {
                this.posX = originX;
                this.startX = originX;
                this.startY = (this.posY = originY);
                break;
            }
        }
        // Each case sets the frame count, draw mode and hit effect, then slices the bullet image.
        // Kind 4 also plays its 6 frames through the 10-step frameIndexTable.
        switch (this.kind) {
            case 0: {
                this.frameCount = 3;
                this.drawMode = 4;
                this.hitEffect = 1;
                this.initClipData(this.frameCount);
                break;
            }
            case 4: {
                this.frameCount = 6;
                this.drawMode = 5;
                this.hitEffect = 5;
                // The frameIndexTable array is shared by all kind 4 bullets, not copied. Writing
                // into frameSequence therefore changes it for all of them.
                this.frameSequence = Bullet.frameIndexTable;
                this.initClipData(this.frameCount);
                break;
            }
            case 2: {
                this.frameCount = 1;
                this.drawMode = 4;
                this.hitEffect = 14;
                this.initClipData(this.frameCount);
                break;
            }
            case 3: {
                this.frameCount = 3;
                this.drawMode = 4;
                this.hitEffect = 1;
                this.initClipData(this.frameCount);
                break;
            }
            case 7: {
                this.frameCount = 3;
                this.drawMode = 4;
                this.hitEffect = 10;
                this.initClipData(this.frameCount);
                break;
            }
            case 5: {
                this.frameCount = 1;
                this.drawMode = 4;
                this.hitEffect = 20;
                this.initClipData(this.frameCount);
                break;
            }
            case 6: {
                this.frameCount = 3;
                this.drawMode = 4;
                this.hitEffect = 4;
                this.initClipData(this.frameCount);
                break;
            }
            case 9: {
                this.frameCount = 3;
                this.drawMode = 5;
                this.hitEffect = -1;
                this.initClipData(this.frameCount);
                break;
            }
            case 8: {
                this.frameCount = 3;
                this.drawMode = 4;
                this.hitEffect = 11;
                this.initClipData(this.frameCount);
                break;
            }
            case 10: {
                this.frameCount = 3;
                this.drawMode = 4;
                this.hitEffect = 12;
                this.initClipData(this.frameCount);
                break;
            }
            case 1: {
                this.frameCount = 3;
                this.drawMode = 5;
                this.hitEffect = -1;
                this.initClipData(this.frameCount);
                break;
            }
            // These kinds queue an effect animation and do not slice the bullet image, so
            // frameRects stays null and draw skips the bullet itself. The fifth argument scales
            // range, so a range of 193 passes 193 * 2 * 100 / 193 = 200.
            case 11:
            case 12:
            case 13: {
                this.animId = 3;
                EffectQueue.addEffectEntry(this.posX, this.posY + 10, this.animId, 0, this.range * 2 * 100 / 193, 0, this.posY + 1000);
                this.frameCount = PakReader.effectClipData[this.animId].length;
                this.hitEffect = 15;
                break;
            }
            case 14:
            case 15:
            case 16: {
                this.animId = 2;
                EffectQueue.addEffectEntry(this.posX, this.posY + 10, this.animId, 0, this.range * 2 * 100 / 193, 0, this.posY + 1000);
                // frameCount takes the length of the effect clip, so modes that end on their last
                // frame last as long as the animation.
                this.frameCount = PakReader.effectClipData[this.animId].length;
                this.hitEffect = 16;
                break;
            }
            // frameCount is still 0 at this point on a new bullet. initClipData only logs,
            // frameRects stays null and draw skips the bullet.
            default: {
                this.initClipData(this.frameCount);
                break;
            }
        }
        // Aims at where the target is now. The target index must be valid in its array at firing
        // time.
        this.targetX = this.getTargetX();
        this.targetY = this.getTargetY();
        final int dx = this.targetX - this.posX;
        final int dy = this.targetY - this.posY;
        // When dx and dy are both 0 the distance is 0, but the velocity divisions below are
        // guarded by dx != 0 and dy != 0.
        final float distance = (float)Math.sqrt(dx * dx + dy * dy);
        // Modes 3, 9, 11, 5 and 7 only record the aim angle and then fall through to the
        // straight-line velocity below. Modes 6, 10 and 8 return early and never get a velocity.
        switch (this.mode) {
            case 3:
            case 9:
            case 11: {
                this.angleAndPos = new int[] { Renderer.computeAngle(this.posX, this.posY, this.targetX, this.targetY, distance), this.posX, this.posY };
                break;
            }
            case 6:
            case 10: {
                // Beams start with cooldown 0, and trackOwner deals damage each time cooldown
                // passes 3.
                this.cooldownLimit = 3;
                this.scaleX = 1.0f;
                // Stretches the beam image to reach the target. For example, a distance of 120
                // with a frameHeight of 40 gives a scale of 3.0.
                this.scaleY = distance / this.frameHeight;
                this.angleAndPos = new int[] { Renderer.computeAngle(this.posX, this.posY, this.targetX, this.targetY, distance), this.posX, this.posY };
                this.collectTargets(this.mode);
                this.followOwner();
                return;
            }
            case 5:
            case 7: {
                this.angleAndPos = new int[] { Renderer.computeAngle(this.posX, this.posY, this.targetX, this.targetY, distance), this.posX, this.posY };
                break;
            }
            case 8: {
                // Mode 8 is a fixed-length ray, so its aim point is replaced below with the far
                // end of the ray.
                this.angleAndPos = new int[] { Renderer.computeAngle(this.posX, this.posY, this.targetX, this.targetY, distance), this.posX, this.posY };
                // Beam extends 480 pixels from the bullet in the aimed direction
                int offsetX = 0;
                int offsetY = 0;
                // 0.017 turns degrees into radians. The quadrant then chooses which of sin or cos
                // goes to each axis and their signs, and cases 5 to 8 return the four straight
                // directions without any trig. For example, angle 30 in quadrant 1 gives offsets
                // of about (418, 234).
                final float radians = 0.017f * (this.angleAndPos[0] % 90);
                switch (Renderer.quadrantOfAngle(this.angleAndPos[0])) {
                    case 1: {
                        offsetX = (int)(480.0 * Math.cos(radians));
                        offsetY = (int)(480.0 * Math.sin(radians));
                        break;
                    }
                    case 2: {
                        offsetX = (int)(-480.0 * Math.sin(radians));
                        offsetY = (int)(480.0 * Math.cos(radians));
                        break;
                    }
                    case 3: {
                        offsetX = (int)(-480.0 * Math.cos(radians));
                        offsetY = (int)(-480.0 * Math.sin(radians));
                        break;
                    }
                    case 4: {
                        offsetX = (int)(480.0 * Math.sin(radians));
                        offsetY = (int)(-480.0 * Math.cos(radians));
                        break;
                    }
                    case 5: {
                        offsetX = 0;
                        offsetY = -480;
                        break;
                    }
                    case 6: {
                        offsetX = 480;
                        offsetY = 0;
                        break;
                    }
                    case 7: {
                        offsetX = 0;
                        offsetY = 480;
                        break;
                    }
                    case 8: {
                        offsetX = -480;
                        offsetY = 0;
                        break;
                    }
                }
                // update in mode 8 later measures how far each target is from the line between the
                // bullet and this end point.
                this.targetX = this.posX + offsetX;
                this.targetY = this.posY + offsetY;
                this.collectTargets(this.mode);
                this.followOwner();
                return;
            }
        }
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        // Splits speed along the line to the target, truncating toward zero. For example, speed 12
        // with dx 30, dy 40 and distance 50 gives velocity (7, 9).
        if (dx != 0) {
            this.velocityX = (int)(dx * this.speed / distance);
        }
        if (dy != 0) {
            this.velocityY = (int)(this.speed * dy / distance);
        }
        // The target snapshot is taken at firing time, so enemies or units that appear later are
        // never in the lists.
        this.collectTargets(this.mode);
        this.followOwner();
    }
    
    /**
     * Returns the new bullet's index in ShopState.bullets. The index is only valid until an
     * earlier bullet is removed, because ArrayList.remove shifts later elements down.
     */
    static int spawn(final Tower tower) {
        final Bullet item = new Bullet(tower);
        ShopState.bullets.add(item);
        return ShopState.bullets.size() - 1;
    }
    
    // Fires count bullets fanned out around the aim angle, spacing degrees apart
    static void spawnSpread(final Tower tower, final int count, final int spacing) {
        // Centres the fan on the aim angle, with Java division truncating toward zero. For
        // example, count 3 with spacing 15 gives offsets -15, 0 and +15, while count 2 gives -7
        // and +8.
        final int startAngle = -spacing * (count - 1) / 2;
        for (int i = 0; i < count; ++i) {
            final Bullet bullet = new Bullet(tower);
            // Adding 360 before the modulo keeps the angle in 0 to 359, provided the shifted angle
            // is not below -360.
            final int angle = ((bullet.angleAndPos == null ? 0 : bullet.angleAndPos[0]) + (startAngle + spacing * i) + 360) % 360;
            // Modes that set no angle in the constructor get the fan offset on its own, measured
            // from 0.
            if (bullet.angleAndPos == null) {
                bullet.angleAndPos = new int[] { angle, bullet.posX, bullet.posY };
            }
            else {
                bullet.angleAndPos[0] = angle;
            }
            if (bullet.angleAndPos == null) {
                bullet.velocityX = 0;
                bullet.velocityY = bullet.speed;
            }
            else {
                // Replaces the constructor's velocity with one built from the fanned angle, using
                // the same quadrant split as the mode 8 ray.
                final float radians = bullet.angleAndPos[0] % 90 * 0.017f;
                switch (Renderer.quadrantOfAngle(bullet.angleAndPos[0])) {
                    case 1: {
                        bullet.velocityX = (int)(bullet.speed * Math.cos(radians));
                        bullet.velocityY = (int)(bullet.speed * Math.sin(radians));
                        break;
                    }
                    case 2: {
                        bullet.velocityX = (int)(-bullet.speed * Math.sin(radians));
                        bullet.velocityY = (int)(bullet.speed * Math.cos(radians));
                        break;
                    }
                    case 3: {
                        bullet.velocityX = (int)(-bullet.speed * Math.cos(radians));
                        bullet.velocityY = (int)(-bullet.speed * Math.sin(radians));
                        break;
                    }
                    case 4: {
                        bullet.velocityX = (int)(bullet.speed * Math.sin(radians));
                        bullet.velocityY = (int)(-bullet.speed * Math.cos(radians));
                        break;
                    }
                    case 5: {
                        bullet.velocityX = 0;
                        bullet.velocityY = -bullet.speed;
                        break;
                    }
                    case 6: {
                        bullet.velocityX = bullet.speed;
                        bullet.velocityY = 0;
                        break;
                    }
                    case 7: {
                        bullet.velocityX = 0;
                        bullet.velocityY = bullet.speed;
                        break;
                    }
                    case 8: {
                        bullet.velocityX = -bullet.speed;
                        bullet.velocityY = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            ShopState.bullets.add(bullet);
        }
    }
    
    /**
     * Snapshots every enemy that is not defeated and whose sprite is visible, and every unit that
     * is alive and active. Other modes leave both lists null, so only the update branches for the
     * listed modes may read them.
     */
    private void collectTargets(final int bulletMode) {
        switch (bulletMode) {
            case 9:
            case 1:
            case 3:
            case 8:
            case 11: {
                this.enemyTargets = new ArrayList();
                this.unitTargets = new ArrayList();
                if (ShopState.enemies != null) {
                    for (int i = 0; i < ShopState.enemies.length; ++i) {
                        if (!ShopState.enemies[i].isDefeated() && ShopState.enemies[i].sprite.visible) {
                            this.enemyTargets.add(i);
                        }
                    }
                }
                if (ShopState.units != null) {
                    for (int j = 0; j < ShopState.units.length; ++j) {
                        if (!ShopState.units[j].isDead() && ShopState.units[j].active) {
                            this.unitTargets.add(j);
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Type 0 hits an enemy and type 1 hits a unit; any other type does nothing. For example, power
     * 30 against defense 40 still deals 5. takeDamage declares the checked exceptions caught here,
     * and each one is only printed, so a failed hit does not stop the update.
     */
    private void applyDamage(final int type, final int index, final int effect) {
        try {
            switch (type) {
                case 0: {
                    ShopState.enemies[index].takeDamage(Math.max(this.power - ShopState.enemies[index].defense, 5), effect, this.hitSoundId, this.statusId);
                    break;
                }
                case 1: {
                    ShopState.units[index].takeDamage(Math.max(this.power - ShopState.units[index].defense, 5), effect, this.hitSoundId, this.statusId);
                    break;
                }
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tests a 10x10 box around the bullet against a 10x10 box with its top-left corner at (x - 5,
     * y - 10), which sits 5 pixels above the given point.
     */
    private boolean hitsPoint(final int x, final int y) {
        return Renderer.overlaps(this.posX - 5, this.posY - 5, 10, 10, x - 5, y - 10, 10, 10);
    }
    
    /**
     * For an enemy, the test radius is half its sprite size. A unit with equal width and height
     * uses a circle of half its width, and any other unit uses a width-by-height rectangle offset
     * by half its size from the point. Any other type returns false.
     */
    private boolean inRange(final int type, final int index, final int x, final int y) {
        boolean hit = false;
        switch (type) {
            case 0: {
                hit = Renderer.isInCircleInclusive(this.posX, this.posY, x, y, ShopState.enemies[index].sprite.spriteSize / 2);
                break;
            }
            case 1: {
                if (ShopState.units[index].width == ShopState.units[index].height) {
                    hit = Renderer.isInCircleInclusive(this.posX, this.posY, x, y, ShopState.units[index].width / 2);
                    break;
                }
                hit = Renderer.isPointNear(this.posX, this.posY, x - ShopState.units[index].width / 2, y - ShopState.units[index].height / 2, ShopState.units[index].width, ShopState.units[index].height);
                break;
            }
        }
        return hit;
    }
    
    /**
     * Cuts the image into equal-width strips laid side by side. For example, a 96-pixel-wide image
     * with 3 frames gives 32-pixel frames starting at x 0, 32 and 64. If the image is null, the
     * rects are still built from the current frameWidth and frameHeight.
     */
    private void initClipData(final int frames) {
        if (frames <= 0) {
            Log.v("Bullet[initClipData]", "initClipData error\uff01\uff01\uff01type = " + this.kind + ", imgIndex = " + this.imageIndex + ", frameLen < 1");
        }
        else {
            final Bitmap image = Renderer.getImage(28, this.imageIndex);
            if (image != null) {
                this.frameWidth = image.getWidth() / frames;
                this.frameHeight = image.getHeight();
            }
            this.frameRects = new int[frames][];
            for (byte b = 0; b < this.frameRects.length; ++b) {
                (this.frameRects[b] = new int[4])[0] = this.frameWidth * b;
                this.frameRects[b][2] = this.frameWidth;
                this.frameRects[b][3] = this.frameHeight;
            }
        }
    }
    
    /**
     * Deals half of applyDamage's amount. For example, power 50 against defense 20 gives 30 * 50 /
     * 100 = 15, and the floor of 5 becomes 2.
     */
    private void applyScaledDamage(final int type, final int index, final int effect) {
        try {
            switch (type) {
                case 0: {
                    ShopState.enemies[index].takeDamage(Math.max(this.power - ShopState.enemies[index].defense, 5) * 50 / 100, effect, this.hitSoundId, this.statusId);
                    break;
                }
                case 1: {
                    ShopState.units[index].takeDamage(Math.max(this.power - ShopState.units[index].defense, 5) * 50 / 100, effect, this.hitSoundId, this.statusId);
                    break;
                }
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * When launchOffset is non-zero, the bullet is placed at a rotated offset from its start
     * point. The angle comes from the owning tower's aim state if present, otherwise from this
     * bullet's own angle. It indexes ShopState.towers, so the owner must still be in that array.
     */
    private void followOwner() {
        if (this.launchOffset != 0) {
            final int angle = (ShopState.towers[this.ownerIndex].sprite.aimState != null) ? ShopState.towers[this.ownerIndex].sprite.aimState[0] : ((this.angleAndPos != null) ? this.angleAndPos[0] : 0);
            final int[] offset = Renderer.rotateVector(angle, this.launchOffset);
            this.posX = this.startX + offset[0];
            this.posY = this.startY + offset[1];
            if (this.angleAndPos != null) {
                this.angleAndPos[1] = this.posX;
                this.angleAndPos[2] = this.posY;
            }
        }
    }
    
    private void splashAtSelf(final int effect) {
        this.splashDamage(this.posX, this.posY, effect);
    }
    
    /**
     * Scans the full enemy and unit arrays rather than the target lists, and enemy visibility is
     * not checked. Every target in the radius takes the halved damage. A mode 4 target hit
     * directly takes a second halved hit here if it is also inside the radius.
     */
    private void splashDamage(final int x, final int y, final int effect) {
        if (ShopState.enemies != null) {
            for (int i = 0; i < ShopState.enemies.length; ++i) {
                // Enemies are caught within range plus half a tile. Units are caught within range
                // plus their own hitRadius.
                if (!ShopState.enemies[i].isDefeated() && Renderer.isInCircle(ShopState.enemies[i].sprite.moveX, ShopState.enemies[i].sprite.moveY, x, y, this.range + Layout.tileWidth / 2)) {
                    this.applyScaledDamage(0, i, effect);
                }
            }
        }
        if (ShopState.units != null) {
            for (int j = 0; j < ShopState.units.length; ++j) {
                if (!ShopState.units[j].isDead() && Renderer.isInCircle(ShopState.units[j].screenX, ShopState.units[j].screenY, x, y, this.range + ShopState.units[j].hitRadius)) {
                    this.applyScaledDamage(1, j, effect);
                }
            }
        }
    }
    
    /**
     * Reads the live position on every call, so shots that recompute their target follow a moving
     * enemy or unit.
     */
    private int getTargetX() {
        switch (this.targetType) {
            case 0: {
                return ShopState.enemies[this.targetIndex].sprite.moveX;
            }
            case 1: {
                return ShopState.units[this.targetIndex].screenX;
            }
            default: {
                return 0;
            }
        }
    }
    
    private int getTargetY() {
        switch (this.targetType) {
            case 0: {
                return ShopState.enemies[this.targetIndex].sprite.moveY;
            }
            case 1: {
                return ShopState.units[this.targetIndex].screenY;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Besides moving the bullet, it turns the drawn angle by 40 degrees per tick. The angle is not
     * wrapped, so it keeps growing for as long as the bullet lives.
     */
    private void move() {
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        if (this.angleAndPos != null) {
            this.angleAndPos[0] += 40;
            this.angleAndPos[1] = this.posX;
            this.angleAndPos[2] = this.posY;
        }
    }
    
    /**
     * Homing step aimed 6 pixels above the target. The velocity is recomputed from the current
     * offset, and a velocity component whose offset is 0 keeps its old value. When both offsets
     * fit inside one step, the bullet snaps onto the aim point. For example, dx 5 against
     * velocityX 8 counts as fitting.
     */
    private void moveTowardTarget() {
        this.targetX = this.getTargetX();
        this.targetY = this.getTargetY() - 6;
        final int dx = this.targetX - this.posX;
        final int dy = this.targetY - this.posY;
        final float distance = (float)Math.sqrt(dx * dx + dy * dy);
        if (dx != 0) {
            this.velocityX = (int)(this.speed * dx / distance);
        }
        if (dy != 0) {
            this.velocityY = (int)(this.speed * dy / distance);
        }
        if (Math.abs(dx) <= Math.abs(this.velocityX) && Math.abs(dy) <= Math.abs(this.velocityY)) {
            this.posX = this.targetX;
            this.posY = this.targetY;
        }
        else {
            this.posX += this.velocityX;
            this.posY += this.velocityY;
        }
        if (this.angleAndPos != null) {
            this.angleAndPos[1] = this.posX;
            this.angleAndPos[2] = this.posY;
        }
    }
    
    /**
     * Hits each listed target at most once as the bullet passes through it. Defeated targets are
     * dropped without damage. remove(i) removes by position here because i is an int, and --i
     * keeps the loop from skipping the element that moves into slot i.
     */
    private void updateTargets() {
        for (int i = 0; i < this.enemyTargets.size(); ++i) {
            final int index = (Integer) this.enemyTargets.get(i);
            if (ShopState.enemies[index].isDefeated()) {
                this.enemyTargets.remove(i);
                --i;
            }
            else if (this.inRange(0, index, ShopState.enemies[index].sprite.moveX, ShopState.enemies[index].sprite.moveY)) {
                this.applyDamage(0, index, this.hitEffect);
                this.enemyTargets.remove(i);
                --i;
            }
        }
        for (int j = 0; j < this.unitTargets.size(); ++j) {
            final int index = (Integer) this.unitTargets.get(j);
            if (ShopState.units[index].isDead()) {
                this.unitTargets.remove(j);
                --j;
            }
            else if (this.inRange(1, index, ShopState.units[index].screenX, ShopState.units[index].screenY)) {
                this.applyDamage(1, index, this.hitEffect);
                this.unitTargets.remove(j);
                --j;
            }
        }
    }
    
    /**
     * Uses the distance measured before followOwner moves the bullet, so scaleY matches the target
     * as seen from the unshifted position.
     */
    private void aimAtTarget() {
        this.targetX = this.getTargetX();
        this.targetY = this.getTargetY() - 10;
        final float distance = Renderer.distance(this.posX, this.posY, this.targetX, this.targetY);
        final int angle = Renderer.computeAngle(this.posX, this.posY, this.targetX, this.targetY, distance);
        final int posX = this.posX;
        final int posY = this.posY;
        if (this.angleAndPos == null) {
            this.angleAndPos = new int[] { angle, posX, posY };
        }
        else {
            this.angleAndPos[0] = angle;
            this.angleAndPos[1] = posX;
            this.angleAndPos[2] = posY;
        }
        this.followOwner();
        // Stretch the beam image to reach the target
        this.scaleY = distance / this.frameHeight;
    }
    
    /**
     * Removes the beam if the owner is gone, the owner's trigger has ended, the target has left
     * the owner's attack range, or the target is dead. Each case except a missing owner also
     * resets the owner's sprite with setState(-1).
     */
    private void trackOwner() {
        // The null check comes first because every later test reads fields of the owning tower.
        if (ShopState.towers[this.ownerIndex] == null) {
            this.remove();
        }
        else if (!ShopState.towers[this.ownerIndex].sprite.isFiring()) {
            this.remove();
            ShopState.towers[this.ownerIndex].sprite.setState((byte) -1);
        }
        else if (!Tower.isWithinRange(this.getTargetX(), this.getTargetY(), ShopState.towers[this.ownerIndex].sprite.moveX, ShopState.towers[this.ownerIndex].sprite.moveY, ShopState.towers[this.ownerIndex].attackRange, (this.targetType == 1) ? ShopState.units[this.targetIndex].hitRadius : Enemy.hitRadius)) {
            this.remove();
            ShopState.towers[this.ownerIndex].sprite.setState((byte) -1);
        }
        else {
            switch (this.targetType) {
                case 1: {
                    if (ShopState.units[this.targetIndex].isDead()) {
                        ShopState.towers[this.ownerIndex].sprite.setState((byte) -1);
                        this.remove();
                        return;
                    }
                    break;
                }
                default: {
                    if (ShopState.enemies[this.targetIndex].isDefeated()) {
                        ShopState.towers[this.ownerIndex].sprite.setState((byte) -1);
                        this.remove();
                        return;
                    }
                    break;
                }
            }
            // With a tickScale of 1, cooldown runs 0, 1, 2, 3 and 4, and the next tick deals
            // damage and resets it. That is one hit every 5 ticks.
            if (this.cooldown > this.cooldownLimit) {
                this.applyDamage(this.targetType, this.targetIndex, this.hitEffect);
                this.cooldown = 0;
            }
            else {
                this.cooldown += ShopState.tickScale;
            }
            // Removes the beam when the tower switches to a different target. The tower then has
            // to fire a new beam at that target.
            if (this.targetType != ShopState.towers[this.ownerIndex].targetType || this.targetIndex != ShopState.towers[this.ownerIndex].lockedTarget) {
                this.remove();
                ShopState.towers[this.ownerIndex].sprite.setState((byte) -1);
            }
        }
    }
    
    /**
     * Bullet does not override equals, so this removes this exact instance. Calling it again does
     * nothing, because ArrayList.remove then returns false.
     */
    private void remove() {
        ShopState.bullets.remove(this);
    }
    
    /**
     * Kinds 1 and 9 first draw an animation from image group 3 over the target, 10 pixels up. It
     * cycles through 3 or 4 columns with the global tick count.
     */
    final void draw() {
        if (this.imageIndex < 0 || this.frameRects == null) {
            return;
        }
        switch (this.kind) {
            case 1: {
                Renderer.drawImageGrid(3, 0, this.getTargetX(), this.getTargetY() - 10, 3, 1, GameContext.tickCount % 3, 0, (byte)4, 2001);
                break;
            }
            case 9: {
                Renderer.drawImageGrid(3, 9, this.getTargetX(), this.getTargetY() - 10, 4, 1, GameContext.tickCount % 4, 0, (byte)4, 2000);
                break;
            }
        }
        // Picks this frame's clip rect, going through frameSequence when one is set.
        final int[] clip = (this.frameSequence == null) ? this.frameRects[this.frame] : this.frameRects[this.frameSequence[this.frame]];
        switch (this.kind) {
            case 0: {
                Renderer.drawImageClipped(this.imageIndex, this.posX, this.posY, clip, this.drawMode, this.scaleX, this.scaleY, this.angleAndPos, 0);
                break;
            }
            case 4: {
                // Tile the image upward over a 480 pixel column, the last piece clipped to fit
                final int tiles = 480 / this.frameHeight;
                for (int i = 0; i < tiles; ++i) {
                    Renderer.drawImageClipped(this.imageIndex, this.posX, this.posY - this.frameHeight * i, clip, this.drawMode, this.scaleX, this.scaleY, this.angleAndPos, -1);
                }
                // The clip is the shared frameRects entry, so its height is shortened for the last
                // piece and restored straight after. For example, a frameHeight of 100 draws 4
                // full tiles and then an 80-pixel piece.
                clip[3] = 480 % this.frameHeight;
                Renderer.drawImageFromRect(28, this.imageIndex, this.posX, this.posY - this.frameHeight * tiles, clip, this.drawMode, 1500, this.scaleX, this.scaleY, this.angleAndPos);
                clip[3] = this.frameHeight;
                break;
            }
            default: {
                Renderer.drawImageFromRect(28, this.imageIndex, this.posX, this.posY, clip, this.drawMode, 1500, this.scaleX, this.scaleY, this.angleAndPos);
                break;
            }
        }
    }
    
    /**
     * Runs the mode's behaviour, then advances the frame and removes bullets outside the visible
     * area. Calling remove inside a case does not end the method, so the bullet still moves and
     * its frame still advances on that tick.
     */
    final void update() {
        switch (this.mode) {
            default: {
                break;
            }
            // Expanding ring whose radius grows with the frame. For example, range 90 with 3
            // frames reaches 30, 60 and then 90, plus half a tile for enemies or plus hitRadius
            // for units. The bullet ends on its last frame.
            case 1: {
                for (int i = 0; i < this.enemyTargets.size(); ++i) {
                    final int index = (Integer) this.enemyTargets.get(i);
                    if (ShopState.enemies[index].isDefeated()) {
                        this.enemyTargets.remove(i);
                        --i;
                    }
                    else if (Renderer.isInCircle(ShopState.enemies[index].sprite.moveX, ShopState.enemies[index].sprite.moveY, this.posX, this.posY, this.range * (this.frame + 1) / this.frameCount + Layout.tileWidth / 2)) {
                        this.applyDamage(0, index, this.hitEffect);
                        this.enemyTargets.remove(i);
                        --i;
                    }
                }
                for (int j = 0; j < this.unitTargets.size(); ++j) {
                    final int index = (Integer) this.unitTargets.get(j);
                    if (ShopState.units[index].isDead()) {
                        this.unitTargets.remove(j);
                        --j;
                    }
                    else if (Renderer.isInCircle(ShopState.units[index].screenX, ShopState.units[index].screenY, this.posX, this.posY, this.range * (this.frame + 1) / this.frameCount + ShopState.units[index].hitRadius)) {
                        this.applyDamage(1, index, this.hitEffect);
                        this.unitTargets.remove(j);
                        --j;
                    }
                }
                if (this.frame >= this.frameCount - 1) {
                    this.remove();
                    break;
                }
                break;
            }
            // Homing shot. It hits when its box touches the aim point set on the previous tick, or
            // it ends when off screen, and then takes its next step.
            case 2:
            case 7: {
                if (this.hitsPoint(this.targetX, this.targetY)) {
                    this.applyDamage(this.targetType, this.targetIndex, this.hitEffect);
                    this.remove();
                }
                else if (!Renderer.isVisible(this.posX, this.posY, this.frameWidth, this.frameHeight, (byte)2)) {
                    this.remove();
                }
                this.moveTowardTarget();
                break;
            }
            // Straight piercing shot that damages each snapshot target once as it passes.
            case 3: {
                this.updateTargets();
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                if (this.angleAndPos != null) {
                    this.angleAndPos[1] = this.posX;
                    this.angleAndPos[2] = this.posY;
                    break;
                }
                break;
            }
            // Homing shot that gives its target the halved hit and then splashes halved damage
            // around itself.
            case 4: {
                if (this.hitsPoint(this.targetX, this.targetY)) {
                    this.applyScaledDamage(this.targetType, this.targetIndex, this.hitEffect);
                    this.splashAtSelf(-1);
                    this.remove();
                }
                this.moveTowardTarget();
                break;
            }
            // Straight shot that checks the live arrays rather than a snapshot. The break stops
            // only the enemy loop, so the unit loop still runs and a unit can be hit on the same
            // tick.
            case 5: {
                if (ShopState.enemies != null) {
                    for (int i = 0; i < ShopState.enemies.length; ++i) {
                        if (!ShopState.enemies[i].isDefeated() && this.inRange(0, i, ShopState.enemies[i].sprite.moveX, ShopState.enemies[i].sprite.moveY)) {
                            this.applyDamage(0, i, this.hitEffect);
                            this.remove();
                            break;
                        }
                    }
                }
                if (ShopState.units != null) {
                    for (int j = 0; j < ShopState.units.length; ++j) {
                        if (!ShopState.units[j].isDead() && this.inRange(1, j, ShopState.units[j].screenX, ShopState.units[j].screenY)) {
                            this.applyDamage(1, j, this.hitEffect);
                            this.remove();
                            break;
                        }
                    }
                }
                if (!Renderer.isVisible(this.posX, this.posY, this.frameWidth, this.frameHeight, (byte)2)) {
                    this.remove();
                }
                if (!Renderer.isVisible(this.posX, this.posY, this.frameWidth, this.frameHeight, (byte)2)) {
                    this.remove();
                }
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                if (this.angleAndPos != null) {
                    this.angleAndPos[1] = this.posX;
                    this.angleAndPos[2] = this.posY;
                    break;
                }
                break;
            }
            // Continuous beam. trackOwner handles damage and removal, and aimAtTarget re-aims the
            // beam and stretches it to the target.
            case 6: {
                this.trackOwner();
                // A beam whose tower is gone was removed above and has nothing to follow.
                if (ShopState.towers[this.ownerIndex] != null) {
                    this.aimAtTarget();
                }
                break;
            }
            // The ray deals damage only on frame 2, to targets closer to the ray line than their
            // hit radius. Enemies use Enemy.hitRadius and units use their own. It is removed once
            // the frame reaches the last frameSequence entry.
            case 8: {
                if (this.frame == 2) {
                    for (int i = 0; i < this.enemyTargets.size(); ++i) {
                        final int index = (Integer) this.enemyTargets.get(i);
                        if (ShopState.enemies[index].isDefeated()) {
                            this.enemyTargets.remove(i);
                            --i;
                        }
                        else if (Renderer.triangleAltitude(this.posX, this.posY, this.targetX, this.targetY, ShopState.enemies[index].sprite.moveX, ShopState.enemies[index].sprite.moveY) < Enemy.hitRadius) {
                            this.applyDamage(0, index, this.hitEffect);
                            this.enemyTargets.remove(i);
                            --i;
                        }
                    }
                    for (int j = 0; j < this.unitTargets.size(); ++j) {
                        final int index = (Integer) this.unitTargets.get(j);
                        if (ShopState.units[index].isDead()) {
                            this.unitTargets.remove(j);
                            --j;
                        }
                        else {
                            if (Renderer.triangleAltitude(this.posX, this.posY, this.targetX, this.targetY, ShopState.units[index].screenX, ShopState.units[index].screenY) < ShopState.units[index].hitRadius) {
                                this.applyDamage(1, index, this.hitEffect);
                                this.unitTargets.remove(j);
                                --j;
                            }
                        }
                    }
                }
                if (this.frame >= this.frameSequence.length - 1) {
                    this.remove();
                    break;
                }
                break;
            }
            // Spinning shot. Each snapshot target it touches takes the halved hit, and the bullet
            // also splashes with effect 13 around itself.
            case 9: {
                for (int i = 0; i < this.enemyTargets.size(); ++i) {
                    final int index = (Integer) this.enemyTargets.get(i);
                    if (ShopState.enemies[index].isDefeated()) {
                        this.enemyTargets.remove(i);
                        --i;
                    }
                    else if (this.inRange(0, index, ShopState.enemies[index].sprite.moveX, ShopState.enemies[index].sprite.moveY)) {
                        this.applyScaledDamage(0, index, this.hitEffect);
                        this.splashAtSelf(13);
                        this.enemyTargets.remove(i);
                        --i;
                    }
                }
                for (int j = 0; j < this.unitTargets.size(); ++j) {
                    final int index = (Integer) this.unitTargets.get(j);
                    if (ShopState.units[index].isDead()) {
                        this.unitTargets.remove(j);
                        --j;
                    }
                    else if (this.inRange(1, index, ShopState.units[index].screenX, ShopState.units[index].screenY)) {
                        this.applyScaledDamage(1, index, this.hitEffect);
                        this.splashAtSelf(13);
                        this.unitTargets.remove(j);
                        --j;
                    }
                }
                if (!Renderer.isVisible(this.posX, this.posY, 40, 40, (byte)2)) {
                    this.remove();
                }
                this.move();
                break;
            }
            // Spinning shot that pierces through its snapshot targets, each hit once.
            case 11: {
                this.updateTargets();
                this.move();
                break;
            }
            // The splash fires only on a tick when cooldown equals exactly cooldownLimit + 1. With
            // a tickScale of 1 that is the same tick trackOwner deals its direct hit and resets
            // the cooldown.
            case 10: {
                if (this.cooldown == this.cooldownLimit + 1) {
                    this.splashDamage(this.targetX, this.targetY, -1);
                }
                this.trackOwner();
                if (ShopState.towers[this.ownerIndex] != null) {
                    this.aimAtTarget();
                }
                break;
            }
        }
        // Wraps the frame over the sequence length when one is set, or over frameCount otherwise.
        int frameTotal;
        if (this.frameSequence == null) {
            frameTotal = this.frameCount;
        }
        else {
            frameTotal = this.frameSequence.length;
        }
        this.frame = ++this.frame % frameTotal;
        // The visibility test uses a fixed 40x40 box, whatever the frame size, as the last check
        // of every tick.
        if (!Renderer.isVisible(this.posX, this.posY, 40, 40, (byte)2)) {
            this.remove();
        }
    }
    
    static {
        // Base speeds for template speed values 0, 1 and 2.
        Bullet.speedTable = new byte[] { 8, 12, 16 };
        // Frame order for kind 4
        (Bullet.frameIndexTable = new int[10])[0] = 2;
        Bullet.frameIndexTable[1] = 1;
        Bullet.frameIndexTable[4] = 1;
        Bullet.frameIndexTable[5] = 1;
        Bullet.frameIndexTable[6] = 2;
        Bullet.frameIndexTable[7] = 2;
        Bullet.frameIndexTable[8] = 3;
        Bullet.frameIndexTable[9] = 3;
    }
}
