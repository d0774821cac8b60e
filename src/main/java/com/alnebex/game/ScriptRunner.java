/*
 * Runs one event script. load turns flat rows of shorts into a tree of nested blocks, parseHeader
 * reads the control flag, trigger condition and repeat setting, and each update call advances the
 * script by one step. Sequence nodes follow one child at a time through a cursor, while
 * all-children nodes give every child a step together. A leaf command either finishes at once or
 * stays running until completeLeaf is called with its leafPaths index; that call walks the leaf's
 * path from the root, marks finished nodes and moves parent cursors on. Command arguments are
 * indices resolved through the scene or global tables chosen by tableSet.
 */
package com.alnebex.game;

import java.util.Vector;

public final class ScriptRunner {
    /**
     * Path key of every leaf, indexed by the number kept in the leaf's second slot; completeLeaf
     * uses it to find the route from the root back to that leaf. It grows with each load call.
     */
    Vector leafPaths = new Vector();
    /**
     * Root sequence node built by load; its element 1 becomes "2" once the whole script has
     * finished.
     */
    private Vector tree = new Vector();
    /**
     * Header row read by parseHeader: index 1 gives the control flag index, index 2 the header
     * text and index 3 the repeat flag. It is set to null afterwards, so parseHeader can run only
     * once.
     */
    short[] rawFields;
    /**
     * Set by command 32; update then ends the current run after that pass.
     */
    boolean interrupted = false;
    /**
     * 0 when the header names an expression condition, -1 otherwise; only 0 is ever tested by
     * update.
     */
    private int condType;
    private String condExpression;
    /**
     * Latched trigger that stays true from the update where the condition held until the run
     * finishes or is interrupted, so the condition is not re-tested mid-run.
     */
    boolean conditionMet;
    public boolean repeatable;
    boolean ready = true;
    /**
     * Index into ExprEvaluator.eventFlags; a negative value means the runner has no control flag.
     * While the flag is nonzero, update does nothing.
     */
    public int ctrlIndex;
    /**
     * Static, so one value is shared by every runner; command 36 writes it.
     */
    static int waitTicks;
    /**
     * Selects the argument tables: 0 for the scene tables, 1 for the global tables; any other
     * value hands null tables to ExprEvaluator.
     */
    byte tableSet;

    /**
     * Returns the row that closes the block opened at startIdx, counting nested openings so that
     * inner blocks are passed over; startIdx must point at the opening row. Example with tokens
     * 249, 7, 249, 248, 248 from index 0: depth runs 1, 1, 2, 1, 0, so 4 is returned. Returns -1
     * when the block is never closed.
     */
    private static int findMatchingEnd(final short[][] rows, int startIdx,
            final short startToken, final short endToken) {
        int depth = 0;
        while (startIdx < rows.length) {
            final short token = rows[startIdx][0];
            if (token == startToken) {
                ++depth;
            }
            else if (token == endToken) {
                --depth;
                if (depth == 0) {
                    return startIdx;
                }
            }
            ++startIdx;
        }
        return -1;
    }

    // Each node: [type (0 = all children, 1 = in sequence), status ("2" when done), cursor, children...]
    private Vector buildTree(final short[][] rows, int start, final int end,
            final String prefix, final int nodeType) {
        // Builds one node from rows start to end-1, with status "0" and cursor "3". For a nested
        // block, start is one past its opening row, so that row becomes the leaf at index 3 and
        // the body begins at 4. The caller's end lies one past the closing row, so the closing row
        // is always the last element. The root starts at 0, so its first child sits at 3, where
        // the cursor points.
        final Vector node = new Vector();
        node.addElement(String.valueOf(nodeType));
        node.addElement("0");
        node.addElement("3");
        int i = 3;
        if (start > 0) {
            addLeaf(node, prefix + "|" + 3, rows[start - 1]);
            i = 4;
        }
        while (start < end) {
            // A key is the parent key plus "|" and the child's own element index, so "|5|4" means
            // element 5 of the root, then element 4 inside it.
            final String key = prefix + "|" + i++;
            switch (rows[start][0]) {
                case 249:
                {
                    // Blocks opened by 249 become all-children nodes (type 0); the other three
                    // kinds become sequence nodes (type 1) and differ only in how execute treats
                    // their opening and closing leaves.
                    final int match = findMatchingEnd(rows, start, (short)249,
                            (short)248);
                    node.addElement(this.buildTree(rows, start + 1, match + 1,
                            key, 0));
                    // Move to the closing row; the increment below steps past it, because the
                    // nested call has already taken in the whole block.
                    start = match;
                    break;
                }
                case 251:
                {
                    final int match = findMatchingEnd(rows, start, (short)251,
                            (short)250);
                    node.addElement(this.buildTree(rows, start + 1, match + 1,
                            key, 1));
                    start = match;
                    break;
                }
                case 253:
                {
                    final int match = findMatchingEnd(rows, start, (short)253,
                            (short)252);
                    node.addElement(this.buildTree(rows, start + 1, match + 1,
                            key, 1));
                    start = match;
                    break;
                }
                case 255:
                {
                    final int match = findMatchingEnd(rows, start, (short)255,
                            (short)254);
                    node.addElement(this.buildTree(rows, start + 1, match + 1,
                            key, 1));
                    start = match;
                    break;
                }
                default:
                {
                    // Any other row, including the closing row at the end of a nested range,
                    // becomes a plain leaf.
                    addLeaf(node, key, rows[start]);
                    break;
                }
            }
            ++start;
        }
        return node;
    }

