/*
 * Models one pooled on-screen button: initPool fills GameScene.buttons, setup gives a slot its
 * type and touch rectangle, render draws it each frame, and hitTest maps a touch point to its
 * type. onTrigger performs the type's action, mostly switching the game through
 * GameScene.resetGame, moving MenuState.scrollIndex, or toggling sound and shop settings. The
 * cooldown countdown in render is what lets onTrigger fire again, so a button that is never
 * rendered keeps its cooldown.
 */
package com.alnebex.game;

import android.media.AudioManager;
import com.chinaMobile.MobileAgent;

public final class GameSprite {
    /**
     * Selects both the image drawn in render and the action in onTrigger; hitTest returns it as
     * the button's identity.
     */
    short type;
    short posX;
    /**
     * 1 shrinks the button to 0.8 scale; setup and onTrigger reset it to 0.
     */
    byte sizeLevel;
    short posY;
    short width;
    short height;
    int centerX;
    int centerY;
    /**
     * Frames left before onTrigger may act again; render lowers it by one per call, stopping at 0.
     */
    int cooldown;
    /**
     * Value loaded into cooldown on each accepted trigger, so 0 allows a trigger on every call.
     */
    int delay;
    /**
     * An inactive button is neither drawn nor hit, and triggering it does nothing beyond reloading
     * the cooldown.
     */
    boolean active = true;
    /**
     * Blocks only the action; a disabled button is still drawn and still reported by hitTest.
     */
    boolean disabled = false;
    float scaleX;
    float scaleY;
    /**
     * Passed to the renderer for types 14, 28, 29 and 30; setup clears it to null.
     */
    int[] rotation;
    /**
     * Type of the last button whose action ran, or -1 before any has; it is updated even for types
     * with no action.
     */
    static short lastType = -1;

    /**
     * Fills every slot in GameScene.buttons with a fresh GameSprite so later code can call setup
     * on existing objects.
     */
    static void initPool() {
        for(int index = 0; index < GameScene.buttons.length; ++index) {
            GameScene.buttons[index] = new GameSprite();
        }

    }

    /**
     * Maps sizeLevel to a draw scale: 1 gives 0.8 and every other level 1.0.
     */
    private float getScale() {
        float scale;
        switch(this.sizeLevel) {
        case 1:
            scale = 0.8F;
            break;
        default:
            scale = 1.0F;
        }

        return scale;
    }

    /**
     * Returns this.type when the button is active and the point lies in its posX/posY/width/height
     * rectangle, else -1; the drawn image may sit elsewhere, since many types draw at fixed
     * coordinates.
     */
    final int hitTest(int x, int y) {
        return this.active && Renderer.containsPoint(new int[]{this.posX, this.posY, this.width, this.height}, new int[]{x, y})?this.type:-1;
    }

