/*
 * Dialog button handler whose only action is to dismiss the clicked dialog, leaving game state
 * untouched.
 */
package com.alnebex.game;

import android.content.DialogInterface;

final class DismissListener implements android.content.DialogInterface.OnClickListener
{
    final GMIDlet game;
    
    DismissListener(GMIDlet _game)
    {
        this.game = _game;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }
}
