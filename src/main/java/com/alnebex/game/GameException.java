/*
 * Checked exception that carries only a message string to its callers.
 */
package com.alnebex.game;

public final class GameException extends Exception {

    public GameException(final String message) {
        super(message);
    }
}
