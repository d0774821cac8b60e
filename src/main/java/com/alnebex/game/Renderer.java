/*
 * Queues 2D draw operations for one frame, draws them onto an Android Canvas in layer order, and
 * keeps the bitmap groups they draw from. Each drawX or enqueueX method writes one op into
 * parallel per-slot arrays through enqueueDrawOp or enqueueDrawOpFull, and enqueue adds the slot
 * to pendingIds. flushDrawQueue then puts the pending ops into buckets by thousands of layer,
 * sorts each bucket, subtracts the camera offset from Layout, and dispatches on drawType before
 * emptying the queue and the per-frame dataArrays. Images are addressed by a combined index
 * group*800+slot: getImage loads missing slots from images/<group>.pak through PakReader, and
 * loadImageGroups fills the tile groups from tile.pak. Geometry, random and byte-decoding helpers
 * share the same static buffers.
 */
package com.alnebex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * All members are static and the constructor does nothing, so every caller shares one draw queue
 * and one image cache.
 */
public final class Renderer {
    /**
     * The index in this array is the group id that getImage, loadGroup and preloadImages use to
     * build the asset path images/<name>.pak. Its 29 entries line up with tileGroupStart.
     */
    public static final String[] imageGroupNames = new String[]{
            "rank", "choose_rank", "deck", "effect", "midmenu", "more", "open", "ui_public", "sprite", "public_season_rank",
            "season", "shop", "choose_boss", "public_season_boss_rank", "load", "teach",
            "about", "public_season_boss", "map", "icon_equip", "ui_statistic", "help", "th", "ui_inlay",
            "challenge", "ui_guoguanzanjiang", "ui_challegepass", "enemy", "bullet"
    };
    /**
     * Filled by initAlphaColors with 21 ARGB values whose top byte rises from 1 to 255. It is null
     * until that call.
     */
    static int alphaColors[];
    /**
     * First row of bitmaps used for tile groups. Rows from here on are filled only by
     * loadImageGroups from tile.pak and are never fetched from a pak of their own.
     */
    static int tileGroupStart = 29;
    /**
     * One row per group id, each row indexed by slot. A row stays null until loadGroup,
     * preloadImages or loadImageGroups allocates it, and unloadGroup sets it back to null.
     */
    private static Bitmap bitmaps[][] = new Bitmap[34][];
    private static int frameCounts[] = new int[]{1, 2, 3, 3, 6, 3, 5, 5, 7};
    /**
     * Nine offsets that fall from 0 to -12 and climb back to 0 in mirror order.
     */
    static byte waveOffsets[] = new byte[]{
            0, -6, -10, -11, -12, -11, -10, -6, 0
    };
    /**
     * Scratch rectangles that every drawBitmapPart call rewrites, so their contents are valid only
     * during that call.
     */
    static Rect srcRect = new Rect();
    static Rect dstRect = new Rect();
    /**
     * Shared Paint for bitmap draws. drawBitmapPart resets it on each call, which clears any alpha
     * or transfer mode left by the previous image.
     */
    static Paint paint = new Paint();
    /**
     * Ring cursor over the 800 op slots. enqueue advances it and wraps it to 0, so slots are
     * reused from frame to frame.
     */
    private static int writeIndex;
    /**
     * Number of ops queued since the last flush. flushDrawQueue resets it to 0 and clearLayer
     * lowers it.
     */
    static short pendingCount;
    /**
     * Slot numbers in enqueue order: entry j names the slot that holds the j-th queued op.
     */
    static short pendingIds[];
    private static short paramA[];  //功能很多，因draw指令而异
    private static short paramB[];  //功能很多，因draw指令而异
    private static short paramC[];  //功能很多，因draw指令而异
    private static short paramD[];  //功能很多，因draw指令而异
    private static short posX[]; //x坐标
    private static short posY[]; //y坐标
    private static int textSize[];
    /**
     * Sort key. Its thousands part picks a bucket in flushDrawQueue, and the full value orders ops
     * inside that bucket.
     */
    static short layer[];   //图层
    private static int color[]; //ARGB   图片编号，图片组id
    private static byte modeFlags[];  //锚点对齐
    private static byte fillMode[];  //填充模式，图片时为翻转
    private static String text[];   //文字
    private static byte drawType[]; //渲染类型
    /**
     * Side tables (animation frames, rect tables, character grids) that ops refer to by position.
     * Those positions are valid only until flushDrawQueue empties the vector.
     */
    private static Vector dataArrays;
    private static int frameIndex[]; //图片时为透明度颜色
    private static float scaleX[];
    private static float scaleY[];
    /**
     * Held by reference as {degrees, pivotX, pivotY}, the argument order of Canvas.rotate. The
     * caller's array is read at flush time.
     */
    private static int rotateArgs[][]; //角度
    /**
     * Each entry is {skewX, skewY, anchor type} for applySkew, or null for no skew.
     */
    private static float skewArgs[][];
    /**
     * Pivot {x, y}. When it is present, drawBitmapPart scales the canvas around it instead of
     * resizing the destination rectangle.
     */
    private static int scaleCenter[][];
    /**
     * Key into xfermodes, or -1 for default blending.
     */
    private static int xfermodeKey[];
    private static RectF tmpRectF;
    private static Rect tmpRect;
    /**
     * Result buffers returned by decodePair, decodeOffsets, rectParams, vec3 and vec2. Each call
     * overwrites the previous result.
     */
    private static short pairBuf[];
    private static int digits[];
    private static int decodeBuf[];
    private static int scratchInts[];
    private static int rectBuf[];
    private static int vec3Buf[];
    private static int vec2Buf[];
    /**
     * Transfer modes stored by integer key. initXfermodes stores key 0.
     */
    private static HashMap xfermodes;
    static Random random;

    /**
     * Lower bounds of the nine layer buckets. A layer value goes to the highest bound it reaches.
     */
    static short layerThresholds[];
    /**
     * Per-bucket slot lists rebuilt on every flush. Each bucket holds at most 700 ops.
     */
    static short layerBuckets[][];
    static short layerCounts[];


    static {
        // Every per-op array has the same capacity of 800 slots, which matches the wrap point in
        // enqueue.
        pendingIds = new short[800];
        paramA = new short[800];
        paramB = new short[800];
        paramC = new short[800];
        paramD = new short[800];
        posX = new short[800];
        posY = new short[800];
        textSize = new int[800];
        layer = new short[800];
        color = new int[800];
        modeFlags = new byte[800];
        fillMode = new byte[800];
        text = new String[800];
        drawType = new byte[800];
        dataArrays = new Vector();
        frameIndex = new int[800];
        scaleX = new float[800];
        scaleY = new float[800];
        // Each enqueue replaces these inner arrays by reference with the caller's array or null,
        // so the rows allocated here only matter for slots that have never been written.
        rotateArgs = new int[800][3];
        skewArgs = new float[800][3];
        scaleCenter = new int[800][2];
        xfermodeKey = new int[800];
        tmpRectF = new RectF();
        tmpRect = new Rect();
        pairBuf = new short[2];
        digits = new int[10];
        random = new Random();
        // Layer 4990 lands in bucket 4 and layer 5000 in bucket 5, so a 5000 op always draws after
        // a 4990 op, whatever the enqueue order.
        layerThresholds = new short[]{
                0,
                1000,
                2000,
                3000,
                4000,
                5000,
                6000,
                7000,
                8000
        };
        layerBuckets = new short[9][700];
        layerCounts = new short[layerThresholds.length];
        decodeBuf = new int[4];
        scratchInts = new int[5];
        rectBuf = new int[4];
        vec3Buf = new int[3];
        vec2Buf = new int[2];
        xfermodes = new HashMap();
    }

    public Renderer() {
    }

    /**
     * 99 is the value flushDrawQueue tests in fillMode to choose FILL. -1 leads to STROKE.
     */
    private static byte flagFromBool(boolean flag) {
        return ((byte) (flag ? 99 : -1));
    }

    /**
     * Example: 1.5 gives 1.1, and 0.05 gives 0.1.
     */
    public static float clampScale(float scale) {
        return Math.min(Math.max(0.1F, scale), 1.1F);
    }

    /**
     * Moves cur one step toward target and snaps to target once the gap is below step, so it never
     * overshoots. Example: cur 0.5, target 1, step 0.2 gives 0.7; cur 0.95 gives 1.
     */
    public static float approachValue(float cur, float target, float step) {
        return (!(Math.abs(target - cur) < step) ? (cur + (cur < target ? step : -step)) : target);
    }

    /**
     * Returns a whole-degree bearing measured clockwise from screen-up, with y growing downward,
     * and uses the caller's hyp as the distance between the points. asin(|dx|/hyp) gives the angle
     * from the vertical, and quadrant() chooses how to fold it: up-right keeps it, up-left gives
     * 360-deg, down-left 180+deg, down-right 180-deg. Axis-aligned directions give 0, 90, 180 or
     * 270, and identical points give 0.
     */
    static int computeAngle(int x1, int y1, int x2, int y2, float hyp) {
        int angle = 0;
        int adj = Math.abs(x2 - x1);
        byte q = quadrant(x1, y1, x2, y2);
        // The conversion to degrees divides by 3.14. For (0,0) to (10,-10) with hyp 14.14, deg
        // comes out near 45.0 and the method returns 45.
        double deg = (180D * Math.asin(adj / hyp)) / 3.1400001049041748D;
        switch (q) {
            default:
                break;

            case 1:
                angle = (int) deg;
                break;

            case 2:
                angle = 360 - (int) deg;
                break;

            case 3:
                angle = 180 + (int) deg;
                break;

            case 4:
                angle = 180 - (int) deg;
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                angle = 90 * (q - 5);
                break;
        }
        return (angle);
    }

    /**
     * Given progress spread over consecutive segments, returns how far into segment index the
     * progress has reached, capped at that segment's length, or 0 if progress ends before the
     * segment starts. Example with {10,20,30} and param 25: index 1 gives min(15,20)=15, and index
     * 2 gives 0. An index past the end returns the last length.
     */
    public static int pickSegment(int index, int param, int segLens[]) {
        if (index < segLens.length) {
            for (int i = 0; i < index; i++) {
                param -= segLens[i];
                // Progress that ends exactly at a segment's start does not return here. It
                // continues, and min then yields 0 for that segment.
                if (param < 0)
                    return (0);
            }

            return (Math.min(param, segLens[index]));
        } else {
            return (segLens[segLens.length - 1]);
        }
    }

