package com.alnebex.game;

// The start command: runs the game (GMIDlet) under Robolectric as Android would, with its own render
// thread, and plays a plain input file of steps at it. Not a test (surefire's default run only takes
// *Test.java) and it asserts nothing. From the repo root:
//   mvn -B -o -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.input=examples/title.txt
// Steps, one a line (blank lines and # comments are skipped):
//   tap X Y | key CODE | wait FRAMES | pause | resume | dialog yes | dialog no | shot NAME
// Shots go to target/shots/NAME.png. The app's files (its saved record) are kept in target/start-data
// from one run to the next, as a device keeps them.

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.ShadowHostSurfaceView.class)
public class Start {
	@Test
	public void start() throws Exception {
		String input = System.getProperty("start.input");
		if (input == null) {
			throw new IllegalArgumentException("name the input file with -Dstart.input=FILE");
		}
		List<String> lines = Files.readAllLines(Paths.get(input));
		File kept = new File("target/start-data");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		copy(kept, files);
		Host.boot();
		Host.createSurface();
		try {
			for (String line : lines) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				step(line.split("\\s+"));
			}
		} finally {
			// Android's surfaceDestroyed: the game clears its render thread's running flag.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(Host.holder.callbacks)) {
				callback.surfaceDestroyed(Host.holder);
			}
			Host.sleep(200);
			copy(files, kept);
		}
	}

	private static void copy(File from, File to) throws IOException {
		File[] list = from.listFiles();
		to.mkdirs();
		for (int i = 0; list != null && i < list.length; i++) {
			Files.copy(list[i].toPath(), new File(to, list[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void step(String[] w) throws Exception {
		switch (w[0]) {
		case "tap":
			Host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "key":
			Host.key(Integer.parseInt(w[1]));
			break;
		case "wait":
			waitFrames(Integer.parseInt(w[1]));
			break;
		case "pause":
			Host.controller.pause();
			break;
		case "resume":
			Host.controller.resume();
			break;
		case "dialog":
			dialog(w[1]);
			break;
		case "shot":
			Host.shot(w[1]);
			System.out.println("  wrote target/shots/" + w[1] + ".png");
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + String.join(" ", w));
		}
	}

	/** Waits until the game's render thread has drawn n more frames, delivering posted callbacks. */
	private static void waitFrames(int n) {
		int target = GameThread.frameCount + n;
		long last = GameThread.frameCount;
		long stuckSince = System.currentTimeMillis();
		while (GameThread.frameCount < target) {
			shadowOf(Looper.getMainLooper()).idle();
			Host.sleep(5);
			if (GameThread.frameCount != last) {
				last = GameThread.frameCount;
				stuckSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stuckSince > 10000) {
				System.out.println("! no frame drawn for 10 s; going on");
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive (yes) or negative (no) button of the dialog now shown. */
	private static void dialog(String answer) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			System.out.println("! no dialog shown");
			return;
		}
		dialog.getButton("yes".equals(answer) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
