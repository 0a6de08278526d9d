/*
 * Animates and draws one image from a SpriteSheet, stepping through the frames of a sequence by
 * tick counts, and reports its bounding box and marker points. Positions are kept in fixed point
 * with 8 fraction bits, and at draw time the positions of any parent chain are added. A
 * non-negative frameTick selects animated mode; a negative one switches to static modes where
 * seqIndex or frameIndex names a single image. advance is meant to be called once per tick, and
 * setSeq restarts timing only when the sequence really changes.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteNode {
   int x;
   int y;
   int transform;
   SpriteSheet model;
   int seqIndex;
   int frameIndex;
   int frameTick;
   private int[] bounds;
   SpriteNode parent;

   SpriteNode() {
   }

   SpriteNode(SpriteSheet model, int x, int y, SpriteNode parent) {
      // Scales to fixed point, so x = 3 is stored as 768.
      this.x = x << 8;
      this.y = y << 8;
      this.model = model;
      this.bounds = new int[4];
      this.parent = parent;
   }

   final void setSeq(int newSeq) {
      // Setting the same sequence again every tick leaves playback running instead of restarting
      // it.
      if(newSeq != this.seqIndex) {
         this.seqIndex = newSeq;
         this.frameIndex = 0;
         this.frameTick = 0;
      }
   }

   final boolean isFinished() {
      if(this.seqIndex < 0) {
         return true;
      } else if(this.frameIndex != (this.model.sequenceCounts[this.seqIndex] & 255) - 1) {
         return false;
      } else {
         int duration = this.model.getFrameDuration(this.seqIndex, this.frameIndex);
         // A zero-duration last frame counts as finished at once; otherwise, with a duration of 4,
         // the sequence finishes at frameTick 3.
         return duration == 0 || this.frameTick == duration - 1;
      }
   }

   final int totalDuration(int seqIndex) {
      int total = 0;
      int frameCount = this.model.sequenceCounts[seqIndex] & 255;

      for(int frame = 0; frame < frameCount; ++frame) {
         // Zero-duration frames add nothing to the total.
         total += this.model.getFrameDuration(seqIndex, frame);
      }

      return total;
   }

   // Draws at the position summed over the parent chain.
   final void draw(Graphics g) {
      if(this.model == null) {
         return;
      }

      int gx = this.x;
      int gy = this.y;

      SpriteNode par;
      for(par = this.parent; par != null; par = par.parent) {
         gx += par.x;
         gy += par.y;
      }

      // Fractions are summed before shifting, so 0x180 plus a parent's 0x180 gives 3 pixels, not
      // 2.
      int worldX = gx >> 8;
      int worldY = gy >> 8;
      if(this.frameTick >= 0) {
         this.model.drawComposite(g, this.seqIndex, this.frameIndex, worldX, worldY, this.transform, 0, 0);
      } else if(this.seqIndex >= 0) {
         this.model.drawFrameAt(g, -1, this.seqIndex, worldX, worldY, this.transform);
      } else {
         if(this.frameIndex >= 0) {
            this.model.drawComposite(g, -1, this.frameIndex, worldX, worldY, this.transform, 0, 0);
         }
      }

   }

   // Returns the position of the index-th zero-sized module of the current frame, or null.
   final int[] markerPosition(int index) {
      // Uses the node's own position only, without parent offsets.
      int[] position = new int[]{this.x >> 8, this.y >> 8};
      int result = findMarker(position, index, this.seqIndex, this.frameIndex, this.transform, this.model);
      return result != 0?null:position;
   }

   // Adds the frame offset to position, then the offset of the index-th zero-sized module;
   // returns 0 when that module is found, 1 otherwise.
   static int findMarker(int[] position, int index, int seqIndex, int frameIndex, int transform, SpriteSheet model) {
      int frame = model.sequenceStarts[seqIndex] + frameIndex;
      // Each sequence frame takes 5 bytes: base frame, unused here, x offset, y offset, then
      // flags.
      int dataOffset = frame * 5;
      int baseFrame = model.sequenceData[dataOffset] & 255;
      // Transform bit 1 mirrors horizontally, so x offsets are subtracted.
      if((transform & 1) != 0) {
         position[0] -= model.sequenceData[dataOffset + 2];
      } else {
         position[0] += model.sequenceData[dataOffset + 2];
      }

      position[1] += model.sequenceData[dataOffset + 3];
      int subFrameCount = model.groupFrameCounts[baseFrame] & 255;

      for(int sub = 0; sub < subFrameCount; ++sub) {
         // Each module entry takes 4 bytes: index, x offset, y offset, flags.
         int offset = (model.groupStarts[baseFrame] + sub) * 4;
         int flags = model.frameTable[offset + 3] & 255;
         // The top two flag bits extend the index to 10 bits; index 5 with flags 0x40 becomes 261.
         int scaledIndex = (model.frameTable[offset] & 255) | (flags & 192) << 2;
         int width = model.frameWidths[scaledIndex] & 255;
         int height = model.frameHeights[scaledIndex] & 255;
         // Only zero-width or zero-height modules count toward index.
         if(width <= 0 || height <= 0) {
            if(index == 0) {
               if((transform & 1) != 0) {
                  position[0] -= model.frameTable[offset + 1];
               } else {
                  position[0] += model.frameTable[offset + 1];
               }

               position[1] += model.frameTable[offset + 2];
               return 0;
            }

            --index;
         }
      }

      // On a miss, position still carries the frame offset.
      return 1;
   }

   final void advance() {
      if(this.model != null) {
         if(this.frameTick >= 0) {
            int duration = this.model.getFrameDuration(this.seqIndex, this.frameIndex);
            // A zero-duration frame holds forever.
            if(duration != 0) {
               ++this.frameTick;
               if(duration <= this.frameTick) {
                  this.frameTick = 0;
                  ++this.frameIndex;
                  if(this.frameIndex >= (this.model.sequenceCounts[this.seqIndex] & 255)) {
                     // Wraps so sequences loop.
                     this.frameIndex = 0;
                  }

               }
            }
         }
      }
   }

   final int[] getBounds() {
      if(this.bounds == null) {
         // Needed for nodes made with the no-argument constructor.
         this.bounds = new int[4];
      }

      if(this.model != null) {
         if(this.frameTick >= 0) {
            int frameData = (this.model.sequenceStarts[this.seqIndex] + this.frameIndex) * 5;
            int frame = this.model.sequenceData[frameData] & 255;
            int offsetX;
            if((this.transform & 1) != 0) {
               offsetX = this.model.sequenceData[frameData + 2];
            } else {
               offsetX = -this.model.sequenceData[frameData + 2];
            }

            int offsetY = -this.model.sequenceData[frameData + 3];
            // Because & binds tighter than ^, the frame's low 4 flag bits are flipped into the
            // node's transform.
            this.model.getFrameRect(this.bounds, frame, this.x, this.y, this.transform ^ this.model.sequenceData[frameData + 4] & 15, offsetX, offsetY);
         } else if(this.seqIndex >= 0) {
            this.bounds[0] = this.x;
            this.bounds[1] = this.y;
            // Widths are shifted to match the fixed-point position.
            this.bounds[2] = this.x + ((this.model.frameWidths[this.seqIndex] & 255) << 8);
            this.bounds[3] = this.y + ((this.model.frameHeights[this.seqIndex] & 255) << 8);
         } else if(this.frameIndex >= 0) {
            this.model.getFrameRect(this.bounds, this.frameIndex, this.x, this.y, this.transform, 0, 0);
         }
      }

      // The same array is overwritten on each call and keeps its old contents when model is null.
      return this.bounds;
   }

   final void draw(Graphics g, int x, int y, int seq) {
      // Unlike the constructor, stores x and y unshifted, so callers pass values already scaled by
      // 256.
      this.x = x;
      this.y = y;
      this.setSeq(seq);
      this.draw(g);
   }
}
