/*
 * Keeps the list of running sprite effects as 13-int arrays. Each updateAll call draws every
 * effect at its current motion frame, counts down the frame's ticks, and replays or removes the
 * effect once its last frame is done. Entries come either from a fixed pool of 400 arrays reused
 * in turn (addPooledEffect, addEffect) or from a fresh array (addEffectEntry). removeByTag drops
 * every entry carrying a given tag. Motion, clip and frame tables come from PakReader, indexed by
 * sprite, and the tables present for a sprite decide which of three Renderer draw calls is used.
 */
package com.alnebex.game;

import java.util.Vector;

public final class EffectQueue
{
	/**
	 * Pool slot the next addPooledEffect writes into; it runs 0..399 and then starts again at 0.
	 */
	static int nextIndex;
	static int[][] effectPool;
	public static Vector effects;
	public static Vector pendingEffects;
	/**
	 * Set just before each draw so the Renderer calls get the sprite of the entry being drawn.
	 */
	static short currentSprite;
	
	static {
		EffectQueue.effectPool = new int[400][13];
		EffectQueue.effects = new Vector();
		EffectQueue.pendingEffects = new Vector();
		EffectQueue.currentSprite = 0;
	}
	
	/**
	 * Called when an entry has finished its last frame; returns the index the caller's loop should
	 * continue from. With repeats of 1 the count drops to 0, the entry is removed and i is stepped
	 * back so the caller's ++i visits the element that slid into this position. Repeats of -1 are
	 * never decremented, so the entry restarts at frame 0 forever.
	 */
	private static int advanceOrRemove(final int[] entry, int i)
	{
		if (entry[7] != -1 && --entry[7] == 0)
		{
			EffectQueue.effects.removeElementAt(i);
			--i;
		}
		else
		{
			entry[2] = 0;
		}
		return i;
	}
	
	/**
	 * Entry layout: 0 x, 1 y, 2 frame index, 3 sprite, 4 mirrored, 5 layer, 6 ticks left on the
	 * current frame, 7 repeats (-1 loops), 8 tag, 9 start delay, 10 minimum frame count, 11 angle,
	 * 12 scale percent.
	 */
	public static void updateAll()
	{
		for (int i = 0; i < EffectQueue.effects.size(); ++i)
		{
			final int[] entry = (int[])EffectQueue.effects.elementAt(i);
			// While a start delay is left, the entry is neither drawn nor advanced.
			if (entry[9] > 0)
			{
				--entry[9];
			}
			else
			{
				final short spriteId = (short)entry[3];
				final byte[][] motion = PakReader.effectMotionData[spriteId][0];
				// Hold phase past the last motion frame: nothing is drawn, and the frame index
				// counts up to the minimum frame count. With 6 motion frames and a minimum of 10,
				// indices 6 to 9 give four blank ticks before advanceOrRemove.
				if (entry[2] >= motion.length)
				{
					if (++entry[2] < entry[10])
					{
						continue;
					}
					i = advanceOrRemove(entry, i);
				}
				else
				{
					EffectQueue.currentSprite = spriteId;
					// An entry whose sprite image is unavailable is dropped, and i is stepped back
					// so the next element is not skipped.
					if (Renderer.getImage(3, EffectQueue.currentSprite) == null)
					{
						EffectQueue.effects.removeElementAt(i--);
					}
					else
					{
						final int layer = entry[5];
						// Motion values used per frame: 0 clip index, 1 flip bits, 2 tick
						// duration, 3 and 4 the plain and mirrored x offsets, 5 the y offset; the
						// offsets are negated before use.
						final int clipIndex = Renderer.getMotionValue(motion[entry[2]], 0);
						int flipBits = Renderer.getMotionValue(motion[entry[2]], 1);
						if (entry[4] == 1)
						{
							// Mirroring flips bit 0 of the flip value read from the motion
							// data.
							flipBits ^= 0x1;
						}
						final byte flip = (byte)flipBits;
						final int offsetX = Renderer.getMotionValue(motion[entry[2]], 3) * -1;
						final int mirroredOffsetX = Renderer.getMotionValue(motion[entry[2]], 4) * -1;
						final int offsetY = Renderer.getMotionValue(motion[entry[2]], 5) * -1;
						final float scale = entry[12] / 100.0f;
						int scaleShiftX = 0;
						int scaleShiftY = 0;
						// Without clip data the whole frame is drawn. With clip data but no frame
						// data, the packed clip is drawn scaled and rotated by the angle around
						// the entry's x,y. With both, drawAnimation is used.
						if (PakReader.effectClipData[spriteId] == null)
						{
							Renderer.drawImageFrame(3, EffectQueue.currentSprite, entry[0] + ((entry[4] == 0) ? offsetX : mirroredOffsetX), entry[1] + offsetY, (byte)2, flip, layer);
						}
						else if (PakReader.effectFrameData[spriteId] == null)
						{
							if (scale > 0.0f)
							{
								final int[] bounds = Renderer.decodeOffsets(PakReader.effectClipData[spriteId][clipIndex]);
								// Shifts by half of what scaling removes from elements 2 and 3 of
								// the decoded bounds: 40 at scale 50 gives (40 - 20) / 2 = 10. A
								// scale of 0 skips the shift.
								scaleShiftX = (bounds[2] - bounds[2] * entry[12] / 100) / 2;
								scaleShiftY = -(bounds[3] - bounds[3] * entry[12] / 100) / 2;
							}
							Renderer.drawPackedImage(3, EffectQueue.currentSprite, entry[0] + ((entry[4] == 0) ? offsetX : mirroredOffsetX) + scaleShiftX, entry[1] + offsetY + scaleShiftY, 0, scale, scale, PakReader.effectClipData[spriteId][clipIndex], (byte)2, flip, layer, new int[] { entry[11], entry[0], entry[1] });
						}
						else {
							Renderer.drawAnimation(3, EffectQueue.currentSprite, PakReader.effectFrameData[spriteId], PakReader.effectClipData[spriteId], entry[0] + ((entry[4] == 0) ? offsetX : mirroredOffsetX), entry[1] + offsetY, clipIndex, flip != 0, (byte)2, layer, 0, 0.0f, new int[] { entry[11], entry[0], entry[1] }, null);
						}
						// A tick count of 0 means the frame has just started, so it loads the
						// frame's duration. A duration of 3 draws the frame on three ticks; 0 or 1
						// advances on the same tick.
						if (entry[6] <= 0) {
							entry[6] = Renderer.getMotionValue(motion[entry[2]], 2);
						}
						if (--entry[6] > 0) {
							continue;
						}
						// Advances until the frame index reaches the larger of the minimum frame
						// count and the motion length.
						if (++entry[2] < Math.max(entry[10], motion.length)) {
							continue;
						}
						i = advanceOrRemove(entry, i);
					}
				}
			}
		}
	}
	