    final void render(int layer) {
        // The countdown runs even for inactive buttons, so a hidden button's cooldown still
        // expires.
        if(this.cooldown > 0) {
            --this.cooldown;
        }

        if(this.active) {
            if(this.sizeLevel == 1) {
                this.scaleX = this.scaleY = this.getScale();
            }

            switch(this.type) {
            case 0:
            case 12:
            case 20:
            case 23:
            case 32:
                Renderer.drawImageFrame(7, 10, 10, 0, (byte)0, (byte)0, layer);
                return;
            case 1:
                // The scale changes every two ticks and cycles through four steps: tickCount 5
                // gives 5/2 = 2, index 2, scale 1.0.
                int pulseFrame = GameContext.tickCount / 2 % 4;
                float pulseScale = (new float[]{0.96F, 0.98F, 1.0F, 0.98F})[pulseFrame];
                // The pulse is skipped while sizeLevel is 1, so the 0.8 shrink set above is kept.
                if(this.getScale() == 1.0F) {
                    this.scaleX = pulseScale;
                    this.scaleY = pulseScale;
                }

                Renderer.drawImageTransformed(6, 29, this.centerX, this.centerY, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, null);
                return;
            case 2:
            case 13:
            case 18:
                Renderer.drawImageFrame(7, 11, 470, 0, (byte)6, (byte)0, layer);
                return;
            case 3:
            case 10:
                Renderer.drawImageTransformed(7, 16, 33, 176, 0, this.scaleX, this.scaleY, (byte)4, (byte)1, layer, null);
                return;
            case 4:
            case 11:
                Renderer.drawImageTransformed(7, 16, 447, 176, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, null);
                return;
            case 8:
                // Frame 0 or 4 follows SoundPlayer.musicEnabled, so the icon shows the current
                // setting; type 9 does the same with 1 or 5 for sound.
                Renderer.drawImageGrid(6, 28, this.posX + this.width / 2, this.posY + this.height / 2, 6, 1, SoundPlayer.musicEnabled?0:4, 0, (byte)4, layer);
                return;
            case 9:
                Renderer.drawImageGrid(6, 28, this.posX + this.width / 2, this.posY + this.height / 2, 6, 1, SoundPlayer.soundEnabled?1:5, 0, (byte)4, layer);
                return;
            case 14:
                Renderer.drawImageTransformed(1, 1, 240, 283, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, this.rotation);
                Renderer.drawImageTransformed(1, 2, 240, 283, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, this.rotation);
                return;
            case 15:
                Renderer.drawImageTransformed(6, 31, this.centerX, this.centerY, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, null);
                return;
            case 16:
            case 24:
                // Arrows 16/24 and 17/25 are hidden at the ends of the list: the left one while
                // scrollBase is 0 or below, the right one once scrollBase reaches scrollParams[7]
                // - 1.
                if(MenuState.scrollBase > 0) {
                    Renderer.drawImageTransformed(7, 16, 33, 176, 0, this.scaleX, this.scaleY, (byte)4, (byte)1, layer, null);
                }

                return;
            case 17:
            case 25:
                if(MenuState.scrollBase < MenuState.scrollParams[7] - 1) {
                    Renderer.drawImageTransformed(7, 16, 447, 176, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, null);
                }

                return;
            case 21:
                Renderer.drawImageGrid(6, 28, this.posX + this.width / 2, this.posY + this.height / 2, 6, 1, 2, 0, (byte)4, layer);
                return;
            case 22:
                Renderer.drawImageGrid(6, 28, this.posX + this.width / 2, this.posY + this.height / 2, 6, 1, 3, 0, (byte)4, layer);
                return;
            case 28:
                Renderer.drawImageTransformed(0, 26, Layout.offsetX + 455, Layout.offsetY + 295, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, this.rotation);
                return;
            case 29:
                // The image index follows ShopState.speedLevel, so speed 1 draws image 29 and
                // speed 2 image 30.
                Renderer.drawImageTransformed(0, ShopState.speedLevel + 28, Layout.offsetX + 375, Layout.offsetY + 295, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, this.rotation);
                return;
            case 30:
                // Image 28 when ShopState is enabled, 27 otherwise.
                Renderer.drawImageTransformed(0, ShopState.isEnabled()?28:27, Layout.offsetX + 415, Layout.offsetY + 295, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, this.rotation);
                return;
            case 33:
                Renderer.drawImageTransformed(6, 1, 452, 27, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, null);
                return;
            case 34:
                // The second grid index switches to 1 while sizeLevel is 1.
                Renderer.drawImageGrid(6, 7, this.centerX, this.centerY, 2, 2, 0, this.sizeLevel == 1?1:0, (byte)4, layer);
                return;
            case 35:
                Renderer.drawImageGrid(6, 7, this.centerX, this.centerY, 2, 2, 1, this.sizeLevel == 1?1:0, (byte)4, layer);
                return;
            case 36:
                Renderer.drawImageTransformed(6, 30, 23, 13, 0, this.scaleX, this.scaleY, (byte)4, (byte)0, layer, null);
                return;
            // Types without a case, such as 5, 6, 7, 19, 31, 37 and 38, draw nothing here.
            default:
            }
        }
    }

