/*
 * Routes touch input for the game's menus and in-level UI, and holds the button lists, scroll
 * track and info text that the drawing code reads. A tap arrives as onTouchPress, then onDrag,
 * then onTouchRelease, and dispatchTouch replays all three at one point. The press records which
 * main button, extra button, dialog slot or tower icon is under the finger. The release acts on a
 * button or dialog slot only if it lands on the one recorded at press time. All state is static
 * and shared between calls, so a press must come before its release; scroll tracks are set up by
 * the resetScrollTrack methods, moved by swipes on release, and eased into place each frame by
 * updateScroll.
 */
package com.alnebex.game;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 游戏UI类 - 处理游戏中所有UI的显示、触摸交互、菜单系统
 */
public final class MenuState {
    // 游戏帮助文本
    static String[] helpLines;
    // 关于文本
    static String[] aboutLines;
    // 滚动参数数组
    static int[] scrollParams;
    // 按下X坐标
    static int pressX;
    // 按下Y坐标
    static int pressY;
    // 触摸X坐标
    static int touchX;
    // 触摸Y坐标
    static int touchY;
    // 拖拽偏移X
    static int dragDx;
    // 拖拽偏移Y
    static int dragDy;
    // 滚动偏移X
    static int scrollOffsetX;
    // 滚动偏移Y
    static int scrollOffsetY;
    // 滚动基准位置
    static int scrollBase;
    // 滚动索引
    static int scrollIndex;
    // 额外按钮数组
    static GameSprite[] extraButtons;

    // 主按钮列表
    private static ArrayList buttons = new ArrayList();
    // 是否正在拖拽
    static boolean isDragging = false;
    // 当前按下的按钮ID
    static int pressedButtonId = -1;
    static boolean hasPendingInput = false;
    // 按下的事件槽索引（用于系统对话框按钮）
    static byte pressedEventSlot = -1;
    public static boolean pendingSwitch = false;
    public static byte selectedIndex = -1;
    private static boolean loaded = false;
    static byte nextId = 0;
    // 是否按下了选中塔旁的第一个操作图标
    static boolean sellIconPressed = false;
    // 是否按下了选中塔旁的升级图标
    static boolean upgradeIconPressed = false;
    // 待处理的塔ID
    static byte pendingTowerId = -1;
    static boolean inMenu = false;
    /**
     * Cleared on release when no button triggers; while it is true, the release skips the state 39
     * map handling.
     */
    static boolean buttonHeld = false;
    static byte lastDirection = 0;
    // 文本字符数组 [字符][颜色]
    static char[][] textChars = new char[2][];
    // 是否使用额外按钮
    static boolean useExtraButtons = false;

    // 矩形定义 [x, y, width, height]
    private static final int PRIMARY_RECTS[][] = {
        {158, 197, 59, 55},
        {280, 195, 59, 57},
        {115, 259, 65, 60},
        {319, 260, 60, 58},
        {174, 322, 63, 60},
        {259, 321, 66, 63}
    };

    // 矩形定义 [x, y, width, height]
    private static final int SECONDARY_RECTS[][] = {
        {59, 393, 56, 52},
        {125, 392, 53, 53},
        {190, 392, 55, 55},
        {252, 394, 57, 54},
        {317, 391, 56, 55}
    };

    /**
     * 绘制换行文本
     * @param text 文本内容
     * @param x X坐标
     * @param y Y坐标
     * @param charsPerLine 每行字符数
     * @return 行数
     */
    public static int drawWrappedText(String text, int x, int y, int charsPerLine) {
        // Cuts the text into fixed runs of charsPerLine characters, with no word breaking, and
        // queues each run 20 pixels below the last. For example, 25 characters at 10 per line give
        // runs 0-10, 10-20 and 20-25 and a return of 3. charsPerLine must be positive for the loop
        // to advance, and empty text still queues one empty run and returns 1.
        int lineCount = 0;
        int maxLength = text.length();
        int endIndex = 0;
        while (true) {
            int startIndex = endIndex;
            endIndex = startIndex + charsPerLine;
            // The final run is clamped to the end of the string and returns here; a text whose
            // length is an exact multiple also ends here, since endIndex then equals maxLength (20
            // characters at 10 per line return 2).
            if (endIndex >= maxLength) {
                endIndex = maxLength;
                Renderer.enqueueText(text.substring(startIndex, endIndex), x, y + lineCount * 20, (byte) 0, Color.BLACK, 6000, 18);
                return lineCount + 1;
            }
            Renderer.enqueueText(text.substring(startIndex, endIndex), x, y + lineCount * 20, (byte) 0, Color.BLACK, 6000, 18);
            lineCount++;
        }
    }

    /**
     * 根据类型获取按钮
     * @param type 按钮类型
     * @return 按钮精灵，不存在返回null
     */
    public static GameSprite getButtonById(int type) {
        // Linear scan that returns the first button whose type matches, or null when none does;
        // with two buttons of one type, only the earlier in load order is found.
        GameSprite result = null;
        for (int i = 0; i < buttons.size(); i++) {
            GameSprite current = (GameSprite) buttons.get(i);
            if (current.type == type) {
                result = current;
                break;
            }
        }
        return result;
    }

    /**
     * 清空所有按钮
     */
    public static void clearButtons() {
        // Leaves an empty list, so notifyButtons draws nothing and pressButtonAt can record no
        // press until a load method runs again.
        buttons.clear();
    }

    /**
     * 处理拖拽事件
     * @param touchX 触摸X坐标
     * @param touchY 触摸Y坐标
     */
    public static void onDrag(int touchX, int touchY) {
        // Drag offsets are measured from the press point stored by onTouchPress, not from the
        // previous move, so each call replaces rather than adds to dragDx and dragDy.
        MenuState.touchX = touchX;
        MenuState.touchY = touchY;
        dragDx = MenuState.touchX - pressX;
        dragDy = MenuState.touchY - pressY;
        // Only horizontal movement beyond 5 pixels marks a drag, and the flag stays set until the
        // next press; vertical movement never sets it.
        if (!isDragging && Math.abs(dragDx) > 5) {
            isDragging = true;
        }
        if (!SaveData.paying && !GameContext.hasTextLines() && GameContext.hasSystemEvent() && SceneLoader.loadNeeded && GameContext.state == 1) {
        }
    }

