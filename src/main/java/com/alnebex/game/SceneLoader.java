/*
 * Reads scene scripts from packed assets into static tables and drives their event runners each
 * frame. readSceneBody parses one record layout (optional triggers, script data and runners, then
 * strings, ints and short rows) into temporary static buffers; loadScene and loadGlobal copy those
 * into scene or global fields, pass them on, and clear the buffers. updateScene then ticks the
 * runners listed in activeIndices, and isSceneReady reports whether the gate runner is done.
 * Because both loaders fill the same buffers, one load must finish before the other starts.
 */
package com.alnebex.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SceneLoader {

	static ScriptRunner[] sceneRunners;
	static ScriptRunner[] globalRunners;
	static byte[] activeIndices;
	static byte[] globalEventIds;
	static String[] sceneTexts;
	static String[] globalTexts;
	static int[] sceneInts;
	static int[] globalInts;
	static short[][] sceneTable;
	static short[][] globalTable;
	static short[][] packageTable;
	static short[] triggers;
	static short[][] scriptData;
	static ScriptRunner[] scriptList;
	static byte[] eventIds;
	static String[] stringTable;
	static int[] intTable;
	static short[][] shortTable;
	static int gateIndex = -1;
	static boolean loadNeeded = true;
	static int chosenEvent = -1;
	static int activeScene = -1;
	
	/**
	 * Copies the whole asset through a 2048-byte buffer and decodes it as UTF-8; a read error
	 * prints its trace and returns null, while a missing asset makes open throw IOException to the
	 * caller.
	 */
	static String readTextAsset(String assetPath) throws IOException {
		InputStream inputStream = null;
		inputStream = GameContext.appResources.getAssets().open(assetPath);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] buffer = new byte[2048];
		String result = null;

		try {
			int len = 0;
			while ((len = inputStream.read(buffer)) > 0) {
				dataOut.write(buffer, 0, len);
			}
			result = new String(byteOut.toByteArray(), "UTF-8");
			inputStream.close();
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static void unloadScene() {
		clearLoadBuffers();
		activeIndices = null;
		sceneRunners = null;
	}
	
	public static void loadScene(int sceneId) throws IOException {
		System.out.println("loadScript");
		loadNeeded = true;
		activeIndices = null;
		gateIndex = -1;
		DataInputStream dataStream = Renderer.openAsset("scene/sPackage.dat");
		// The entry key is the scene id in decimal; if seekEntry returns -1 the stream is only
		// closed, with activeIndices already null and gateIndex -1.
		if (PakReader.seekEntry(dataStream, new StringBuilder(String.valueOf(sceneId)).toString()) != -1) {
			// A byte count of rows, each a byte length followed by that many shorts.
			byte tableCount = dataStream.readByte();
			packageTable = new short[tableCount][];

			for (int i = 0; i < tableCount; i++) {
				byte rowLength = dataStream.readByte();
				packageTable[i] = new short[rowLength];

				for (int j = 0; j < rowLength; j++) {
					packageTable[i][j] = dataStream.readShort();
				}
			}

			readSceneBody(dataStream, true, true, true);
			// The scene keeps these arrays, so they must be taken before clearLoadBuffers nulls
			// the buffers.
			activeIndices = eventIds;
			sceneTexts = stringTable;
			sceneInts = intTable;
			sceneTable = shortTable;
			ShopState.loadHeader(triggers);
			ShopState.loadPathsAndObjects(scriptData);
			sceneRunners = scriptList;

			for (int i = 0; i < sceneRunners.length; i++) {
				// Scene runners get tableSet 0 and global runners 1, set before parseHeader is
				// called.
				sceneRunners[i].tableSet = 0;
				sceneRunners[i].parseHeader();
			}

			dataStream.close();
			clearLoadBuffers();
		} else {
			dataStream.close();
		}
		
	}
	
	private static void readSceneBody(DataInputStream reader, boolean readTriggers, boolean readScripts,
			boolean readRunners) throws IOException {
		short count;
		if (readTriggers) {
			count = reader.readShort();
			triggers = new short[count];

			for (int i = 0; i < count; i++) {
				triggers[i] = reader.readShort();
			}
		}

		if (readScripts) {
			count = reader.readShort();
			scriptData = new short[count][];

			for (int i = 0; i < scriptData.length; i++) {
				short length = reader.readShort();
				scriptData[i] = new short[length];

				for (int j = 0; j < scriptData[i].length; j++) {
					scriptData[i][j] = reader.readShort();
				}
			}
		}

		// Each runner is a short count of raw fields, then a short count of rows, each prefixed by
		// its length.
		if (readRunners) {
			count = reader.readShort();
			Vector<String> eventList = new Vector<String>();
			scriptList = new ScriptRunner[count];
			int index;

			for (index = 0; index < count; index++) {
				scriptList[index] = new ScriptRunner();
				short size = reader.readShort();
				scriptList[index].rawFields = new short[size];

				for (int k = 0; k < size; k++) {
					scriptList[index].rawFields[k] = reader.readShort();
				}

				size = reader.readShort();

				short[][] rows = new short[size][];

				for (int l = 0; l < size; l++) {
					short rowLength = reader.readShort();
					rows[l] = new short[rowLength];

					for (int idx = 0; idx < rowLength; idx++) {
						rows[l][idx] = reader.readShort();
					}
				}

				scriptList[index].load(rows);

				// The value of the first raw field picks a role: 0 makes the runner the gate
				// checked by isSceneReady, the last one winning if several; 1 falls through to 3
				// and both are listed as events; other values are neither.
				switch (scriptList[index].getInt(scriptList[index].rawFields[0])) {
				case 0:
					gateIndex = index;
					break;
				case 1:
					
				case 3:
					eventList.addElement(String.valueOf(index));
					break;
				}
			}

			// With no event runners eventIds is left untouched, which after clearLoadBuffers is
			// null.
			if (!eventList.isEmpty()) {
				eventIds = new byte[eventList.size()];

				for (index = 0; index < eventIds.length; index++) {
					// Indices pass through strings and Byte.parseByte, so a runner index above 127
					// throws NumberFormatException.
					eventIds[index] = Byte.parseByte(eventList.elementAt(index).toString());
				}
			}
		}

		count = reader.readShort();
		stringTable = new String[count];

		for (int i = 0; i < count; i++) {
			// Each string is prefixed by a short holding its byte length.
			byte[] bytes = new byte[reader.readShort()];
			reader.readFully(bytes);

			stringTable[i] = new String(bytes, "UTF-8");
		}

		count = reader.readShort();
		intTable = new int[count];

		for (int i = 0; i < count; i++) {
			intTable[i] = reader.readInt();
		}

		count = reader.readShort();
		shortTable = new short[count][];

		for (int i = 0; i < count; i++) {
			short length = reader.readShort();
			shortTable[i] = new short[length];

			for (int j = 0; j < length; j++) {
				shortTable[i][j] = reader.readShort();
			}
		}

	}
	
	/**
	 * While ScriptRunner.waitTicks is above 0, each call only counts it down by one. Otherwise
	 * the first event runner whose condition is met runs alone; if none is met, every event runner
	 * updates.
	 */
	public static void updateScene() {
		if (ScriptRunner.waitTicks > 0) {
			ScriptRunner.waitTicks -= 1;
		} else if (activeScene == -1) {
			chosenEvent = -1;

			int index;
			for (index = 0; index < activeIndices.length; index++) {
				// chosenEvent is a position in activeIndices, not a runner index.
				if (sceneRunners[activeIndices[index]].conditionMet) {
					chosenEvent = index;
					break;
				}
			}

			if (chosenEvent == -1) {
				for (index = 0; index < activeIndices.length; index++) {
					sceneRunners[activeIndices[index]].update();
				}
			} else {
				sceneRunners[activeIndices[chosenEvent]].update();
			}
		}
		
	}
	
	public static boolean isSceneReady() {
		boolean ready;
		// With no gate runner the scene counts as ready at once.
		if (gateIndex == -1) {
			ready = true;
		} else {
			ready = sceneRunners[gateIndex].isDone();
		}

		return ready;
	}
	
	public static void loadGlobal() throws IOException {
		DataInputStream stream = Renderer.openAsset("scene/global.dat");
		if (stream != null) {
			// Three header bytes, each 1 to enable its section; any other value skips it.
			boolean hasTriggers = stream.readByte() == 1;
			boolean hasScripts = stream.readByte() == 1;
			boolean hasRunners = stream.readByte() == 1;
			readSceneBody(stream, hasTriggers, hasScripts, hasRunners);
			globalTexts = stringTable;
			globalInts = intTable;
			globalTable = shortTable;
			if (hasTriggers) {
				GameScene.loadStage(triggers);
			}

			if (hasScripts) {
				int count = scriptData.length;
				String[] names = new String[count];
				short[] values = new short[count];

				for (int i = 0; i < count; i++) {
					names[i] = ExprEvaluator.formatString(scriptData[i][0], globalTexts);
					values[i] = (short) ExprEvaluator.resolveValue(scriptData[i][1], globalTexts, globalInts);
				}
			}

			int index;
			if (hasRunners) {
				globalRunners = scriptList;

				for (index = 0; index < globalRunners.length; index++) {
					globalRunners[index].tableSet = 1;
					globalRunners[index].parseHeader();
				}

				globalEventIds = eventIds;
			}

			stream.close();
			clearLoadBuffers();
		}
	}

	/**
	 * Forgets the scene runner choice and the global event runner ids before the global script is
	 * read again.
	 */
	static void clearFlags() {
		activeScene = -1;
		chosenEvent = -1;
		globalEventIds = null;
	}

	/**
	 * Drops only the temporary parse buffers; scene and global fields copied from them keep their
	 * arrays.
	 */
	private static void clearLoadBuffers() {
		triggers = null;
		scriptData = null;
		scriptList = null;
		eventIds = null;
		stringTable = null;
		intTable = null;
		shortTable = null;
	}
}