    /**
     * Returns which segment a progress value falls in. A value exactly on a boundary stays in the
     * earlier segment. Example with {10,20,30}: 25 gives 1, 10 gives 0, and anything above 60
     * gives 3, one past the last index.
     */
    public static int findSegmentIndex(int param, int segLens[]) {
        int index = 0;
        for (int i = 0; i < segLens.length; i++) {
            if (param > segLens[i]) {
                param -= segLens[i];
                index++;
            } else {
                return (index);
            }
        }

        return (index);
    }

    /**
     * Reads one field from a packed record of at least 7 bytes. cmd 0 is byte 0 unsigned, cmd 1 is
     * the low two bits of byte 1, cmd 2 is a sign-and-magnitude value in the upper six bits of
     * byte 1, and cmd 3 to 6 are four 10-bit sign-and-magnitude fields packed into bytes 2 to 6.
     */
    static int getMotionValue(byte record[], int cmd) {
        int result;
        switch (cmd) {
            case 0:
                result = unsignedByte(record[0]);
                break;

            case 1:
                result = record[1] & 3; //00000011
                break;

            case 2:
                // Example: byte 1 = 0x84 gives upperBits 0b100001. Bit 5 is the sign, so the result
                // is -1.
                byte upperBits = (byte) ((record[1] >> 2) & 63);//取出下标为1的字节的高6位
                result = upperBits & 31;
                if (((upperBits >> 5) & 1) == 1)
                    result = -(upperBits & 31);
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                // Bytes 2 to 6 form one 40-bit big-endian value. A long is needed because the top
                // byte sits above bit 31.
                long packed = (long) unsignedByte(record[2]) << 32
                        | (long) unsignedByte(record[3]) << 24
                        | (long) unsignedByte(record[4]) << 16
                        | (long) unsignedByte(record[5]) << 8
                        | unsignedByte(record[6]);
                // cmd 3 takes bits 30-39, cmd 4 bits 20-29, cmd 5 bits 10-19 and cmd 6 bits 0-9.
                // Example: a field of 0x205 has bit 9 set and magnitude 5, so the result is -5.
                int bits = (int) ((packed >> (30 - (cmd - 3) * 10)) & 1023);//取出10位数据，最高位为符号位
                if ((bits & 512) == 0)
                    result = bits & 511;
                else
                    result = -(bits & 511);
                break;

            default:
                System.out.println("getMotionValue error!");
                // Integer.MAX_VALUE marks an unknown cmd. Valid fields lie within -511..511, so
                // the marker cannot collide with a real value.
                result = 0x7fffffff;
                break;
        }
        return (result);
    }

    /**
     * Ids returned here index dataArrays and are stored in op params, so they stay valid only
     * until the next flush clears the vector.
     */
    private static int addDataArray(byte data[][]) {
        dataArrays.addElement(data);
        return (dataArrays.size() - 1);
    }

    /**
     * Accepts the group and slot separately. A missing slot in a loaded group triggers a one-image
     * load from the group's pak before it is returned; a tile group has no pak of its own, so its
     * missing slot stays null.
     */
    public static Bitmap getImage(int groupId, int imgId) {
        // Out-of-range groups return null rather than throwing.
        if (groupId < 0 || groupId >= bitmaps.length) {
            System.out.println((new StringBuilder()).append("Tools.getImage group value error!!! group = ").append(groupId).toString());
            return null;
        } else if (bitmaps[groupId] == null) {
            System.out.println((new StringBuilder()).append("Tools.getImage group is null error!!! group = ").append(imageGroupNames[groupId]).append(", index = ").append(imgId).toString());
            // preloadImages takes slot numbers as decimal strings, the same form as the pak entry
            // names, and it allocates the group row.
            String names[] = new String[1];
            names[0] = (new StringBuilder()).append("").append(imgId).toString();
            try {
                preloadImages(groupId, names);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            System.out.println((new StringBuilder()).append("Tools.getImage error!!! no image: ").append(imageGroupNames[groupId]).append(", ").append(imgId).toString());
            return (bitmaps[groupId][imgId]);
        }
        if (imgId < 0 || imgId >= bitmaps[groupId].length) {
            System.out.println((new StringBuilder()).append("Tools.getImage index value error!!! group = ").append(imageGroupNames[groupId]).append(", index = ").append(imgId).toString());
            return null;
        }
        // Tile groups are excluded here because their images only arrive through loadImageGroups.
        if (bitmaps[groupId][imgId] == null && groupId < tileGroupStart) {
            String names[] = new String[1];
            names[0] = (new StringBuilder()).append("").append(imgId).toString();
            try {
                preloadImages(groupId, names);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            System.out.println((new StringBuilder()).append("Tools.getImage error!!! no image: ").append(imageGroupNames[groupId]).append(", ").append(imgId).toString());
            return (bitmaps[groupId][imgId]);
        } else {
            return bitmaps[groupId][imgId];
        }
    }

    /**
     * The path is relative to the app's assets. The caller owns the returned stream and must close
     * it.
     */
    public static DataInputStream openAsset(String path) throws IOException {
        InputStream is = GameContext.appResources.getAssets().open(path);
        if (is == null)
            return null;
        else
            return new DataInputStream(is);
    }

    /**
     * Prints the names of loaded groups joined by '|'. Tile rows at index 29 and above have no
     * name in imageGroupNames and are skipped.
     */
    public static void logLoadedGroups() {
        String line = "imgGroup =";
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null || i >= imageGroupNames.length)
                continue;
            line = (new StringBuilder()).append(line).append("|").append(imageGroupNames[i]).toString();
        }

        System.out.println(line);
    }

    /**
     * Writes one op into the current slot and queues it. Coordinates and params are narrowed to
     * short and fill to byte, so values outside -32768..32767 wrap. rot is kept by reference and
     * read at flush, so the caller must not change it (for example by calling vec3 again) before
     * the frame is flushed. Skew, pivot and transfer mode are reset so nothing carries over from
     * the slot's previous use.
     */
    private static void enqueueDrawOp(
            byte dType,
            int x,
            int y,
            int param1,
            int param2,
            int param3,
            int param4,
            int lay,
            int col,
            byte mode,
            int fill,
            String txt,
            int size,
            int fIndex,
            float sclX,
            float sclY,
            int rot[]) {
        drawType[writeIndex] = dType;
        paramA[writeIndex] = (short) param1;
        paramB[writeIndex] = (short) param2;
        paramC[writeIndex] = (short) param3;
        paramD[writeIndex] = (short) param4;
        posX[writeIndex] = (short) x;
        posY[writeIndex] = (short) y;
        layer[writeIndex] = (short) lay;
        color[writeIndex] = col;
        modeFlags[writeIndex] = mode;
        fillMode[writeIndex] = (byte) fill;
        text[writeIndex] = txt;
        textSize[writeIndex] = size;
        frameIndex[writeIndex] = fIndex;
        scaleX[writeIndex] = sclX;
        scaleY[writeIndex] = sclY;
        rotateArgs[writeIndex] = rot;
        skewArgs[writeIndex] = null;
        scaleCenter[writeIndex] = null;
        xfermodeKey[writeIndex] = -1;
        enqueue();
    }

    /**
     * Same as enqueueDrawOp, but also sets skew, pivot and transfer-mode key. These arrays are
     * also stored by reference, so the same no-change rule applies until flush.
     */
    private static void enqueueDrawOpFull(
            byte dType,
            int x,
            int y,
            int param1,
            int param2,
            int param3,
            int param4,
            int lay,
            int col,
            byte mode,
            int fill,
            String txt,
            int size,
            int fIndex,
            float sclX,
            float sclY,
            int rot[],
            float skew[],
            int center[],
            int xferKey) {
        drawType[writeIndex] = dType;
        paramA[writeIndex] = (short) param1;
        paramB[writeIndex] = (short) param2;
        paramC[writeIndex] = (short) param3;
        paramD[writeIndex] = (short) param4;
        posX[writeIndex] = (short) x;
        posY[writeIndex] = (short) y;
        layer[writeIndex] = (short) lay;
        color[writeIndex] = col;
        modeFlags[writeIndex] = mode;
        fillMode[writeIndex] = (byte) fill;
        text[writeIndex] = txt;
        textSize[writeIndex] = size;
        frameIndex[writeIndex] = fIndex;
        scaleX[writeIndex] = sclX;
        scaleY[writeIndex] = sclY;
        rotateArgs[writeIndex] = rot;
        skewArgs[writeIndex] = skew;
        scaleCenter[writeIndex] = center;
        xfermodeKey[writeIndex] = xferKey;
        enqueue();
    }

    /**
     * Decodes every entry of a group pak into its row and allocates the row, sized by the highest
     * slot number, only when it is absent. Entries lie back to back and entryOffsets holds each
     * entry's end, so entry i spans from offset i-1 (or 0) to offset i. Example: offsets {100,
     * 250} give sizes 100 and 150.
     */
    public static synchronized void loadGroup(int group) throws IOException {
        DataInputStream dis = openAsset((new StringBuilder()).append("images/").append(imageGroupNames[group]).append(".pak").toString());
        try {
            PakReader.readIndex(dis);
            if (bitmaps[group] == null) {
                int capacity = PakReader.maxIndex(PakReader.entryNames);
                bitmaps[group] = new Bitmap[capacity];
            }
            for (int i = 0; i < PakReader.entryNames.length; i++) {
                int index = Integer.parseInt(PakReader.entryNames[i]);
                int imgSize = (i == 0 ? 0 : PakReader.entryOffsets[i - 1]);
                imgSize = PakReader.entryOffsets[i] - imgSize;
                // Slots already loaded are skipped by byte count so the stream stays aligned with
                // the next entry.
                if (bitmaps[group][index] != null) {
                    dis.skipBytes(imgSize);
                } else {
                    byte data[] = new byte[imgSize];
                    dis.readFully(data);
                    Bitmap img = BitmapFactory.decodeByteArray(data, 0, imgSize);
                    bitmaps[group][index] = img;
                }
            }

            dis.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            dis.close();
        }
    }