    /**
     * 重置滚动轨道
     * @param type 滚动类型
     * @param amount 数量
     * @param spacing 间距
     * @param snapSpeed 附加参数
     */
    static void resetScrollTrack(int type, int amount, int spacing, int snapSpeed) {
        // Slots of scrollParams as updateScroll and onTouchRelease read them: 4 is item spacing, 6
        // the per-frame snap step, 7 the item count, 8 the item kind that picks the draw call, and
        // 9 a scale in tenths applied to the finger offset. This variant starts at item 0 with a
        // fixed snap step of 80 and a scale of 10, which moves items one pixel per pixel dragged;
        // snapSpeed lands in slot 5.
        scrollIndex = 0;
        scrollBase = 0;
        scrollParams = new int[]{0, 0, 0, 0, spacing, snapSpeed, 80, amount, type, 10};
        // Offsets and drag are zeroed so the new track is drawn exactly at its base item, with no
        // leftover motion from an earlier list.
        scrollOffsetY = 0;
        scrollOffsetX = 0;
        dragDx = 0;
        dragDy = 0;
    }

    /**
     * 重置滚动轨道（带宽度）
     * @param type 滚动类型
     * @param startIndex 起始索引
     * @param amount 数量
     * @param spacing 间距
     * @param snapSpeed 对齐速度
     * @param speed 速度
     */
    static void resetScrollTrackWithWidth(int type, int startIndex, int amount, int spacing, int snapSpeed, int speed) {
        // Starting both scrollIndex and scrollBase at startIndex means updateScroll sees no
        // difference and does not animate on the first frame. Here snapSpeed becomes the per-frame
        // step and speed the tenths scale, so a speed of 20 moves items two pixels per pixel
        // dragged, while slot 5 is fixed at 320.
        scrollIndex = startIndex;
        scrollBase = startIndex;
        scrollParams = new int[]{0, 0, 0, 0, spacing, 320, snapSpeed, amount, type, speed};
        scrollOffsetY = 0;
        scrollOffsetX = 0;
        dragDy = 0;
        dragDx = 0;
    }

    /**
     * 解析带颜色的文本
     * @param text 文本内容
     * @param result 输出字符数组
     */
    public static void parseColoredText(String text, char[][] result) {
        // Each '#' is a two-character colour marker whose second character becomes the colour code
        // for the characters after it, so the output arrays hold only the visible characters. For
        // ab#Bcd the six characters shrink to four, with characters a, b, c, d and colours A, A,
        // B, B. Every '#' must be followed by a colour character.
        int textLength = text.length();
        int charCount = textLength;

        // 计算有效字符数（排除颜色标记）
        for (int i = 0; i < textLength; i++) {
            if (text.charAt(i) == '#') {
                charCount -= 2;
            }
        }

        // 分配字符数组
        result[0] = new char[charCount];
        // Both rows are sized to the visible count, so result[0][k] and result[1][k] always
        // describe the same character.
        result[1] = new char[charCount];

        // Characters before the first marker get colour code 65, which is the character A.
        int currentColor = 65;  // 默认颜色 'A'
        int charPos = 0;

        for (int i = 0; i < textLength; i++) {
            char currentChar = text.charAt(i);
            if (currentChar == '#') {
                // The colour character is stored and i is advanced past it, so together with the
                // loop's own increment the whole pair is skipped.
                currentColor = text.charAt(i + 1);
                i++;
            } else {
                result[0][charPos] = currentChar;
                result[1][charPos] = (char) currentColor;
                charPos++;
            }
        }
    }

    /**
     * 加载按钮组
     * @param spriteIds 精灵数据ID数组
     */
    public static void loadButtons(short[] spriteIds) {
        // Replaces the whole list: each id becomes one GameSprite set up from the five values in
        // its PakReader.spriteRects row. List order matters, because pressButtonAt and
        // onTouchRelease stop at the first button whose hitTest matches.
        buttons.clear();
        for (int i = 0; i < spriteIds.length; i++) {
            GameSprite button = new GameSprite();
            short id = spriteIds[i];
            button.setup(id,
                PakReader.spriteRects[id][0],
                PakReader.spriteRects[id][1],
                PakReader.spriteRects[id][2],
                PakReader.spriteRects[id][3],
                PakReader.spriteRects[id][4]);
            buttons.add(button);
        }
    }

    /**
     * 获取按钮数量
     * @return 按钮数量
     */
    public static int getButtonCount() {
        return buttons.size();
    }

    /**
     * 获取指定索引的按钮
     * @param index 按钮索引
     * @return 按钮精灵，索引无效返回null
     */
    public static GameSprite getButtonAt(int index) {
        // Out-of-range indexes, including any index on an empty list, are logged and yield null;
        // loops bounded by the list size never take that path.
        GameSprite result = null;
        if (index >= 0 && index < buttons.size()) {
            result = (GameSprite) buttons.get(index);
        } else {
            Log.v("getButton Error", "index = " + index);
        }
        return result;
    }

