/*
 * Plays background music through one MediaPlayer and short effects through a SoundPool, with
 * static switches for music and effects. The constructor must run first, since it sets the
 * context, pool and id map the other methods use. playMusic replaces the music player only when a
 * different id is asked for, and pauseMusic and resumeMusic act only once some music id is set. An
 * effect not yet in the pool is loaded into it and played once through a separate MediaPlayer;
 * later calls play it from the pool.
 */
package com.alnebex.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public final class SoundPlayer {
	
	static boolean musicEnabled;//音乐控制标志
	static boolean soundEnabled;//音效控制标志
	
	private static Context appContext;
	private static MediaPlayer musicPlayer;
	private static int currentMusic = -1;
	private static SoundPool soundPool;
	private static MediaPlayer effectPlayer;
	private static HashMap soundIds;
	
	private static MediaPlayer.OnErrorListener errorListener;
	
	public SoundPlayer(Context context) {
		SoundPlayer.appContext = context;
		// At most 10 pool streams play at once, on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		soundIds = new HashMap();
		
		SoundPlayer.musicEnabled = true;
		SoundPlayer.soundEnabled = true;
		SoundPlayer.errorListener = new MusicErrorListener(this);
	}
	
	/**
	 * Flips the music switch and applies it at once by resuming or pausing the current track.
	 */
	public static void toggleMusic() {
		SoundPlayer.musicEnabled = !SoundPlayer.musicEnabled;
		if(SoundPlayer.musicEnabled){
			resumeMusic();
		}else{
			pauseMusic();
		}
	}
	
	public static void loadSound(int soundID) {
		// Skips -1 and ids already mapped, so each resource enters the pool once.
		if(soundID != -1 && soundIds.get(soundID) == null){
			try {
				int id = soundPool.load(appContext, soundID, 1);
				soundIds.put(soundID, id);
			} catch (IllegalArgumentException e) {
				e.printStackTrace(); 
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static void playMusic(int musicID, boolean looping) {
		// Asking for the music already set returns without restarting it, even if it is paused.
		if (musicID == -1 || musicID == SoundPlayer.currentMusic) {
			return;
		}
		if (SoundPlayer.currentMusic != -1) {
			try {
				SoundPlayer.musicPlayer.stop();
			} catch (Exception e) {
			}
			if (SoundPlayer.musicPlayer != null)
				SoundPlayer.musicPlayer.release();
		}
		// currentMusic is set before create, so a failed create still blocks a retry with the same
		// id.
		SoundPlayer.currentMusic = musicID;
		SoundPlayer.musicPlayer = MediaPlayer.create(
				appContext, musicID);
		if (SoundPlayer.musicPlayer == null) {
			System.out.println("initMusic error!!! >> musicID == " + musicID);
		}else{
			SoundPlayer.musicPlayer.setOnErrorListener(errorListener);
			musicPlayer.setLooping(looping);//循环播放
		}
		// Playback starts only when music is enabled and GameContext.state is not 9; otherwise the
		// created player is left stopped.
		if (SoundPlayer.musicEnabled && (GameContext.state != 9 && SoundPlayer.musicPlayer != null)) {
			setMusicVolume(GameContext.volume);
			if (SoundPlayer.musicPlayer.isPlaying()) {
				SoundPlayer.musicPlayer.seekTo(0);
			}
			SoundPlayer.musicPlayer.start();
		}
	}
	
	public static void toggleSound() {
		SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
		return;
	}
	
	public static void playSound(int soundID) {
		if (!SoundPlayer.soundEnabled) {
			return;
		}

		if(soundIds.get(soundID) != null){
			int id = (Integer) soundIds.get(soundID);
			// Plays at priority 1, no loop, normal rate, and stops any effect the fallback
			// MediaPlayer is still playing.
			soundPool.play(id, GameContext.volume, GameContext.volume, 1, 0, 1.0f);
			try {
				if (SoundPlayer.effectPlayer != null)
					SoundPlayer.effectPlayer.stop();
			} catch (Exception e) {
			}
			return;
		}else{
			// 音效尚未载入音效池时，先用MediaPlayer播放一次
			try {
				// SoundPool loads asynchronously, so this first request plays through a fresh
				// MediaPlayer instead, after releasing the previous one.
				int id = soundPool.load(appContext, soundID, 1);
				soundIds.put(soundID, id);
				if (SoundPlayer.effectPlayer != null)
					SoundPlayer.effectPlayer.release();
				SoundPlayer.effectPlayer = MediaPlayer.create(appContext, soundID);
				
				if (SoundPlayer.effectPlayer != null) {
					SoundPlayer.effectPlayer.setLooping(false);
		            SoundPlayer.effectPlayer.setVolume(GameContext.volume, GameContext.volume);
					SoundPlayer.effectPlayer.start();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace(); 
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	public static void pauseMusic() {
		if (SoundPlayer.currentMusic == -1)
			return;
		// Exceptions from pause, such as a null player after a failed create, are ignored.
		try {
			SoundPlayer.musicPlayer.pause();
		} catch (Exception e) {
		}
		return;
	}
	
	private static void setMusicVolume(int volume) {
		if (musicPlayer != null) {
			musicPlayer.setVolume(volume, volume);
		}
	}
	
	public static void resumeMusic() {
		if (SoundPlayer.currentMusic == -1)
			return;
		try {
			setMusicVolume(GameContext.volume);
			SoundPlayer.musicPlayer.start();
		} catch (Exception e) {
		}
	}
}
