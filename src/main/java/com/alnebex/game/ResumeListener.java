/*
 * Dialog button handler that dismisses the dialog first and then calls ShopState.resume.
 */
package com.alnebex.game;

import android.content.DialogInterface;

final class ResumeListener implements android.content.DialogInterface.OnClickListener
{
    final GMIDlet game;
    
    ResumeListener(GMIDlet _game)
    {
        this.game = _game;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        ShopState.resume();
    }
}