    /**
     * Marks the element named by path as finished and returns 2 when this node has become finished
     * too, 0 otherwise; an empty node counts as finished. It consumes one path segment per level,
     * so a call on the root updates every node along the route.
     */
    private short checkNode(final Vector node, final String path) {
        short result = 2;
        if (node.size() <= 0) {
            return result;
        }
        int separator;
        // 124 is the '|' character, and the search starts at 1 to skip the leading separator.
        // Example: for "|4|5" the separator is 2, childIndex is 4 and "|5" is passed down; when no
        // separator is left, the rest of the path is the index.
        if ((separator = path.indexOf(124, 1)) == -1) {
            separator = path.length();
        }
        final int nodeType = ExprEvaluator
                .getIntValue((String)node.elementAt(0));
        final int childIndex = ExprEvaluator.getIntValue(path.substring(1, separator));
        switch (nodeType) {
            case 0:
            {
                result = 2;
                // Leaves out the opening leaf at 3 and the closing leaf at the end. The child on
                // the path is marked or recursed into, every other child is judged by its stored
                // status, and the node finishes only when all of them show 2.
                for (int i = 4; i < node.size() - 1; ++i) {
                    final Object child = node.elementAt(i);
                    if (child instanceof Vector) {
                        final Vector childNode = (Vector)child;
                        if (i == childIndex) {
                            if (this.checkNode(childNode,
                                    path.substring(separator, path.length())) != 2) {
                                result = 0;
                            }
                        }
                        else if (ExprEvaluator.getIntValue((String)childNode
                                .elementAt(1)) != 2) {
                            result = 0;
                        }
                    }
                    else {
                        final short[] leaf = (short[])child;
                        if (i == childIndex) {
                            leaf[0] = 2;
                        }
                        if (leaf[0] != 2) {
                            result = 0;
                        }
                    }
                }
                // The status is written back on every call, so it stays "0" while any sibling is
                // still running.
                node.setElementAt(String.valueOf(result), 1);
                break;
            }
            case 1:
            {
                // In a sequence, finishing the child at childIndex adds one to the stored cursor,
                // and the node finishes only when that child is its last element, the closing
                // leaf.
                final Object child = node
                        .elementAt(childIndex);
                if (child instanceof Vector) {
                    if (this.checkNode((Vector)child,
                            path.substring(separator, path.length())) == 2) {
                        // Example: size 6, cursor "4", child 4 finishes: the cursor becomes "5",
                        // and since 4 is not the last index 5, 0 is returned.
                        node.setElementAt(new StringBuilder().append(
                                ExprEvaluator.getIntValue((String)node
                                        .elementAt(2)) + 1).toString(), 2);
                        if (childIndex == node.size() - 1) {
                            node.setElementAt("2", 1);
                            result = 2;
                        }
                        else {
                            result = 0;
                        }
                    }
                    else {
                        result = 0;
                    }
                }
                else {
                    // A leaf in a sequence is set to 2 here whatever its status was, which is what
                    // lets a running command release its sequence.
                    node.setElementAt(new StringBuilder().append(
                            ExprEvaluator.getIntValue((String)node
                                    .elementAt(2)) + 1).toString(), 2);
                    final short[] leaf = (short[])child;
                    leaf[0] = 2;
                    if (childIndex == node.size() - 1) {
                        node.setElementAt("2", 1);
                        result = 2;
                    }
                    else {
                        result = 0;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Advances the subtree by one step and stops; update and isDone each call it once. A sequence
     * node follows its cursor down through nested nodes until it reaches a leaf and then handles
     * that leaf, while an all-children node gives each middle child one step. A node whose status
     * is already "2" is left alone.
     */
    private void execute(Vector node) {
        while (node.size() > 0
                && ExprEvaluator.getIntValue((String) node.elementAt(1)) != 2) {
            final int nodeType = ExprEvaluator
                    .getIntValue((String) node.elementAt(0));
            int cursor = 0;
            switch (nodeType) {
                case 0:
                    // Only the middle children get a step; a leaf that has already started is
                    // passed over inside executeCommand, which runs status 0 only.
                    for (int i = 4; i < node.size() - 1; ++i) {
                        final Object element = node.elementAt(i);
                        if (element instanceof Vector) {
                            execute((Vector) element);
                        } else {
                            executeCommand((short[]) element);
                        }
                    }
                    break;
                case 1:
                    cursor = ExprEvaluator.getIntValue((String) node.elementAt(2));
                    final Object element = node.elementAt(cursor);
                    if (element instanceof Vector) {
                        node = (Vector) element;
                        // Descending replaces node, so the loop continues inside the child
                        // without recursion.
                        continue;
                    } else {
                        final short[] leaf = (short[]) element;
                        switch (leaf[2]) {
                            // A 247 leaf jumps straight to the closing leaf and completes it,
                            // which finishes this block and skips everything in between.
                            case 247:
                                cursor = node.size() - 1;
                                node.setElementAt(String.valueOf(cursor), 2);
                                completeLeaf(((short[]) node.elementAt(cursor))[1]);
                                break;
                            // Reaching one of these closing leaves completes it at once, which
                            // finishes the enclosing block and lets completeLeaf move the parent's
                            // cursor on.
                            case 248:
                            case 250:
                            case 254:
                                cursor = ExprEvaluator.getIntValue((String) node.elementAt(2));
                                node.setElementAt(new StringBuilder()
                                        .append(cursor + 1).toString(), 2);
                                completeLeaf(((short[]) element)[1]);
                                break;
                            case 255:
                                // Opening leaf of a 255 block. If its flag holds, the cursor moves
                                // to the next element; otherwise it goes to the element after the
                                // first 247 leaf at this level or, when there is none, to the
                                // closing leaf. Example with the opening leaf at 3, A at 4, a 247
                                // leaf at 5, B at 6 and the close at 7: a true flag runs A, after
                                // which the 247 leaf jumps to 7 and B is skipped; a false flag
                                // starts at 6, so only B runs.
                                if (!evalFlag(leaf[3])) {
                                    int found = -1;
                                    for (int j = 3; j < node.size(); ++j) {
                                        final Object obj = node.elementAt(j);
                                        // True only for a leaf whose token is 247; nested nodes
                                        // are passed over, so a 247 inside a nested block does not
                                        // count.
                                        if (!((obj instanceof Vector) || ((short[])obj)[2] != 247)) {
                                            found = j;
                                            break;
                                        }
                                    }
                                    if (found == -1) {
                                        cursor = node.size() - 1;
                                        node.setElementAt(String.valueOf(cursor), 2);
                                        completeLeaf(((short[]) node.elementAt(cursor))[1]);
                                        break;
                                    }
                                    cursor = found + 1;
                                } else {
                                    ++cursor;
                                }
                                node.setElementAt(String.valueOf(cursor), 2);
                                // The new cursor is acted on within this same call.
                                continue;
                            // These opening leaves only move the cursor past themselves and carry
                            // on in the same call.
                            case 249:
                            case 251:
                                cursor = ExprEvaluator.getIntValue((String) node.elementAt(2));
                                node.setElementAt(new StringBuilder()
                                        .append(cursor + 1).toString(), 2);
                                continue;
                            // The closing leaf of a 253 block sends the cursor back to its opening
                            // leaf at 3, so the flag is tested again.
                            case 252:
                                node.setElementAt("3", 2);
                                continue;
                            case 253:
                                // While the flag holds, resetTree puts every leaf in the block
                                // back to 0 so it can run again and rewrites the cursor to 3;
                                // ++cursor then turns the 3 read above into 4, the first body
                                // element. Once the flag fails, the closing leaf completes the
                                // block. Example: opening leaf at 3, A at 4, close at 5: A runs,
                                // its completion sets the cursor to 5, the closing leaf sends it
                                // back to 3, and the flag is checked again.
                                if (evalFlag(leaf[3])) {
                                    resetTree(node);
                                    node.setElementAt(String.valueOf(++cursor),
                                            2);
                                    continue;
                                } else {
                                    cursor = node.size() - 1;
                                    node.setElementAt(String.valueOf(cursor), 2);
                                    completeLeaf(((short[]) node
                                            .elementAt(cursor))[1]);
                                }
                                break;
                            // Ordinary command; it runs once and reports back through
                            // completeLeaf when it finishes.
                            default:
                                executeCommand(leaf);
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Leaving the loop here limits each call to one handled leaf along the sequence path;
            // only the continue statements keep it going.
            break;
        }
    }

    /**
     * The registered path key lets a leaf be found later by its leafPaths index alone.
     */
    private void addLeaf(final Vector node, final String key, final short[] fields) {
        // Leaf layout: [0] status (0 new, 1 running, 2 done), [1] index of its path key in
        // leafPaths, then the raw fields.
        final short[] leaf = new short[fields.length + 2];
        leaf[0] = 0;
        this.leafPaths.addElement(key);
        leaf[1] = (short)(this.leafPaths.size() - 1);
        // Row fields begin at leaf index 2, so the command code is leaf[2] and its arguments are
        // leaf[3] onward.
        System.arraycopy(fields, 0, leaf, 2, fields.length);
        node.addElement(leaf);
    }

    /**
     * Starts a leaf command once: only status 0 runs, and the status becomes 1 before dispatch so
     * later passes do not start it again. Most commands, and any code not listed, complete at the
     * bottom straight away. Those that return early pass leaf[1] to ShopState.waitFor and stay at
     * status 1, so their sequence waits until completeLeaf is called with that index.
     */
    private void executeCommand(final short[] leaf) {
        if (leaf[0] == 0) {
            leaf[0] = 1;
            switch (leaf[2]) {
                case 1: {
                    final short[] row = this.getDataRow(leaf[3]);
                    // The first two values of the data row become the shop target before the
                    // runner waits.
                    ShopState.targetX = row[0];
                    ShopState.targetY = row[1];
                    ShopState.hasTarget = true;
                    ShopState.waitFor(this, leaf[1]);
                    return;
                }
                case 2: {
                    final int tag = this.getInt(leaf[3]);
                    final int x = this.getInt(leaf[4]);
                    final int y = this.getInt(leaf[5]);
                    final int flip = this.getInt(leaf[6]) == 0 ? 0 : 1;
                    final int effectId = this.getInt(leaf[7]);
                    final int speed = this.getInt(leaf[8]);
                    final int layerMode = this.getInt(leaf[9]);
                    final int duration = this.getInt(leaf[10]);
                    // The default depth is y + 1016; layer mode 0 gives y + 1000, mode 1 a fixed
                    // 2000 and mode 2 zero. Example: y 200 gives 1200 with mode 0 and 1216 with
                    // mode 5.
                    int depth = y + 1000 + 16;
                    switch (layerMode) {
                        case 0: {
                            depth = y + 1000;
                            break;
                        }
                        case 1: {
                            depth = 2000;
                            break;
                        }
                        case 2: {
                            depth = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    EffectQueue.addPooledEffect(x, y, tag, flip, depth, effectId, duration, speed);
                    break;
                }
                case 3: {
                    EffectQueue.removeByTag(this.getInt(leaf[3]));
                    break;
                }
                case 4: {
                    // Like command 2, but leaf[4] is skipped so every later argument sits one slot
                    // further on, and mode 0 is not special here, so it keeps y + 1016.
                    final int tag = this.getInt(leaf[3]);
                    final int x = this.getInt(leaf[5]);
                    final int y = this.getInt(leaf[6]);
                    final int flip = this.getInt(leaf[7]) == 0 ? 0 : 1;
                    final int effectId = this.getInt(leaf[8]);
                    final int speed = this.getInt(leaf[9]);
                    final int layerMode = this.getInt(leaf[10]);
                    final int duration = this.getInt(leaf[11]);
                    int depth = y + 1000 + 16;
                    switch (layerMode) {
                        case 1: {
                            depth = 2000;
                            break;
                        }
                        case 2: {
                            depth = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    EffectQueue.addPooledEffect(x, y, tag, flip, depth, effectId, duration,
                            speed);
                    break;
                }
                case 5: {
                    final short[] row = this.getDataRow(leaf[3]);
                    // All keys are cleared first, so a null row leaves every key released. A row
                    // value from 0 to length minus 1 presses that key, and other values are
                    // ignored.
                    int i = 0;
                    while (i < GameScene.keysPressed.length) {
                        GameScene.keysPressed[i] = false;
                        ++i;
                    }
                    if (row != null) {
                        int j = 0;
                        while (j < row.length) {
                            for (int k = 0; k < GameScene.keysPressed.length; ++k) {
                                if (row[j] == k) {
                                    GameScene.keysPressed[k] = true;
                                    break;
                                }
                            }
                            ++j;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    ShopState.overlayVisible = this.evalFlag(leaf[3]);
                    // Three fixed overlay colours: one for argument 0, one for 1 and one for
                    // anything else.
                    switch (this.getInt(leaf[4])) {
                        case 0: {
                            ShopState.overlayColor = -2013265920;
                            break;
                        }
                        case 1: {
                            ShopState.overlayColor = -1996554240;
                            break;
                        }
                        default: {
                            ShopState.overlayColor = -1996488705;
                            break;
                        }
                    }
                    // Durations of 0, 3000 or 5000 for arguments 0, 1 and 2; any other argument
                    // keeps the previous duration.
                    switch (this.getInt(leaf[5])) {
                        case 0: {
                            ShopState.overlayDuration = 0;
                            break;
                        }
                        case 1: {
                            ShopState.overlayDuration = 3000;
                            break;
                        }
                        case 2: {
                            ShopState.overlayDuration = 5000;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 7: {
                    GameScene.setFlash(this
                            .getInt(leaf[3]), this.getInt(leaf[4]));
                    break;
                }
                case 8: {
                    GameScene.shakeTime = this.getInt(leaf[3]);
                    break;
                }
                case 9: {
                    Layout.mapState = this.getInt(leaf[3]);
                    break;
                }
                case 32: {
                    final int value = this.getInt(leaf[3]);
                    // The value goes into this runner's control flag when it has one. interrupted
                    // then makes update end the run after this pass, and a nonzero value also
                    // keeps update idle until the flag returns to 0.
                    if (this.ctrlIndex >= 0) {
                        ExprEvaluator.eventFlags[this.ctrlIndex] = (byte)value;
                    }
                    if (ShopState.flagHookEnabled) {
                        ShopState.onFlagChanged();
                    }
                    this.interrupted = true;
                    break;
                }
                case 33: {
                    this.getInt(leaf[3]);
                    this.getInt(leaf[4]);
                    this.getInt(leaf[5]);
                    this.getString(leaf[6]);
                    this.getString(leaf[7]);
                    GameContext.tickIdle();
                    break;
                }
                case 34: {
                    SceneLoader.loadNeeded = this.evalFlag(leaf[3]);
                    System.out
                            .println("Evnet[parseOrder] >> s_ctrl = " + SceneLoader.loadNeeded);
                    break;
                }
                case 35: {
                    ExprEvaluator.assignValue(this.getString(leaf[3]),
                            this.getString(leaf[4]));
                    break;
                }
                case 36: {
                    ScriptRunner.waitTicks = this.getInt(leaf[3]);
                    break;
                }
                case 37: {
                    this.evalFlag(leaf[3]);
                    this.getString(leaf[4]);
                    ExprEvaluator.splitTokens(this.getString(leaf[5]), ",");
                    GameContext.resetView();
                    break;
                }
                case 38: {
                    GameScene.showMessage();
                    break;
                }
                case 39: {
                    final int value = Renderer.randomRange(this.getInt(leaf[4]), this
                            .getInt(leaf[5]));
                    ExprEvaluator.assignValue(this.getString(leaf[3]),
                            new StringBuilder().append(value).toString());
                    break;
                }
                case 40: {
                    GameContext.showTextLines(ExprEvaluator.splitTokens(this
                            .getString(leaf[3]), "/"));
                    break;
                }
                case 41: {
                    if (SaveData.isPurchased(this.getInt(leaf[3]))) {
                        ShopState.onPurchased();
                        break;
                    }
                    break;
                }
                case 42: {
                    // Rearms another runner from SceneLoader.globalRunners: clears its control
                    // flag, if it has one, and resets its whole tree so that its script can start
                    // again.
                    final int index = this.getInt(leaf[3]);
                    if (SceneLoader.globalRunners[index].ctrlIndex >= 0) {
                        ExprEvaluator.eventFlags[SceneLoader.globalRunners[index].ctrlIndex] = 0;
                    }
                    SceneLoader.globalRunners[index].resetTree(SceneLoader.globalRunners[index].tree);
                    break;
                }
                case 43: {
                    this.getString(leaf[3]);
                    this.getInt(leaf[4]);
                    break;
                }
                case 64: {
                    // Allocates a group table with the given number of empty slots, which command
                    // 65 fills one at a time.
                    ShopState.groupTable = new short[this.getInt(leaf[3])][][];
                    break;
                }
                case 65: {
                    ShopState.setGroup(this.getInt(leaf[3]), this.getDataRow(leaf[4]));
                    ShopState.setSelection(new short[1]);
                    ShopState.rebuildGroups();
                    ShopState.initGroups();
                    break;
                }
                case 66: {
                    ShopState.setEntry(this.getInt(leaf[3]), this
                            .getInt(leaf[4]), this.getInt(leaf[5]));
                    break;
                }
                case 67: {
                    ShopState.waitFor(this, leaf[1]);
                    ShopState.enterStage();
                    ShopState.prepareStage();
                    ShopState.showStage();
                    return;
                }
                case 68: {
                    final short[] row = this.getDataRow(leaf[3]);
                    ShopState.targetX = row[0];
                    ShopState.targetY = row[1];
                    break;
                }
                case 69: {
                    ShopState.closeStage();
                    break;
                }
                case 70: {
                    final int alertLevel = this.getInt(leaf[3]);
                    ShopState.alertActive = true;
                    // Levels 0 and 1 raise the alert and then play the danger music; level 2 waits
                    // and returns before the music; any other level only sets alertActive and
                    // plays the music.
                    switch (alertLevel) {
                        case 0: {
                            ShopState.raiseAlert();
                            break;
                        }
                        case 1: {
                            ShopState.raiseWarning();
                            break;
                        }
                        case 2: {
                            ShopState.waitFor(this, leaf[1]);
                            ShopState.raiseCrisis();
                            return;
                        }
                    }
                    SoundPlayer.playMusic(R.raw.bgm_danger, true);
                    break;
                }
                case 71: {
                    ShopState.waitFor(this, leaf[1]);
                    ShopState.finished = true;
                    ShopState.endPending = true;
                    ShopState.endStage();
                    return;
                }
                case 72: {
                    ShopState.flagHookEnabled = true;
                    break;
                }
                case 74: {
                    ShopState.setMode(this.getInt(leaf[3]));
                    break;
                }
                case 76: {
                    ShopState.updateGroup(this.getInt(leaf[3]), this.getDataRow(leaf[4]));
                    break;
                }
                case 96: {
                    final boolean flag = this.evalFlag(leaf[3]);
                    final short[] row = this.getDataRow(leaf[4]);
                    for (int i = 0; i < MenuState.getButtonCount(); ++i) {
                        for (int j = 0; j < row.length; ++j) {
                            // Every menu button whose type appears anywhere in the row takes the
                            // flag as its active value, and other buttons keep theirs.
                            if (MenuState.getButtonAt(i).type == row[j]) {
                                MenuState.getButtonAt(i).active = flag;
                            }
                        }
                    }
                    break;
                }
                case 97: {
                    ShopState.guideType = (byte)this.getInt(leaf[3]);
                    final short[] row = this.getDataRow(leaf[4]);
                    // The row needs at least six values: the guide position in 0 and 1 and the
                    // bounds for button 0 in 2 to 5.
                    ShopState.guidePos[0] = row[0];
                    ShopState.guidePos[1] = row[1];
                    GameScene.buttons[0].setup(0, row[2], row[3],
                            row[4], row[5], 0);
                    break;
                }
                case 98: {
                    ShopState.guideVisible = this.evalFlag(leaf[3]);
                    break;
                }
                case 99: {
                    ShopState.hintType = (byte)this.getInt(leaf[3]);
                    final short[] row = this.getDataRow(leaf[4]);
                    // Copies as many values as hintValues holds, so the row must be at least that
                    // long.
                    for (int i = 0; i < ShopState.hintValues.length; ++i) {
                        ShopState.hintValues[i] = row[i];
                    }
                    ShopState.hintActive = true;
                    ShopState.hintTimer = 0;
                    break;
                }
                case 100: {
                    ShopState.promptText = this.getString(leaf[3]);
                    ShopState.promptData = this.getDataRow(leaf[4]);
                    ShopState.promptShown = true;
                    ShopState.waitFor(this, leaf[1]);
                    return;
                }
                case 102: {
                    ShopState.lockEnabled = this.evalFlag(leaf[3]);
                    ShopState.lockType = (byte)this.getInt(leaf[4]);
                    break;
                }
                case 103: {
                    ShopState.pauseFrames = (short)this.getInt(leaf[3]);
                    ShopState.pauseActive = true;
                    ShopState.waitFor(this, leaf[1]);
                    return;
                }
                case 104: {
                    final short[] row = this.getDataRow(leaf[3]);
                    ShopState.rewardId = row[0];
                    // Energy rises by row[2] but never past maxEnergy. Example: energy 90, row[2]
                    // 20 and maxEnergy 100 give 100.
                    ShopState.energy = Math.min(ShopState.energy + row[2], ShopState.maxEnergy);
                    break;
                }
                case 105: {
                    final boolean flag = this.evalFlag(leaf[3]);
                    final short[] row = this.getDataRow(leaf[4]);
                    for (int i = 0; i < MenuState.getButtonCount(); ++i) {
                        for (int j = 0; j < row.length; ++j) {
                            if (MenuState.getButtonAt(i).type == row[j]) {
                                // The opposite sense to command 96: a true flag clears disabled on
                                // the listed buttons.
                                MenuState.getButtonAt(i).disabled = !flag;
                            }
                        }
                    }
                    break;
                }
                case 106: {
                    ShopState.markerPos = new short[2];
                    // A row of 0, 0 clears the marker to null; any other row becomes the marker
                    // position.
                    if ((ShopState.markerPos = this.getDataRow(leaf[3]))[0] == 0
                            && ShopState.markerPos[1] == 0) {
                        ShopState.markerPos = null;
                        break;
                    }
                    break;
                }
                case 107: {
                    ShopState.confirmPending = true;
                    ShopState.waitFor(this, leaf[1]);
                    return;
                }
                case 108: {
                    ShopState.choiceShown = true;
                    ShopState.choiceValues[0] = (short)this.getInt(leaf[3]);
                    ShopState.choiceValues[1] = (short)this.getInt(leaf[4]);
                    ShopState.choiceValues[2] = (short)this.getInt(leaf[5]);
                    ShopState.waitFor(this, leaf[1]);
                    return;
                }
                case 109: {
                    final int slot = this.getInt(leaf[3]);
                    final int mask = this.getInt(leaf[4]);
                    GameScene.buildableTowers[slot] = (byte)mask;
                    break;
                }
                case 110: {
                    ShopState.showDialog(this.getInt(leaf[3]), this.getInt(leaf[4]));
                    ShopState.waitFor(this, leaf[1]);
                    return;
                }
            }
            completeLeaf(leaf[1]);
        }
    }

    /**
     * Returns a node and everything below it to the start: status "0", cursor "3" and status 0 on
     * every leaf, while element 0, the node type, is kept. It serves repeating 253 blocks, command
     * 42 and the end of each run.
     */
    private void resetTree(final Vector node) {
        for (int i = 0; i < node.size(); ++i) {
            final Object element = node.elementAt(i);
            switch (i) {
                case 0: {
                    break;
                }
                case 1: {
                    node.setElementAt("0", 1);
                    break;
                }
                case 2: {
                    node.setElementAt("3", 2);
                    break;
                }
                default: {
                    if (element instanceof Vector) {
                        this.resetTree((Vector)element);
                        break;
                    }
                    ((short[])element)[0] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Resolves an argument index to a boolean through ExprEvaluator, using the string table of the
     * current tableSet.
     */
    private boolean evalFlag(final short index) {
        return ExprEvaluator.evalFlag(index, this.getStringTable());
    }

    private String getString(final short index) {
        return ExprEvaluator.formatString(index, this.getStringTable());
    }

    /**
     * Scene texts for tableSet 0, global texts for 1 and null otherwise.
     */
    private String[] getStringTable() {
        String[] table = null;
        switch (this.tableSet) {
            case 0: {
                table = SceneLoader.sceneTexts;
                break;
            }
            case 1: {
                table = SceneLoader.globalTexts;
                break;
            }
        }
        return table;
    }

    private short[] getDataRow(final short index) {
        short[][] table = null;
        switch (this.tableSet) {
            case 0: {
                table = SceneLoader.sceneTable;
                break;
            }
            case 1: {
                table = SceneLoader.globalTable;
                break;
            }
        }
        return ExprEvaluator.getRow(index, table);
    }

    /**
     * Resolves an argument index to an int from both the string table and the int table of the
     * current tableSet, leaving ExprEvaluator to pick between them.
     */
    final int getInt(final short index) {
        final String[] stringTable = this.getStringTable();
        int[] ints = null;
        switch (this.tableSet) {
            case 0: {
                ints = SceneLoader.sceneInts;
                break;
            }
            case 1: {
                ints = SceneLoader.globalInts;
                break;
            }
        }
        return ExprEvaluator.resolveValue(index, stringTable, ints);
    }

    /**
     * Must run after rawFields is set and only once. The header text is the part after its first
     * space, split on commas; when the first part is "expression", the second becomes the trigger
     * condition. Example: "x expression,e" gives the parts "expression" and "e". With no space,
     * indexOf gives -1 and the whole text is split.
     */
    public final void parseHeader() {
        this.ctrlIndex = this.getInt(this.rawFields[1]);
        final String header = this.getString(this.rawFields[2]);
        final String[] parts = ExprEvaluator.splitTokens(header.substring(header
                .indexOf(' ') + 1, header.length()), ",");
        if (parts[0].equals("expression")) {
            this.condType = 0;
            this.condExpression = parts[1];
        } else {
            this.condType = -1;
        }
        this.repeatable = this.evalFlag(this.rawFields[3]);
        this.rawFields = null;
    }

    /**
     * Finishes the leaf registered under index by walking its stored path from the root, marking
     * finished nodes and advancing sequence cursors on the way.
     */
    public final void completeLeaf(final int index) {
        final String path = (String) this.leafPaths.elementAt(index);
        this.checkNode(this.tree, path);
    }

    /**
     * The root is a sequence with no opening leaf, so its first row lands at element 3, where the
     * initial cursor points.
     */
    public final void load(final short[][] data) {
        this.tree = this.buildTree(data, 0, data.length, "", 1);
    }

    /**
     * Does nothing while the control flag is nonzero. The trigger is tested only until it first
     * holds, and after that each call runs one execute step. When the root finishes or a command
     * has set interrupted, the tree is reset if the flag is still 0, and the trigger must hold
     * again before the next run.
     */
    public final void update() {
        if (this.ctrlIndex < 0 || ExprEvaluator.eventFlags[this.ctrlIndex] == 0) {
            if (!this.conditionMet) {
                switch (this.condType) {
                    case 0: {
                        // Only condition type 0 is tested; with -1 nothing here sets conditionMet.
                        if (ExprEvaluator.evalCondition(this.condExpression)) {
                            this.conditionMet = true;
                            break;
                        }
                        break;
                    }
                }
            }
            if (this.conditionMet) {
                this.execute(this.tree);
                if (this.interrupted
                        || ExprEvaluator.getIntValue((String) this.tree.elementAt(1)) == 2) {
                    // The flag is checked again because command 32 may have just made it nonzero,
                    // in which case the tree keeps its state.
                    if (this.ctrlIndex < 0 || ExprEvaluator.eventFlags[this.ctrlIndex] == 0) {
                        this.resetTree(this.tree);
                    }
                    this.conditionMet = false;
                    this.interrupted = false;
                }
            }
        }
    }

    /**
     * Runs one execute step before reading the status, so each call also advances the script; it
     * returns true once the root's status is "2".
     */
    public final boolean isDone() {
        this.execute(this.tree);
        return ExprEvaluator.getIntValue((String) this.tree.elementAt(1)) == 2;
    }

}
