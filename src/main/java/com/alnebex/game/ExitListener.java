/*
 * Dialog button handler that dismisses the dialog and then ends the whole process through
 * System.exit with status zero.
 */
package com.alnebex.game;

import android.content.DialogInterface;

final class ExitListener implements android.content.DialogInterface.OnClickListener
{
    final GMIDlet game;
    
    ExitListener(GMIDlet midlet)
    {
        game = midlet;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        System.exit(0);
    }
}
