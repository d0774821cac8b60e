/*
 * Dialog button handler that closes the dialog and resets the game, passing code 21 when no game
 * is running and 32 when one is.
 */
package com.alnebex.game;

import android.content.DialogInterface;

final class ConfirmListener implements android.content.DialogInterface.OnClickListener
{
    final GMIDlet game;
    
    ConfirmListener(GMIDlet _game)
    {
        this.game = _game;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        if(!GameScene.isGameRunning())
            GameScene.resetGame((byte)21);
        else
            GameScene.resetGame((byte)32);
    }
}