	public static void removeByTag(final int tag)
	{
		// Walks backwards so removals don't shift elements not yet checked.
		for (int i = EffectQueue.effects.size() - 1; i >= 0; --i)
		{
			if (((int[])EffectQueue.effects.elementAt(i))[8] == tag)
			{
				EffectQueue.effects.removeElementAt(i);
			}
		}
	}
	
	public static void addEffect(final int x, final int y, final int spriteId, final int layer)
	{
		// Pooled entry: not mirrored, plays once, tag -1, no hold frames, no angle, scale 0.
		addPooledEffect(x, y, spriteId, 0, layer, 1, -1, 0);
	}
	
	/**
	 * Fresh array, so the frame index and tick count start at 0; plays once, untagged. This is the
	 * only path that sets angle and scale.
	 */
	public static void addEffectEntry(final int x, final int y, final int spriteId, final int angle, final int scalePercent, final int mirrored, final int layer)
	{
		final int[] entry = new int[13];
		entry[0] = x;
		entry[1] = y;
		entry[3] = spriteId;
		entry[4] = mirrored;
		entry[5] = layer;
		entry[7] = 1;
		entry[8] = -1;
		entry[9] = 0;
		entry[10] = 0;
		entry[11] = angle;
		entry[12] = scalePercent;
		EffectQueue.effects.addElement(entry);
	}
	
	// Reuses a ring buffer of 400 entries instead of allocating
	public static void addPooledEffect(final int x, final int y, final int spriteId, final int mirrored, final int layer, final int repeats, final int tag, final int holdFrames)
	{
		EffectQueue.effectPool[EffectQueue.nextIndex][0] = x;
		EffectQueue.effectPool[EffectQueue.nextIndex][1] = y;
		EffectQueue.effectPool[EffectQueue.nextIndex][2] = 0;
		EffectQueue.effectPool[EffectQueue.nextIndex][3] = spriteId;
		EffectQueue.effectPool[EffectQueue.nextIndex][4] = mirrored;
		EffectQueue.effectPool[EffectQueue.nextIndex][5] = layer;
		EffectQueue.effectPool[EffectQueue.nextIndex][6] = 0;
		EffectQueue.effectPool[EffectQueue.nextIndex][7] = repeats;
		EffectQueue.effectPool[EffectQueue.nextIndex][8] = tag;
		EffectQueue.effectPool[EffectQueue.nextIndex][9] = 0;
		EffectQueue.effectPool[EffectQueue.nextIndex][10] = holdFrames;
		EffectQueue.effectPool[EffectQueue.nextIndex][11] = 0;
		EffectQueue.effectPool[EffectQueue.nextIndex][12] = 0;
		EffectQueue.effects.addElement(EffectQueue.effectPool[EffectQueue.nextIndex]);
		if (++EffectQueue.nextIndex >= 400) {
			EffectQueue.nextIndex = 0;
		}
	}
}
