package com.alnebex.game;

import android.media.MediaPlayer;

/**
 * Answers a playback error of the music player: the player is reset out of its error state, and
 * the error counts as handled so no completion callback follows.
 */
final class MusicErrorListener implements MediaPlayer.OnErrorListener
{
    final SoundPlayer player;

    MusicErrorListener(SoundPlayer player)
    {
        this.player = player;
    }

    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // After reset the player is idle and needs a new data source and prepare before it can
        // play again.
        mediaPlayer.reset();
        return true;
    }
}
