package com.alnebex.game;

import java.io.IOException;
import java.util.TimerTask;

// Swaps the resources of one screen for another and then switches the view state.
final class ActionTask extends TimerTask {
    /**
     * Selects the transition in run(); an unlisted code does nothing except set
     * GameManager.loading to true.
     */
    private final byte action;

    ActionTask(byte action) {
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
        case 0:
            try {
                // An IOException here is only printed, and loading is still set to true below.
                GameManager.loadResources();
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
            break;
        case 1:
            // Switches to the stage held in GameManager rather than a fixed state.
            GameView.setState(GameManager.stage, 1);
            break;
        case 3:
            try {
                GameManager.releaseGameLogo();
                GameManager.loadShopLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            // The state is set even if the release or load above threw, so the new screen may show
            // with resources missing.
            GameView.setState((byte) 37, 1);
            break;
        case 4:
            try {
                GameManager.releaseGameLogo();
                GameManager.loadMainFace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 5, 1);
            break;
        // No try block, so an unchecked exception from these calls leaves run(), skips
        // GameManager.loading and ends the timer thread.
        case 5:
            GameManager.releaseGameLogo();
            GameManager.loadNameFace();
            GameView.setState((byte) 6, 1);
            break;
        case 6:
            try {
                // Each swap releases the old screen before loading the next, so only one screen's
                // resources are held at a time.
                GameManager.releaseNameFace();
                GameManager.loadGameLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 2, 1);
            break;
        case 7:
            try {
                GameManager.releaseShopLogo();
                GameManager.loadGameLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 2, 1);
            break;
        case 10:
            try {
                GameManager.releaseRankNameLogo();
                GameManager.loadGameLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 2, 1);
            break;
        case 11:
            try {
                GameManager.releaseRankNameLogo();
                GameManager.loadRankLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 98, 1);
            break;
        case 12:
            try {
                GameManager.releaseMainFace();
                GameManager.loadShopLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 37, 1);
            break;
        case 13:
            try {
                GameManager.releaseRankNameLogo();
                GameManager.loadMainFace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 5, 1);
            break;
        case 20:
            try {
                // Every listed exception is printed and ignored, and state 39 is entered whether
                // or not restartGame completed.
                GameManager.releaseNoRankLogo();
                GameManager.restartGame();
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
            GameView.setState((byte) 39, 1);
            break;
        case 21:
            // Unlike the other cases, the state change sits inside the try, so a failed load
            // leaves the view in its current state.
            try {
                GameManager.releaseMainFace();
                GameManager.loadRankLogo();
                GameView.setState((byte) 98, 1);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            break;
        case 22:
            try {
                GameManager.releaseNoRankLogo();
                GameManager.loadShopLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 37, 1);
            break;
        case 23:
            try {
                GameManager.releaseNoRankLogo();
                GameManager.loadMainFace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 5, 1);
            break;
        case 30:
            try {
                GameManager.releaseGameLogo();
                GameManager.loadNoRankLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 97, 1);
            break;
        case 31:
            try {
                GameManager.releaseRankLogo();
                GameManager.restartGame();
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
            GameView.setState((byte) 39, 1);
            break;
        case 32:
            // Only the IOException and the two unchecked exceptions are caught here; other
            // unchecked exceptions leave run() before state 97 is set.
            try {
                GameManager.releaseMainFace();
                GameManager.loadNoRankLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 97, 1);
            break;
        case 33:
            try {
                GameManager.releaseRankLogo();
                GameManager.loadGameLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 2, 1);
            break;
        case 34:
            try {
                GameManager.releaseMainFace();
                GameManager.loadGameLogo();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            GameView.setState((byte) 2, 1);
            break;
        case 40:
            // No release precedes this restart, unlike codes 20 and 31.
            try {
                GameManager.restartLogoGame();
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
            GameView.setState((byte) 39, 1);
            break;
        case 41:
            try {
                GameManager.restartRankGame();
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
            // Cleared only for this code and before the state change; restartFlag stays false even
            // if restartRankGame threw.
            GameManager.restartFlag = false;
            GameView.setState((byte) 39, 1);
            break;
        default:
            break;
        }
        // Runs after every code, including unlisted ones, so loading ends up true even when the
        // load above failed.
        GameManager.loading = true;
    }
}
