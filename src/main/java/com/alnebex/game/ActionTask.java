/*
 * Runs one screen transition on a timer thread, chosen by the byte code given to the constructor.
 * For most codes, run() first frees the current screen through a GameScene leave or release call,
 * then loads the next screen through an enter, start or restart call, and then calls
 * GameContext.setState with a target state and 1. The task shares static state with GameScene: it
 * reads targetState, clears restartFlag for code 41 and sets actionDone at the end. Every checked
 * exception is printed and swallowed, so the state switch still happens after a failed load,
 * except in case 21.
 */
package com.alnebex.game;

import java.io.IOException;
import java.util.TimerTask;

// Swaps the resources of one screen for another and then switches the view state.
final class ActionTask extends TimerTask {
    /**
     * Selects the transition in run(); an unlisted code does nothing except set
     * GameScene.actionDone to true.
     */
    private final byte action;

    /**
     * Any byte is accepted without a check, so a code with no case, such as 2 or 8, reaches
     * default and only sets actionDone.
     */
    ActionTask(byte action) {
        this.action = action;
    }

    @Override
    public final void run() {
        // Each loading call is paired with the same state: enterTitle with 2, enterStageSelect
        // with 37, enterPanelScreen with 5, enterChallengeSelect with 97, enterRankSelect with 98,
        // and startGame, restartGame or restartRankGame with 39.
        switch (action) {
        // Only loads resources and leaves the view state as it is.
        case 0:
            try {
                // An IOException here is only printed, and actionDone is still set to true below.
                GameScene.loadResources();
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
            break;
        // Does no resource work, so targetState must be set before this task runs, or the previous
        // value is used.
        case 1:
            // Switches to the state held in GameScene.targetState rather than a fixed one.
            GameContext.setState(GameScene.targetState, 1);
            break;
        case 3:
            try {
                // If leaveTitle throws IOException, enterStageSelect is skipped, yet the setState
                // call after the catch still moves to state 37.
                GameScene.leaveTitle();
                GameScene.enterStageSelect();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 37, 1);
            break;
        case 4:
            // Codes 4, 13 and 23 all reach the panel screen and state 5, each freeing a different
            // screen first: title, stage select or rank select.
            try {
                GameScene.leaveTitle();
                GameScene.enterPanelScreen();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 5, 1);
            break;
        // No try block, so an unchecked exception from these calls leaves run(), skips
        // GameScene.actionDone and ends the timer thread.
        case 5:
            GameScene.leaveTitle();
            GameScene.enterInfoScreen();
            GameContext.setState((byte) 6, 1);
            break;
        case 6:
            try {
                // Codes 6, 7, 10, 33 and 34 all return to the title and state 2, each freeing a
                // different screen first.
                GameScene.leavePanelScreen();
                GameScene.enterTitle();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 2, 1);
            break;
        case 7:
            try {
                GameScene.leaveInfoScreen();
                GameScene.enterTitle();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 2, 1);
            break;
        case 10:
            try {
                GameScene.leaveStageSelect();
                GameScene.enterTitle();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 2, 1);
            break;
        case 11:
            try {
                GameScene.leaveStageSelect();
                GameScene.enterRankSelect();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 98, 1);
            break;
        case 12:
            try {
                // Codes 12, 21, 32 and 34 free resources with releaseGameResources instead of a
                // leave call.
                GameScene.releaseGameResources();
                GameScene.enterStageSelect();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 37, 1);
            break;
        case 13:
            try {
                GameScene.leaveStageSelect();
                GameScene.enterPanelScreen();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 5, 1);
            break;
        case 20:
            try {
                // Every listed exception is printed and ignored, and state 39 is entered whether
                // or not startGame completed.
                GameScene.leaveRankSelect();
                GameScene.startGame();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final NoSuchFieldException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 39, 1);
            break;
        case 21:
            try {
                GameScene.releaseGameResources();
                GameScene.enterRankSelect();
                // Unlike the other cases, setState sits inside the try, so an IOException here
                // leaves the state unchanged even though the game resources may already have been
                // released.
                GameContext.setState((byte) 98, 1);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            break;
        case 22:
            try {
                GameScene.leaveRankSelect();
                GameScene.enterStageSelect();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 37, 1);
            break;
        case 23:
            try {
                GameScene.leaveRankSelect();
                GameScene.enterPanelScreen();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 5, 1);
            break;
        case 30:
            try {
                GameScene.leaveTitle();
                GameScene.enterChallengeSelect();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 97, 1);
            break;
        case 31:
            try {
                // Same as code 20 but starts the game from challenge select. A failure in
                // leaveChallengeSelect skips startGame, and state 39 is still entered.
                GameScene.leaveChallengeSelect();
                GameScene.startGame();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final NoSuchFieldException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 39, 1);
            break;
        case 32:
            try {
                // Besides IOException, IllegalArgumentException and SecurityException are also
                // printed here instead of leaving run() as they would in case 12.
                GameScene.releaseGameResources();
                GameScene.enterChallengeSelect();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 97, 1);
            break;
        case 33:
            try {
                GameScene.leaveChallengeSelect();
                GameScene.enterTitle();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 2, 1);
            break;
        case 34:
            try {
                GameScene.releaseGameResources();
                GameScene.enterTitle();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 2, 1);
            break;
        case 40:
            try {
                // Unlike code 41, this leaves GameScene.restartFlag as it is.
                GameScene.restartGame();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final NoSuchFieldException e) {
                e.printStackTrace();
            }
            GameContext.setState((byte) 39, 1);
            break;
        case 41:
            try {
                GameScene.restartRankGame();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final NoSuchFieldException e) {
                e.printStackTrace();
            }
            // The flag is cleared even when restartRankGame threw, and this happens before the
            // switch to state 39.
            GameScene.restartFlag = false;
            GameContext.setState((byte) 39, 1);
            break;
        default:
            break;
        }
        // Runs after every code, including unlisted ones, so actionDone ends up true even when the
        // load above failed.
        GameScene.actionDone = true;
    }
}
