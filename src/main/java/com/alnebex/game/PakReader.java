/*
 * Loads the game's packed data files: animation tables from sprite.pak and effect.pak, and from
 * db.pak the tables of obstacles, level data, towers, bullets, enemies, cards and tower-unlock
 * costs. Each indexed pak starts with a header read by readIndex into the shared entryNames and
 * entryOffsets, followed by the entries back to back. The loaders walk the stream forward only,
 * skipping entries they do not parse and relying on each parser to consume exactly its entry's
 * bytes. Parsed results go into static fields here or on GameScene. seekEntry and readShortArray
 * give access to one named entry, and readShortGrid reads a file that has no index.
 */
package com.alnebex.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PakReader {
   /**
    * Clip tables per sprite, indexed by the numeric entry name in sprite.pak; slots with no
    * matching entry stay null. frameData and motionData use the same indexing.
    */
   static byte[][][] clipData;
   static byte[][][] frameData;
   static byte[][][][] motionData;
   /**
    * Effect tables from effect.pak, indexed by numeric entry name like the sprite arrays above.
    */
   static byte[][][] effectClipData;
   static byte[][][] effectFrameData;
   static byte[][][][] effectMotionData;
   /**
    * One row of nine values per record of db.pak's enemyTD entry; initEnemyData gives where each
    * column comes from.
    */
   static int[][] enemyStats;
   /**
    * Indexed by the index byte stored in each unlockTower record, not by record order;
    * unlockTowerCosts uses the same index.
    */
   static short[][] unlockTowerValues;
   static short[] unlockTowerCosts;
   /**
    * Index of the pak most recently read by readIndex, shared by every loader; the load methods
    * set both arrays to null when done, and seekEntry uses them under the Renderer.class lock.
    */
   static String[] entryNames;
   static int[] entryOffsets;
   static boolean loadFailed = false;
   static boolean bossHuntOpen = false;
   static boolean ready = true;
   // Set once the boss-hunt notice has been shown in state 4.
   static boolean bossHuntNotified;
   // The billing switch: when true, a due pay point 0 is charged before a level starts.
   static boolean smsEnabled = true;
   static short[][] spriteRects = new short[][]{{0, 0, 50, 50, 0}, {366, 168, 114, 79, 0}, {430, 0, 50, 50, 0}, {10, 150, 50, 50, 10}, {420, 150, 50, 50, 10}, {84, 96, 304, 205, 2}, {128, 80, 224, 180, 0}, {426, 0, 54, 54, 0}, {0, 169, 54, 44, 0}, {0, 213, 54, 44, 0}, {10, 150, 50, 50, 10}, {420, 150, 50, 50, 10}, {0, 0, 50, 50, 0}, {430, 0, 50, 50, 0}, {180, 260, 118, 46, 0}, {374, 237, 88, 72, 0}, {10, 150, 50, 50, 0}, {420, 150, 50, 50, 0}, {430, 0, 50, 50, 0}, {128, 80, 224, 180, 0}, {0, 0, 50, 50, 0}, {0, 122, 54, 44, 0}, {0, 257, 54, 44, 0}, {0, 0, 50, 50, 0}, {10, 150, 50, 50, 0}, {420, 150, 50, 50, 0}, {709, 283, 89, 58, 0}, {709, 347, 89, 60, 0}, {435, 277, 40, 40, 0}, {353, 277, 40, 40, 0}, {394, 277, 40, 40, 0}, {0, 0, 40, 80, 0}, {0, 0, 50, 50, 0}, {425, 0, 55, 55, 0}, {0, 280, 100, 40, 0}, {380, 280, 100, 40, 0}, {0, 0, 30, 30, 0}, {0, 270, 115, 50, 0}, {130, 280, 220, 40, 0}};
   
   /**
    * Reads a pak header: a short that must equal 'A', a short entry count, each name as an
    * unsigned length byte plus UTF-8 bytes, then one int per entry. The ints are cumulative end
    * offsets counted from the end of the index, so entry k spans entryOffsets[k-1] (0 for k = 0)
    * to entryOffsets[k]. Returns the count and leaves the stream at the first data byte; on a bad
    * header it returns -1 and keeps the previous index.
    */
   public static int readIndex(DataInputStream in) throws IOException {
      if ((char)in.readShort() != 'A') {
         System.out.println("file format error");
         return -1;
      } else {
         int count = in.readShort();
         entryNames = new String[count];
         entryOffsets = new int[count];

         for(int i = 0; i < count; ++i) {
            // in.read() yields a length of 0 to 255; at end of stream it returns -1 and this
            // allocation throws.
            byte[] nameBytes = new byte[in.read()];
            in.readFully(nameBytes);
            entryNames[i] = new String(nameBytes, "UTF-8");
         }

         for(int i = 0; i < count; ++i) {
            entryOffsets[i] = in.readInt();
         }

         return count;
      }
   }

   /**
    * Expects the stream at the pak's start; positions it at the named entry and returns the
    * entry's byte length, or -1 if the name is absent or any read throws. The first of several
    * equal names wins. Example: offsets {120, 300, 450} with the name at position 1 give start 120
    * and length 180, and 120 bytes are skipped.
    */
   public static int seekEntry(DataInputStream in, String name) {
      // The loader thread reads scenes and maps while the drawing thread may load images: both
      // hold the image loaders' lock while they use the shared pak index.
      synchronized (Renderer.class) {
         int result = -1;

         try {
            readIndex(in);
            int idx = -1;

            for(int k = 0; k < entryNames.length; ++k) {
               if (entryNames[k].equals(name)) {
                  idx = k;
                  break;
               }
            }

            if (idx == -1) {
               return result;
            }

            int start;
            if (idx == 0) {
               start = 0;
            } else {
               start = entryOffsets[idx - 1];
            }

            int len = entryOffsets[idx] - start;
            in.skip(start);
            result = len;
         } catch (Exception e) {
         }

         return result;
      }
   }

   /**
    * Returns one more than the largest numeric name, an array size that fits every name as an
    * index: {"0","3","7"} gives 8. Since max starts at 0, an empty or all-negative list gives 1; a
    * non-numeric name throws NumberFormatException.
    */
   static int maxIndex(String[] arr) {
      int max = 0;

      for(int i = 0; i < arr.length; ++i) {
         int num = Integer.parseInt(arr[i]);
         if (num > max) {
            max = num;
         }
      }

      return max + 1;
   }

   /**
    * Reads sprite.pak into clipData, frameData and motionData, each slot chosen by the entry's
    * numeric name. The arrays are sized only on the first call; later calls keep that length and
    * read only names below it. The 'o' part of each entry is read but not kept. Failures are
    * printed and leave later slots unfilled, and the shared index is cleared either way.
    */
   static void loadSprites() throws IOException {
      DataInputStream in = Renderer.openAsset("data/sprite.pak");

      try {
         readIndex(in);
         if (clipData == null) {
            int maxIdx = maxIndex(entryNames);
            clipData = new byte[maxIdx][][];
            frameData = new byte[maxIdx][][];
            motionData = new byte[maxIdx][][][];
         }

         String[] filter = new String[clipData.length];

         for(int i = 0; i < filter.length; ++i) {
            filter[i] = String.valueOf(i);
         }

         // Positions of the entries numbered 0 .. length-1, sorted so every skip below moves
         // forward.
         int[] indices = matchIndices(entryNames, filter);
         int prevEnd = 0;

         for(int i = 0; i < indices.length; ++i) {
            int idx = indices[i];
            int encodedIdx = Integer.parseInt(entryNames[idx]);
            int dataStart = idx == 0 ? 0 : entryOffsets[idx - 1];
            // Skips the gap between the end of the last entry read and this entry's start, 0 when
            // they are adjacent; this holds only if readEntry consumed exactly the previous
            // entry's bytes.
            in.skip(dataStart - prevEnd);
            Object[] parts = readEntry(in);
            clipData[encodedIdx] = (byte[][])parts[0];
            frameData[encodedIdx] = (byte[][])parts[1];
            motionData[encodedIdx] = (byte[][][])parts[2];
            prevEnd = entryOffsets[idx];
         }

         in.close();
      } catch (Exception e) {
         System.out.println("read sprite.pak error!");
         e.printStackTrace();
      }

      entryNames = null;
      entryOffsets = null;
   }

   /**
    * Returns the positions in all whose numeric value equals some value in wanted, sorted
    * ascending. A position appears once per matching wanted value, so a repeated wanted value
    * repeats it. Example: all {"5","0","2"} and wanted {"0","1","2"} give {1, 2}.
    */
   static int[] matchIndices(String[] all, String[] wanted) {
      Vector matches = new Vector();

      for(int i = 0; i < wanted.length; ++i) {
         for(int j = 0; j < all.length; ++j) {
            if (Integer.parseInt(all[j]) == Integer.parseInt(wanted[i])) {
               matches.addElement(String.valueOf(j));
            }
         }
      }

      int[] result = new int[matches.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = Integer.parseInt(matches.elementAt(i).toString());
      }

      // sort ascending, swapping with xor
      for(int i = 0; i < result.length; ++i) {
         for(int j = i + 1; j < result.length; ++j) {
            if (result[i] > result[j]) {
               // The xor swap works because i and j are always different slots; applied to one
               // slot it would zero the value.
               result[i] ^= result[j];
               result[j] = result[i] ^ result[j];
               result[i] ^= result[j];
            }
         }
      }

      return result;
   }

   /**
    * Reads a file with no index as a grid: a signed byte row count, a signed byte column count,
    * then rows times columns shorts in row order, so a header of 3, 4 is followed by 12 shorts.
    * Returns null if the asset cannot be opened or an IOException occurs.
    */
   static short[][] readShortGrid(String path) throws IOException {
      DataInputStream in = Renderer.openAsset(path);
      if (in == null) {
         return null;
      } else {
         short[][] result;
         try {
            result = new short[in.readByte()][in.readByte()];

            for(int i = 0; i < result.length; ++i) {
               for(int j = 0; j < result[i].length; ++j) {
                  result[i][j] = in.readShort();
               }
            }

            in.close();
            return result;
         } catch (IOException e) {
            return null;
         }
      }
   }

   /**
    * Reads one named entry as a jagged array: a short row count, then per row a signed byte length
    * and that many shorts. Returns null when the asset or key is missing. If parsing throws
    * midway, the trace is printed and the array is still returned, with rows not yet read left
    * null.
    */
   static short[][] readShortArray(String path, String key) throws IOException {
      short[][] result = null;
      DataInputStream in = Renderer.openAsset(path);
      if (in == null) {
         System.out.println("Data[readArray] >> stream is null");
         return result;
      } else {
         int len = seekEntry(in, key);
         if (len == -1) {
            in.close();
            return result;
         } else {
            try {
               result = new short[in.readShort()][];

               for(int i = 0; i < result.length; ++i) {
                  byte rowLen = in.readByte();
                  result[i] = new short[rowLen];

                  for(int j = 0; j < result[i].length; ++j) {
                     result[i][j] = in.readShort();
                  }
               }

               in.close();
            } catch (Exception e) {
               e.printStackTrace();
            }

            return result;
         }
      }
   }

   /**
    * Fills the effect arrays like loadSprites, but reads every entry in file order with no
    * skipping, so entries must lie back to back and each readEntry call must consume exactly one
    * entry.
    */
   static void loadEffects() throws IOException {
      DataInputStream in = Renderer.openAsset("data/effect.pak");

      try {
         readIndex(in);
         if (effectClipData == null) {
            int maxIdx = maxIndex(entryNames);
            effectClipData = new byte[maxIdx][][];
            effectFrameData = new byte[maxIdx][][];
            effectMotionData = new byte[maxIdx][][][];
         }

         for(int k = 0; k < entryNames.length; ++k) {
            Object[] parts = readEntry(in);
            int encodedIdx = Integer.parseInt(entryNames[k]);
            effectClipData[encodedIdx] = (byte[][])parts[0];
            effectFrameData[encodedIdx] = (byte[][])parts[1];
            effectMotionData[encodedIdx] = (byte[][][])parts[2];
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      entryNames = null;
      entryOffsets = null;
   }

   /**
    * Reads one entry: a signed byte part count, then per part a two-byte char tag and its body.
    * Tags c, f and m fill slots 0, 1 and 2, and o fills slot 3 with another clip table; an unknown
    * tag reads no body, so the next tag is read from where that body starts. Parts absent from the
    * entry stay null.
    */
   private static Object[] readEntry(DataInputStream in) throws IOException {
      int count = in.readByte();
      Object[] result = new Object[4];

      for(int i = 0; i < count; ++i) {
         switch(in.readChar()) {
         case 'c':
            result[0] = readClipData(in);
            break;
         case 'f':
            result[1] = readFrameData(in);
            break;
         case 'm':
            result[2] = readMotionData(in);
            break;
         case 'o':
            result[3] = readClipData(in);
         }
      }

      return result;
   }

   /**
    * Walks db.pak's entries in file order, passing each known name to its parser and skipping
    * every other entry by its length from the index. Nothing seeks between entries, so a parser
    * that reads too few or too many bytes shifts every later entry.
    */
   static void loadDb() throws IOException {
      DataInputStream in = Renderer.openAsset("data/db.pak");

      try {
         readIndex(in);

         for(int k = 0; k < entryNames.length; ++k) {
            if (entryNames[k].equals("unlockTower")) {
               try {
                  unlockTowerValues = new short[in.readShort()][];
                  unlockTowerCosts = new short[unlockTowerValues.length];

                  for(int i = 0; i < unlockTowerValues.length; ++i) {
                     // Rows are stored at this index byte rather than the loop count, so records
                     // may come in any order; a repeated index overwrites a row and leaves another
                     // null.
                     int idx = in.readByte();
                     byte[] strBuf = new byte[in.readShort()];
                     in.readFully(strBuf);
                     unlockTowerValues[idx] = ExprEvaluator.parseShorts(new String(strBuf, "UTF-8"), ",");
                     unlockTowerCosts[idx] = in.readShort();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else if (entryNames[k].equals("deck")) {
               initDeckData(in);
            } else if (entryNames[k].equals("buff")) {
               initBuffData(in);
            } else if (entryNames[k].equals("tower")) {
               initSoldierData(in);
            } else if (entryNames[k].equals("bullet")) {
               initBulletData(in);
            } else if (entryNames[k].equals("enemyTD")) {
               initEnemyData(in);
            } else if (entryNames[k].equals("card")) {
               initCardData(in);
            } else if (entryNames[k].equals("trialsRankInfo")
                  || entryNames[k].equals("endLessEmyData")
                  || entryNames[k].equals("rankInfo")) {
               // these entries are not read here, only skipped by their length
               in.skip(entryOffsets[k] - (k == 0 ? 0 : entryOffsets[k - 1]));
            } else {
               int prevEnd = k == 0 ? 0 : entryOffsets[k - 1];
               int dataLen = entryOffsets[k] - prevEnd;
               in.skip(dataLen);
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      entryNames = null;
      entryOffsets = null;
   }

   /**
    * A flag byte of 0 selects 4 bytes per row and any other value 8; a short row count follows,
    * then the rows. On failure the trace is printed and null or a partly filled table is returned.
    */
   private static byte[][] readClipData(DataInputStream in) {
      byte[][] result = null;

      try {
         int cols = in.readByte() == 0 ? 4 : 8;
         result = new byte[in.readShort()][cols];

         for(int i = 0; i < result.length; ++i) {
            for(int j = 0; j < cols; ++j) {
               result[i][j] = in.readByte();
            }
         }
      } catch (Exception e) {
         System.out.println("read ClipData error!");
         e.printStackTrace();
      }

      return result;
   }

   private static byte[][] readFrameData(DataInputStream in) {
      byte[][] result = null;

      try {
         result = new byte[in.readByte()][];

         for(int i = 0; i < result.length; ++i) {
            // The row's leading byte n gives (n - 4) * 5 + 4 bytes: n = 4 gives 4 and n = 6 gives
            // 14. An n below 4 makes a negative size, which is caught as a read error.
            int rowLen = (in.readByte() - 4) * 5 + 4;
            result[i] = new byte[rowLen];

            for(int j = 0; j < result[i].length; ++j) {
               result[i][j] = in.readByte();
            }
         }
      } catch (Exception e) {
         System.out.println("read frameData error!");
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Motions go into a fixed table of 20 slots; each record holds its slot byte, a row count byte
    * and rows of 7 bytes. Slots not named stay null, and a slot number outside 0 .. 19 throws, is
    * caught, and returns the table filled so far.
    */
   private static byte[][][] readMotionData(DataInputStream in) {
      byte[][][] result = null;

      try {
         int count = in.readByte();
         result = new byte[20][][];

         for(int i = 0; i < count; ++i) {
            int idx = in.readByte();
            result[idx] = new byte[in.readByte()][7];

            for(int j = 0; j < result[idx].length; ++j) {
               for(int k = 0; k < result[idx][j].length; ++k) {
                  result[idx][j][k] = in.readByte();
               }
            }
         }
      } catch (Exception e) {
         System.out.println("read motionData error!");
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Builds GameScene.obstacleTypes from the deck entry: per record health and reward shorts, a
    * length-prefixed UTF-8 list parsed on commas into dropTable, and a dropChance byte.
    */
   private static void initDeckData(DataInputStream in) {
      try {
         GameScene.obstacleTypes = new Unit[in.readShort()];

         for(int i = 0; i < GameScene.obstacleTypes.length; ++i) {
            GameScene.obstacleTypes[i] = new Unit();
            GameScene.obstacleTypes[i].health = in.readShort();
            GameScene.obstacleTypes[i].reward = in.readShort();
            byte[] strBuf = new byte[in.readShort()];
            in.readFully(strBuf);
            GameScene.obstacleTypes[i].dropTable = ExprEvaluator.parseBytes(new String(strBuf, "UTF-8"), ",");
            GameScene.obstacleTypes[i].dropChance = in.readByte();
         }
      } catch (Exception e) {
         System.out.println("initDeckData data error!");
         e.printStackTrace();
      }
   }

   /**
    * Each record holds a length-prefixed string that is read and dropped, a byte stored in column
    * 3, then three shorts for columns 0 to 2. Errors print only a message, with no trace.
    */
   private static void initBuffData(DataInputStream in) {
      try {
         GameScene.levelData = new short[in.readShort()][];

         for(int i = 0; i < GameScene.levelData.length; ++i) {
            GameScene.levelData[i] = new short[4];
            in.readFully(new byte[in.readShort()]);
            GameScene.levelData[i][3] = in.readByte();
            GameScene.levelData[i][0] = in.readShort();
            GameScene.levelData[i][1] = in.readShort();
            GameScene.levelData[i][2] = in.readShort();
         }
      } catch (Exception e) {
         System.out.println("initBuffData data error!");
      }
   }

   /**
    * Fills GameScene.bulletTypes, with kind set to the record's position; a length-prefixed UTF-8
    * label is followed by imageIndex, mode, speed and range.
    */
   private static void initBulletData(DataInputStream in) {
      try {
         GameScene.bulletTypes = new Bullet[in.readShort()];

         for(int i = 0; i < GameScene.bulletTypes.length; ++i) {
            GameScene.bulletTypes[i] = new Bullet();
            GameScene.bulletTypes[i].kind = (short)i;
            byte[] strBuf = new byte[in.readShort()];
            in.readFully(strBuf);
            GameScene.bulletTypes[i].label = new String(strBuf, "UTF-8");
            GameScene.bulletTypes[i].imageIndex = in.readShort();
            GameScene.bulletTypes[i].mode = in.readByte();
            GameScene.bulletTypes[i].speed = in.readByte();
            GameScene.bulletTypes[i].range = in.readShort();
         }
      } catch (Exception e) {
         System.out.println("initBulletData data error!");
      }
   }

   /**
    * Fills GameScene.cards, with id set to the record's position, two length-prefixed UTF-8
    * strings for name and description, then kind and endIndex; every card starts locked.
    */
   private static void initCardData(DataInputStream in) {
      try {
         GameScene.cards = new CardMover[in.readShort()];

         for(int i = 0; i < GameScene.cards.length; ++i) {
            GameScene.cards[i] = new CardMover();
            GameScene.cards[i].id = (short)i;
            byte[] strBuf;
            strBuf = new byte[in.readShort()];
            in.readFully(strBuf);
            GameScene.cards[i].name = new String(strBuf, "UTF-8");
            strBuf = new byte[in.readShort()];
            in.readFully(strBuf);
            GameScene.cards[i].description = new String(strBuf, "UTF-8");
            GameScene.cards[i].kind = in.readShort();
            GameScene.cards[i].endIndex = in.readShort();
            GameScene.cards[i].unlocked = false;
         }
      } catch (Exception e) {
         System.out.println("initCardData data error!");
         e.printStackTrace();
      }
   }

   /**
    * Fills GameScene.towerTypes from the tower entry, reading each field in the fixed order below;
    * string fields are a short length followed by UTF-8 bytes.
    */
   private static void initSoldierData(DataInputStream in) {
      try {
         GameScene.towerTypes = new Tower[in.readShort()];

         for(int i = 0; i < GameScene.towerTypes.length; ++i) {
            GameScene.towerTypes[i] = new Tower();
            // The typeIndex field is filled with the record's position in the table, not a value from
            // the file.
            GameScene.towerTypes[i].typeIndex = i;
            byte[] strBuf;
            strBuf = new byte[in.readShort()];
            in.readFully(strBuf);
            GameScene.towerTypes[i].label = new String(strBuf, "UTF-8");
            strBuf = new byte[in.readShort()];
            in.readFully(strBuf);
            GameScene.towerTypes[i].description = new String(strBuf, "UTF-8");
            GameScene.towerTypes[i].level = in.readByte();
            GameScene.towerTypes[i].spriteId = in.readShort();
            GameScene.towerTypes[i].nextType = in.readShort();
            GameScene.towerTypes[i].statusId = in.readByte();
            GameScene.towerTypes[i].bulletType = in.readByte();
            GameScene.towerTypes[i].towerType = in.readByte();
            GameScene.towerTypes[i].power = in.readShort();
            GameScene.towerTypes[i].price = in.readShort();
            GameScene.towerTypes[i].attackRange = in.readShort();
            GameScene.towerTypes[i].muzzleX = in.readShort();
            GameScene.towerTypes[i].muzzleY = in.readShort();
            GameScene.towerTypes[i].aimStyle = in.readByte();
            GameScene.towerTypes[i].levelMax = in.readByte();
            strBuf = new byte[in.readShort()];
            in.readFully(strBuf);
            String[] parts = ExprEvaluator.splitTokens(new String(strBuf, "UTF-8"), ",");
            // The last string holds three comma-separated numbers, such as "5,2,1" for levelCap 5,
            // levelBonus 2 and levelStep 1; any other count of parts leaves those three fields as
            // the Tower constructor set them.
            if (parts.length == 3) {
               GameScene.towerTypes[i].levelCap = Byte.parseByte(parts[0]);
               GameScene.towerTypes[i].levelBonus = Byte.parseByte(parts[1]);
               GameScene.towerTypes[i].levelStep = Byte.parseByte(parts[2]);
            }
         }
      } catch (Exception e) {
         System.out.println("Soldier data error!");
         e.printStackTrace();
      }
   }

   /**
    * Each record skips a length-prefixed name and stores nine values: column 0 from an int,
    * columns 1 to 5 from shorts and columns 6 to 8 from signed bytes.
    */
   private static void initEnemyData(DataInputStream in) {
      try {
         enemyStats = new int[in.readShort()][9];

         for(int i = 0; i < enemyStats.length; ++i) {
            in.readFully(new byte[in.readShort()]);
            enemyStats[i][0] = in.readInt();
            enemyStats[i][1] = in.readShort();
            enemyStats[i][2] = in.readShort();
            enemyStats[i][3] = in.readShort();
            enemyStats[i][4] = in.readShort();
            enemyStats[i][5] = in.readShort();
            enemyStats[i][6] = in.readByte();
            enemyStats[i][7] = in.readByte();
            enemyStats[i][8] = in.readByte();
         }
      } catch (Exception e) {
         System.out.println("Soldier data error!");
      }
   }
}
