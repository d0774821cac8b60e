package com.alnebex.game;

import java.util.Vector;

public final class EffectQueue
{
	static int nextIndex;
	static int[][] effectPool;
	public static Vector effects;
	public static Vector pendingEffects;
	static short currentSprite;
	
	static {
		EffectQueue.effectPool = new int[400][13];
		EffectQueue.effects = new Vector();
		EffectQueue.pendingEffects = new Vector();
		EffectQueue.currentSprite = 0;
	}
	
	/**
	 * Counts down one repeat; when the last repeat ends, removes the entry and returns i - 1 so
	 * the caller's ++i lands on the element that moved into this index. A repeat count of -1 never
	 * reaches 0, so the effect loops forever.
	 */
	private static int advanceOrRemove(final int[] array, int i)
	{
		if (array[7] != -1 && --array[7] == 0)
		{
			EffectQueue.effects.removeElementAt(i);
			--i;
		}
		else
		{
			array[2] = 0;
		}
		return i;
	}
	
	/**
	 * Entry layout: 0 x, 1 y, 2 frame index, 3 sprite, 4 mirrored, 5 layer, 6 ticks left on the
	 * current frame, 7 repeats (-1 loops), 8 tag, 9 start delay, 10 minimum frame count, 11 param,
	 * 12 scale percent.
	 */
	public static void updateAll()
	{
		for (int i = 0; i < EffectQueue.effects.size(); ++i)
		{
			final int[] array = (int[])EffectQueue.effects.elementAt(i);
			if (array[9] > 0)
			{
				--array[9];
			}
			else
			{
				final short spriteId = (short)array[3];
				final byte[][] motion = PakReader.effectMotionData[spriteId][0];
				// Past the last motion frame, the entry holds on its final state until the frame
				// counter reaches the minimum in slot 10.
				if (array[2] >= motion.length)
				{
					if (++array[2] < array[10])
					{
						continue;
					}
					i = advanceOrRemove(array, i);
				}
				else
				{
					EffectQueue.currentSprite = spriteId;
					if (Renderer.getImage(3, EffectQueue.currentSprite) == null)
					{
						EffectQueue.effects.removeElementAt(i--);
					}
					else
					{
						final int layer = array[5];
						final int motionValue = Renderer.getMotionValue(motion[array[2]], 0);
						int motionValue2 = Renderer.getMotionValue(motion[array[2]], 1);
						if (array[4] == 1)
						{
							// Mirroring flips bit 0 of the transparency value read from the motion
							// data.
							motionValue2 ^= 0x1;
						}
						final byte transparency = (byte)motionValue2;
						final int offsetX = Renderer.getMotionValue(motion[array[2]], 3) * -1;
						final int mirroredOffsetX = Renderer.getMotionValue(motion[array[2]], 4) * -1;
						final int offsetY = Renderer.getMotionValue(motion[array[2]], 5) * -1;
						final float scale = array[12] / 100.0f;
						int scaleShiftX = 0;
						int scaleShiftY = 0;
						if (PakReader.effectClipData[spriteId] == null)
						{
							Renderer.drawImageFrame(3, EffectQueue.currentSprite, array[0] + ((array[4] == 0) ? offsetX : mirroredOffsetX), array[1] + offsetY, (byte)2, transparency, layer);
						}
						else if (PakReader.effectFrameData[spriteId] == null)
						{
							if (scale > 0.0f)
							{
								// Shifts the image so that scaling stays centred: a 100 px wide
								// clip at scale 50 moves right by (100 - 50) / 2 = 25.
								final int[] bounds = Renderer.decodeOffsets(PakReader.effectClipData[spriteId][motionValue]);
								scaleShiftX = (bounds[2] - bounds[2] * array[12] / 100) / 2;
								scaleShiftY = -(bounds[3] - bounds[3] * array[12] / 100) / 2;
							}
							Renderer.drawPackedImage(3, EffectQueue.currentSprite, array[0] + ((array[4] == 0) ? offsetX : mirroredOffsetX) + scaleShiftX, array[1] + offsetY + scaleShiftY, 0, scale, scale, PakReader.effectClipData[spriteId][motionValue], (byte)2, transparency, layer, new int[] { array[11], array[0], array[1] });
						}
						else {
							Renderer.drawAnimation(3, EffectQueue.currentSprite, PakReader.effectFrameData[spriteId], PakReader.effectClipData[spriteId], array[0] + ((array[4] == 0) ? offsetX : mirroredOffsetX), array[1] + offsetY, motionValue, transparency != 0, (byte)2, layer, 0, 0.0f, new int[] { array[11], array[0], array[1] }, null);
						}
						// The frame's duration is loaded only when the previous one has run out,
						// so each frame lasts its own tick count.
						if (array[6] <= 0) {
							array[6] = Renderer.getMotionValue(motion[array[2]], 2);
						}
						if (--array[6] > 0) {
							continue;
						}
						// The animation ends after whichever is longer, the motion length or the
						// minimum frame count.
						if (++array[2] < Math.max(array[10], motion.length)) {
							continue;
						}
						i = advanceOrRemove(array, i);
					}
				}
			}
		}
	}
	
	public static void removeByTag(final int tag)
	{
		// Walks backwards so removals don't shift entries that have not been checked yet.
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
		addPooledEffect(x, y, spriteId, 0, layer, 1, -1, 0);
	}
	
	public static void addEffectEntry(final int x, final int y, final int spriteId, final int effectParam, final int scalePercent, final int mirrored, final int layer)
	{
		final int[] array = new int[13];
		array[0] = x;
		array[1] = y;
		array[3] = spriteId;
		array[4] = mirrored;
		array[5] = layer;
		array[7] = 1;
		// Tag -1 means removeByTag never matches this entry.
		array[8] = -1;
		array[9] = 0;
		array[10] = 0;
		array[11] = effectParam;
		array[12] = scalePercent;
		EffectQueue.effects.addElement(array);
	}
	
	// Reuses a ring buffer of 400 entries instead of allocating
	public static void addPooledEffect(final int x, final int y, final int spriteId, final int mirrored, final int layer, final int repeats, final int tag, final int holdFrames)
	{
		// An entry reused by the ring is overwritten in place, so an effect still queued 400
		// additions later changes under the list.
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