    /**
     * Draws combined image 8819 (group 11, slot 19 after the /800 and %800 split) bottom-centred
     * at (x, 320) on layer 5000. Mode 5 makes isVisible return true, so the op is always queued
     * once the image exists.
     */
    public static void drawBackdrop(int x, float sclX, float sclY) {
        Bitmap img = getImageByIndex(8819);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(x, 320, w, h, (byte) 5))
            enqueueDrawOp((byte) 5, x, 320, 0, 0, w, h, 5000, 8819, (byte) 5, 0, null, 0, 0, sclX, sclY, null);
    }

    /**
     * Queues a filled circle centred at (x, y). The op stores the top-left of the bounding box,
     * and the flush adds the radius back when it calls drawCircle. The color's alpha is 0x20.
     */
    public static void drawCircleOp(int x, int y, int radius) {
        enqueueDrawOp(
                (byte) 13, x - radius, y - radius, 0, 0, radius, radius, 4001, 0x20000000, (byte) 0, flagFromBool(true), null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Adding 4800 selects group 6 in the combined index, so index must be below 800.
     */
    public static void drawImageAt(int index, int x, int y, byte flag, int layer) {
        index += 4800;
        Bitmap img = getImageByIndex(index);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(x, y, w, h, flag))
            enqueueDrawOp((byte) 5, x, y, 0, 0, w, h, layer, index, flag, 0, null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Always centred on x 240 and drawn on layer 5000. alphaColor goes into the frameIndex slot,
     * which drawBitmapPart reads as its alpha source.
     */
    public static void drawRotatedImage(
            int group, int index,
            int y, byte flags, int alphaColor,
            float sclX, float sclY, int rot[], int center[]) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(240, y, w, h, flags))
            enqueueDrawOpFull((byte) 5, 240, y, 0, 0, w, h, 5000, imgIndex, flags, 0, null, 0, alphaColor, sclX, sclY, rot, null, center, -1);
    }

    /**
     * Cuts a 40x40 cell at srcX from combined image 8 (group 0, slot 8) and centres it at (x, y).
     */
    public static void drawIconSlot(int x, int y, int srcX, float sclX, float sclY) {
        if (isVisible(x, y, 40, 40, (byte) 4))
            enqueueDrawOp((byte) 5, x, y, srcX, 0, 40, 40, 999, 8, (byte) 4, 0, null, 0, 0, sclX, sclY, null);
    }

    /**
     * Queues a full 360-degree arc in stroke style (flagFromBool(false)) with color -1, which is
     * 0xFFFFFFFF. Mode 0 leaves the box anchored at its top-left.
     */
    public static void drawOval(int x, int y, int w, int h) {
        if (isVisible(x, y, w, h, (byte) 0))
            enqueueDrawOp((byte) 2, x, y, 0, 360, w, h, 4001, -1, (byte) 0, flagFromBool(false), null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Queues a whole image. flip travels in the fill slot, which drawBitmapPart reads as 1
     * horizontal, 2 vertical and 3 both.
     */
    public static void drawImageFrame(int group, int index, int x, int y, byte drawMode, byte flip, int lay) {

        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(x, y, w, h, drawMode))
            enqueueDrawOp((byte) 5, x, y, 0, 0, w, h, lay, imgIndex, drawMode, flip, null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Type 1 is an axis-aligned rect. In the flush, mode 2 moves it up by its height, so y then
     * names the bottom edge.
     */
    public static void drawRectFill(int x, int y, int w, int h, byte drawMode, int color, int layer) {
        if (isVisible(x, y, w, h, drawMode))
            enqueueDrawOp((byte) 1, x, y, 0, 0, w, h, layer, color, drawMode, flagFromBool(true), null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Draws num with the glyph strip at combined index 2: spacing -1, so neighbouring glyphs
     * overlap by one pixel, and 10 glyphs per strip. Mode 3 centres the digits on x.
     */
    public static void drawNumber(int num, int x, int y, int alphaColor, int layer) {
        enqueueDrawOp((byte) 6, x, y, 2, 0, -1, 10, layer, num, (byte) 3, 0, null, 0, alphaColor, 0.0F, 0.0F, null);
    }

    public static void drawImageSlice(
            int group, int index,
            int x, int y, int alphaColor,
            byte mode, byte fill, int lay) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(x, y, w, h, mode))
            enqueueDrawOp((byte) 5, x, y, 0, 0, w, h, lay, imgIndex, mode, fill, null, 0, alphaColor, 0.0F, 0.0F, null);
    }

    /**
     * group is stored as the combined image index itself, and width lands in paramC, which the
     * flush uses as extra spacing between glyphs. align chooses left, centred or right layout.
     */
    public static void drawNumberAligned(int value, int group, int x, int y, int width, byte align, int layer) {
        enqueueDrawOp((byte) 6, x, y, group + 0, 0, width, 10, layer, value, align, 0, null, 0, 0, 0.0F, 0.0F, null);
    }


    /**
     * Type 15 takes the same path as type 5 in the flush. Scale and rotation travel with the op.
     */
    public static void drawImageTransformed(
            int group, int index,
            int x, int y, int alphaColor,
            float scaleX, float scaleY,
            byte flag, byte flip, int lay, int rotation[]) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(x, y, w, h, flag)) {
            enqueueDrawOp((byte) 15, x, y, 0, 0, w, h, lay, imgIndex, flag, flip, null, 0, alphaColor, scaleX, scaleY, rotation);
        }
    }

    /**
     * skewInfo is {skewX, skewY, anchor type}. drawBitmapPart applies it after rotation.
     */
    public static void drawImageSkewed(
                                       int group, int index,
                                       int x, int y, int alphaColor,
                                       float scaleX, float scaleY,
                                       byte flag, byte flip, int lay, int rotation[], float skewInfo[]) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(x, y, w, h, flag)) {
            enqueueDrawOpFull((byte) 15, x, y, 0, 0, w, h, lay, imgIndex, flag, flip, null, 0, alphaColor, scaleX, scaleY, rotation, skewInfo, null, -1);
        }
    }

    /**
     * With a pivot, drawBitmapPart scales the canvas around that point instead of shrinking the
     * destination, so the image grows or shrinks about the pivot.
     */
    public static void drawImageScaledPivot( // zoom
                                             int group, int index,
                                             int x, int y, int alphaColor,
                                             float scaleX, float scaleY,
                                             byte flag, byte flip, int lay, int rotation[], int pivot[]) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        if (isVisible(x, y, w, h, flag))
            enqueueDrawOpFull((byte) 15, x, y, 0, 0, w, h, lay, imgIndex, flag, flip, null, 0, alphaColor, scaleX, scaleY, rotation, null, pivot, -1);
    }

    /**
     * Draws value with a digit strip at group/index, using spacing 0 and 10 glyphs per strip.
     */
    public static void drawSpriteRotated( //sprite 自定义字体
                                          int value,
                                          int group, int index,
                                          int x, int y,
                                          float scaleX, float scaleY,
                                          byte align, int lay, int rotation[]) {
        int imgIndex = group * 800 + index;
        enqueueDrawOp((byte) 6, x, y, imgIndex, 0, 0, 10, lay, value, align, 0, null, 0, 0, scaleX, scaleY, rotation);
    }

    /**
     * With frameData null the whole image is drawn. Otherwise decodeOffsets turns frameData into a
     * source rect {x, y, w, h} from either 4 one-byte or 8 two-byte values.
     */
    public static void drawPackedImage(
            int group,
            int spriteIndex,
            int x, int y, int alphaColor,
            float scaleX, float scaleY,
            byte frameData[], byte modeId,
            byte flip, int layerId, int rotation[]) {
        int index = group * 800 + spriteIndex;
        if (frameData == null)
            Renderer.drawImageTransformed(group, spriteIndex, x, y, alphaColor, scaleX, scaleY, modeId, flip, layerId, rotation);
        else {
            int vals[] = decodeOffsets(frameData); //解出源矩形 x, y, w, h
            // The values are copied out at once because the next decode overwrites decodeBuf.
            int offsetX = vals[0];
            int offsetY = vals[1];
            int w = vals[2];
            int h = vals[3];
            if (isVisible(x, y, w, h, modeId))
                enqueueDrawOp((byte) 15, x, y, offsetX, offsetY, w, h, layerId, index, modeId, flip, null, 0, alphaColor, scaleX, scaleY, rotation);
        }
    }

    /**
     * Type 11 draws a filled Rect. Without rotation or skew it takes the flush's fast path and
     * never saves or restores the canvas.
     */
    public static void drawFilledRect(  //填充矩形
                                        int x, int y,
                                        int w, int h,
                                        int color, int layer) {
        if (isVisible(x, y, w, h, (byte) 0))
            enqueueDrawOp((byte) 11, x, y, 0, 0, w, h, layer, color, (byte) 0, flagFromBool(true), null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Passes no rotation, so only skewInfo transforms each glyph. glyphCount goes to paramD and
     * spacing is 0.
     */
    public static void drawNumberRotated(
            int value, int group, int index, int x, int y,
            int glyphCount, int alphaColor, float scaleX, float scaleY,
            byte align, int layer, float skewInfo[]) {
        enqueueDrawOpFull((byte) 6, x, y, group * 800 + index, 0, 0, glyphCount, layer, value, align, 0, null, 0, alphaColor, scaleX, scaleY, null, skewInfo, null, -1);
    }

    /**
     * Same as drawNumberRotated, but with explicit spacing and a scale pivot in place of skew.
     */
    public static void drawNumber(
            int value, int group, int index,
            int x, int y, int glyphCount, int spacing, int alphaColor,
            float scaleX, float scaleY,
            byte align, int layer, int pivot[]) {
        enqueueDrawOpFull((byte) 6, x, y, group * 800 + index, 0, spacing, glyphCount, layer, value, align, 0, null, 0, alphaColor, scaleX, scaleY, null, null, pivot, -1);
    }


    /**
     * Edges that only touch do not count: (0,0,10,10) and (10,0,10,10) give false.
     */
    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw
               && bx < ax + aw
               && ay < by + bh
               && by < ay + ah;  //判断两个矩形是否重叠
    }

    /**
     * Does not look up the image, so it queues even when the image is missing. drawBitmapPart then
     * draws nothing when getImageByIndex returns null.
     */
    public static void drawGridCell(
            int group, int index,
            int x, int y, int srcX,
            int srcY, int w, int h, byte mode, byte flip, int lay) {
        int imgIndex = group * 800 + index;
        if (isVisible(x, y, w, h, mode))
            enqueueDrawOp((byte) 5, x, y, srcX, srcY, w, h, lay, imgIndex, mode, flip, null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Treats the image as cols x rows equal cells and draws cell (col, row). Example: width 100
     * and cols 3 give 33-pixel cells, so col 2 starts at x 66 and the last pixel column is never
     * drawn.
     */
    public static void drawImageGrid(
            int group, int index,
            int x, int y, int cols, int rows,
            int col, int row, byte mode, int lay) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        int srcx = (w / cols) * col;
        int srcy = (h / rows) * row;
        if (isVisible(x, y, w / cols, h / rows, mode))
            enqueueDrawOp((byte) 5, x, y, srcx, srcy, w / cols, h / rows, lay, imgIndex, mode, 0, null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Same cell split as drawImageGrid, plus scale, flip and rotation.
     */
    public static void drawGridFrame(
            int group, int index,
            int x, int y,
            int cols, int rows, int col,
            int row, float sclX, float sclY,
            byte mode, byte flip, int lay,
            int rotate[]) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        int srcx = (w / cols) * col;
        int srcy = (h / rows) * row;
        if (isVisible(x, y, w / cols, h / rows, mode))
            enqueueDrawOp((byte) 15, x, y, srcx, srcy, w / cols, h / rows, lay, imgIndex, mode, flip, null, 0, 0, sclX, sclY, rotate);
    }

    /**
     * Cell variant with skew and a scale pivot but no rotation.
     */
    public static void drawImageGridSkewed(
            int group, int index,
            int x, int y, int cols, int rows,
            int col, int row, int alphaColor, float sclX, float sclY,
            byte mode, byte flip, int lay,
            float skewInfo[], int pivot[]) {
        int imgIndex = group * 800 + index;
        Bitmap img = getImageByIndex(imgIndex);
        if (img == null)
            return;
        int w = img.getWidth();
        int h = img.getHeight();
        int srcx = (w / cols) * col;
        int srcy = (h / rows) * row;
        if (isVisible(x, y, w / cols, h / rows, mode))
            enqueueDrawOpFull((byte) 15, x, y, srcx, srcy, w / cols, h / rows, lay, imgIndex, mode, flip, null, 0, alphaColor, sclX, sclY, null, skewInfo, pivot, -1);
    }

    /**
     * param is {srcX, srcY, w, h}, for example the buffer from rectParams. Its values are copied
     * into the op at once, so the buffer may change afterward.
     */
    public static void drawImageFromRect( //按给定的源矩形画图片
                                          int group, int index,
                                          int x, int y,
                                          int param[], byte align, int lay, float scaleX, float scaleY, int rotation[]) {
        int imgIndex = group * 800 + index;
        int srcx = param[0];
        int srcy = param[1];
        int w = param[2];
        int h = param[3];
        if (isVisible(x, y, w, h, align)) {
            enqueueDrawOp((byte) 15, x, y, srcx, srcy, w, h, lay, imgIndex, align, 0, null, 0, 0, scaleX, scaleY, rotation);
        }
    }

    /**
     * Uses combined index 22400 + index (group 28) on layer 1500. blend is a key into xfermodes: 0
     * applies the mode set by initXfermodes, and -1 leaves normal blending.
     */
    public static void drawImageClipped(  //对某些图片的一个切片
                                          int index, int x, int y,
                                          int rect[], byte mode, float scaleX, float scaleY, int rotation[], int blend) {
        int imgIndex = 22400 + index;
        int srcx = rect[0];
        int srcy = rect[1];
        int w = rect[2];
        int h = rect[3];
        if (isVisible(x, y, w, h, mode))
            enqueueDrawOpFull((byte) 15, x, y, srcx, srcy, w, h, 1500, imgIndex, mode, 0, null, 0, 0, scaleX, scaleY, rotation, null, null, blend);
    }

    /**
     * The part and rect tables are registered for this frame only. The same scale is passed as
     * both scale factors.
     */
    public static void drawAnimation(
            int group, int index, byte parts[][],
            byte rects[][], int x, int y,
            int frame, boolean flip, byte mode, int lay,
            int alphaColor, float scale, int rot[], int pivot[]) {
        // frame goes into paramC. The flush checks it against the frame table and logs instead of
        // drawing when it is out of range.
        int imgIndex = group * 800 + index;
        int partsId = addDataArray(parts);
        int rectsId = addDataArray(rects);
        enqueueDrawOpFull((byte) 8, x, y, partsId, rectsId, frame, 0, lay, imgIndex, mode, flip ? 1 : 0, null, 0, alphaColor, scale, scale, rot, null, pivot, -1);
    }

    /**
     * Draws the source rect (srcX, srcY, sx, sy) of a combined-index image at (x, y) after
     * anchoring it by mode. Alpha, pivot scale, rotation, skew and flip are applied in that order.
     * A non-positive size or a negative source origin draws nothing, and a source rect that runs
     * off the image is clipped to the image edge.
     */
    public static void drawBitmapPart(Canvas canvas,
                                      int index, int x, int y, int srcX,
                                      int srcY, int sx, int sy, byte mode,
                                      int flip, int alphaColor, float sclX, float sclY,
                                      int rot[], float skew[], int pivot[], int xfermode) {

        // Reset comes first so alpha and transfer mode from the previous call do not carry over.
        // The transfer mode is set before the image check.
        paint.reset();
        if (xfermode >= 0)
            paint.setXfermode((Xfermode) xfermodes.get(xfermode));
        Bitmap img = getImageByIndex(index);
        if (img == null)
            return;
        if (!(sx <= 0 || sy <= 0 || srcX < 0 || srcY < 0)) {
            if (srcX + sx > img.getWidth()) {
                sx = img.getWidth() - srcX;
            }
            if (srcY + sy > img.getHeight()) {
                sy = img.getHeight() - srcY;
            }
            srcRect.set(srcX, srcY, srcX + sx, srcY + sy);
            int imgW;
            int imgH;
            // Without a pivot, scale is built into the destination size, and both factors must be
            // nonzero because 0 means unscaled. Example: a 40x40 source at scale 0.5 becomes
            // 20x20.
            if (sclX != 0.0F && sclY != 0.0F && pivot == null) {
                imgW = (int) (img.getWidth() * sclX);
                imgH = (int) (img.getHeight() * sclY);
                sx = (int) (sx * sclX);
                sy = (int) (sy * sclY);
            } else {
                imgW = img.getWidth();
                imgH = img.getHeight();
            }

            // mode is an anchor: 0 top-left, 1 left-middle, 2 left-bottom, 3 top-centre, 4 centre,
            // 5 bottom-centre, 6 top-right, 7 right-middle, 8 right-bottom, and 9 the same as 2.
            // Example: mode 4 with a 40x20 destination moves (100, 50) to (80, 40).
            switch (mode) {
                default:
                    break;

                case 1:
                    y -= sy == 0 ? imgH / 2 : sy / 2;
                    break;

                case 2:
                    y -= sy == 0 ? imgH : sy;
                    break;

                case 3:
                    x -= sx == 0 ? imgW / 2 : sx / 2;
                    break;

                case 4:
                    // sx or sy can reach 0 here when scaling rounds a small source down. In that
                    // case the scaled full-image size is used for that axis instead.
                    if (sx == 0 || sy == 0) {
                        if (sx == 0 && sy != 0) {
                            x -= imgW / 2;
                            y -= sy / 2;
                        } else if (sx != 0 && sy == 0) {
                            x -= sx / 2;
                            y -= imgH / 2;
                        } else if (sx == 0 && sy == 0) {
                            x -= imgW / 2;
                            y -= imgH / 2;
                        }
                    } else {
                        x -= sx / 2;
                        y -= sy / 2;
                    }
                    break;

                case 5:
                    if (sx == 0 || sy == 0) {
                        if (sx == 0 && sy != 0) {
                            x -= imgW / 2;
                            y -= sy;
                        } else if (sx != 0 && sy == 0) {
                            x -= sx / 2;
                            y -= imgH;
                        } else if (sx == 0 && sy == 0) {
                            x -= imgW / 2;
                            y -= imgH;
                        }
                    } else {
                        x -= sx / 2;
                        y -= sy;
                    }
                    break;

                case 6:
                    x -= sx == 0 ? imgW : sx;
                    break;

                case 7:
                    if (sx == 0 || sy == 0) {
                        if (sx == 0 && sy != 0) {
                            x -= imgW;
                            y -= sy / 2;
                        } else if (sx != 0 && sy == 0) {
                            x -= sx;
                            y -= imgH / 2;
                        } else if (sx == 0 && sy == 0) {
                            x -= imgW;
                            y -= imgH / 2;
                        }
                    } else {
                        x -= sx;
                        y -= sy / 2;
                    }
                    break;

                case 8:
                    if (sx == 0 || sy == 0) {
                        if (sx == 0 && sy != 0) {
                            x -= imgW;
                            y -= sy;
                        } else if (sx != 0 && sy == 0) {
                            x -= sx;
                            y -= imgH;
                        } else if (sx == 0 && sy == 0) {
                            x -= imgW;
                            y -= imgH;
                        }
                    } else {
                        x -= sx;
                        y -= sy;
                    }
                    break;

                case 9:
                    y -= sy == 0 ? imgH : sy;
                    break;
            }
            int dx = x;
            int dy = y;
            dstRect.set(dx, dy, dx + sx, dy + sy);
            // Alpha is read from the hex digits above the low six. Example: 0x80ff0000 gives 0x80
            // = 128, and 0x01000000 gives 1. A value with no alpha byte keeps 255 and logs, and 0
            // leaves the paint fully opaque.
            if (alphaColor != 0) {
                String hexColor = Integer.toHexString(alphaColor);
                int alpha = 255;
                if (hexColor.length() > 6)
                    alpha = Integer.parseInt(hexColor.substring(0, hexColor.length() - 6), 16);
                else {
                    System.out.println((new StringBuilder()).append("Tools.getAlphaValue error!!! color = ").append(hexColor).toString());
                }
                paint.setAlpha(alpha);
            }
            // The canvas is saved only when a transform is needed and is restored right after the
            // draw, so transforms never reach later ops.
            if (flip != 0 || rot != null || skew != null || pivot != null) {
                canvas.save();
                if (sclX > 0.0F && sclY > 0.0F && pivot != null)
                    canvas.scale(sclX, sclY, pivot[0], pivot[1]);
                if (rot != null)
                    canvas.rotate(rot[0], rot[1], rot[2]);
                if (skew != null)
                    applySkew(canvas, skew, dx, dy, sx, sy);
                switch (flip) {
                    default:
                        break;

                    // Mirroring about (dx, dy) puts the image to the left of dx. Translating by
                    // -sx moves it back into the same box.
                    case 1:
                        canvas.scale(-1F, 1.0F, dx, dy);
                        canvas.translate(-sx, 0.0F);
                        break;

                    case 2:
                        canvas.scale(1.0F, -1F, dx, dy);
                        canvas.translate(0.0F, -sy);
                        break;

                    case 3:
                        canvas.scale(-1F, -1F, dx, dy);
                        canvas.translate(-sx, -sy);
                        break;
                }
                canvas.drawBitmap(img, srcRect, dstRect, paint);
                canvas.restore();
            } else {
                canvas.drawBitmap(img, srcRect, dstRect, paint);
            }
        }
    }


    /**
     * Each frame row starts with 4 header bytes (width and height, which the flush reads with
     * decodePair), followed by 5-byte part records: rect index into rects, x offset, y offset, x
     * offset used when mirrored, and flip code. Each part is drawn anchored at its top-left,
     * relative to (x, y).
     */
    private static void drawFrameParts(
            Canvas canvas,
            int imgIndex, byte frames[][],
            byte rects[][], int x, int y,
            int frame, boolean mirrored, int alphaColor, int rot[],
            float sclX, float sclY, int pivot[]) {
        byte data[];
        data = frames[frame];
        int val = 0;
        for (int i = 4; i < data.length; i += 5) {
            if (mirrored)
                val = unsignedByte(data[i + 3]);
            else
                val = unsignedByte(data[i + 1]);
            int offsetX = val + x;
            val = unsignedByte(data[i + 2]);
            int offsetY = val + y;
            int region[] = decodeOffsets(rects[unsignedByte(data[i])]);
            int srcx = region[0];
            int srcy = region[1];
            int w = region[2];
            int h = region[3];
            // Mirroring XORs bit 0 of the part's flip code, turning 0 into 1 and 2 into 3.
            // Horizontal flips toggle while vertical flips stay.
            drawBitmapPart(canvas, imgIndex, offsetX, offsetY, srcx, srcy, w, h, (byte) 0, mirrored ? data[i + 4] ^ 1 : data[i + 4], alphaColor, sclX, sclY, rot, null, pivot, -1);
        }

    }


    /**
     * Draws this frame's ops onto canvas and empties the queue. The paint parameter hides the
     * static field here, so shapes and text use the caller's Paint while drawBitmapPart keeps the
     * static one. It must run once per frame after all enqueue calls; until it runs, pendingCount
     * keeps growing.
     */
    static void flushDrawQueue(Canvas canvas, Paint paint) {
        // Buckets are scanned from the top, so each op lands in the highest bucket whose threshold
        // it reaches. Example: layer 4990 goes to bucket 4. A negative layer reaches no threshold
        // and is not drawn.
        for (int j = 0; j < pendingCount; j++) {
            for (int i = layerThresholds.length - 1; i >= 0; i--) {
                if (layer[pendingIds[j]] >= layerThresholds[i]) {
                    layerBuckets[i][layerCounts[i]] = pendingIds[j];
                    layerCounts[i]++;
                    break;
                }
            }
        }
        // 每个图层桶内按 layer 值插入排序
        for (int j = 0; j < layerBuckets.length; j++) {
            short bucketElements[] = layerBuckets[j];
            short elemCount = layerCounts[j];
            // An element moves only on a strict less-than, so ops with equal layers keep their
            // enqueue order. Clip start and end ops depend on this.
            for (int i = 1; i < elemCount; i++) {
                if (layer[bucketElements[i]] < layer[bucketElements[i - 1]]) {
                    short tmp = bucketElements[i];
                    int k = i - 1;
                    do {
                        bucketElements[k + 1] = bucketElements[k];
                        k--;
                    }
                    while (k >= 0 && layer[tmp] < layer[bucketElements[k]]);
                    bucketElements[k + 1] = tmp;
                }
            }
        }

        // Positions are stored in world space. The camera offset (Layout.offsetX,
        // Layout.offsetY) is subtracted only here, at draw time.
        for (int j = 0; j < layerBuckets.length; j++) {
            for (int i = 0; i < layerCounts[j]; i++) {
                int id = layerBuckets[j][i];
                int posx = posX[id] - Layout.offsetX;
                int posy = posY[id] - Layout.offsetY;
                switch (drawType[id]) {
                    // Rounded rect: paramA and paramB are the corner radii.
                    case 0: {
                        short cornerX = paramA[id];
                        short cornerY = paramB[id];
                        short width = paramC[id];
                        short height = paramD[id];

                        if (modeFlags[id] == 2) {
                            posy -= height;
                        }
                        paint.setColor(color[id]);
                        tmpRectF.set(posx, posy, posx + width, posy + height);

                        if (fillMode[id] == 99) {
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawRoundRect(tmpRectF, cornerX, cornerY, paint);
                            break;
                        } else {
                            paint.setStyle(Paint.Style.STROKE);
                            canvas.drawRoundRect(tmpRectF, cornerX, cornerY, paint);
                            break;
                        }
                    }

                    case 1: {
                        short width = paramC[id];
                        short height = paramD[id];
                        if (modeFlags[id] == 2) {
                            posy -= height;
                        }
                        paint.setColor(color[id]);
                        if (fillMode[id] == 99) {
                            paint.setStyle(Paint.Style.FILL);

                        } else {
                            paint.setStyle(Paint.Style.STROKE);
                        }
                        canvas.drawRect(posx, posy, width + posx, posy + height, paint);
                        break;
                    }

                    // Arc: paramA is the start angle and paramB the sweep. Any nonzero mode shifts
                    // it up by its height.
                    case 2: {
                        short startAngle = paramA[id];
                        short sweepAngle = paramB[id];
                        short width = paramC[id];
                        short height = paramD[id];
                        if (modeFlags[id] != 0) {
                            posy -= height;
                        }
                        paint.setColor(color[id]);
                        tmpRectF.set(posx, posy, posx + width, posy + height);
                        if (fillMode[id] == 99) {
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawArc(tmpRectF, startAngle, sweepAngle, true, paint);
                            break;
                        } else {
                            paint.setStyle(Paint.Style.STROKE);
                            canvas.drawArc(tmpRectF, startAngle, sweepAngle, true, paint);
                            break;
                        }
                    }

                    case 4:
                        drawColorString(canvas, text[id], posx, posy, modeFlags[id], color[id], paint, textSize[id]);
                        // The string reference is dropped after drawing so the slot does not hold
                        // it until the slot is reused.
                        text[id] = null;
                        break;

                    case 5:
                    case 15:
                        drawBitmapPart(canvas, color[id], posx, posy, paramA[id], paramB[id], paramC[id], paramD[id],
                                modeFlags[id], fillMode[id], frameIndex[id], scaleX[id], scaleY[id], rotateArgs[id], skewArgs[id], scaleCenter[id], xfermodeKey[id]);
                        break;

                    // Digits are taken least significant first into digits, which fits the up to
                    // 10 digits of a non-negative int. Example: 305 gives {5,0,3} and idx 3.
                    case 6: {
                        int drawNum = color[id];
                        short imgIndex = paramA[id];
                        short spacing = paramC[id];
                        short glyphCount = paramD[id];
                        byte type = modeFlags[id];
                        int alphaColor = frameIndex[id];
                        float sclX = scaleX[id];
                        float sclY = scaleY[id];
                        int rot[] = rotateArgs[id];
                        float skew[] = skewArgs[id];
                        int pivot[] = scaleCenter[id];
                        Bitmap img = getImageByIndex(imgIndex);
                        if (img == null)
                            break;
                        int idx = 0;
                        do {
                            digits[idx] = drawNum % 10;
                            drawNum /= 10;
                            idx++;
                        } while (drawNum > 0);

                        // The glyph image is a horizontal strip of glyphCount equal cells, and
                        // digit d uses the cell that starts at d*digitWidth.
                        int digitWidth = img.getWidth() / glyphCount;
                        int digitHeight = img.getHeight();

                        switch (type) {
                            case 0:
                            case 1:
                            case 2:
                                // Left layout draws from the most significant digit and steps
                                // right by digitWidth plus spacing.
                                for (int k = idx - 1; k >= 0; k--) {
                                    drawBitmapPart(canvas, imgIndex, posx, posy, digits[k] * digitWidth, 0, digitWidth, digitHeight, type, 0, alphaColor, sclX, sclY, rot, skew, pivot, -1);
                                    posx += spacing + digitWidth;
                                }
                                break;

                            case 3:
                            case 4:
                            case 5:
                                // Centred layout starts half the span to the left. Example:
                                // digitWidth 10, spacing 2 and three digits start 12 pixels left
                                // of posx. Each glyph is then also anchored by its own mode.
                                int tmpx = posx - ((digitWidth + spacing) * (idx - 1)) / 2;

                                for (int k = idx - 1; k >= 0; k--) {
                                    drawBitmapPart(canvas, imgIndex, tmpx, posy, digits[k] * digitWidth, 0, digitWidth, digitHeight, type, 0, alphaColor, sclX, sclY, rot, skew, pivot, -1);
                                    tmpx += spacing + digitWidth;
                                }
                                break;

                            case 6:
                            case 7:
                            case 8:
                                // Right layout draws the least significant digit at posx first and
                                // steps left.
                                for (int k = 0; k <= idx - 1; k++) {
                                    drawBitmapPart(canvas, imgIndex, posx, posy, digits[k] * digitWidth, 0, digitWidth, digitHeight, type, 0, alphaColor, sclX, sclY, rot, skew, pivot, -1);
                                    posx -= spacing + digitWidth;
                                }

                                break;

                            default:
                                break;
                        }
                        break;
                    }

                    // frames and rects come from dataArrays through the ids that drawAnimation
                    // registered. The frame's header pair gives the box size used for the anchor.
                    case 8: {
                        byte frames[][] = (byte[][]) dataArrays.elementAt(paramA[id]);
                        byte rects[][] = (byte[][]) dataArrays.elementAt(paramB[id]);
                        short frame = paramC[id];
                        if (!(frame < 0 || frame >= frames.length)) {
                            boolean flip = fillMode[id] == 1;
                            short sizes[] = decodePair(frames[frame]);
                            int offX = 0;
                            int offY = 0;
                            // Mode chooses which point of the frame box sits at (posx, posy).
                            // Example: mode 5 with a 60x80 frame draws from (posx-30, posy-80).
                            switch (modeFlags[id]) {
                                case 0:
                                default:
                                    offX = 0;
                                    offY = 0;
                                    break;

                                case 1:
                                    offX = 0;
                                    offY = sizes[1] / 2;
                                    break;

                                case 2:
                                    offX = 0;
                                    offY = sizes[1];
                                    break;

                                case 7:
                                    offX = sizes[0];
                                    offY = sizes[1] / 2;
                                    break;

                                case 8:
                                    offX = sizes[0];
                                    offY = sizes[1];
                                    break;

                                case 6:
                                    offX = sizes[0];
                                    offY = 0;
                                    break;

                                case 5:
                                    offX = sizes[0] / 2;
                                    offY = sizes[1];
                                    break;
                            }
                            drawFrameParts(canvas, color[id], frames, rects, posx - offX, posy - offY, frame, flip, frameIndex[id], rotateArgs[id], scaleX[id], scaleY[id], scaleCenter[id]);
                            // The alpha stored in frameIndex is cleared once it has been used.
                            frameIndex[id] = 0;
                            break;
                        }
                        Log.v("drawMe error", (new StringBuilder()).append("gruop = ").append(color[id] / 800).append(", imgIndex = ").append(color[id] % 800).append(", frameindex = ").append(frame).toString());
                        break;
                    }

                    case 9: {
                        // Rebuilds the shadow ARGB from the two shorts. Masking paramB stops its
                        // sign bit from overwriting the upper half. Example: 0xFF102030 was stored
                        // as 0xFF10 and 0x2030 and comes back whole.
                        int shadowColor = (paramA[id] << 16) | (paramB[id] & 0xFFFF);
                        int shadowOffset = 2;
                        int textOffY = modeFlags[id] != 4 ? 0 : GameContext.lineHeight / 2;
                        // Three shadow copies, at +2 right, +2 right and down, and +2 down, sit
                        // under the main text drawn last, which gives a shadow toward the lower
                        // right. Mode 4 also moves all four down by half a line.
                        drawColorString(canvas, text[id], posx + shadowOffset, posy + textOffY, modeFlags[id], shadowColor, paint, textSize[id]);
                        drawColorString(canvas, text[id], posx + shadowOffset, posy + textOffY + shadowOffset, modeFlags[id], shadowColor, paint, textSize[id]);
                        drawColorString(canvas, text[id], posx, posy + textOffY + shadowOffset, modeFlags[id], shadowColor, paint, textSize[id]);
                        drawColorString(canvas, text[id], posx, posy + textOffY, modeFlags[id], color[id], paint, textSize[id]);
                        text[id] = null;
                        break;
                    }

                    // charRows[0] holds the characters and charRows[1] a parallel row of color
                    // codes. With wrapIndex -1, a backslash starts a new line and is not drawn.
                    // Otherwise characters flow into wrapIndex columns per row.
                    case 10: {
                        char charRows[][] = (char[][]) dataArrays.elementAt(color[id]);
                        byte align = modeFlags[id];
                        int size = textSize[id];
                        short width = paramC[id];
                        short height = paramD[id];
                        short start = paramA[id];
                        short end = paramB[id];
                        byte wrapIndex = fillMode[id];
                        // wrapWidth is the width of one full row less the gap between the cell
                        // width and the line height. Example: 20 chars, 5 columns, cell 24 and
                        // line height 20 give 5*24-4 = 116, and centred mode 3 shifts x left by
                        // 58.
                        int wrapWidth = Math.min(charRows[0].length, wrapIndex) * width - (width - GameContext.lineHeight);
                        int lineNo = 0;
                        int colNo = 0;
                        paint.setTextSize(size);
                        switch (align) {
                            default:
                                break;

                            case 3:
                                posx -= wrapWidth / 2;
                                posy += size / 2;
                                break;
                        }
                        for (int k = start; k < end; k++) {
                            int charColor;
                            // Each color-code letter in charRows[1] maps to a fixed ARGB value.
                            // Unknown letters use the default value.
                            switch (charRows[1][k]) {
                                default:
                                    charColor = 0xff6dfffc;
                                    break;

                                case 'Y':
                                    charColor = 0xfff6e09d;
                                    break;

                                case 'C':
                                    charColor = 0xffff6f18;
                                    break;

                                case 'B':
                                    charColor = 0xffff0000;
                                    break;

                                case 'W':
                                    charColor = 0xffe6e8fa;
                                    break;

                                case 'G':
                                    charColor = 0xff00ff00;
                                    break;

                                case 'A':
                                case 'T':
                                    charColor = 0xffffffff;
                                    break;
                            }
                            paint.setColor(charColor);
                            if (wrapIndex == -1) {
                                if (charRows[0][k] == '\\') {
                                    colNo = 0;
                                    lineNo++;
                                } else {
                                    canvas.drawText((new StringBuilder()).append("").append(charRows[0][k]).toString(), posx + colNo * width, posy + lineNo * height, paint);
                                    colNo++;
                                }
                            } else {
                                // The centre alignment set here stays on the paint for later text
                                // ops that do not set their own.
                                paint.setTextAlign(Paint.Align.CENTER);
                                canvas.drawText((new StringBuilder()).append("").append(charRows[0][k]).toString(), posx + ((k - start) % wrapIndex) * width, posy + ((k - start) / wrapIndex) * height, paint);
                            }
                        }

                        break;
                    }

                    case 11: {
                        paint.setColor(color[id]);
                        paint.setStyle(Paint.Style.FILL);
                        tmpRect.set(posx, posy, posx + paramC[id], posy + paramD[id]);
                        // Plain rects skip the save and break early, so they never reach the
                        // restore in case 100.
                        if (rotateArgs[id] == null && skewArgs[id] == null) {
                            canvas.drawRect(tmpRect, paint);
                            break;
                        }
                        canvas.save();
                        if (rotateArgs[id] != null)
                            canvas.rotate(rotateArgs[id][0], rotateArgs[id][1], rotateArgs[id][2]);
                        if (skewArgs[id] != null) {
                            applySkew(canvas, skewArgs[id], posx, posy, paramC[id], paramD[id]);
                            // Skew is cleared once it has been applied.
                            skewArgs[id] = null;
                        }
                        canvas.drawRect(tmpRect, paint);
                    }
                    // 继续执行 case 100，恢复上面保存的画布状态
                    case 100:
                        canvas.restore();
                        break;

                    // paramC is the radius. The stored position is the box's top-left, so the
                    // centre is posx+radius.
                    case 13: {
                        short width = paramC[id];
                        paint.setColor(color[id]);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(posx + width, posy + width, width, paint);
                        break;
                    }

                    // Opens a clip: the canvas is saved and stays clipped until a type 100 op
                    // restores it. enqueueClipRect and enqueueClipEnd both queue at layer 5000, so
                    // only ops queued between them at that same layer are clipped.
                    case 99:
                        canvas.save();
                        canvas.clipRect(new Rect(posx, posy, posx + paramC[id], posy + paramD[id]));
                        break;

                    default:
                        break;
                }
            }

        }

        // Counts are cleared for the next frame. The buckets keep old ids, but only the first
        // layerCounts entries are ever read.
        for (int i = 0; i < layerCounts.length; i++) {
            layerCounts[i] = 0;
        }

        pendingCount = 0;
        // Emptying the side tables here makes the ids from addDataArray and enqueueCharGrid
        // invalid.
        dataArrays.removeAllElements();
    }

    /**
     * Draws one string with the given size and color, moving y by half of GameContext.lineHeight
     * and setting the paint alignment according to mode. Modes 1, 6, 7 and unknown modes keep the
     * alignment the paint last had, because nothing here resets it.
     */
    private static void drawColorString(Canvas canvas, String s, int x, int y, byte mode, int color, Paint paint, int size) {
        if (s == null) {
            System.out.println("Tools[drawColorString]: str is null!!!");
            return;
        }
        paint.setColor(color);
        paint.setTextSize(size);
        switch (mode) {
            case 1:
            case 6:
            case 7:
            default:
                break;

            case 0:
            case 10:
                y += GameContext.lineHeight / 2;
                paint.setTextAlign(Paint.Align.LEFT);
                break;

            case 2:
            case 9:
                y -= GameContext.lineHeight / 2;
                paint.setTextAlign(Paint.Align.LEFT);
                break;

            case 4:
            case 12:
                paint.setTextAlign(Paint.Align.CENTER);
                break;

            case 5:
                y -= GameContext.lineHeight / 2;
                paint.setTextAlign(Paint.Align.CENTER);
                break;

            case 3:
                y += GameContext.lineHeight / 2;
                paint.setTextAlign(Paint.Align.CENTER);
                break;

            case 8:
            case 11:
                y -= GameContext.lineHeight / 2;
                paint.setTextAlign(Paint.Align.RIGHT);
                break;

            case 13:
                paint.setTextAlign(Paint.Align.LEFT);
                break;
        }
        canvas.drawText(s, x, y, paint);
    }


    /**
     * Skews the canvas by skew[0] horizontally and skew[1] vertically, then translates by
     * (-y*skew[0], -x*skew[1]), the skew contribution of the op position. skew[2] then picks an
     * extra shift from the rect size, and an unknown type returns without it. Example: type 4 with
     * w 40, h 20 and skew {0.5, 0} shifts x by -20*0.5/2 = -5.
     */
    private static void applySkew(Canvas canvas, float skew[], int x, int y, int w, int h) {
        float offX;
        float offY = 0.0F;
        canvas.skew(skew[0], skew[1]);
        canvas.translate(-y * skew[0], -x * skew[1]);
        byte type = (byte) skew[2];
        switch (type) {
            case 0:
                offX = -h * skew[0];
                break;
            case 1:
                offX = 0.0F;
                offY = (-w * skew[1]) / 2F;
                break;
            case 2:
                offX = skew[0] > 0.0F ? -h * skew[0] : 0.0F;
                offY = skew[1] > 0.0F ? -w * skew[1] : 0.0F;
                break;
            case 3:
                offX = (-h * skew[0]) / 2F;
                offY = skew[1] < 0.0F ? -w * skew[1] : 0.0F;
                break;
            case 4:
                offX = (-h * skew[0]) / 2F;
                offY = (-w * skew[1]) / 2F;
                break;
            case 5:
                offX = (-h * skew[0]) / 2F;
                if (skew[1] > 0.0F)
                    offY = -w * skew[1];
                break;
            default:
                return;
        }
        canvas.translate(offX, offY);
    }

    /**
     * Type 4 text; align becomes drawColorString's mode.
     */
    public static void enqueueText(
            String txt,
            int x,
            int y,
            byte align,
            int color,
            int lay,
            int size) {
        enqueueDrawOp((byte) 4, x, y, 0, 0, 0, 0, lay, color, align, 0, txt, size, 0, 0.0F, 0.0F, null);
    }

    /**
     * Centred text (mode 3) at x 240 and y lineIndex, size 14, color 0xff6d2b00, on layer 5000.
     */
    public static void enqueueLabel(String txt, int lineIndex, int frameIndex, float sclX, float sclY) {
        enqueueDrawOpFull((byte) 4, 240, lineIndex, 0, 0, 0, 0, 5000, 0xff6d2b00, (byte) 3, 0, txt, 14, frameIndex, sclX, sclY, null, null, null, -1);
    }

    /**
     * Registers charRows in dataArrays for this frame and draws all of its characters. columns is
     * stored in the byte fill slot: -1 selects backslash line breaks, and any other value sets the
     * number of columns per row.
     */
    public static void enqueueCharGrid(
            char charRows[][],
            int startX,
            int startY,
            int cellWidth,
            int cellHeight,
            int columns,
            int textSize) {
        dataArrays.addElement(charRows);
        int id = dataArrays.size() - 1;
        enqueueDrawOp((byte) 10, startX, startY, 0, charRows[0].length, cellWidth, cellHeight, 7000, id, (byte) 3, columns, null, textSize, 0, 0.0F, 0.0F, null);
    }

    /**
     * Fills tile groups from tileGroupStart onward, one per row of names, out of images/tile.pak.
     * Each row gets a new bitmap array sized to the row, names are deduplicated so each file is
     * decoded once, and assignBitmap puts a decoded image into every row that lists it. bitmaps
     * has 34 rows, so at most 5 rows of names fit.
     */
    static synchronized void loadImageGroups(String names[][]) throws IOException {
        Vector uniqueNames = new Vector();
        for (int i = 0; i < names.length; i++) {
            int imgCount = names[i].length;
            bitmaps[tileGroupStart + i] = new Bitmap[imgCount];
            for (int j = 0; j < imgCount; j++) {
                String name = names[i][j];
                if (!uniqueNames.contains(name))
                    uniqueNames.addElement(name);
            }

        }

        String filenames[] = new String[uniqueNames.size()];
        uniqueNames.copyInto(filenames);
        DataInputStream dis = openAsset("images/tile.pak");
        try {
            PakReader.readIndex(dis);
            int indices[] = PakReader.matchIndices(PakReader.entryNames, filenames);
            int prevEnd = 0;
            for (int i = 0; i < indices.length; i++) {
                int curIdx = indices[i];
                int offset = curIdx != 0 ? PakReader.entryOffsets[curIdx - 1] : 0;
                int imgSize = PakReader.entryOffsets[curIdx] - offset;
                byte imgData[] = new byte[imgSize];
                // skip moves forward only, so the matched indices must be in ascending pak order.
                // prevEnd holds the end of the last entry read.
                dis.skip(offset - prevEnd);
                dis.readFully(imgData);
                Bitmap img = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                assignBitmap(names, PakReader.entryNames[indices[i]], img);
                prevEnd = PakReader.entryOffsets[curIdx];
            }

            dis.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            dis.close();
            return;
        }
    }

    /**
     * Within one row only the first slot with that name is set. Across rows every match is set, so
     * rows can share one Bitmap.
     */
    private static void assignBitmap(String names[][], String filename, Bitmap img) {
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < names[i].length; j++)
                if (filename.equals(names[i][j])) {
                    bitmaps[tileGroupStart + i][j] = img;
                    break;
                }

        }

    }

    /**
     * For modes 0 and 2, culls against a 480x320 view at the camera offset; every other mode
     * counts as visible. Mode 0 treats (x, y) as top-left and mode 2 as bottom-left, so the
     * vertical test shifts by h. Example: with offset (0,0), mode 0, x -50 and w 40 fail because
     * -50 < -40.
     */
    public static final boolean isVisible(
            int x, int y, int w, int h, byte drawMode) {
        boolean visible;
        switch (drawMode) {
            case 0:
                visible = (x >= Layout.offsetX - w)
                          && x <= Layout.offsetX + 480
                          && y >= Layout.offsetY - h
                          && y <= Layout.offsetY + 320;
                break;

            case 2:
                visible = x >= Layout.offsetX - w
                          && x <= Layout.offsetX + 480
                          && y >= Layout.offsetY
                          && y <= Layout.offsetY + 320 + h;
                break;

            default:
                visible = true;
                break;
        }
        return visible;
    }

    /**
     * Loads only the named entries of a group and returns false if none match or reading fails.
     * Entries are read in ascending index order with forward skips. prevEnd tracks the stream
     * position after the last read.
     */
    public static synchronized boolean preloadImages(int groupId, String names[]) throws IOException {
        boolean ret = true;
        DataInputStream dis = openAsset((new StringBuilder()).append("images/").append(imageGroupNames[groupId]).append(".pak").toString());
        if (dis != null) {
            try {
                PakReader.readIndex(dis);
                if (bitmaps[groupId] == null) {
                    int capacity = PakReader.maxIndex(PakReader.entryNames);
                    bitmaps[groupId] = new Bitmap[capacity];
                }
                int indices[] = PakReader.matchIndices(PakReader.entryNames, names);
                // When nothing matches, the row stays allocated but false is returned.
                if (indices.length == 0) {
                    ret = false;
                } else {
                    // prevEnd is left unchanged for skipped slots because their bytes were not
                    // read, so the next skip covers them.
                    int prevEnd = 0;
                    for (int i = 0; i < indices.length; i++) {
                        int curIdx = indices[i];
                        // curIdx switches from the entry's position in the pak to its slot number,
                        // parsed from the entry name.
                        curIdx = Integer.parseInt(PakReader.entryNames[curIdx]);
                        if (bitmaps[groupId][curIdx] != null) {
                            continue;
                        }
                        int offset = indices[i] != 0 ? PakReader.entryOffsets[indices[i] - 1] : 0;
                        int imgSize = PakReader.entryOffsets[indices[i]] - offset;
                        byte imgData[] = new byte[imgSize];
                        dis.skip(offset - prevEnd);
                        dis.readFully(imgData);
                        Bitmap img = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                        bitmaps[groupId][curIdx] = img;
                        prevEnd = PakReader.entryOffsets[indices[i]];
                    }
                }
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
                dis.close();
            }
        } else{
            ret = false;
        }
        return ret;
    }

    /**
     * Bounds are strict, so points on the rectangle edge count as outside. rect is {x, y, w, h}
     * and point is {x, y}.
     */
    public static boolean containsPoint(int rect[], int point[]) {
        return point[0] > rect[0]
               && point[0] < rect[0] + rect[2]
               && point[1] > rect[1]
               && point[1] < rect[1] + rect[3];
    }

    /**
     * Reads two big-endian 16-bit values from bytes 0-3. Values above 32767 wrap negative through
     * the short cast, and the returned buffer is shared.
     */
    static short[] decodePair(byte params[]) {
        pairBuf[0] = (short) (unsignedByte(params[0]) << 8 | unsignedByte(params[1]));
        pairBuf[1] = (short) (unsignedByte(params[2]) << 8 | unsignedByte(params[3]));
        return pairBuf;
    }

    static float distance(int sx, int sy, int ex, int ey) {
        return (float) Math.sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy));
    }

    /**
     * Returns a value in [start, end] inclusive and swaps reversed bounds. Example: 5 and 3 give
     * 3, 4 or 5.
     */
    public static int randomRange(int start, int end) {
        if (start != end) {
            if (start > end) {
                int temp = start;
                start = end;
                end = temp;
            }
            start = Math.abs(random.nextInt()) % ((end - start) + 1) + start;
        }
        return start;
    }

    public static int clampInt(int value, int min, int max) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * An index past the end returns the last element, so values must not be empty.
     */
    public static int getOrLast(int index, int values[]) {
        int ret = 0;
        if (index >= values.length) {
            ret = values[values.length - 1];
        } else {
            ret = values[index];
        }
        return ret;
    }

    /**
     * Clips to x 30..450 and y 0..320 at layer 5000. It must be paired with enqueueClipEnd, which
     * restores the canvas.
     */
    public static void enqueueClipRect() { //游戏中裁剪矩形
        enqueueDrawOp((byte) 99, 30, 0, 0, 0, 420, 320, 5000, 0, (byte) 0, 0, null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * Recycles each Bitmap and clears the row. getImage later reloads single slots of a pak group
     * on demand, which creates a new row.
     */
    public static synchronized void unloadGroup(int groupId) {
        if (bitmaps[groupId] != null) {
            for (int j = 0; j < bitmaps[groupId].length; j++) {
                if (bitmaps[groupId][j] != null) {
                    bitmaps[groupId][j].recycle();
                }
            }
            bitmaps[groupId] = null;
            System.gc();
        }
    }

    /**
     * Draws the 84x84 cell at srcX of combined image 50, centred at (x, y).
     */
    public static void drawButton84(int x, int y, int srcX, int alphaColor, int lay) {
        if (isVisible(x, y, 84, 84, (byte) 4))
            enqueueDrawOp((byte) 5, x, y, srcX, 0, 84, 84, lay, 50, (byte) 4, 0, null, 0, alphaColor, 0.0F, 0.0F, null);
    }

    /**
     * The 32-bit shadow color does not fit one short param, so it is split into high and low
     * halves for case 9 to rebuild. The layer is fixed at 5000.
     */
    public static void enqueueOutlinedText(
            String txt,   // text
            int x,
            int y,
            byte align,
            int shadowColor,
            int color,
            int size) {
        enqueueDrawOp((byte) 9, x, y, (short) (shadowColor >> 16 & 65535), (short) (shadowColor & 65535), 0, 0, 5000, color, align, 0, txt, size, 0, 0.0F, 0.0F, null);
    }

    /**
     * Treats the point as a 1x1 rect and pads the target by 15 pixels on each side. Example: a
     * 20x20 box at (100,100) accepts points from 85 to 134 on each axis.
     */
    public static boolean isPointNear(int px, int py, int x, int y, int w, int h) {
        return overlaps(px, py, 1, 1, x - 15, y - 15, w + 2 * 15, h + 2 * 15);
    }

    /**
     * Reads four values: one unsigned byte each when given 4 bytes, or big-endian 16-bit pairs
     * when given 8. Example: {0,10, 1,2, 0,40, 0,30} gives {10, 258, 40, 30}. Any other length
     * returns the previous contents unchanged.
     */
    static int[] decodeOffsets(byte[] offsets) {
        if (offsets.length == 4) {
            for (int i = 0; i < decodeBuf.length; i++)
                decodeBuf[i] = unsignedByte(offsets[i]);

        } else if (offsets.length == 8) {
            for (int i = 0; i < decodeBuf.length; i++) {
                int v = unsignedByte(offsets[2 * i]) << 8;
                decodeBuf[i] = v + unsignedByte(offsets[2 * i + 1]);
            }

        }
        return ((decodeBuf));
    }

    /**
     * Returns the distance from p3 to segment p1p2. It is 0 when p3 sits on p1 or p2, the distance
     * to p1 or p2 when the angle at that end is right or obtuse, and otherwise the triangle's
     * height. Example: p1 (0,0), p2 (10,0), p3 (5,5) gives 5.
     */
    public static float triangleAltitude(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y) {
        float p12 = distance(p1x, p1y, p2x, p2y);
        float p13 = distance(p1x, p1y, p3x, p3y);
        float p23 = distance(p2x, p2y, p3x, p3y);
        float a = 0.0F;
        if (p23 <= 1E-006 || p13 <= 1E-006)
            a = 0.0F;
        else
        if (p12 <= 1E-006 || p23 * p23 >= p12 * p12 + p13 * p13)
            a = p13;
        else
        if (p13 * p13 >= p12 * p12 + p23 * p23) {
            a = p23;
        } else {
            float p = (p12 + p13 + p23) / 2.0F;//海伦公式的半周长
            float s = (p - p13) * ((p - p12) * p) * (p - p23);
            s = (float) Math.sqrt(s);
            a = (s * 2.0F) / p12;//面积的两倍除以底边p1p2，得到高
        }
        return a;
    }

    /**
     * Example: cur 2, target 10, step 3 gives 5. From cur 8 it returns 10, because the gap of 2 is
     * below step.
     */
    public static int stepTowardInt(int cur, int target, int step) {
        int diff = Math.abs(Math.abs(target) - Math.abs(cur));
        int result = target;
        if (diff >= step) {
            result = cur + (cur >= target ? -step : step);
        }
        return ((result));
    }

    /**
     * Gives the same bearing as computeAngle, but computes hyp from the points themselves.
     */
    static int computeAngleBetween(int sx, int sy, int ex, int ey) {
        int adj = Math.abs(ex - sx);
        int opp = Math.abs(ey - sy);
        double hyp = Math.sqrt(opp * opp + adj * adj);
        byte q = quadrant(sx, sy, ex, ey);
        double deg = (Math.asin(adj / hyp) * 180D) / 3.1400001049041748D;
        int angle = 0;
        switch (q) {
            default:
                break;

            case 1:
                angle = (int) deg;
                break;

            case 2:
                angle = 360 - (int) deg;
                break;

            case 3:
                angle = 180 + (int) deg;
                break;

            case 4:
                angle = 180 - (int) deg;
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                angle = 90 * (q - 5);
                break;
        }
        return ((angle));
    }

    public static void enqueueClipEnd() {
        enqueueDrawOp((byte) 100, 0, 0, 0, 0, 0, 0, 5000, 0, (byte) 0, 0, null, 0, 0, 0.0F, 0.0F, null);
    }

    /**
     * A 210x150 filled rect at (x, 100) in 0x66000000 on layer 4990, so it draws before anything
     * at layer 5000 or above.
     */
    public static void drawPanel(int x) {
        if (isVisible(x, 100, 210, 150, (byte) 0))
            enqueueDrawOpFull((byte) 11, x, 100, 0, 0, 210, 150, 4990, 0x66000000, (byte) 0, flagFromBool(true), null, 0, 0, 0.0F, 0.0F, null, null, null, -1);
    }

    /**
     * The boundary is included. isInCircleInclusive widens the radius by one.
     */
    public static boolean isInCircle(int x, int y, int px, int py, int r) {
        return (px - x) * (px - x) + (py - y) * (py - y) <= r * r;
    }

    /**
     * Turns a bearing (0 is up, clockwise, y down) and a length into {dx, dy} in a new array. Only
     * angles 0..359 work; other angles give {0, 0}, as does mag 0. Example: angle 30 and mag 10
     * give rad 0.51 and {4, -8} after truncation.
     */
    static int[] rotateVector(int angle, int mag) {
        int ret[] = new int[2];
        if (mag != 0) {
            // rad is the angle within its quadrant, converted at 0.017 per degree.
            float rad = 0.017F * (angle % 90);
            int x = 0;
            int y = 0;
            byte region = quadrantOfAngle(angle);
            switch (region) {
                case 5:
                    y = -mag;
                    x = 0;
                    break;

                case 6:
                    y = 0;
                    x = mag;
                    break;

                case 7:
                    y = mag;
                    x = 0;
                    break;

                case 8:
                    y = 0;
                    x = -mag;
                    break;

                case 4:
                    x = (int) (mag * Math.sin(rad));
                    y = (int) (-mag * Math.cos(rad));
                    break;

                case 3:
                    x = (int) (-mag * Math.cos(rad));
                    y = (int) (-mag * Math.sin(rad));
                    break;

                case 2:
                    x = (int) (-mag * Math.sin(rad));
                    y = (int) (mag * Math.cos(rad));
                    break;

                case 1:
                    x = (int) (mag * Math.cos(rad));
                    y = (int) (mag * Math.sin(rad));
                    break;
            }
            ret[0] = x;
            ret[1] = y;
        }
        return ((ret));
    }

    /**
     * Codes the direction from start to end, with y down: 1 up-right, 2 up-left, 3 down-left, 4
     * down-right, 5 up, 6 right, 7 down, 8 left, and 0 for identical points. This numbering
     * differs from quadrantOfAngle.
     */
    private static byte quadrant(int sx, int sy, int ex, int ey) {
        byte q;
        q = 0;
        if (sx == ex || sy == ey) {
            if (sx == ex) {
                if (ey > sy) {
                    return (7);
                }
                if (ey < sy) {
                    return (5);
                }
            }
            if (ey == sy) {
                if (ex > sx) {
                    return (6);
                }
                if (ex < sx) {
                    return (8);
                }
            }

        } else if (ex > sx) {
            if (ey > sy) {
                q = 4;
            } else {
                q = 1;
            }
        } else if (ey > sy) {
            q = 3;
        } else {
            q = 2;
        }
        return (q);

    }

    /**
     * Returns a value from 0 to max inclusive.
     */
    public static int randomUpTo(int max) {  //random 0~max
        return Math.abs(random.nextInt()) % (max + 1);
    }


    public static void reserved() {
    }

    /**
     * Drops the ops still queued for this frame in one layer bucket (layers bucket*1000 to
     * bucket*1000+999), so a newly raised dialog does not show the old bucket's content.
     */
    static void clearLayer(int bucket) {
        // Compacts pendingIds in place and keeps the surviving ops in their order.
        short kept = 0;
        for (int j = 0; j < pendingCount; j++) {
            if (layer[pendingIds[j]] / 1000 != bucket) {
                pendingIds[kept++] = pendingIds[j];
            }
        }
        pendingCount = kept;
    }

    /**
     * Example: r 5 accepts a squared distance up to 36.
     */
    public static boolean isInCircleInclusive(int x, int y, int px, int py, int r) {
        return (px - x) * (px - x) + (py - y) * (py - y) <= (r + 1) * (r + 1);
    }

    /**
     * Returns the shared vec2Buf, so a second call overwrites the first result.
     */
    public static int[] vec2(int x, int y) {
        vec2Buf[0] = x;
        vec2Buf[1] = y;
        return vec2Buf;
    }

    /**
     * Matches the {degrees, pivotX, pivotY} shape of rotation args. The buffer is shared, so an op
     * given it reads whatever the last call wrote at the time the frame is flushed.
     */
    public static int[] vec3(int x, int y, int z) {
        vec3Buf[0] = x;
        vec3Buf[1] = y;
        vec3Buf[2] = z;
        return vec3Buf;
    }

    /**
     * Codes used by rotateVector: 5, 6, 7 and 8 for 0, 90, 180 and 270 degrees, then 4, 1, 2 and 3
     * for the open ranges 0-90, 90-180, 180-270 and 270-360. Anything else gives 0.
     */
    static byte quadrantOfAngle(int angle) {
        byte q = 0;
        switch (angle) {
            case 0:
                q = 5;
                break;

            case 90:
                q = 6;
                break;

            case 180:
                q = 7;
                break;

            case 270:
                q = 8;
                break;

            default:
                if (angle > 0 && angle < 90) {
                    q = 4;
                } else if (angle > 90 && angle < 180) {
                    q = 1;
                } else if (angle > 180 && angle < 270) {
                    q = 2;
                } else if (angle > 270 && angle < 360) {
                    q = 3;
                }
                break;
        }
        return ((q));
    }

    /**
     * Level i has alpha i*255/20 in its top byte. Example: i 10 gives 127, so 0x7f000000. Level 0
     * uses alpha 1 instead of 0, because an alphaColor of 0 means no alpha change in
     * drawBitmapPart and would draw fully opaque. Long.parseLong is used because ff000000 exceeds
     * int range before the cast.
     */
    static void initAlphaColors() {
        alphaColors = new int[21];
        for (int i = 0; i < 21; i++) {
            alphaColors[i] = i != 0 ? (int) Long.parseLong(Integer.toHexString((i * 255) / 20) + "000000", 16) : 0x01000000;
        }

    }

    /**
     * Registers SCREEN under key 0, the key drawImageClipped passes through to drawBitmapPart.
     */
    public static void initXfermodes() {
        PorterDuff.Mode allMode[] = {
                PorterDuff.Mode.SCREEN
        };
        for (int i = 0; i <= 0; i++) {
            PorterDuffXfermode xfermode = new PorterDuffXfermode(allMode[0]);
            xfermodes.put(0, xfermode);
        }
    }

    /**
     * Returns the shared rectBuf as {0, 0, 140, h}, ready for drawImageFromRect or
     * drawImageClipped.
     */
    public static int[] rectParams(int h) {
        rectBuf[0] = 0;
        rectBuf[1] = 0;
        rectBuf[2] = 140;
        rectBuf[3] = h;
        return ((rectBuf));
    }

    /**
     * For t >= 0, returns a value that repeats every 12 steps: -3 at t 0 rising to 2 at t 5, then
     * 3 at t 6 falling to -2 at t 11.
     */
    public static int triangleWave(int t) {
        int offs = t % 12;
        offs = offs >= 6 ? 6 - offs : offs - 6;
        return offs * 3 / 3 + 3;
    }

    /**
     * pendingIds records the slot before writeIndex advances. At 800 the cursor wraps and later
     * ops reuse the oldest slots.
     */
    private static void enqueue() {
        pendingIds[pendingCount++] = (short) writeIndex;
        writeIndex++;
        if (writeIndex == 800)
            writeIndex = 0;
    }

    /**
     * Splits a combined index: 4819 gives group 6, slot 19.
     */
    private static Bitmap getImageByIndex(int imgIndex) {
        return getImage(imgIndex / 800, imgIndex % 800);
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255.
     */
    private static int unsignedByte(int b) {
        return b < 0 ? b + 256 : b;
    }
}