    /**
     * 分发触摸事件（按下+拖拽+释放）
     * @param touchX 触摸X坐标
     * @param touchY 触摸Y坐标
     */
    public static void dispatchTouch(int touchX, int touchY) {
        // Replays a full tap at one point: a press, a drag with zero offset that never sets
        // isDragging, then a release. The checked exceptions onTouchRelease declares, and the
        // listed runtime ones, are printed and swallowed, so a failure in a button action does not
        // reach the caller.
        try {
            if (false) {
                throw (FileNotFoundException) null;
            }
            if (false) {
                throw (IllegalAccessException) null;
            }
            if (false) {
                throw (NoSuchFieldException) null;
            }
            onTouchPress(touchX, touchY);
            onDrag(touchX, touchY);
            onTouchRelease(touchX, touchY);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除滚动轨道
     */
    static void clearScrollTrack() {
        // With scrollParams null, updateScroll draws nothing and onTouchRelease skips its swipe
        // handling.
        scrollParams = null;
    }

    /**
     * 通知所有按钮渲染
     * @param layer 绘制层
     */
    public static void notifyButtons(int layer) {
        // Buttons draw in list order, which is the order of the ids given to loadButtons.
        if (buttons.size() != 0) {
            for (int i = 0; i < buttons.size(); i++) {
                getButtonAt(i).render(layer);
            }
        }
    }

    /**
     * 处理触摸按下事件
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     */
    public static void onTouchPress(int x, int y) {
        // handled starts true and is cleared only when state 39 finds no tower icon under the
        // finger; while it stays true, the press ends after the icon check and no main button is
        // pressed.
        boolean handled = true;
        touchX = x;
        pressX = touchX;
        touchY = y;
        pressY = touchY;

        // Drag offsets still present at a new press are folded into the scroll offset so the track
        // does not jump back; after a normal release they are already zero. Both offsets are added
        // when either one is positive.
        if (dragDx > 0 || dragDy > 0) {
            scrollOffsetX += dragDx;
            scrollOffsetY += dragDy;
        }

        // Every press starts with no drag, so a tap is a tap until onDrag sees more than 5 pixels
        // of horizontal movement, and with no tower icon left from a press that was not used.
        isDragging = false;
        sellIconPressed = upgradeIconPressed = false;

        // 暂停状态 - 点击恢复游戏
        if (GameContext.state == 9) {
            // Any tap leaves state 9: the saved state is restored and pressedButtonId cleared, so
            // the matching release, which now runs past its state 9 check, finds no pressed
            // button.
            GameContext.state = GameContext.savedState;
            pressedButtonId = -1;
            if (SoundPlayer.musicEnabled) {
                SoundPlayer.resumeMusic();
            }
            System.out.println("ST_PAUSE ctrlGame_Pressed >> x = " + x + ", y = " + y);
        } else if (GameContext.state == 0) {
            // In state 0 a tap only moves to state 2; nothing else from the press is recorded.
            GameContext.setState((byte) 2, 0);
        } else {
            // GameSprite.lastType is reset on every press outside states 0 and 9.
            GameSprite.lastType = -1;

            // While SaveData.paying is set, the payment input takes the press and nothing else in
            // the UI reacts.
            if (SaveData.paying) {
                // 支付处理
                GameContext.input.onPress(new int[]{x, y});
            } else if (!GameContext.hasTextLines()) {
                // 系统事件处理
                if (GameContext.hasSystemEvent()) {
                    // An open system dialog gets the press first; unless it marks the event
                    // consumed, the buttons behind it receive nothing.
                    pressEventSlotAt(touchX, touchY);
                    if (!GameContext.eventConsumed) {
                        return;
                    }
                }

                // 仅在 loadNeeded 且状态不为1时处理
                if (SceneLoader.loadNeeded && GameContext.state != 1) {
                    // With useExtraButtons set, extraButtons replaces the main list for hit
                    // testing, and state 39's tower icons are not checked.
                    if (useExtraButtons) {
                        pressExtraButtonAt(touchX, touchY);
                    } else {
                        // 状态39：检测选中塔旁的操作图标
                        if (GameContext.state == 39) {
                            // Icon checks need a selected tower that exists; otherwise the press
                            // falls through to the main buttons.
                            if (ShopState.selectedTowerIndex != -1 &&
                                ShopState.towers != null &&
                                ShopState.towers[ShopState.selectedTowerIndex] != null) {

                                Tower tower = ShopState.towers[ShopState.selectedTowerIndex];
                                // Both icons are 40 by 40 squares placed from the tower sprite's
                                // position, minus half a tile, plus the tower's own offsets, in
                                // map coordinates; the touch is shifted by Layout's offset into
                                // the same space. For a tower at (200,150), a 48 by 48 tile and
                                // offsets (30,-20), the first icon covers x 206 to 246 and y 106
                                // to 146.
                                int[] sellIconRect = {
                                    tower.sprite.posX - Layout.tileWidth / 2 + tower.offsetX,
                                    tower.sprite.posY - Layout.tileHeight / 2 + tower.offsetY,
                                    40, 40
                                };
                                int[] touchPoint = {touchX + Layout.offsetX, touchY + Layout.offsetY};

                                // The first icon wins when both squares contain the point;
                                // onTouchRelease acts on these flags only for releases with y
                                // under 280.
                                if (Renderer.containsPoint(sellIconRect, touchPoint)) {
                                    sellIconPressed = true;
                                } else {
                                    int[] upgradeIconRect = {
                                        tower.sprite.posX - Layout.tileWidth / 2 + tower.iconOffsetX,
                                        tower.sprite.posY - Layout.tileHeight / 2 + tower.iconOffsetY,
                                        40, 40
                                    };

                                    if (Renderer.containsPoint(upgradeIconRect, touchPoint)) {
                                        upgradeIconPressed = true;
                                    } else {
                                        handled = false;
                                    }
                                }
                            } else {
                                handled = false;
                            }
                            if (handled) {
                                return;
                            }
                        }

                        // Reached in state 39 only when no tower icon was hit, and in every other
                        // state that passes the checks above.
                        pressButtonAt(touchX, touchY);

                        if (!inMenu) {
                            byte state = GameContext.state;
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新滚动状态
     */
    static void updateScroll() {
        // Runs each frame: it draws every item whose position is within 480 pixels of the track
        // origin. Then, if a snap step is set, it eases the track toward scrollIndex and commits
        // that index as the new base.
        if (scrollParams != null) {
            // 渲染可见项目
            for (int j = 0; j < scrollParams[7]; j++) {
                // scrollOffsetX holds the offset left when the finger lifted plus the settle
                // progress; dragDx is the live finger offset, which is zero between gestures.
                int offsetX = scrollOffsetX != 0 ? scrollOffsetX + dragDx : dragDx;
                // Item j sits (j - scrollBase) spacings from the origin, plus the finger and
                // settle offset scaled by slot 9 in tenths. With spacing 160, scale 10, base 2 and
                // no movement, item 3 draws at 160 and item 0 at -320, while item 5 at 480 is
                // skipped.
                offsetX = offsetX * scrollParams[9] / 10 + (j - scrollBase) * scrollParams[4];

                if (Math.abs(offsetX) < 480) {
                    switch (scrollParams[8]) {
                        case 0:
                            GameContext.drawCharacterIcon(j, offsetX);
                            break;
                        case 1:
                            GameContext.drawLevelIcon(j, offsetX);
                            break;
                        case 2:
                            GameContext.drawLevelCard(j, offsetX);
                            break;
                        case 3:
                            // Kind 3 passes only the index and ignores the computed offset, but it
                            // is still drawn only for items in range.
                            GameContext.drawReel(j);
                            break;
                        case 4:
                            ShopState.drawShopItem(j, offsetX);
                            break;
                    }
                }
            }

            // 自动对齐
            if (scrollParams != null && scrollParams[6] != 0) {
                // When touchAction is 2 and an offset remains, the settle waits.
                if (GameContext.touchAction == 2 && scrollOffsetX != 0) {
                    return;
                }

                // diff is how many items the committed base lags behind the chosen index.
                int diff = scrollIndex - scrollBase;

                // For the wrapping kinds, moving from the last item to the first gives a diff of
                // count minus 1; this turns it into one step the other way. With 5 items, base 4
                // and index 0, the diff of -4 becomes 1, so the track slides one item rather than
                // four.
                if (Math.abs(diff) == scrollParams[7] - 1 && diff != 0) {
                    diff /= -Math.abs(diff);
                }

                // The target is the unscaled offset that brings scrollIndex to where scrollBase is
                // drawn. With spacing 160 and scale 10, a diff of 1 gives 160, so scrollOffsetX
                // moves toward -160 in steps of slot 6 times 10 over slot 9.
                int targetOffset = diff * scrollParams[4] * 10 / scrollParams[9];

                if (scrollOffsetX != -targetOffset) {
                    scrollOffsetX = Renderer.stepTowardInt(scrollOffsetX, -targetOffset, scrollParams[6] * 10 / scrollParams[9]);
                } else {
                    // At the target, the drawing with the old base and offset equals the drawing
                    // with the new base and zero offset, so zeroing the offset and committing
                    // scrollBase causes no visible jump.
                    scrollOffsetX = 0;
                    scrollBase = scrollIndex;

                    switch (GameContext.state) {
                        case 37:
                            // Only states 37, 97 and 98 publish the settled item back to
                            // GameScene.
                            GameScene.selectedIndex = scrollBase;
                            break;
                        case 97:
                        case 98:
                            // In states 97 and 98 the settled item is turned into a stage index
                            // through stageStartOffset, combined with GameScene.selectedIndex.
                            GameScene.stageIndex = GameScene.stageStartOffset(GameScene.selectedIndex, scrollBase);
                            break;
                    }
                }
            }
        }
    }

    /**
     * 模拟点击指定精灵区域的中心
     * @param spriteId 精灵ID
     */
    public static void tapSlot(int spriteId) {
        // Taps the centre of a sprite rectangle stored as x, y, width and height: a rect of 100,
        // 200, 60, 40 gives a tap at 130, 220.
        short[] rect = PakReader.spriteRects[spriteId];
        int x = rect[0] + rect[2] / 2;
        int y = rect[1] + rect[3] / 2;
        dispatchTouch(x, y);
    }

    /**
     * 检查是否可以放置塔
     * @param x X坐标
     * @param y Y坐标
     * @return 是否可以放置
     */
    static boolean canPlaceTower(int x, int y) {
        // Maps a point to a cell of ShopState's grid and reports whether the tower type offered
        // there is affordable, updating ShopState.hoverType and gridActive on the way.
        boolean canPlace = false;

        // Outside the grid, the grid is deactivated and false is returned.
        if (!Renderer.containsPoint(ShopState.gridRect, new int[]{x, y})) {
            ShopState.gridActive = false;
        } else {
            // Column and row come from integer division by the cell size, and the index is
            // row-major. With the grid at 40, 300, cells of 50 and 6 columns, the point 145, 360
            // gives column 2, row 1 and cell 8.
            int col = (x - ShopState.gridRect[0]) / ShopState.gridCellSize;
            int row = (y - ShopState.gridRect[1]) / ShopState.gridCellSize;
            int cellIndex = col + row * ShopState.gridColumns;

            // Points inside the grid rectangle but past the last defined cell read as empty, type
            // -1.
            if (cellIndex < ShopState.gridCells.length) {
                ShopState.hoverType = ShopState.gridCells[cellIndex];
            } else {
                ShopState.hoverType = -1;
            }

            // An empty cell closes the grid and an affordable type returns true; an unaffordable
            // type returns false without changing gridActive.
            if (ShopState.hoverType == -1) {
                ShopState.gridActive = false;
            } else if (ShopState.score >= GameScene.towerTypes[ShopState.hoverType].price) {
                canPlace = true;
            }
        }

        return canPlace;
    }

    /**
     * 加载游戏信息文本
     * @throws IOException IO异常
     */
    static void loadGameInfo() throws IOException {
        // Reads gameInfo.txt line by line as a small state machine: sectionType 0 looks for an
        // opening marker, and any other value collects lines until one containing '/>'. Marker and
        // closing lines are not stored. Help, about and load sections become helpLines, aboutLines
        // and GameContext.labels, while game and dis sections are collected and dropped. Lines
        // outside a section are ignored, and a section still open at the end of the file is lost.
        int sectionType = 0;
        Vector lines = new Vector();

        String content = SceneLoader.readTextAsset("gameInfo.txt");
        String[] linesArray = ExprEvaluator.splitTokens(content, "\n");

        for (int i = 0; i < linesArray.length; i++) {
            if (sectionType == 0) {
                if (linesArray[i].indexOf("<help") != -1) {
                    sectionType = 1;
                } else if (linesArray[i].indexOf("<about") != -1) {
                    sectionType = 2;
                } else if (linesArray[i].indexOf("<game") != -1) {
                    sectionType = 3;
                } else if (linesArray[i].indexOf("<dis") != -1) {
                    sectionType = 4;
                } else if (linesArray[i].indexOf("<load") != -1) {
                    sectionType = 5;
                }
            } else {
                if (linesArray[i].indexOf("/>") != -1) {
                    switch (sectionType) {
                        case 1:
                            helpLines = new String[lines.size()];
                            lines.copyInto(helpLines);
                            break;
                        case 2:
                            aboutLines = new String[lines.size()];
                            lines.copyInto(aboutLines);
                            break;
                        case 5:
                            GameContext.labels = new String[lines.size()];
                            lines.copyInto(GameContext.labels);
                            break;
                    }
                    // The buffer is emptied after every section, so each array holds only its own
                    // lines, and a repeated section replaces the earlier array.
                    lines.removeAllElements();
                    sectionType = 0;
                } else {
                    lines.addElement(linesArray[i]);
                }
            }
        }
    }

    /**
     * 模拟点击事件按钮
     * @param index 按钮索引
     */
    public static void tapEventSlot(int index) {
        // Presses and releases a dialog slot by index without a real touch; indexes out of range,
        // and slots with null sprites or zero width, are skipped.
        if (index >= 0 && index < GameScene.buttons.length) {
            GameSprite sprite = GameScene.buttons[index];
            if (sprite != null && sprite.width != 0) {
                try {
                    if (false) {
                        throw (FileNotFoundException) null;
                    }
                    if (false) {
                        throw (IllegalAccessException) null;
                    }
                    if (false) {
                        throw (NoSuchFieldException) null;
                    }
                    // pressEventSlotAt does not record a slot that is not active, so the release
                    // that follows does nothing for it.
                    int centerX = sprite.posX + sprite.width / 2;
                    int centerY = sprite.posY + sprite.height / 2;
                    pressEventSlotAt(centerX, centerY);
                    // Press and release happen at the same centre, so releaseEventSlotAt's
                    // inside-the-pressed-slot check always matches this slot.
                    releaseEventSlotAt(sprite.posX + sprite.width / 2, sprite.posY + sprite.height / 2);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 处理触摸释放事件
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     */
    public static void onTouchRelease(int x, int y) throws IllegalAccessException, NoSuchFieldException, FileNotFoundException {
        // The release works down the same layers as the press: payment input, then text boxes,
        // then swipe, dialog slots, extra or main buttons, and finally the state 39 map. Each
        // layer can end the release early. touchX and touchY are updated even in state 9, where
        // nothing else happens.
        touchX = x;
        touchY = y;

        // 暂停状态不处理
        if (GameContext.state == 9) {
            return;
        }

        if (SaveData.paying) {
            GameContext.input.onRelease(new int[]{x, y});
        } else if (GameContext.hasTextLines()) {
            // 文本框处理
            if (GameContext.textBoxes != null) {
                // Every text box returns to size level 0; in text state 1, a release on an active
                // box raises textScroll to at least 4, and other text states only reset the sizes.
                byte textState = GameContext.textState;

                for (int i = 0; i < GameContext.textBoxes.length; i++) {
                    GameContext.textBoxes[i].sizeLevel = 0;

                    if (GameContext.textBoxes[i].active) {
                        int[] rect = {GameContext.textBoxes[i].posX, GameContext.textBoxes[i].posY,
                                      GameContext.textBoxes[i].width, GameContext.textBoxes[i].height};
                        int[] point = {touchX, touchY};

                        if (Renderer.containsPoint(rect, point)) {
                            switch (textState) {
                                case 1:
                                    if (GameContext.textScroll < 4) {
                                        GameContext.textScroll = 4;
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            // 滚动列表处理
            if (scrollParams != null) {
                // A swipe counts only with at least 80 pixels of horizontal travel; shorter moves
                // are dropped, and the settle in updateScroll eases the track back.
                if (Math.abs(dragDx) >= 80) {
                    // The drag is kept in the offset so the items stay where the finger left them,
                    // and updateScroll then eases from there to the new index.
                    scrollOffsetX += dragDx;
                    scrollOffsetY += dragDy;

                    switch (scrollParams[8]) {
                        case 0:  // CHRAC - 角色
                        case 1:  // PIECE - 碎片
                            // Kinds 0 and 1 wrap: the index moves one step against the drag sign,
                            // modulo the count, so with 5 items a rightward swipe from index 0
                            // gives (0 - 1 + 5) % 5 = 4.
                            scrollIndex = (scrollIndex - dragDx / Math.abs(dragDx) + scrollParams[7]) % scrollParams[7];
                            break;
                        case 4:  // SHOP - 商店
                            // The shop kind clamps the index to 0 through count minus 3, the same
                            // range the slot 5 and 6 arrows use; other kinds clamp to the last
                            // item.
                            scrollIndex = Renderer.clampInt(scrollIndex - dragDx / Math.abs(dragDx), 0, scrollParams[7] - 3);
                            break;
                        default:
                            scrollIndex = Renderer.clampInt(scrollIndex - dragDx / Math.abs(dragDx), 0, scrollParams[7] - 1);
                            break;
                    }
                }
                // Clearing the drag here stops onTouchPress from adding it to the offset a second
                // time.
                dragDx = 0;
                dragDy = 0;
            }

            // 系统事件检查
            if (GameContext.hasSystemEvent()) {
                // As on press, an open dialog takes the release and blocks everything below it
                // unless it marks the event consumed.
                releaseEventSlotAt(x, y);
                if (!GameContext.eventConsumed) {
                    return;
                }
            }

            // 仅在 loadNeeded 且状态不为1时处理
            if (SceneLoader.loadNeeded && GameContext.state != 1) {
                if (useExtraButtons) {
                    // An extra button fires only when the release hits it with the same type that
                    // was pressed; extraButtons must be set while useExtraButtons is true.
                    for (int i = 0; i < extraButtons.length; i++) {
                        int type = extraButtons[i].hitTest(x, y);
                        if (type != -1 && type == pressedButtonId) {
                            extraButtons[i].onTrigger();
                            return;
                        }
                    }
                } else {
                    // 状态39的网格与商店触摸
                    switch (GameContext.state) {
                        case 39:
                            // In state 39, an active grid, or a stage touch that reports handling,
                            // consumes the release before any button is checked.
                            if (ShopState.gridActive) {
                                ShopState.handleGridTouch(x, y);
                                return;
                            }
                            if (ShopState.handleStageTouch(x, y)) {
                                return;
                            }
                            break;
                    }

                    // 主按钮处理
                    if (buttons.size() != 0) {
                        // 恢复被按下按钮的大小
                        if (pressedButtonId != -1) {
                            // The pressed button is found by type and put back to normal size and
                            // scale, undoing the size level set on press, whether or not the
                            // release triggers it.
                            int pressedIndex = -1;
                            if (buttons.size() != 0 && pressedButtonId != -1) {
                                for (int i = 0; i < buttons.size(); i++) {
                                    if (pressedButtonId == getButtonAt(i).type) {
                                        pressedIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (pressedIndex != -1) {
                                getButtonAt(pressedIndex).sizeLevel = 0;
                                getButtonAt(pressedIndex).scaleX = 1.0F;
                                getButtonAt(pressedIndex).scaleY = 1.0F;
                            }
                        }

                        // 检测被触发的按钮
                        boolean triggered = false;
                        // A button triggers only if the release hits the same type that was
                        // pressed, so sliding off before lifting cancels it; a press that hit no
                        // button leaves pressedButtonId at -1, which never matches.
                        for (int i = 0; i < buttons.size(); i++) {
                            int type = getButtonAt(i).hitTest(x, y);
                            if (type != -1 && type == pressedButtonId) {
                                Log.v("buttonReleased", "releasedEvent" + " pressButtonId = " + pressedButtonId);
                                getButtonAt(i).onTrigger();
                                triggered = true;
                                break;
                            }
                        }
                        // Without a trigger, the press is forgotten and buttonHeld is cleared,
                        // which lets the state 39 map handling below run; after a trigger,
                        // buttonHeld stays as onTrigger left it.
                        if (!triggered) {
                            pressedButtonId = -1;
                            buttonHeld = false;
                        }
                    }

                    // 游戏中特殊处理
                    if (!buttonHeld) {
                        switch (GameContext.state) {
                            case 39:
                                boolean clicked = false;

                                // Only releases with y under 280 reach the map handling.
                                if (y < 280) {
                                    // With a tower selected and no card pending, the release acts
                                    // on the icons recorded at press time and counts as handled,
                                    // so no placement or new selection happens.
                                    if (ShopState.selectedTowerIndex != -1 && !ShopState.cardReady) {
                                        if (sellIconPressed) {
                                            // Selling ends the selection and clears both icon
                                            // flags.
                                            ShopState.sellTower(ShopState.selectedTowerIndex);
                                            sellIconPressed = false;
                                            upgradeIconPressed = false;
                                            ShopState.clearSelection();
                                            ShopState.selectedTowerIndex = -1;
                                        }

                                        // 升级塔
                                        if (upgradeIconPressed) {
                                            Tower selectedTower = ShopState.towers[ShopState.selectedTowerIndex];
                                            // nextType holds the next type; -1 means it
                                            // cannot be upgraded. The upgrade runs only when gold
                                            // covers that type's cost.
                                            if (selectedTower.nextType != -1) {
                                                if (selectedTower.nextType != -1) {
                                                    if (GameScene.towerTypes[selectedTower.nextType].price <= ShopState.score) {
                                                        refreshTower(ShopState.selectedTowerIndex);
                                                        ShopState.clearSelection();
                                                    }
                                                }
                                            }
                                        }

                                        // Unless a sale happened or a tower is pending, the
                                        // selection is dropped after an upgrade attempt or a tap
                                        // elsewhere, so one tap away from a selected tower
                                        // deselects it.
                                        if (!sellIconPressed && pendingTowerId == -1) {
                                            upgradeIconPressed = false;
                                            ShopState.clearSelection();
                                            ShopState.selectedTowerIndex = -1;
                                        }

                                        clicked = true;
                                    }

                                    // With no tower selected, the release first tries to place a
                                    // tower at the point; when that fails, any selection is
                                    // cleared and the target under the point is selected instead.
                                    if (!clicked && !ShopState.tryPlaceAt(x, y)) {
                                        ShopState.clearSelection();
                                        ShopState.selectTargetAt(x, y);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载菜单按钮
     */
    public static void loadMenuButtons() {
        // Index 0 keeps Java's default of 0, so the menu loads sprite ids 0, 2, 3, 4 and 5.
        short[] ids = new short[5];
        ids[1] = 2;
        ids[2] = 3;
        ids[3] = 4;
        ids[4] = 5;
        loadButtons(ids);
    }

    /**
     * 刷新塔（升级到下一级）
     * @param index 塔索引
     */
    public static void refreshTower(int index) {
        // A negative index is only logged. Otherwise the tower at that index is swapped for its
        // nextType at the same position, and that type's price is taken from the score, floored at
        // 0. onTouchRelease checks nextType and the price before calling.
        if (index < 0) {
            System.out.println("UI[updateTower]:updateTower error >> selectUnitIndex = " + index);
        } else {
            // 播放升级音效
            GameContext.audioPlayer.playSound(R.raw.update);

            // The position is read before replaceTower runs, so the new tower takes the old one's
            // spot.
            Tower tower = ShopState.towers[index];
            int posX = tower.sprite.posX;
            int posY = tower.sprite.posY;

            // 替换为高一级的塔
            ShopState.replaceTower(index, tower.nextType, posX, posY);

            // 扣除金币
            ShopState.score -= GameScene.towerTypes[tower.nextType].price;

            // 添加特效
            EffectQueue.addEffect(posX, posY, 18, 0);
            EffectQueue.addEffect(posX, posY, 19, 2000);

            if (ShopState.score < 0) {
                ShopState.score = 0;
            }

            // Clearing the selection closes the tower's icons after the upgrade.
            ShopState.selectedTowerIndex = -1;
        }
    }

    /**
     * 按下按钮处理
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     */
    private static void pressButtonAt(int x, int y) {
        // While the placement grid is active, no button press is recorded and pressedButtonId
        // keeps its old value.
        if (!ShopState.gridActive && buttons != null) {
            // 检测按下的按钮
            for (int i = 0; i < buttons.size(); i++) {
                // The first button whose hitTest returns a type records that type and stops the
                // scan; an inactive or disabled button is still recorded but is not enlarged.
                pressedButtonId = getButtonAt(i).hitTest(x, y);
                if (pressedButtonId != -1) {
                    Log.v("buttonPressed", "pressButtonId = " + pressedButtonId);
                    GameSprite pressedButton = getButtonAt(i);
                    if (pressedButton.active && !pressedButton.disabled) {
                        pressedButton.sizeLevel = 1;
                    }
                    return;
                }
            }
            pressedButtonId = -1;
        }
    }

    /**
     * 加载HUD按钮
     */
    public static void loadHudButtons() {
        // Loads five buttons from sprite ids 20, 18, 16, 17 and 19, hit tested in that order.
        short[] ids = new short[]{20, 18, 16, 17, 19};
        loadButtons(ids);
    }

    /**
     * 刷新升级塔（升级到同系列的最高级）
     * @param index 塔索引
     */
    public static void refreshUpgradeTower(int index) {
        // Jumps a tower to the last type of its group of three, worked out from nextType: a
        // nextType of 4 gives group 1 and type 5. Unlike refreshTower, no gold is taken and the
        // selection is left as it is.
        if (index < 0) {
            System.out.println("UI[updateTowerOfUpgradeCard]:updateTowerOfUpgradeCard error >> selectUnitIndex = " + index);
        } else {
            // 播放升级音效
            GameContext.audioPlayer.playSound(R.raw.update);

            Tower tower = ShopState.towers[index];
            int posX = tower.sprite.posX;
            int posY = tower.sprite.posY;

            // 计算最高级类型
            int tier = tower.nextType / 3;
            int maxTier = tier * 3 + 3;

            // 替换为最高级的塔
            ShopState.replaceTower(index, maxTier - 1, posX, posY);

            // 添加特效
            EffectQueue.addEffect(posX, posY, 18, 0);
            EffectQueue.addEffect(posX, posY, 19, 2000);
        }
    }

    /**
     * 按下事件按钮
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     */
    private static void pressEventSlotAt(int x, int y) {
        // Records the first active dialog slot under the point and enlarges it; with no hit,
        // pressedEventSlot stays -1, so the next release runs no action.
        if (GameScene.buttons != null) {
            pressedEventSlot = -1;

            for (int i = 0; i < GameScene.buttons.length; i++) {
                if (GameScene.buttons[i].active) {
                    int[] rect = {GameScene.buttons[i].posX, GameScene.buttons[i].posY,
                                  GameScene.buttons[i].width, GameScene.buttons[i].height};
                    int[] point = {x, y};

                    if (Renderer.containsPoint(rect, point)) {
                        pressedEventSlot = (byte) i;
                        GameScene.buttons[i].sizeLevel = 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 加载塔操作按钮
     */
    public static void loadTowerButtons() {
        // Six buttons, ids 10, 11, 6, 13, 12 and 14, in hit-test order.
        short[] ids = new short[]{10, 11, 6, 13, 12, 14};
        loadButtons(ids);
    }

    /**
     * 释放事件按钮（执行操作）
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     */
    private static void releaseEventSlotAt(int x, int y) {
        // Every slot is shrunk back to normal size. Only the slot recorded at press time, still
        // active and still under the finger, runs an action, chosen by slot index and the current
        // system event code. pressedEventSlot is cleared at the end, so one press yields at most
        // one action.
        if (GameScene.buttons != null) {
            // The event is read once before the loop, so actions that reset the state do not
            // change which case runs.
            byte event = GameContext.getSystemEvent();

            for (int i = 0; i < GameScene.buttons.length; i++) {
                GameScene.buttons[i].sizeLevel = 0;

                if (pressedEventSlot == i && GameScene.buttons[i].active) {
                    int[] rect = {GameScene.buttons[i].posX, GameScene.buttons[i].posY,
                                  GameScene.buttons[i].width, GameScene.buttons[i].height};
                    int[] point = {x, y};

                    if (!Renderer.containsPoint(rect, point)) {
                        continue;
                    }

                    switch (i) {
                        case 0:
                            switch (event) {
                                case 2:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    ShopState.closeShop();
                                    GameContext.resetState();
                                    break;
                                case 7:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    GameContext.resetState();
                                    ShopState.showMenu();
                                    break;
                                case 11:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    GameContext.resetState();
                                    GameScene.resetGame((byte) 41);
                                    break;
                                case 18:
                                    GameContext.resetState();
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    // Advances to the next stage. If it is still within its group
                                    // and its flag in ShopState.flags is set, the game restarts
                                    // with code 40. Otherwise selectedIndex steps forward without
                                    // going past 3, and code 12 or 32 follows, depending on
                                    // whether the game is running.
                                    GameScene.stageIndex++;
                                    if (GameScene.getIndexInGroup() < GameScene.getGroupLength()
                                            && ShopState.flags[GameScene.stageIndex]) {
                                        GameScene.resetGame((byte) 40);
                                        break;
                                    }
                                    if (GameScene.selectedIndex < 3) {
                                        GameScene.selectedIndex++;
                                    }
                                    if (!GameScene.isGameRunning()) {
                                        GameScene.resetGame((byte) 12);
                                    } else {
                                        GameScene.resetGame((byte) 32);
                                    }
                                    break;
                                case 19:
                                    // A payStatus[0] of 1 restarts with code 41, as event 11 does;
                                    // any other value returns to the main menu.
                                    if (SaveData.payStatus[0] != 1) {
                                        GameContext.resetState();
                                        GameContext.audioPlayer.playSound(R.raw.entermenu);
                                        ShopState.showMainMenu();
                                    } else {
                                        GameContext.audioPlayer.playSound(R.raw.button);
                                        GameContext.resetState();
                                        GameScene.resetGame((byte) 41);
                                    }
                                    break;
                                case 21:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    ShopState.openPanel();
                                    break;
                                case 23:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    // For event 23, the first three slots pick a page at
                                    // scrollIndex plus the slot index, so with scrollIndex 4, slot
                                    // 2 selects page 6.
                                    ShopState.pageIndex = scrollIndex;
                                    break;
                                case 25:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    ShopState.selectAt(x, y);
                                    break;
                                case 26:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    GameContext.input.startPurchase(0);
                                    break;
                                case 27:
                                    ShopState.showTowerInfo(x, y);
                                    break;
                                case 28:
                                    // This acts only when the card dialog has been up for more than 15 frames.
                                    if (ShopState.cardDialogFrames > 15) {
                                        GameContext.resetState();
                                        ShopState.showMenu();
                                        CardMover card = (CardMover) ShopState.cardList.get(ShopState.cardIndex);
                                        card.computeTarget();
                                    }
                                    break;
                                case 32:
                                    GameContext.resetState();
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    break;
                                case 33:
                                    // Event 33 deletes the old save record and resets payStatus[2]
                                    // before closing the dialog, with no click sound.
                                    SaveStorage.deleteOldRecord();
                                    SaveData.payStatus[2] = 0;
                                    GameContext.resetState();
                                    break;
                            }
                            break;

                        case 1:
                            switch (event) {
                                case 11:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    GameContext.resetState();
                                    // Leaving a level asks for confirmation in an Android dialog,
                                    // whose two buttons go to ConfirmListener and DismissListener.
                                    GMIDlet activity = GMIDlet.activity;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage("确定要退出关卡吗?");
                                    builder.setTitle("提示");
                                    builder.setPositiveButton("确认", new ConfirmListener(activity));
                                    builder.setNegativeButton("取消", new DismissListener(activity));
                                    builder.create().show();
                                    break;
                                case 18:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    GameContext.resetState();
                                    if (!GameScene.isGameRunning()) {
                                        GameScene.resetGame((byte) 21);
                                    } else {
                                        GameScene.resetGame((byte) 32);
                                    }
                                    break;
                                case 19:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    GameContext.resetState();
                                    if (!GameScene.isGameRunning()) {
                                        GameScene.resetGame((byte) 21);
                                    } else {
                                        GameScene.resetGame((byte) 32);
                                    }
                                    break;
                                case 21:
                                    ShopState.closePanel();
                                    break;
                                case 23:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    ShopState.pageIndex = scrollIndex + 1;
                                    break;
                                case 26:
                                    // Event 26 on slot 1 finishes the purchase flow and restarts
                                    // with code 21, whether or not the game is running.
                                    GameContext.input.onPurchaseDone();
                                    GameScene.resetGame((byte) 21);
                                    break;
                            }
                            break;

                        case 2:
                            switch (event) {
                                case 11:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    ShopState.showMenu();
                                    GameContext.resetState();
                                    break;
                                case 23:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    ShopState.pageIndex = scrollIndex + 2;
                                    break;
                            }
                            break;

                        case 3:
                            switch (event) {
                                case 11:
                                    // Slot 3 toggles sound effects before playing the click, and
                                    // slot 4 toggles music, resuming or pausing the track right
                                    // away.
                                    SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    break;
                                case 23:
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    ShopState.nextPage();
                                    // After nextPage, a mode of 0 restarts the game with code 21
                                    // or 32, as in the other restart cases.
                                    if (ShopState.mode == 0) {
                                        if (!GameScene.isGameRunning()) {
                                            GameScene.resetGame((byte) 21);
                                        } else {
                                            GameScene.resetGame((byte) 32);
                                        }
                                    }
                                    break;
                            }
                            break;

                        case 4:
                            switch (event) {
                                case 11:
                                    SoundPlayer.musicEnabled = !SoundPlayer.musicEnabled;
                                    if (SoundPlayer.musicEnabled) {
                                        SoundPlayer.resumeMusic();
                                    } else {
                                        SoundPlayer.pauseMusic();
                                    }
                                    GameContext.audioPlayer.playSound(R.raw.button);
                                    break;
                                case 23:
                                    if (ShopState.pageIndex >= 0) {
                                        GameContext.audioPlayer.playSound(R.raw.entermenu);
                                        ShopState.saveOptions();
                                    }
                                    break;
                            }
                            break;

                        case 5:
                            switch (event) {
                                case 23:
                                    // Slots 5 and 6 step the shop track back or forward by one
                                    // item, within 0 to count minus 3, leaving updateScroll to
                                    // animate the move.
                                    scrollIndex = Renderer.clampInt(scrollIndex - 1, 0, scrollParams[7] - 3);
                                    break;
                            }
                            break;

                        case 6:
                            switch (event) {
                                case 23:
                                    scrollIndex = Renderer.clampInt(scrollIndex + 1, 0, scrollParams[7] - 3);
                                    break;
                            }
                            break;
                    }
                }
            }
            pressedEventSlot = -1;
        }
    }

    /**
     * 加载建造按钮
     */
    public static void loadBuildButtons() {
        // Seven buttons, ids 1, 15, 8, 9, 21, 22 and 36, hit tested in that order.
        short[] ids = new short[]{1, 15, 8, 9, 21, 22, 36};
        loadButtons(ids);
    }

    /**
     * 按下额外按钮
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     */
    private static void pressExtraButtonAt(int x, int y) {
        // Same first-hit rule as pressButtonAt, but without enlarging the button and without the
        // grid check.
        for (int i = 0; i < extraButtons.length; i++) {
            pressedButtonId = extraButtons[i].hitTest(x, y);
            if (pressedButtonId != -1) {
                return;
            }
        }
        pressedButtonId = -1;
    }

    /**
     * 加载升级按钮
     */
    public static void loadUpgradeButtons() {
        // The build set with sprite 33 added as the third button.
        short[] ids = new short[]{1, 15, 33, 8, 9, 21, 22, 36};
        loadButtons(ids);
    }

    /**
     * 加载商店按钮
     */
    public static void loadShopButtons() {
        // Three shop buttons, ids 23, 24 and 25.
        short[] ids = new short[]{23, 24, 25};
        loadButtons(ids);
    }

    /**
     * 加载图标按钮
     */
    public static void loadIconButtons() {
        // A single button, sprite 32, so every hit test checks just that one.
        short[] ids = new short[]{32};
        loadButtons(ids);
    }
}
