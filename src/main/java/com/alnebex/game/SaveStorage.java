/*
 * Persists progress to two private app files: td_ppdata holds the raw payStatus bytes, and
 * songgetdrecord holds ShopState arrays, event flags, visited flags, each card's stock and unlock
 * state, and three PakReader flags. Each loader reads fields in exactly the order its saver writes
 * them, so array lengths must match between save and load or later fields shift. Write and read
 * errors are swallowed or printed, not thrown.
 */
package com.alnebex.game;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class SaveStorage {
	
	static byte[][] slotBuffers = new byte[2][4];
	static String[] slotNames;
	static byte slotCount = 2;

	static {
		slotNames = new String[slotCount];
	}
	
	public static void saveProgress() throws FileNotFoundException {
		FileOutputStream fileOut = GMIDlet.appContext.openFileOutput("td_ppdata", Activity.MODE_PRIVATE);
		DataOutputStream dataOut = new DataOutputStream(fileOut);

		try {
			// Writes payStatus with no length prefix, so loading relies on the array already
			// having the same size.
			dataOut.write(SaveData.payStatus);
			dataOut.close();
		} catch (Exception e) {
		}
	}
	
	public static void deleteOldRecord() {
		// Removes the record file by its absolute path, after which loadRecord fails and returns
		// false.
		File oldFile = new File("/data/data/com.alnebex.td_android/files/songgetdrecord");
		if (oldFile.exists()) {
			oldFile.delete();
		}
	}
	
	static void loadProgress() {
		try {
			FileInputStream inputStream = GMIDlet.appContext.openFileInput("td_ppdata");
			DataInputStream dataStream = new DataInputStream(inputStream);
			// A shorter file fills fewer bytes, leaving the remaining entries at their current
			// values.
			dataStream.read(SaveData.payStatus);
			dataStream.close();
		} catch (Exception e) {
		}

	}
	
	/**
	 * 存储进度数据
	 * */
	static boolean saveRecord() {
		boolean result = false;
		try {
			FileOutputStream fileout = GMIDlet.appContext.openFileOutput("songgetdrecord",Activity.MODE_PRIVATE);// 文件输出流
			DataOutputStream dout = new DataOutputStream(fileout);// 构造一个输出流
			
			for (int i = 0; i < ShopState.scores.length; i++) {
				dout.writeInt(ShopState.scores[i]);
			}

			for (int i = 0; i < ShopState.flags.length; i++)
				dout.writeBoolean(ShopState.flags[i]);// 循环按顺序将ShopState.flags数组的数据写入(boolean。1个字节)

			for (int i = 0; i < ShopState.cleared.length; i++)
				dout.writeBoolean(ShopState.cleared[i]);// 循环按顺序将ShopState.cleared数组的数据写入(boolean。1个字节)

			for (int i = 0; i < ExprEvaluator.eventFlags.length; i++) {
				dout.writeByte(ExprEvaluator.eventFlags[i]);// 循环按顺序将ExprEvaluator.eventFlags数组的数据写入(byte。1个字节)
			}

			for (int i = 0; i < GameScene.visited.length; i++) {
				dout.writeBoolean(GameScene.visited[i]);// 循环按顺序将GameScene.visited数组数据写入(boolean。1个字节)
			}

			for (int i = 0; i < GameScene.cards.length; i++) {// 依次写入子弹是否解禁
				// Per card a 2-byte short then a 1-byte boolean, three bytes each.
				dout.writeShort(GameScene.cards[i].stock);
				dout.writeBoolean(GameScene.cards[i].unlocked);
			}

			dout.writeBoolean(PakReader.ready);
			dout.writeBoolean(PakReader.loadFailed);
			dout.writeBoolean(PakReader.bossHuntOpen);
			fileout.close();
			dout.close();
			// Reached only when every write succeeded, so false means the file may be partial.
			result = true;
		} catch (Exception e) {// 有异常时

			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 加载进度数据
	 * */
	static boolean loadRecord() {
		boolean result = false;
		// try-with-resources closes the file even when a read fails midway; fields read before the
		// failure keep their new values and the method returns false.
		try (FileInputStream filein = GMIDlet.appContext.openFileInput("songgetdrecord")) {// 文件输入流
			DataInputStream din = new DataInputStream(filein);// 构造一个输入流
			for (int i = 0; i < ShopState.scores.length; i++) {
				ShopState.scores[i] = din.readInt();
			}

			for (int i = 0; i < ShopState.flags.length; i++) {
				ShopState.flags[i] = din.readBoolean();
			}

			for (int i = 0; i < ShopState.cleared.length; i++) {
				ShopState.cleared[i] = din.readBoolean();
			}

			for (int i = 0; i < ExprEvaluator.eventFlags.length; i++) {
				ExprEvaluator.eventFlags[i] = din.readByte();
			}

			for (int i = 0; i < GameScene.visited.length; i++) {
				GameScene.visited[i] = din.readBoolean();
			}

			for (int i = 0; i < GameScene.cards.length; i++) {// 依次读出子弹是否解禁
				GameScene.cards[i].stock = din.readShort();
				GameScene.cards[i].unlocked = din.readBoolean();
			}

			PakReader.ready = din.readBoolean();
			PakReader.loadFailed = din.readBoolean();
			PakReader.bossHuntOpen = din.readBoolean();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
