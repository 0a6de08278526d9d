/*
 * Places an animated sprite from a SpriteSheet on screen and tracks its playback state. Positions
 * are fixed-point with 8 fractional bits, and draw adds every ancestor's offset to get the screen
 * position. The sign of subFrame and animation picks one of three modes: a timed sequence, a
 * single module, or a standalone frame. advance steps the ticks and frames that isComplete, draw,
 * getBounds and getFrameOffset then read back.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteInstance {

    public int x;
    public int y;
    public int transform;
    public SpriteSheet frameSet;
    public int animation;
    public int frame;
    public int subFrame;
    /**
     * Reused rectangle that getBounds fills and returns, so each call overwrites what earlier
     * callers received.
     */
    private int[] bounds;
    public SpriteInstance parent;

    public SpriteInstance() {
    }

    public SpriteInstance(SpriteSheet fdata,
            int x1,
            int y1,
            SpriteInstance parentNode) {
        // Converts pixels to fixed-point, so x1 = 10 is stored as 2560.
        x = x1 << 8;
        y = y1 << 8;
        frameSet = fdata;
        bounds = new int[4];
        parent = parentNode;
    }

    public final void setAnimation(int newAnim) {
        // Restarting only on a change lets callers set the same animation every tick without
        // rewinding playback.
        if (newAnim != animation) {
            animation = newAnim;
            frame = 0;
            subFrame = 0;
        }
    }

    public final boolean isComplete() {
        if (animation < 0) {
            return true;
        } else if (frame != (frameSet.sequenceCounts[animation] & 255) - 1) {
            return false;
        } else {
            int len = frameSet.getFrameDuration(animation, frame);
            // A zero-duration last frame is complete as soon as it is reached; otherwise subFrame
            // must sit on its final tick, len - 1.
            if (len != 0) {
                if (subFrame != len - 1) {
                    return false;
                }
            }
            return true;
        }
    }

    public final int getAnimationLength(int anim) {
        int total = 0;
        int frames = frameSet.sequenceCounts[anim] & 255;
        for (int i = 0; i < frames; ++i) {
            // For example, frames lasting 2, 3 and 1 ticks give a total of 6.
            total += frameSet.getFrameDuration(anim, i);
        }
        return total;
    }

    public final void draw(Graphics graphics) {
        if (frameSet != null) {
            int absX = x;
            int absY = y;
            // With x = 256 and a parent at x = 512, absX is 768, so screenX is 3.
            for (SpriteInstance node = parent; node != null; node = node.parent) {
                absX += node.x;
                absY += node.y;
            }
            int screenX = absX >> 8;
            int screenY = absY >> 8;
            // Non-negative subFrame means sequence playback; otherwise animation names a module,
            // or failing that frame names a standalone frame.
            if (subFrame >= 0) {
                frameSet.drawComposite(graphics, animation, frame, screenX, screenY, transform, 0, 0);
            } else if (animation >= 0) {
                frameSet.drawFrameAt(graphics, -1, animation, screenX, screenY, transform);
            } else if (frame >= 0) {
                frameSet.drawComposite(graphics, -1, frame, screenX, screenY, transform, 0, 0);
            }
        }
    }

    public final int[] getFrameOffset(int offsetIdx) {
        int[] result = new int[2];
        result[0] = x >> 8;
        result[1] = y >> 8;
        SpriteSheet fd = frameSet;
        // Each sequence entry is a 5-byte record: base frame, unused here, x offset, y offset,
        // transform bits. For example, start 4 and frame 1 give index 25.
        int frameIdx = (fd.sequenceStarts[animation] + frame) * 5;
        int baseFrame = fd.sequenceData[frameIdx] & 255;
        // Transform bit 0 mirrors horizontally, so x offsets flip sign.
        if ((transform & 1) != 0) {
            result[0] -= fd.sequenceData[frameIdx + 2];
        } else {
            result[0] += fd.sequenceData[frameIdx + 2];
        }
        result[1] += fd.sequenceData[frameIdx + 3];
        int numSub = fd.groupFrameCounts[baseFrame] & 255;
        for (int k = 0; k < numSub; ++k) {
            // Addition binds before the shift, so this is (start + k) * 4, one 4-byte record per
            // module.
            int subIdx = fd.groupStarts[baseFrame] + k << 2;
            int flags = fd.frameTable[subIdx + 3] & 255;
            // The top two flag bits extend the module index past 255; flags 0x40 with byte 5
            // selects module 261.
            int width = fd.frameWidths[(flags & 192) << 2 | (fd.frameTable[subIdx] & 255)] & 255;
            int height = fd.frameHeights[(flags & 192) << 2 | (fd.frameTable[subIdx] & 255)] & 255;
            // Modules without a size act as anchor points
            if (width <= 0 || height <= 0) {
                // offsetIdx counts down through zero-size modules, and null is returned when there
                // are too few.
                if (offsetIdx == 0) {
                    if ((transform & 1) != 0) {
                        result[0] -= fd.frameTable[subIdx + 1];
                    } else {
                        result[0] += fd.frameTable[subIdx + 1];
                    }
                    result[1] += fd.frameTable[subIdx + 2];
                    return result;
                }
                --offsetIdx;
            }
        }
        return null;
    }

    public final void advance() {
        if (frameSet != null && subFrame >= 0) {
            int len = frameSet.getFrameDuration(animation, frame);
            // A zero-duration frame never advances, which holds the sprite on it.
            if (len != 0) {
                ++subFrame;
                // With len 3, subFrame runs 0, 1, 2 and then wraps to 0 on the next frame; the
                // last frame loops to frame 0.
                if (len <= subFrame) {
                    subFrame = 0;
                    ++frame;
                    if (frame >= (frameSet.sequenceCounts[animation] & 255)) {
                        frame = 0;
                    }
                }
            }
        }
    }

    public final int[] getBounds() {
        // Instances built with the no-argument constructor have no array yet.
        if (bounds == null) {
            bounds = new int[4];
        }
        if (frameSet != null) {
            if (subFrame >= 0) {
                SpriteSheet fd = frameSet;
                int frameIdx = (fd.sequenceStarts[animation] + frame) * 5;
                int baseFrame = fd.sequenceData[frameIdx] & 255;
                int offX;
                if ((transform & 1) != 0) {
                    offX = fd.sequenceData[frameIdx + 2];
                } else {
                    offX = -fd.sequenceData[frameIdx + 2];
                }
                int offY = -fd.sequenceData[frameIdx + 3];
                // The & binds tighter than ^, so only the low four transform bits of the record
                // toggle the sprite's transform.
                fd.getFrameRect(bounds, baseFrame, x, y, transform ^ fd.sequenceData[frameIdx + 4] & 15, offX, offY);
            } else if (animation >= 0) {
                bounds[0] = x;
                bounds[1] = y;
                // Module size is in pixels, so shifting by 8 matches the fixed-point position;
                // width 16 adds 4096.
                bounds[2] = x + ((frameSet.frameWidths[animation] & 255) << 8);
                bounds[3] = y + ((frameSet.frameHeights[animation] & 255) << 8);
            } else if (frame >= 0) {
                frameSet.getFrameRect(bounds, frame, x, y, transform, 0, 0);
            }
        }
        return bounds;
    }

    public final void paint(Graphics graphics,
            int posX,
            int posY,
            int anim) {
        x = posX;
        y = posY;
        // Only resets frame and tick when anim differs from the current animation.
        setAnimation(anim);
        draw(graphics);
    }
}
