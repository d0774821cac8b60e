/*
 * Loads a tile map from a named entry in a pak asset into static per-layer cell arrays, then draws
 * it: drawTiles paints a full-screen background image and then each layer's tiles over a range of
 * columns and rows, wrapping draw positions inside a mapPixelW by mapPixelH area. The map fields
 * are static and shared by every instance, so loadMap must run before drawTiles, and
 * releaseResources clears them for all instances at once. Helpers snap coordinates to tile centres
 * and look up object ids in idPairs.
 */
package com.alnebex.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Layout {
	
	public static int[][] tileRects;
	public static int[][] frameRects;
	
	int tileIndex;
	int[] tileOffsets;
	byte[][] tileLayers;
	static short[][] tileFlags;
	
	int tileCount;
	
	Bitmap mapBitmap;
	Canvas mapCanvas;
	static int viewX;
	static int viewY;
	
	public static byte defaultSpeed = 8;
	static byte dirUp = -3;
	static byte dirLeft = -2;
	static byte dirRight = 2;
	static byte dirDown = 4;
	
	static byte slideUp = -3;
	static byte slideLeft = -2;
	static byte mapMode = 0;
	
	static int colorBlack = 0xFF000000;
	
	int mapPixelW;
	int mapPixelH;
	static int offsetX;
	static int offsetY;
	
	/**
	 * One byte array per layer in column-major order, filled by loadMap; each byte packs a frame
	 * and a transform, with -1 as an empty cell.
	 */
	static byte[][] mapLayers;
	static short[][] layerSprites;
	static short[][] objectRows;
	
	static byte tileWidth;
	static byte tileHeight;
	static int mapColumns;
	static int mapRows;
	
	static int drawOffset = 0;
	
	static int pixelWidth;
	static int pixelHeight;
	
	static int layerCount;

	static String[][] layerNames;

	/**
	 * Rows whose element 0 is an object id and element 1 a value that collectNames turns into an
	 * image name.
	 */
	static short[][] idPairs;
	byte[] tileBytes;
	short[][] tileData;
	boolean loaded;
	
	static int screenWidth;//游戏屏幕有效区域的宽
	static int screenHeight;//游戏屏幕有效区域的高

int scrollX;
int scrollY;

	int clipWidth;
	int clipHeight;
	
	/**
	 * Maps a signed byte to 0..255, e.g. -56 becomes 200.
	 */
	private static int toUnsigned(byte value) {
		int result = value;
		if (result < 0) {
			result += 256;
		}

		return result;
	}
	
	/**
	 * Sets the shared static screen size to 480 by 320 for every instance and puts the view back
	 * at 0, 0.
	 */
	public Layout() {
		screenWidth = 480;
		screenHeight = 320;
		resetScroll();
	}
	
	/**
	 * Returns the centre of the tile holding x: with tileWidth 32, x 70 gives 2 * 32 + 16 = 80;
	 * division truncates toward zero, so x -10 also gives 16.
	 */
	static int alignToTile(int x) {
		return x / tileWidth * tileWidth + tileWidth / 2;
	}
	
	static int alignToTileY(int y) {
		return y / tileHeight * tileHeight + tileHeight / 2;
	}
	
	/**
	 * Mode 0 gives 0, 1 adds 1000, 2 gives 3000, 3 adds 982 (500 becomes 1482); any other mode
	 * returns value unchanged.
	 */
	static int computeStep(int mode, int value) {
		switch (mode) {
		case 0:
			value = 0;
			break;
		case 1:
			value += 1000;
			break;
		case 2:
			value = 3000;
			break;
		case 3:
			value = value + 1000 - 18;
		}

		return value;
	}
	
	/**
	 * Saves the canvas before clipping, so each call must be matched by canvas.restore() to drop
	 * the clip.
	 */
	private static void clipCanvas(Canvas canvas, int x, int y, int width, int height) {
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}
	
	/**
	 * Reads the entry named entryName from data/map.pak. The entry holds a layer count, then for
	 * each layer: columns, rows, tile size, the cell bytes, and a list of name/sprite pairs. The
	 * size and tile fields are overwritten on every layer, so the last layer's values win.
	 */
	public static void loadMap(String entryName) throws IOException {
		DataInputStream dataStream = Renderer.openAsset("data/map.pak");
		int entryLength = PakReader.seekEntry(dataStream, entryName);
		
		try {
			if (entryLength != -1) {
				// The layer count is read unsigned, so one byte allows 0 to 255 layers.
				layerCount = (mapLayers = new byte[toUnsigned(dataStream.readByte())][]).length;
				layerSprites = new short[layerCount][];
				layerNames = new String[layerCount][];
				for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
					
						mapColumns = toUnsigned(dataStream.readByte());
						mapRows = toUnsigned(dataStream.readByte());
						// Tile size is read as a signed byte, unlike the column and row counts.
						tileWidth = dataStream.readByte();
						tileHeight = dataStream.readByte();
						pixelWidth = mapColumns * tileWidth;
						pixelHeight = mapRows * tileHeight;
						int cellCount = mapColumns * mapRows;
						mapLayers[layerIndex] = new byte[cellCount];
						// readFully throws EOFException on a short entry; the catch below only
						// prints it, so the caller gets no exception and later layers stay
						// unfilled.
						dataStream.readFully(mapLayers[layerIndex]);
						short nameCount = dataStream.readShort();
						layerNames[layerIndex] = new String[nameCount];
						layerSprites[layerIndex] = new short[nameCount];

						for (int nameIndex = 0; nameIndex < nameCount; nameIndex++) {
							byte[] nameBytes = new byte[dataStream.readByte()];
							dataStream.readFully(nameBytes);
							layerNames[layerIndex][nameIndex] = new String(nameBytes);
					
							layerSprites[layerIndex][nameIndex] = dataStream.readShort();
						}
				}

			} else {
				System.out.println("/data/map.pak文件不在~~~~");
			}
		} catch (IOException e) {
			System.out.println("************* Read Map Error !!! ******************");
		} finally {
			dataStream.close();
		}
	
	}
  	
	/**
	 * Collects the distinct values idPairs[k][1] for every object row whose id appears in idPairs,
	 * then preloads those images as group 2. It does nothing while objectRows is null.
	 */
	static void collectNames() throws IOException {
		if (objectRows != null) {
			Vector<String> names = new Vector<String>();

			int pairIndex;
			for (int i = 0; i < objectRows.length; i++) {
				pairIndex = indexOfPair(objectRows[i][0]);
				if (pairIndex >= 0) {
					String name = new StringBuilder(String.valueOf(idPairs[pairIndex][1])).toString();
					// Keeps first-seen order and drops repeats, so each image is preloaded once.
					if (!names.contains(name)) {
						names.addElement(name);
					}
				}
			}

			String[] nameArray = new String[names.size()];
			names.copyInto(nameArray);

			Renderer.preloadImages(2, nameArray);
		}
	}
	
	final void drawTiles(Canvas canvas, Paint paint, int startCol, int startRow,
			int endCol, int endRow) {
		// Stage index 4 takes its background from a third of getIndexInGroup(), e.g. 7 gives 2;
		// the drawn image id is 14400 plus that value.
		int mapImg = GameScene.findStageIndex(GameScene.stageIndex);
		if(mapImg == 4){
			int remaining = GameScene.getIndexInGroup();
			int background = GameScene.getIndexInGroup()/3;
			System.out.println("index = " + remaining);
			mapImg = background;
		}
		
		System.out.println("******************************************mapImg = " + mapImg);
		
		Renderer.drawBitmapPart(
				canvas,//canvas
				14400 + mapImg, 
				0, 
				0, 
				0, 
				0, 
				480,
				320, 
				(byte)0, 
				0, 
				0, 
				0, 
				0, 
				null, 
				null,
				null,
				-1);
		
		int drawX;
		int drawY;
		int row;
		// Draw positions wrap inside mapPixelW by mapPixelH, so both must be nonzero; with
		// tileWidth 32, mapPixelW 480 and startCol 14 the first column draws at 448 and the next
		// wraps to 0.
		drawY = tileHeight * startRow % mapPixelH;

		for (row = startRow; row <= endRow; row++) {
			drawX = tileWidth * startCol % mapPixelW;

			for (int col = startCol; col <= endCol; col++) {
				for (int layer = 0; layer < layerCount; layer++) {
					int tileX = tileWidth * col;
					int tileY = tileHeight * row;
					// 图层按列存放
					int cellIndex = (tileX / tileWidth * mapRows + tileY / tileHeight);
					byte tile;

					if (cellIndex >= 0 && cellIndex < mapLayers[layer].length) {
						tile = mapLayers[layer][cellIndex];
					} else {
						tile = -1;
					}

					// 低6位为图块帧号，高2位为绘制参数
					int frame = tile & 63;
					// The shift keeps the sign, but masking with 3 still yields bits 6 and 7: byte
					// -127 gives frame 1 and transform 2.
					int transform = tile >> 6 & 3;

					// Since -1 marks an empty cell, frame 63 with transform 3 is never drawn.
					if (tile != -1) {
						clipCanvas(canvas, drawX, drawY, tileWidth, tileHeight);
						// Each layer has its own block of 800 ids after Renderer.tileGroupStart:
						// group start 10, layer 1, frame 5 gives 8805.
						Renderer.drawBitmapPart(
								canvas,//canvas
								(Renderer.tileGroupStart + layer) * 800 + frame, 
								drawX, //要渲染部分的left
								drawY, //要渲染部分的top
								0, 
								0, 
								tileWidth,
								tileHeight, 
								(byte)0, 
								transform, 
								0, 
								0, 
								0, 
								null, 
								null,
								null,
								-1);
						canvas.restore();
						
					} else if (layer == 0) {
						clipCanvas(canvas, drawX, drawY, tileWidth, tileHeight);
						paint.setColor(0);
						canvas.drawRect(drawX, drawY, drawX + tileWidth, drawY + tileHeight, paint);
						canvas.restore();
					}
				}
				drawX = drawX + tileWidth;
				if (drawX >= mapPixelW) {
					drawX -= mapPixelW;
				}
			}

			drawY = drawY + tileHeight;
			if (drawY >= mapPixelH) {
				drawY -= mapPixelH;
			}
		}
	}

	public static void resetScroll() {
		viewX = 0;
		viewY = 0;
	}
	
	/**
	 * Offsets the bitmap so its point srcX, srcY lands at destX, destY, clipped to width by
	 * height: srcX 100 and destX 0 draw it at x -100.
	 */
	final void drawMapBitmap(Canvas canvas, int srcX, int srcY, int width, int height, int destX, int destY) {
		if (mapBitmap != null) {
			clipCanvas(canvas, destX, destY, width, height);
			canvas.drawBitmap(mapBitmap, destX - srcX, destY - srcY, null);
			canvas.restore();
		} else {
			clipCanvas(canvas, 0, destY, Layout.screenWidth, Layout.screenHeight);
		}
	}
	
	/**
	 * Clears both static and instance map data, so every Layout loses its map until loadMap runs
	 * again.
	 */
	public final void releaseResources() {
		mapBitmap = null;
		mapLayers = null;
		layerSprites = null;
		layerNames = null;
		mapState = 0;
		tileIndex = 0;
		tileRects = null;
		frameRects = null;
		tileOffsets = null;
		tileLayers = null;
		tileData = null;
		tileBytes = null;
		tileCount = 0;
		tileFlags = null;
		drawOffset = 0;
		System.gc();
	}

	static int mapState = 0;
	
	/**
	 * Linear search returning the first row whose id matches, or -1; idPairs must be set before
	 * calling.
	 */
	static int indexOfPair(int id) {
		for (int i = 0; i < idPairs.length; i++) {
			if (idPairs[i][0] == id) {
				return i;
			}
		}

		return -1;
	}
}