    /**
     * Resets size, scale and rotation, but leaves cooldown, active and disabled as they were, so a
     * reused slot keeps those settings.
     */
    final void setup(int type, int x, int y, int w, int h, int delay) {
        this.type = (short)type;
        this.posX = (short)x;
        this.posY = (short)y;
        this.width = (short)w;
        this.height = (short)h;
        // Integer division: x 100 and w 45 give centerX 122.
        this.centerX = x + w / 2;
        this.centerY = y + h / 2;
        this.sizeLevel = 0;
        this.delay = delay;
        this.scaleY = 1.0F;
        this.scaleX = 1.0F;
        this.rotation = null;
    }

    final void onTrigger() {
        // A call while cooldown is above 0 is dropped; otherwise the cooldown is reloaded from
        // delay before the active and disabled checks, so even a blocked press restarts it.
        if(this.cooldown <= 0) {
            this.cooldown = this.delay;
            if(this.active && !this.disabled) {
                this.sizeLevel = 0;
                // Every accepted press sets buttonHeld; only types with no case clear it again,
                // and type 7 keeps it set while doing nothing else.
                MenuState.buttonHeld = true;
                switch(this.type) {
                case 0:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    // Most actions play a sound and call GameScene.resetGame with a state number.
                    GameScene.resetGame((byte)10);
                    break;
                case 1:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)3);
                    break;
                case 2:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)13);
                    break;
                case 3:
                case 10:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    // Wraps around: with scrollParams[7] = 5, index 0 goes to 4; scrollParams[7]
                    // must not be 0 or the modulo throws.
                    MenuState.scrollIndex = (MenuState.scrollIndex - 1 + MenuState.scrollParams[7]) % MenuState.scrollParams[7];
                    break;
                case 4:
                case 11:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    // Wraps forward: index 4 of 5 goes to 0.
                    MenuState.scrollIndex = (MenuState.scrollIndex + 1) % MenuState.scrollParams[7];
                    break;
                case 5:
                    // Acts only when not dragging and the selected entry in GameScene.visited is
                    // set.
                    if(!MenuState.isDragging && GameScene.visited[GameScene.selectedIndex]) {
                        GameContext.audioPlayer.playSound(R.raw.entermenu);
                        GameScene.resetGame((byte)11);
                    }
                    break;
                case 6:
                case 14:
                    if(!MenuState.isDragging) {
                        // The stage comes from the selected index and the scroll position, and its
                        // number is passed as a string to MobileAgent.onEvent.
                        GameScene.stageIndex = GameScene.stageStartOffset(GameScene.selectedIndex, MenuState.scrollBase);
                        MobileAgent.onEvent(GMIDlet.activity, String.valueOf(GameScene.stageIndex));
                        // The purchase check comes first; the stage opens only when it fails and
                        // ShopState.flags marks the stage, and if neither holds the press has no
                        // effect.
                        if(SaveData.isPurchased(0) && PakReader.smsEnabled) {
                            GameContext.input.startPurchase(0);
                        } else if(ShopState.flags[GameScene.stageIndex]) {
                            GameContext.audioPlayer.playSound(R.raw.entermenu);
                            GameScene.resetGame((byte)20);
                        }
                    }
                    break;
                case 7:
                    break;
                case 8:
                    SoundPlayer.toggleMusic();
                    GameContext.audioPlayer.playSound(R.raw.button);
                    break;
                case 9:
                    SoundPlayer.toggleSound();
                    GameContext.audioPlayer.playSound(R.raw.button);
                    break;
                case 12:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)22);
                    break;
                case 13:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)23);
                    break;
                case 15:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    if(PakReader.bossHuntOpen) {
                        GameScene.resetGame((byte)30);
                    } else {
                        GameContext.showTextLines(new String[]{"尚未开启"});
                    }
                    break;
                case 16:
                case 24:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    // Unlike types 3 and 4 these clamp, keeping scrollIndex between 0 and
                    // scrollParams[7] - 1.
                    MenuState.scrollIndex = Math.max(0, MenuState.scrollIndex - 1);
                    break;
                case 17:
                case 25:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    MenuState.scrollIndex = Math.min(MenuState.scrollParams[7] - 1, MenuState.scrollIndex + 1);
                    break;
                case 18:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)23);
                    break;
                case 19:
                    if(!MenuState.isDragging) {
                        GameScene.stageIndex = GameScene.stageStartOffset(GameScene.selectedIndex, MenuState.scrollBase);
                        // A stage not marked in ShopState.flags shows a one-line message instead
                        // of opening.
                        if(!ShopState.flags[GameScene.stageIndex]) {
                            GameContext.showTextLines(new String[]{"星数不足，快去冒险模式赚取星数吧！"});
                        } else {
                            GameContext.audioPlayer.playSound(R.raw.entermenu);
                            GameScene.resetGame((byte)31);
                        }
                    }
                    break;
                case 20:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)33);
                    break;
                case 21:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)4);
                    break;
                case 22:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)5);
                    break;
                case 23:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)6);
                    break;
                case 28:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    ShopState.showPauseMenu();
                    break;
                case 29:
                    // Cooldown was already set to delay above, so this branch runs only when delay
                    // is 0; it then sets its own 4-frame cooldown.
                    if(this.cooldown == 0) {
                        GameContext.audioPlayer.playSound(R.raw.button);
                        byte nextTab;
                        // speedLevel cycles 1, 2, 1, 2; any level other than 2 simply goes up by
                        // one.
                        if(ShopState.speedLevel == 2) {
                            nextTab = 1;
                        } else {
                            nextTab = (byte)(ShopState.speedLevel + 1);
                        }

                        ShopState.speedLevel = nextTab;
                        this.cooldown = 4;
                    }
                    break;
                case 30:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    if(ShopState.isEnabled()) {
                        ShopState.disable();
                    } else {
                        ShopState.enable();
                    }
                    break;
                case 31:
                case 37:
                    // The shop opens unless SaveData.payStatus[0] is 1.
                    if(SaveData.payStatus[0] != 1) {
                        GameContext.audioPlayer.playSound(R.raw.entermenu);
                        ShopState.open();
                    }
                    break;
                case 32:
                    GameContext.audioPlayer.playSound(R.raw.entermenu);
                    GameScene.resetGame((byte)7);
                    break;
                case 33:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    GameContext.togglePause();
                    break;
                case 34:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    SoundPlayer.playMusic(R.raw.bgm_open, true);
                    // Sets the music stream volume to GameContext.volume before loading the build
                    // buttons and moving to state 2.
                    GMIDlet.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, GameContext.volume, 4);
                    MenuState.loadBuildButtons();
                    GameContext.setState((byte)2, 0);
                    break;
                case 35:
                    // Clears both sound switches, then runs the same start-up steps as type 34
                    // without a button sound.
                    SoundPlayer.musicEnabled = false;
                    SoundPlayer.soundEnabled = false;
                    SoundPlayer.playMusic(R.raw.bgm_open, true);
                    GMIDlet.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, GameContext.volume, 4);
                    MenuState.loadBuildButtons();
                    GameContext.setState((byte)2, 0);
                    break;
                case 36:
                    GameContext.audioPlayer.playSound(R.raw.button);
                    GMIDlet.activity.showExitDialog();
                    break;
                case 38:
                    // The touch offset is divided into 45-pixel steps using integer division, so a
                    // press 100 pixels right of posX readies card slot 2.
                    ShopState.readyCard((MenuState.pressX - this.posX) / 45);
                    break;
                default:
                    MenuState.buttonHeld = false;
                }

                // Recorded after every action, including the no-op cases.
                lastType = this.type;
            }
        }
    }
}
