/*
 * Android activity that hosts the game and connects it to the platform. onCreate makes the window
 * fullscreen, stores the screen size and system services in static fields for other classes,
 * installs a GameContext as the content view, then sets up the SMS purchase SDK. Key presses go to
 * GameContext. onKeyDown handles the directional pad and volume, and onKeyUp offers each key to a
 * pending system event first, then to game or state handling. Pause and resume are forwarded to
 * MobileAgent and GameContext. purchaseOrder works only after onCreate has finished.
 */
package com.alnebex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.chinaMobile.MobileAgent;

import java.io.IOException;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

public class GMIDlet extends Activity {

	static int frameTick;

	static GMIDlet activity;

	public static Context appContext;
	public static AudioManager audioManager;
	public static TelephonyManager telephonyManager;
	public static Vibrator vibrator;

	public static int screenWidth;
	public static int screenHeight;

	static int lastKeyCode;
	static int keyPressCount;

	private static SMSPurchase smsPurchase;
	private static OnSMSPurchaseListener purchaseListener;

	static Runtime runtime = Runtime.getRuntime();

	static short pollInterval = 30;

	/**
	 * Vibrator reads this as alternating off and on durations in milliseconds: wait 0, vibrate
	 * 300, pause 300, vibrate 0.
	 */
	public static long vibratePattern[] = { 0, 300, 300, 0 };

	/* 调用系统震动 */
	static void startVibration() {
		// A repeat index of -1 plays the pattern once instead of looping it.
		vibrator.vibrate(vibratePattern, -1);
	}

	private String appId = "YOUR_APP_ID";
	private String appKey = "YOUR_APP_KEY";

	/* 计费发送短信 */
	public static void purchaseOrder(int i) {
		System.out.println("GCanvas.msg.str_mm[paycode]===" + GameContext.input.smsCodes[i]);
		// Relies on onCreate having set activity, smsPurchase and purchaseListener; calling
		// earlier throws NullPointerException. The index must be valid in GameContext.input.smsCodes.
		smsPurchase.smsOrder(activity, GameContext.input.smsCodes[i], purchaseListener);
	}

	/* 退出应用对话框 */
	public final void showExitDialog() {
		AlertDialog.Builder  alertDialog=new  AlertDialog.Builder(this);
		 alertDialog.setCancelable(false);    
		   alertDialog.setMessage("确定要退出吗?");  
		   alertDialog.setTitle("提示");  
		   // Both listeners get this activity, so they can act on it when a button is pressed.
		   alertDialog.setPositiveButton("确认", new ExitListener(this));  
		   alertDialog.setNegativeButton("取消", new DismissListener(this));  
		   
		   AlertDialog dialog = alertDialog.create();
		   dialog.show();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
		// Android requires requestWindowFeature before any content view is set, so this must stay
		// ahead of the GameContext setup below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		appContext = this;

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		try {
			GameContext engine = new GameContext(
					appContext);
			// If GameContext throws IOException there is no game to show, so the activity ends.
			setContentView(engine);
		} catch (IOException e1) {
			e1.printStackTrace();
			// finish() does not end onCreate, so the purchase setup below still runs after a
			// failure.
			finish();
		}

		// Set only after the content view, so purchaseOrder must not run while GameContext is being
		// built.
		activity = this;

		smsPurchase = SMSPurchase.getInstance();
		smsPurchase.setAppInfo(appId, appKey);
		purchaseListener = new PurchaseResultListener(this);

		smsPurchase.smsInit(this, purchaseListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* Button */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These are recorded for every key, including keys the switch below ignores.
		lastKeyCode = keyCode;
		keyPressCount++;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			GameContext.pressDirection(0);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			GameContext.pressDirection(1);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			GameContext.pressDirection(2);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			GameContext.pressDirection(3);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// The maximum is read again on each press, so the upper bound follows the device's
			// current music stream.
			GameContext.maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (GameContext.volume < GameContext.maxVolume) {
				GameContext.volume++;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						GameContext.volume, AudioManager.FLAG_PLAY_SOUND);
				// Going from mute to volume 1 restarts the music. For example, at volume 0 one
				// press sets volume 1 and calls resumeMusic.
				if (GameContext.volume == 1)
					SoundPlayer.resumeMusic();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume never goes below 0.
			if (GameContext.volume > 0) {
				GameContext.volume--;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						GameContext.volume, AudioManager.FLAG_PLAY_SOUND);
			}
			break;
		}
		// Returning true for every key consumes it, so the system does not apply its own volume
		// change on top of the manual one.
		return true;
	}

	/* Button */
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean retVal = true;

		// A pending system event sees the key first. If it sets eventHandled, the flag is cleared
		// and the key goes no further.
		if (GameContext.hasSystemEvent()) {
			GameContext.handleEventKey(keyCode);
			if (GameContext.eventHandled) {
				GameContext.eventHandled = false;
				return retVal;
			}
		}
		if (GameContext.canAct()) {
			GameContext.onKey(keyCode, event);
			switch (GameContext.state) {
				// Only in state 39 is the key also passed to handleGameKey after onKey.
				case 39:
					GameContext.handleGameKey(keyCode);
					break;
			}
		} else {
			GameContext.handleStateKey(keyCode);
			// The superclass sees the key-up only when canAct is false.
			retVal = super.onKeyUp(keyCode, event);
		}

		return retVal;
	}

	/* 暂停 */
	@Override
	protected void onPause() {
		super.onPause();
		MobileAgent.onPause(appContext);
		GameContext.pauseForMenu();
	}

	/* 恢复 */
	@Override
	protected void onResume() {
		super.onResume();
		MobileAgent.onResume(appContext);
		// Resuming calls pauseForDialog rather than restarting play directly.
		GameContext.pauseForDialog();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
