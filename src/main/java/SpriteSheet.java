import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  // Animation chunk flags
  private static final int FLAG_FRAME_RECTS = 0x0001;
  private static final int FLAG_FRAME_HOTSPOTS = 0x0002;
  private static final int FLAG_HAS_FRAME_TABLE = 0x0100;
  private static final int FLAG_WIDE_FRAME_TABLE = 0x0400;
  private static final int FLAG_EXTENDED_FORMAT = 0x4000;
  private static final int FLAG_HAS_SEQUENCE_TABLE = 0x10000;
  private static final int FLAG_HAS_RLE = 0x1000000;
  private static final int FLAG_PNG_IMAGE = 0x20000000; // Frames are cut out of one embedded PNG image

  private int flags;

  public int frameCount;
  private byte[] originX;
  private byte[] originY;
  public byte[] frameWidths;
  public byte[] frameHeights;
  /**
   * 6 bytes per frame.
   */
  private byte[] rgbData; // Used to store solid colour data

  // Group data
  public byte[] groupFrameCounts;
  public short[] groupStarts;
  public byte[] groupFrameData; // offsetX, offsetY, width, height
  //

  // Frame entries of the groups: frameId, offsetX, offsetY, flags
  public byte[] frameTable;
  private boolean extendedFormat;
  //

  // Sequence data
  public byte[] sequenceCounts;
  public short[] sequenceStarts;
  public byte[] sequenceData;
  // Palette data

  // Palettes of RLE frames
  public int[][] palettes;
  public int paletteCount;

  // Palette chunks patched into the embedded PNG image
  private int paletteSize;
  private byte[] paletteData;
  //

  // Pixel data
  private short compressionMode;
  private byte[] pixelData;
  private short[] pixelOffsets;
  private int codeMask;
  private int codeShift;
  /**
   * Static and shared by every sheet; allocated at 4096 bytes on first decode.
   */
  public static byte[] scratchBuffer = null;
  //

  // Pre-loaded images
  public Image[][][] images;
  public int currentPalette;
  //

  // Index of the group part being drawn
  private int currentFrame;
  // Per-frame flags selecting which image variants are built
  private byte[] frameTypes;
  //

  // Minimal PNG writer
  private static byte[] pngTemplate = new byte[]
  {
    (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52, (byte) 0x50, (byte) 0x4c, (byte) 0x54, (byte) 0x45,
    (byte) 0x74, (byte) 0x52, (byte) 0x4e, (byte) 0x53, (byte) 0x49, (byte) 0x44, (byte) 0x41, (byte) 0x54,
    (byte) 0x49, (byte) 0x45, (byte) 0x4e, (byte) 0x44, (byte) 0x08, (byte) 0x03, (byte) 0x00, (byte) 0x00,
    (byte) 0x00, (byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 0x0d, (byte) 0x0a, (byte) 0x1a,
    (byte) 0x0a, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49, (byte) 0x45, (byte) 0x4e,
    (byte) 0x44, (byte) 0xae, (byte) 0x42, (byte) 0x60, (byte) 0x82,
  };

  /**
   * Static and shared by every sheet; 3072 bytes bound one built image.
   */
  public static byte[] pngBuffer = new byte[3072];
  private static int pngPos;
  private static int crcStart;
  private static int lastWidth, lastHeight;
  /**
   * Compared by reference, so a palette array changed in place after it was used is not written
   * again.
   */
  private static int[] lastPalette;
  private static int paletteChunkLength;
  private static int[] crcTable = null;
  private static int dataStart;
  //

  public int drawFlags = 0;
  private short[] framePalettes = null;

  public static int measuredWidth, measuredHeight;

  private static final void writeInt(int i)
  {
    pngBuffer[pngPos++] = (byte) (i >> 24);
    pngBuffer[pngPos++] = (byte) (i >> 16);
    pngBuffer[pngPos++] = (byte) (i >> 8);
    pngBuffer[pngPos++] = (byte) i;
  }

  private static final void writeChunk(int start, int length)
  {
    writeInt(length);
    // crcStart marks the chunk type, where every chunk's CRC begins; the length field written
    // just before it is left out, as PNG requires.
    crcStart = pngPos;
    System.arraycopy(pngTemplate, start, pngBuffer, pngPos, 4);
    pngPos += 4;
  }

  /**
   * Builds a PNG in the shared static pngBuffer, one byte per pixel, with all rows in a single
   * stored (uncompressed) deflate block. Parts that match the previous call are skipped rather
   * than rewritten, so their bytes must still be in pngBuffer from that call. Everything must fit
   * in 3072 bytes: a 16x8 frame with a 16-colour palette and tRNS takes 33 + 60 + 28 + 159 + 12 =
   * 292.
   */
  private static final Image createFrameImage(int[] palette, byte[] data, int width, int height, int flip)
  {
    pngPos = 0;

    // The signature and header chunk always take 8 + 4 + 4 + 13 + 4 = 33 bytes, so when size and
    // palette are unchanged they are skipped whole.
    if ((palette != lastPalette) || (lastWidth != width) || (lastHeight != height))
    {
      System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);
      pngPos += 8;

      writeChunk(0, 13); // IHDR
      writeInt(width);
      writeInt(height);

      System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);
      pngPos += 5;

      writeInt(crc32(pngBuffer, crcStart, pngPos - crcStart, 0));
    }
    else pngPos += 33;

    if (palette != lastPalette)
    {
      boolean useAlpha = false;

      // Holds the start offset until the subtraction below turns it into the byte count of PLTE
      // plus any tRNS; a later call with the same palette skips exactly that many bytes.
      paletteChunkLength = pngPos;
      writeChunk(4, palette.length * 3); // PLTE

      byte[] colourAlpha = new byte[palette.length];

      for (int i = 0; i < palette.length; i++)
      {
        int color = palette[i];

        pngBuffer[pngPos++] = (byte) (color >> 16);
        pngBuffer[pngPos++] = (byte) (color >> 8);
        pngBuffer[pngPos++] = (byte) (color);

        colourAlpha[i] = (byte) (color >> 24);

        // The signed alpha byte is non-negative only for alpha below 128, so tRNS is written only
        // when some entry has such an alpha. An entry of 0x00000000 gives alpha 0 and forces it.
        if (colourAlpha[i] >= 0) useAlpha = true;
      }

      writeInt(crc32(pngBuffer, crcStart, pngPos - crcStart, 0));

      if (useAlpha)
      {
        // tRNS then carries the alpha byte of every palette entry, not only of the low-alpha ones.
        writeChunk(8, palette.length); // tRNS
        System.arraycopy(colourAlpha, 0, pngBuffer, pngPos, colourAlpha.length);
        pngPos += colourAlpha.length;

        writeInt(crc32(pngBuffer, crcStart, pngPos - crcStart, 0));
      }

      paletteChunkLength = pngPos - paletteChunkLength;
      lastPalette = palette;
    }
    else pngPos += paletteChunkLength;

    // One filter byte per row plus one byte per pixel; a 16x8 frame gives 8 + 128 = 136.
    final int dataChunkLength = (height + width * height);
    // The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the 4-byte
    // Adler-32 trailer.
    writeChunk(12, dataChunkLength + 11); // IDAT

    // zlib header
    pngBuffer[pngPos++] = 0x78;
    pngBuffer[pngPos++] = (byte) 0xda;

    // Header of a stored deflate block
    pngBuffer[pngPos++] = 0x01;
    pngBuffer[pngPos++] = (byte) dataChunkLength;
    pngBuffer[pngPos++] = (byte) (dataChunkLength >>> 8);
    pngBuffer[pngPos++] = (byte) ~dataChunkLength;
    pngBuffer[pngPos++] = (byte) (~dataChunkLength >>> 8);
    //

    int pos;

    // Kept static so buildFrameImages can rewrite just the rows for a mirrored copy.
    dataStart = pngPos;

    switch (flip)
    {
      case 0:
        pos = 0;
        for (int i = 0; i < height; i++)
        {
          pngBuffer[pngPos++] = 0; // no filtering
          System.arraycopy(data, pos, pngBuffer, pngPos, width);
          pngPos += width;
          pos += width;
        }

      break;

      case 1:

        // Each row is copied backwards from one past its last byte: with width 4, row bytes 3, 2,
        // 1, 0 are written in that order.
        pos = width;
        for (int i = 0; i < height; i++)
        {
          int end = pos;
          pngBuffer[pngPos++] = 0; // no filtering

          for (int j = 0; j < width; j++)
          {
            pngBuffer[pngPos++] = data[--end];
          }

          pos += width;
        }

      break;
    }

    // Recorded only after the image is written, so the next call's skip test matches the chunks
    // now in the buffer.
    lastWidth = width;
    lastHeight = height;

    // Adler-32 covers the uncompressed stream including the filter bytes and is stored big-endian,
    // per zlib.
    writeInt((int) adler32(pngBuffer, dataStart, dataChunkLength));
    writeInt(crc32(pngBuffer, crcStart, pngPos - crcStart, 0));

    // Rewritten each time, which also leaves it in place for the mirrored copy built in
    // buildFrameImages.
    System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12); // IEND
    pngPos += 12;

    return Image.createImage(pngBuffer, 0, pngPos);
  }

  /**
   * Standard CRC-32: start from all ones, one reflected table lookup per byte, invert at the end.
   * Needs crcTable, which load builds.
   */
  private static final int crc32(byte[] data, int offset, int length, int crc)
  {
    for (crc = -1; length-- != 0; offset++)
    {
      crc = crcTable[(crc ^ data[offset]) & 255] ^ (crc >>> 8);
    }

    return ~crc;
  }

  /**
   * Sums are reduced modulo 65521 as soon as they reach it; the result puts s2 in the high 16 bits
   * and s1 in the low.
   */
  private static final long adler32(byte[] data, int offset, int length)
  {
    long s1 = 1;
    long s2 = 0;

    while (length-- > 0)
    {
      s1 += data[offset++] & 255;

      if (s1 >= 65521) s1 %= 65521;

      s2 += s1;

      if (s2 >= 65521) s2 %= 65521;
    }

    return s2 << 16 | s1;
  }

  /**
   * Unpacks one frame to one palette index per byte in the static scratchBuffer, shared by every
   * frame and sheet, so the result must become an image before the next decode. width * height
   * must fit in its 4096 bytes. Returns null once clearPixelData has run.
   */
  private final byte[] decodeFrame(int frame)
  {
    if (scratchBuffer == null)
    {
      scratchBuffer = new byte[4096];
    }

    if (pngBuffer == null)
    {
      pngBuffer = new byte[3072];
    }

    if ((pixelData == null) || (pixelOffsets == null))
    {
      return null;
    }

    int width = frameWidths[frame] & 255;
    int height = frameHeights[frame] & 255;

    byte[] output = scratchBuffer;
    byte[] src = pixelData;
    int to = 0;
    // Offsets are stored as shorts and read unsigned, so up to 65535 bytes of pixel data are
    // addressable.
    int from = pixelOffsets[frame] & 65535;
    int pixels = width * height;

    // A frame with no stored bytes decodes to all index 0, which the RLE palette loader makes
    // transparent.
    if (pixelOffsets[frame + 1] - pixelOffsets[frame] == 0)
    {
      for (int i = 0; i < pixels; i++)
      {
        output[i] = 0;
      }

      return output;
    }

    if (compressionMode == -1)
    {
      // Each byte holds a palette index in its low bits (codeMask) and a run length minus one
      // above codeShift. With 16 colours the mask is 15 and the shift 4, so byte 0x35 gives index
      // 5 four times.
      while (to < pixels)
      {
        int code = src[from++] & 255;
        for (int index = code & codeMask, j = (code >> codeShift); j >= 0; j--)
        {
          output[to++] = (byte) index;
        }
      }
    }
    else if (compressionMode == 5632)
    {
      // Two 4-bit indices per byte, high nibble first; whole bytes are unpacked, so an odd pixel
      // count writes one byte past the frame.
      while (to < pixels)
      {
        output[to++] = (byte) ((src[from] >> 4) & 0xf);
        output[to++] = (byte) (src[from] & 0xf);
        from++;
      }
    }
    else if (compressionMode == 0x200)
    {
      // Eight 1-bit indices per byte, most significant bit first; up to seven bytes past the frame
      // may be written.
      while (to < pixels)
      {
        output[to++] = (byte) ((src[from] >> 7) & 0x1);
        output[to++] = (byte) ((src[from] >> 6) & 0x1);
        output[to++] = (byte) ((src[from] >> 5) & 0x1);
        output[to++] = (byte) ((src[from] >> 4) & 0x1);
        output[to++] = (byte) ((src[from] >> 3) & 0x1);
        output[to++] = (byte) ((src[from] >> 2) & 0x1);
        output[to++] = (byte) ((src[from] >> 1) & 0x1);
        output[to++] = (byte) (src[from] & 0x1);
        from++;
      }
    }

    return output;
  }

  /**
   * Parses a sprite resource whose layout depends on the flags word. Any out-of-range read throws
   * and is caught, ending the load with the fields read so far. The CRC table is built on the
   * first call only, and createFrameImage relies on it.
   */
  public final void load(byte[] data, int offset, int maxPalettes, boolean loadSolidColours)
  {
    if (crcTable == null)
    {
      crcTable = new int[256];

      for (int i = 0; i < 256; i++)
      {
        int c = i;

        for (int j = 8; j > 0; --j)
        {
          // 0xedb88320 is the reflected CRC-32 polynomial used by PNG.
          if ((c & 1) == 1) c = 0xedb88320 ^ (c >>> 1);
          else c = c >>> 1;
        }

        crcTable[i] = c;
      }
    }

    byte[] p = data;
    int pos = offset;

    try
    {
      // The flags are read from fixed positions of the header
      pos++;
      pos++;
      pos++;
      pos++;
      pos++;
      pos++;

      // Read little-endian from array bytes 2 to 5, whatever offset is.
      flags =
      (p[2] & 255) +
      ((p[3] & 255) << 8) +
      ((p[4] & 255) << 16) +
      ((p[5] & 255) << 24);

      if ((flags & FLAG_PNG_IMAGE) != 0)
      {
        try
        {
          // This branch also reads from absolute position 6.
          pos = 6;

          // Frame rects / hotspots
          frameCount = ((p[pos++] & 255) + ((p[pos++] & 255) << 8));

          if (((flags & FLAG_FRAME_RECTS) != 0) && (frameCount > 0))
          {
            if ((flags & FLAG_FRAME_HOTSPOTS) != 0)
            {
              originX = new byte[frameCount];
              originY = new byte[frameCount];
            }

            frameWidths = new byte[frameCount];
            frameHeights = new byte[frameCount];

            for (int i = 0; i < frameCount; i++)
            {
              // A leading 0xff marks an entry that is skipped
              if ((p[pos] & 255) == 255)
              {
                // A skipped entry keeps zero for its origin and size.
                pos += 7;
              }
              else
              {
                if ((flags & FLAG_FRAME_HOTSPOTS) != 0)
                {
                  originX[i] = p[pos++];
                  originY[i] = p[pos++];
                }

                frameWidths[i] = p[pos++];
                frameHeights[i] = p[pos++];
              }
            }
          }

          if ((flags & FLAG_HAS_FRAME_TABLE) != 0)
          {
            int count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);
            if (count > 0)
            {
              // Wide entries take 6 bytes, narrow ones 4.
              if ((flags & FLAG_WIDE_FRAME_TABLE) != 0)
                frameTable = new byte[count * 6];
              else frameTable = new byte[(count << 2)];

              System.arraycopy(p, pos, frameTable, 0, frameTable.length);
              pos += frameTable.length;
            }

            count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);
            if (count > 0)
            {
              groupFrameCounts = new byte[count];
              groupStarts = new short[count];

              // Each group record is 4 bytes: frame count, a skipped byte, then the 16-bit first
              // entry.
              for (int i = 0; i < count; i++)
              {
                groupFrameCounts[i] = p[pos++];
                pos++;
                groupStarts[i] = (short) ((p[pos++] & 255) + ((p[pos++] & 255) << 8));
              }

              // Group rectangles, 4 bytes per group, are present only when flag 0x1000 is clear.
              if ((flags & 0x1000) == 0)
              {
                groupFrameData = new byte[(count << 2)];
                System.arraycopy(p, pos, groupFrameData, 0, groupFrameData.length);
                pos += groupFrameData.length;
              }
            }
          }

          if ((flags & FLAG_HAS_SEQUENCE_TABLE) != 0)
          {
            int count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);

            if (count > 0)
            {
              // 5 bytes per sequence entry: group, duration, x offset, y offset and flags, as read
              // by getFrameDuration and drawComposite.
              sequenceData = new byte[count * 5];
              System.arraycopy(p, pos, sequenceData, 0, sequenceData.length);
              pos += sequenceData.length;
            }

            // Sequence starts
            count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);

            if (count > 0)
            {
              sequenceCounts = new byte[count];
              sequenceStarts = new short[count];

              for (int i = 0; i < count; i++)
              {
                sequenceCounts[i] = p[pos++];
                pos++;
                sequenceStarts[i] = (short) ((p[pos++] & 255) + ((p[pos++] & 255) << 8));
              }
            }
          }

          if (frameCount <= 0) return;

          if ((flags & FLAG_PNG_IMAGE) != 0)
          {
            int pixelDataSize = (p[pos++] & 255) + ((p[pos++] & 255) << 8);
            pixelData = new byte[pixelDataSize];

            System.arraycopy(p, pos, pixelData, 0, pixelDataSize);
            pos += pixelData.length;

            paletteCount = p[pos++] & 255;
            paletteSize = p[pos++] & 255;
            if (paletteSize == 0) paletteSize = 256;

            // Each palette record holds the PLTE data and its CRC (3 bytes per colour + 4), then
            // the tRNS data and its CRC (1 byte per colour + 4). With 16 colours that is 52 + 20 =
            // 72 bytes.
            int paletteRecordSize = paletteSize * 3 + 4 + paletteSize + 4;

            paletteData = new byte[paletteRecordSize * paletteCount];
            System.arraycopy(p, pos, paletteData, 0, paletteData.length);
          }
        }
        catch (Exception e) {}

        // PNG sheets end here; the RLE and solid colour parts below are never read for them.
        return;
      }

      extendedFormat = (flags & FLAG_EXTENDED_FORMAT) != 0;

      if ((flags & FLAG_FRAME_RECTS) != 0)
      {
        pos++;
        // Read from array bytes 6 and 7, like the flags.
        frameCount = (p[6] & 255) + ((p[7] & 255) << 8);
        pos++;

        if (frameCount > 0)
        {
          if ((flags & FLAG_FRAME_HOTSPOTS) != 0)
          {
            originX = new byte[frameCount];
            originY = new byte[frameCount];
          }

          frameWidths = new byte[frameCount];
          frameHeights = new byte[frameCount];

          // Must be able to store 6 colour bytes for each frame
          if (loadSolidColours) rgbData = new byte[frameCount * 6];

          for (int i = 0; i < frameCount; i++)
          {
            if ((flags & FLAG_FRAME_HOTSPOTS) != 0)
            {
              originX[i] = p[pos++];
              originY[i] = p[pos++];
            }

            frameWidths[i] = p[pos++];
            if ((flags & FLAG_PNG_IMAGE) != 0) frameHeights[i] = p[pos++];

            // A negative width marks a solid colour rectangle
            if (frameWidths[i] < 0)
            {
              if (loadSolidColours)
              {
                rgbData[i * 6] = p[pos++]; // B
                rgbData[(i * 6) + 1] = p[pos++]; // G
                rgbData[(i * 6) + 2] = p[pos++]; // R

                // Bytes 4 and 5 are the rectangle's width and height used by drawFrameAt.
                rgbData[(i * 6) + 3] = p[pos++];
                rgbData[(i * 6) + 4] = p[pos++];
                rgbData[(i * 6) + 5] = p[pos++];
              }
              else pos += 6;

              // Zero size is how drawFrameAt tells solid colour entries from images.
              frameWidths[i] = 0;
              frameHeights[i] = 0;
            }
            else
            {
              frameHeights[i] = p[pos++];
            }
          }
        }
      }

      // Frame table
      int count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);

      if (count > 0)
      {
        if (extendedFormat)
          frameTable = new byte[count * 5];
        else frameTable = new byte[(count << 2)];

        System.arraycopy(p, pos, frameTable, 0, frameTable.length);
        pos += frameTable.length;
      }

      // Groups
      count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);

      if (count > 0)
      {
        groupFrameCounts = new byte[count];
        groupStarts = new short[count];
        int frameStart = 0;

        // Starts are running totals of the counts: counts 3, 2, 4 give starts 0, 3, 5.
        for (int i = 0; i < count; i++)
        {
          groupFrameCounts[i] = p[pos++];
          groupStarts[i] = (short) frameStart;
          frameStart += groupFrameCounts[i];
        }

        count = count << 2; // * 4
        groupFrameData = new byte[count];

        for (int i = 0; i < count; i++)
        {
          groupFrameData[i] = p[pos++];
        }
      }

      // Sequence data
      count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);

      if (count > 0)
      {
        sequenceData = new byte[count * 5];
        System.arraycopy(p, pos, sequenceData, 0, sequenceData.length);
        pos += sequenceData.length;
      }

      // Sequence starts
      count = (p[pos++] & 255) + ((p[pos++] & 255) << 8);

      if (count > 0)
      {
        sequenceCounts = new byte[count];
        sequenceStarts = new short[count];
        int frameStart = 0;

        // Same running totals as the group starts.
        for (int i = 0; i < count; i++)
        {
          sequenceCounts[i] = p[pos++];
          sequenceStarts[i] = (short) frameStart;
          frameStart += sequenceCounts[i];
        }
      }

      if (frameCount <= 0)
      {
        return;
      }

      if ((flags & FLAG_HAS_RLE) != 0)
      {
        // Palette colour format
        short colorDepth = (short) ((p[pos++] & 255) | ((p[pos++] & 255) << 8));

        paletteCount = p[pos++] & 255;

        int paletteSize = p[pos++] & 255;
        if (paletteSize == 0) paletteSize = 256; // Max palette size of 256

        // With maxPalettes other than -1 the array may hold more slots than the resource fills,
        // the rest left null; it must not be smaller than paletteCount, or the load stops in the
        // catch.
        if (maxPalettes == -1)
          palettes = new int[paletteCount][];
        else
          palettes = new int[maxPalettes][];

        for (int i = 0; i < paletteCount; i++)
        {
          palettes[i] = new int[paletteSize];

          if (colorDepth == 0x4444)
          {
            palettes[i][0] = 0x00000000; // Transparent color
            // The stored bytes of entry 0 are skipped.
            pos += 2;

            for (int j = 1; j < paletteSize; j++)
            {
              palettes[i][j] = (short) ((p[pos++] & 255) | ((p[pos++] & 255) << 8));
            }
          }
          else if (colorDepth == 0x5515)
          {
            palettes[i][0] = 0x00000000; // Transparent color
            pos += 2;

            for (int j = 1; j < paletteSize; j++)
            {
              // Each 5-bit channel lands in the top of its byte: 0x7fff expands to 0xfff8f8f8, the
              // low 3 bits of each channel staying zero.
              int color = ((p[pos++] & 255) | ((p[pos++] & 255) << 8));

              // Colors are in little endian
              palettes[i][j] =
                0xff000000 | // alpha
                ((color & 0x7c00) << 1) << 8 | // red
                ((color & 0x03e0) << 1) << 5 | // green
                ((color & 0x001f) << 3); // blue
            }
          }
        }

        compressionMode = (short) ((p[pos++] & 255) | ((p[pos++] & 255) << 8));

        // (short) 0xffff is -1, the value decodeFrame takes for RLE.
        if (compressionMode == (short) 0xffff)
        {
          // codeMask becomes the smallest all-ones mask covering indices up to paletteSize - 1 and
          // codeShift its bit count: 16 colours give 15 and 4; 256 give 255 and 8, leaving every
          // run at one pixel.
          paletteSize--;

          codeMask = 1;

          while (paletteSize != 0)
          {
            paletteSize = paletteSize >> 1;
            codeMask = codeMask << 1;
          }

          codeMask--;

          while ((codeMask & (1 << codeShift)) != 0)
          {
            codeShift++;
          }
        }

        if (frameCount > 0)
        {
          pixelOffsets = new short[frameCount + 1];

          int pixelDataSize = 0;
          // Two passes over the size-prefixed frames: the first only totals the sizes so pixelData
          // is allocated once, the second copies.
          int framesStart = pos;

          for (int i = 0; i < frameCount; i++)
          {
            int size = (p[pos++] & 255) + ((p[pos++] & 255) << 8);
            pixelOffsets[i] = (short) pixelDataSize;
            pixelDataSize += size;

            pos += size;
          }

          // The extra end offset lets decodeFrame take a frame's size as the difference of
          // neighbours.
          pixelOffsets[frameCount] = (short) pixelDataSize;
          pixelData = new byte[pixelDataSize];
          pos = framesStart;

          for (int i = 0; i < frameCount; i++)
          {
            int size = (p[pos++] & 255) + ((p[pos++] & 255) << 8);

            System.arraycopy(p, pos, pixelData, (pixelOffsets[i] & 65535), size);
            pos += size;
          }
        }

        // Per-frame flags selecting which image variants are built
        if ((flags & 0x40000000) != 0)
        {
          // One byte per frame, read straight after the pixel data.
          frameTypes = new byte[frameCount];
          System.arraycopy(p, pos, frameTypes, 0, frameCount);
        }
      }

      if ((flags & FLAG_PNG_IMAGE) != 0)
      {
        int pixelDataSize = (p[pos++] & 255) + ((p[pos++] & 255) << 8);
        pixelData = new byte[pixelDataSize];
        System.arraycopy(p, pos, pixelData, 0, pixelDataSize);
        pos += pixelDataSize;

        paletteCount = p[pos++] & 255;
        paletteSize = p[pos++] & 255;
        if (paletteSize == 0) paletteSize = 256;

        int paletteRecordSize = paletteSize * 3 + 4 + paletteSize + 4;
        paletteData = new byte[paletteCount * paletteRecordSize];
        System.arraycopy(p, pos, paletteData, 0, paletteCount * paletteRecordSize);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Builds the images of the frames frameStart..frameEnd (-1 for the last frame)
   * into the image slot paletteOffset.
   */
  public final void buildFrameImages(int palette, int frameStart, int frameEnd, int flipDirection, int paletteOffset, int drawFlags)
  {
    this.drawFlags |= drawFlags;

    if (frameCount == 0) return;
    if (frameEnd == -1) frameEnd = frameCount - 1;

    // Sized by paletteCount and indexed by paletteOffset, so the slot must stay below
    // paletteCount.
    if (images == null)
      images = new Image[paletteCount][][];

    if ((flags & FLAG_HAS_RLE) != 0)
    {
      if (extendedFormat)
      {
        int count = frameTable.length;

        // Built once from the 5-byte entries: byte 3 of a frame's entry gives its palette, and a
        // frame listed twice keeps its last entry.
        if (framePalettes == null)
        {
          framePalettes = new short[frameCount];

          for (int i = 0; i < count; i += 5)
          {
            int frame = (frameTable[i] & 255);
            framePalettes[frame] = frameTable[i + 3];
          }
        }
      }

      if (images[paletteOffset] == null)
      {
        images[paletteOffset] = new Image[frameCount][2];
      }

      if (extendedFormat)
      {
        palette = 0;
      }

      int previousPalette = this.currentPalette;

      // Only frameStart's mapping chooses the palette for the whole range; the previous palette is
      // restored afterwards.
      if (framePalettes != null)
        this.currentPalette = framePalettes[frameStart];
      else this.currentPalette = palette;

      for (int frame = frameStart; frame <= frameEnd; frame++)
      {
        int width = (frameWidths[frame] & 255);
        int height = (frameHeights[frame] & 255);

        if ((width <= 0) || (height <= 0))
        {
          continue; // Empty frame
        }

        // The frame types decide which of the two variants are built
        if (frameTypes != null)
        {
          boolean useNormal, useFlipped;

          if (frameTypes[frame] == 0) continue;

          // Type 3 or drawFlags 3 build both variants; otherwise a type equal to drawFlags builds
          // only the normal image, any other type only the mirrored one. drawFlags here is the
          // argument, not the accumulated field.
          if ((frameTypes[frame] == 3) || (drawFlags == 3))
          {
            useNormal = true; useFlipped = true;
          }
          else
          {
            useNormal = frameTypes[frame] == drawFlags;
            useFlipped = useNormal == false;
          }

          // Variants already built are not rebuilt.
          if ((useNormal) && (useFlipped == false) && (images[paletteOffset][frame][0] != null)) continue;
          if ((useFlipped) && (useNormal == false) && (images[paletteOffset][frame][1] != null)) continue;
          if ((useNormal) && (useFlipped) && (images[paletteOffset][frame][0] != null) && (images[paletteOffset][frame][1] != null)) continue;

          decodeFrame(frame);

          if (useNormal)
            images[paletteOffset][frame][0] = createFrameImage(palettes[this.currentPalette], scratchBuffer, width, height, 0);

          if (useFlipped)
            images[paletteOffset][frame][1] = createFrameImage(palettes[this.currentPalette], scratchBuffer, width, height, 1);
        }
        else
        {
          decodeFrame(frame);

          images[paletteOffset][frame][0] = createFrameImage(palettes[this.currentPalette], scratchBuffer, width, height, 0);

          // The mirrored image reuses the chunks written for the normal one
          if ((drawFlags & 2) != 0)
          {
            // Width, height and palette equal those of the image just built, so only the rows, the
            // Adler-32 and the CRC change; header, palette and IDAT header stay from that call.
            pngPos = dataStart;
            int pos = width;

            for (int i = 0; i < height; i++)
            {
              int end = pos;
              pngBuffer[pngPos++] = 0; // no filtering

              for (int j = 0; j < width; j++)
              {
                pngBuffer[pngPos++] = scratchBuffer[--end];
              }

              pos += width;
            }

            // After the loop pos is width + width * height, so this length equals height + width *
            // height: 4x3 gives 16 - 4 + 3 = 15.
            writeInt((int) adler32(pngBuffer, dataStart, pos - width + height));
            writeInt(crc32(pngBuffer, crcStart, pngPos - crcStart, 0));
            // Steps over the IEND chunk left by createFrameImage.
            pngPos += 12;

            images[paletteOffset][frame][1] = Image.createImage(pngBuffer, 0, pngPos);
          }
        }
      }

      this.currentPalette = previousPalette;
    }

    if ((flags & FLAG_PNG_IMAGE) != 0)
    {
      try
      {
        if (images[paletteOffset] == null) images[paletteOffset] = new Image[1][1];

        int plteLength = paletteSize * 3 + 4;
        int trnsLength = paletteSize + 4;

        // The slot's palette record is patched into the embedded image held in pixelData: PLTE
        // data and CRC at byte 41, tRNS data and CRC 8 bytes after them, so the embedded image
        // must have that layout and palette size. pixelData is changed in place, keeping the last
        // slot's palette.
        System.arraycopy(paletteData, paletteOffset * (plteLength + trnsLength), pixelData, 41, plteLength);
        System.arraycopy(paletteData, paletteOffset * (plteLength + trnsLength) + plteLength, pixelData, 41 + plteLength + 8, trnsLength);

        images[paletteOffset][0][0] = Image.createImage(pixelData, 0, pixelData.length);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * With index -1, frame is a frame id drawn at x, y; otherwise it is the position within group
   * index, and the frame table supplies the frame id, offset and flip flags.
   */
  public final void drawFrameAt(Graphics graphics, int index, int frame, int x, int y, int flipDirection)
  {
    if (index != -1)
    {
      int dataIndex;

      if (extendedFormat)
        dataIndex = (groupStarts[index] + frame) * 5;
      else dataIndex = (groupStarts[index] + frame) << 2;

      int frameFlags = frameTable[dataIndex + (extendedFormat ? 4 : 3)] & 255;

      // Flag bits 6 and 7 extend the id to 10 bits: id byte 0x12 with flags 0x40 gives frame
      // 0x112.
      frame = (frameTable[dataIndex] & 255) | ((frameFlags & 0xc0) << 2);

      // Mirroring negates the x offset and moves the left edge by the frame width.
      if ((flipDirection & 0x01) != 0)
        x = x - frameTable[dataIndex + 1] - (frameWidths[frame] & 255);
      else x = x + frameTable[dataIndex + 1];

      y = y + frameTable[dataIndex + 2];
      // The entry's low flag bits are combined with the caller's; only bit 0, the horizontal
      // mirror, is used below.
      flipDirection = flipDirection ^ (frameFlags & 0xf);
    }

    flipDirection = flipDirection & 0x01;
    if (flipDirection > 1) return;

    int width = frameWidths[frame] & 255;
    int height = frameHeights[frame] & 255;

    // Width 0 marks a solid colour entry from load.
    if (width <= 0)
    {
      if (rgbData == null) return;

      int start = frame * 6;
      int drawWidth = rgbData[start + 4] & 255;
      int drawHeight = rgbData[start + 5] & 255;

      if ((drawWidth > 1) || (drawHeight > 1))
      {
        if (x < 0) x += 256;
        if (y < 0) y += 256;

        // Stored order is B, G, R.
        graphics.setColor(rgbData[start + 2] & 255, rgbData[start + 1] & 255, rgbData[start] & 255);
        graphics.fillRect(x, y, drawWidth, drawHeight);

        return;
      }
      else
      {
        // Rectangles of at most one pixel are placeholders for menu content
        try
        {
          int currentFrame = this.currentFrame;

          int colorR = rgbData[start + 2] & 255;
          int colorB = rgbData[start] & 255;

          int drawX = x;
          int drawY = y;

          String text = null;
          int textId = -1;
          int iconId = -1;
          int textPalette = 0;
          int menuId = GameCanvas.widgets[7].seqIndex;
          int anchor;

          // The placeholder's red and blue bytes choose the anchor: red 0xff centres the text,
          // blue 0xff right-aligns it.
          if (colorR == 0xff) anchor = Graphics.TOP | Graphics.HCENTER;
          else if (colorB == 0xff) anchor = Graphics.TOP | Graphics.RIGHT;
          else anchor = Graphics.TOP | Graphics.LEFT;

          // Resets the clip to the full 128x128 area; the caller's clip is not kept.
          graphics.setClip(0, 0, 128, 128);

          if ((menuId == 16) && (currentFrame == 2)) iconId = 7;
          else if (((menuId != 17) && (menuId != 15)) || (currentFrame != 2))
          {
            switch (GameCanvas.screenState)
            {
              case 10:
              {
                Player player = GameCanvas.units[0];
                switch (GameCanvas.subState)
                {
                  case 24:
                    if (menuId == 8)
                    {
                      int option = Player.actionCounter & 255;
                      switch (currentFrame)
                      {
                        case 8:
                          textId = 182;
                          break;
                        case 9:
                          textPalette = 1;
                          if (option == 0)
                          {
                            text = GloftMMN2.getString(148);
                            break;
                          }
                          text = new StringBuffer().append(GloftMMN2.getString(183)).append(" ").append(GloftMMN2.getString(148 + option)).toString();
                          break;
                        case 10:
                          textPalette = 1;
                          text = Player.wrapText(Player.currentText, 128 - (drawX << 1) - 5);
                          break;
                        default:
                          break;
                      }
                    }
                    break;
                  case 25:
                  {
                    // The list of shown stats is built once and kept in GameCanvas.shownStats;
                    // stats whose info bit 0 is set are left out.
                    if (GameCanvas.shownStats == null)
                    {
                      // First pass counts the entries, second pass fills them in
                      int ctr = 0;
                      for (int j = 0; j < 2; j++)
                      {
                        for (int k = 0; k < player.stats.length; k++)
                        {
                          if ((Player.readValue(k, 1) & 1) != 1)
                          {
                            if (j == 1) GameCanvas.shownStats[ctr] = k;
                            ctr++;
                          }
                        }
                        if (j == 0)
                        {
                          GameCanvas.shownStats = new int[ctr];
                          ctr = 0;
                        }
                      }
                    }

                    if (currentFrame == 19)
                    {
                      textId = 172;
                      break;
                    }

                    // Parts from 20 on form a grid of five rows per column, scrolled by the
                    // cursor: part 27 is row 2 + cursor, column 1. Column 0 draws the stat name,
                    // column 1 nothing, higher columns a bar.
                    int row = (currentFrame - 20) % 5 + GameCanvas.bufferInts[0];
                    int stat = GameCanvas.shownStats[row];
                    int column = (currentFrame - 20) / 5;

                    if (row < GameCanvas.shownStats.length)
                    {
                      if (column == 0) textId = 108 + GameCanvas.shownStats[row];
                      else if (column != 1)
                      {
                        int maxValue = Player.readValue(stat, 3);
                        int value = GameCanvas.units[0].stats[stat];

                        if (GameCanvas.previousState == 13)
                        {
                          value = GameCanvas.tickCount <= value ? GameCanvas.tickCount : value;
                        }

                        // 50 pixels at full value: 30 of 120 gives 12.
                        int barWidth = 50 * Math.abs(value) / maxValue;

                        graphics.setColor(0xbdbdf4);
                        graphics.fillRect(drawX, drawY, 50, 5);

                        // Stats 17 to 21 swap the low and high colours.
                        int lowColor = (stat >= 17 && stat <= 21) ? 0x00ffb7 : 0xff6258;
                        int highColor = lowColor == 0x00ffb7 ? 0xff6258 : 0x00ffb7;

                        // Below a quarter of the maximum uses the low colour, below half a third
                        // colour, otherwise the high one.
                        if (value < maxValue >> 2) graphics.setColor(lowColor);
                        else if (value < maxValue >> 1) graphics.setColor(0xfff083);
                        else graphics.setColor(highColor);

                        graphics.fillRect(drawX, drawY, barWidth, 5);

                        drawX += 60;
                        graphics.setClip(drawX, drawY - 1, 100, 15);
                        GameCanvas.textRenderer.drawText(graphics,
                          new StringBuffer().append(String.valueOf(value)).append(" / ").append(String.valueOf(maxValue)).toString(),
                          drawX, drawY - 2, 0, 1);
                      }
                    }
                    break;
                  }
                  default:
                    break;
                }
                break;
              }
              case 11:
              {
                Player player = GameCanvas.units[0];
                // This is (2 * stats[0]) >> 1, i.e. stats[0]: 1 gives 2 >> 1 = 1.
                int bodyIndex = (player.stats[0] << 1) >> 1;
                int cursor = GameCanvas.bufferInts[1];

                if (menuId == 19)
                {
                  textPalette = 1;
                  switch (currentFrame)
                  {
                    case 22: textId = 173; break;
                    case 23: text = new StringBuffer().append("").append(player.stats[2] + 1).toString(); break;
                    case 24: text = new StringBuffer().append("").append(player.stats[4] + 1).toString(); break;
                    case 25: text = new StringBuffer().append("").append(player.stats[6] + 1).toString(); break;
                    case 26: textId = 108; break;
                    case 28: iconId = 54 + player.stats[0]; break;
                    case 30: textId = 240; break;
                    case 31:
                      graphics.setColor(0);
                      graphics.fillRect(drawX - 1, drawY - 1, 15, 9);
                      graphics.setColor(GameCanvas.partSheets[bodyIndex][3].palettes[player.stats[3]][2]);
                      graphics.fillRect(drawX, drawY, 13, 7);
                      break;
                    case 32:
                      graphics.setColor(0);
                      graphics.fillRect(drawX - 1, drawY - 1, 15, 9);
                      graphics.setColor(GameCanvas.partSheets[bodyIndex][0].palettes[player.stats[5]][5]);
                      graphics.fillRect(drawX, drawY, 13, 7);
                      break;
                    case 33:
                      graphics.setColor(0);
                      graphics.fillRect(drawX - 1, drawY - 1, 15, 9);
                      graphics.setColor(GameCanvas.partSheets[bodyIndex][2].palettes[player.stats[7]][5]);
                      graphics.fillRect(drawX, drawY, 13, 7);
                      break;
                    case 34: textId = 237; break;
                    case 35: textId = 238; break;
                    case 36: textId = 239; break;
                    default: break;
                  }
                }
                else if ((menuId == 20) && (currentFrame == 0))
                {
                  SpriteNode actor = GameCanvas.actors[0];
                  actor.model.currentPalette = player.state[15];
                  actor.draw(graphics, drawX << 8, drawY << 8, 0);
                }
                else if ((menuId == 25) && (currentFrame == 1))
                {
                  textId = 240;
                  textPalette = 1;
                }
                else if ((menuId == 26) && (currentFrame == 1))
                {
                  if (GameCanvas.stepCounter == 3) textId = 237;
                  if (GameCanvas.stepCounter == 5) textId = 238;
                  if (GameCanvas.stepCounter == 7) textId = 239;
                  textPalette = 1;
                }
                else if ((menuId == 26) && (currentFrame == 2))
                {
                  if (GameCanvas.stepCounter == 3) text = new StringBuffer().append("").append(player.stats[2] + 1).toString();
                  if (GameCanvas.stepCounter == 5) text = new StringBuffer().append("").append(player.stats[4] + 1).toString();
                  if (GameCanvas.stepCounter == 7) text = new StringBuffer().append("").append(player.stats[6] + 1).toString();
                  textPalette = 1;
                }
                else if ((menuId == 28) && (currentFrame == 1))
                {
                  graphics.setColor(0);
                  graphics.fillRect(drawX - 1, drawY - 1, 15, 9);
                  if (GameCanvas.stepCounter == 4)
                  {
                    graphics.setColor(GameCanvas.partSheets[bodyIndex][3].palettes[player.stats[3]][2]);
                    graphics.fillRect(drawX, drawY, 13, 7);
                  }
                  if (GameCanvas.stepCounter == 6)
                  {
                    graphics.setColor(GameCanvas.partSheets[bodyIndex][0].palettes[player.stats[5]][5]);
                    graphics.fillRect(drawX, drawY, 13, 7);
                  }
                  if (GameCanvas.stepCounter == 8)
                  {
                    graphics.setColor(GameCanvas.partSheets[bodyIndex][2].palettes[player.stats[7]][5]);
                    graphics.fillRect(drawX, drawY, 13, 7);
                  }
                }
                else if (GameCanvas.stepCounter == 0)
                {
                  textPalette = 1;
                  if (currentFrame == 2) textId = 108;
                  else if (currentFrame == 3) iconId = 54 + player.stats[0];
                }
                else if (GameCanvas.stepCounter == 1)
                {
                  textPalette = 1;
                  if (currentFrame == 2) textId = 109;
                  else if (currentFrame == 3)
                  {
                    if (player.stats[0] == 0) GameCanvas.promptText = GloftMMN2.getString(145);
                    else if (player.stats[0] == 1) GameCanvas.promptText = GloftMMN2.getString(147);
                    text = GameCanvas.promptText;
                  }
                }

                if ((GameCanvas.stepCounter != 3) && (GameCanvas.stepCounter != 4) && (GameCanvas.stepCounter != 5)
                  && (GameCanvas.stepCounter != 6) && (GameCanvas.stepCounter != 7) && (GameCanvas.stepCounter != 8))
                {
                  break;
                }

                // Selections 3-4, 5-6 and 7-8 map to parts 0, 1 and 2, which pick stat 3, 5 or 7
                // for the colour and 2, 4 or 6 for the value shown.
                int part = (GameCanvas.stepCounter - 3) >> 1;

                if (currentFrame == 4)
                {
                  // (part + 1 << 1) + 1 is 2 * part + 3; part 0 uses palette entry 2, the others
                  // entry 5, as in cases 31 to 33.
                  graphics.setColor(GameCanvas.partSheets[bodyIndex][cursor].palettes[player.stats[(part + 1 << 1) + 1]][part == 0 ? 2 : 5]);
                  graphics.fillRect(drawX, drawY, 13, 7);
                  break;
                }

                if (currentFrame == 5)
                {
                  textPalette = 1;
                  text = String.valueOf(player.stats[2 * (part + 1)] + 1);
                }
                break;
              }
              default:
                break;
            }
          }
          else iconId = 8;

          if (textId >= 0) text = GloftMMN2.getString(textId);
          if (text != null) GameCanvas.textRenderer.drawText(graphics, text, drawX, drawY, anchor, textPalette);
          if (iconId >= 0) GameCanvas.uiSheets[1].drawComposite(graphics, iconId, 0, drawX, drawY, 0, 0, 0);

          return;
        }
        catch (Exception e)
        {
          // Any failure while drawing a placeholder ends the draw without output.
          return;
        }
      }
    }

    if ((flags & FLAG_HAS_RLE) != 0)
    {
      Image image = null;

      if (this.images != null)
      {
        // RLE images are cached per slot chosen by currentPalette; a missing one is built on first
        // draw and stored in the slot buildFrameImages created.
        image = this.images[this.currentPalette][frame][flipDirection];
      }

      if (image == null)
      {
        decodeFrame(frame);
        // These compares use signed bytes, so sizes of 128 or more count as empty here.
        image = ((frameWidths[frame] > 0) && (frameHeights[frame] > 0)) ?
          createFrameImage(palettes[this.currentPalette], scratchBuffer, frameWidths[frame], frameHeights[frame], flipDirection) : null;

        if (image == null) return;

        this.images[this.currentPalette][frame][flipDirection] = image;
      }

      graphics.drawImage(image, x, y, 0);
    }

    if ((flags & FLAG_PNG_IMAGE) != 0)
    {
      if ((this.images == null) || (this.images[this.currentPalette] == null)) return;

      Image image = this.images[this.currentPalette][0][0];

      int cx = graphics.getClipX();
      int cy = graphics.getClipY();
      int cw = graphics.getClipWidth();
      int ch = graphics.getClipHeight();

      // The whole embedded sheet is drawn shifted by the frame's origin, and the clip cut to the
      // frame rectangle keeps only that frame; the caller's clip is restored after.
      graphics.clipRect(x, y, width, height);

      graphics.drawImage(image,
        x - (originX[frame] & 255),
        y - (originY[frame] & 255), 0);

      graphics.setClip(cx, cy, cw, ch);
    }
  }

  public final int getFrameDuration(int seq, int frame)
  {
    // Byte 1 of a 5-byte sequence entry.
    return sequenceData[(sequenceStarts[seq] + frame) * 5 + 1] & 255;
  }

  /**
   * Draws every part of a group. With seq other than -1, group is the step within sequence seq,
   * and the step's record supplies the group, offset and flip flags.
   */
  public final void drawComposite(Graphics graphics, int seq, int group, int x, int y, int flipDirection, int ignoredX, int ignoredY)
  {
    if (seq != -1)
    {
      int index = (sequenceStarts[seq] + group) * 5;
      int offsetX;

      group = sequenceData[index] & 255;
      // The stored x offset is negated unless mirrored.
      if ((flipDirection & 1) != 0) offsetX = sequenceData[index + 2];
      else offsetX = -sequenceData[index + 2];
      int offsetY = -sequenceData[index + 3];
      flipDirection = flipDirection ^ (sequenceData[index + 4] & 15);
      x -= offsetX;
      y -= offsetY;
    }

    for (int i = 0, length = groupFrameCounts[group] & 255; i < length; i++)
    {
      // Tells drawFrameAt which part a placeholder stands for.
      currentFrame = i;
      drawFrameAt(graphics, group, i, x, y, flipDirection);
    }
  }

  /**
   * Writes the group's box as left, top, right, bottom in 8.8 fixed point; x and y are already
   * fixed point, refX and refY in pixels. refX 10 with offsetX -4 unmirrored gives left 14, so
   * rect[0] = x - 3584.
   */
  public final void getFrameRect(int rect[], int group, int x, int y, int drawFlags, int refX, int refY)
  {
    int index = group << 2;

    int offsetX = groupFrameData[index++];
    int offsetY = groupFrameData[index++];

    int width = groupFrameData[index++] & 255;
    int height = groupFrameData[index] & 255;

    int left;
    // Mirrored, the box's far edge offsetX + width becomes its left edge.
    if ((drawFlags & 1) != 0) left = refX + (offsetX + width);
    else left = refX - offsetX;
    int top = refY - offsetY;

    rect[0] = (x - (left << 8));
    rect[1] = (y - (top << 8));
    rect[2] = (rect[0] + (width << 8));
    rect[3] = (rect[1] + (height << 8));
  }

  /**
   * After this decodeFrame returns null.
   */
  public final void clearPixelData() {pixelData = null; pixelOffsets = null;}

  public final void releasePalettes()
  {
    if (palettes != null)
    {
      for (int i = 0; i < palettes.length; i++)
      {
        if (palettes[i] != null) palettes[i] = null;
      }

      palettes = null;
    }
  }

  // For text only
  public byte[] charIndexMap;
  public int lineSpacing = 0;

  public final void setLineSpacing() { lineSpacing = 3; }

  public final int getLineHeight() { return frameHeights[0] & 255; }

  /**
   * -1 means the whole string; both are static, shared by every text sprite.
   */
  private static int startIndex = -1;
  private static int endIndex = -1;

  /**
   * Measures into measuredWidth and measuredHeight, taking the space width and line height from
   * frame 0. Returns true when an italic '^' is left open.
   */
  public final boolean measureText(String text)
  {
    int space = frameWidths[0] & 255;

    measuredWidth = 0;
    measuredHeight = frameHeights[0] & 255;

    int width = 0;
    int i;

    while (GameCanvas.promptText != null && (i = text.indexOf('}')) != -1)
    {
      if (GameCanvas.promptText != null)
      {
        text = new StringBuffer().append(text.substring(0, i)).append(GameCanvas.promptText).append(text.substring(i + 1, text.length())).toString();
      }
    }

    int start = startIndex >= 0 ? startIndex : 0;
    int end = endIndex >= 0 ? endIndex : text.length();
    int italic = 0;

    for (int pos = start; pos < end; pos++)
    {
      char key = text.charAt(pos);

      if (key == '^')
      {
        // Italic adds one pixel per glyph, matching the doubled draw in drawText.
        italic = 1 - italic;
        continue;
      }
      else if (key == '_') continue;

      if ((key == 10) || (key == ';'))
      {
        final int charHeight = frameHeights[0] & 255;

        if (width > measuredWidth) measuredWidth = width;
        width = 0;

        measuredHeight += Player.lineHeight;

        // ';' ends the line and adds an empty one.
        if (key == ';') measuredHeight += charHeight;

        continue;
      }

      if (key <= 32)
      {
        // A tab is eight spaces.
        if (key == 32) width += space;
        else if (key == 9) width += space << 3;
      }
      else
      {
        if (key > 255)
        {
          // CODE_PAIRS holds pairs, code first; j is advanced inside the test so only even
          // positions are compared, and on a match j >> 1 is the pair number: a match at 4 gives
          // glyph 232. Unmapped characters fall back to glyph 0.
          for (int j = 0; j < KeyCharMap.CODE_PAIRS.length; j++)
          {
            if (key == KeyCharMap.CODE_PAIRS[j++])
            {
              key = (char) (230 + (j >> 1));
              break;
            }
          }

          if (key > 255) key = (char) 0;
        }

        // The glyph's 4-byte entry gives its frame id in byte 0 and its own extra advance in byte
        // 1; frameTable[1] is the spacing added after every glyph.
        int cell = (charIndexMap[key] & 255) << 2;
        int frame = (frameTable[cell] & 255);
        cell++;

        width += (frameWidths[frame] & 255) + frameTable[cell] + frameTable[1] + italic;
      }
    }

    if (width > measuredWidth) measuredWidth = width;
    // The common spacing is taken off once for the last glyph.
    if (measuredWidth > 0) measuredWidth -= frameTable[1];

    if (italic == 1) return true;
    else return false;
  }

  public final void drawText(Graphics graphics, String text, int x, int y, int textAlign, int palette)
  {
    final int space = frameWidths[0] & 255;

    if (text == null) return;

    this.currentPalette = palette;

    int i;

    // Byte 2 of the first glyph entry acts as the font's vertical offset.
    y -= frameTable[2];

    // Only the first '%' is replaced, and only in state 14.
    if (GameCanvas.screenState == 14)
    {
      if ((i = text.indexOf('%')) != -1)
        text = new StringBuffer().append(text.substring(0, i)).append(GameCanvas.message).append(text.substring(i + 1, text.length())).toString();
    }

    while (GameCanvas.promptText != null && (i = text.indexOf('}')) != -1)
    {
      if (GameCanvas.promptText != null)
        text = new StringBuffer().append(text.substring(0, i)).append(GameCanvas.promptText).append(text.substring(i + 1, text.length())).toString();
    }

    int italic = 0;
    boolean lineCentred = false;

    // Right, bottom and vertical centring need the whole text measured first.
    if ((textAlign & (Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
    {
      measureText(text);

      if ((textAlign & Graphics.RIGHT) != 0) x -= measuredWidth;

      if ((textAlign & Graphics.BOTTOM) != 0) y -= measuredHeight;
      else if ((textAlign & Graphics.VCENTER) != 0) y -= measuredHeight >> 1;
    }

    int currentXPos = x;
    int oldPalette = this.currentPalette;
    int start = startIndex >= 0 ? startIndex : 0;
    int end = endIndex >= 0 ? endIndex : text.length();

    for (int pos = start; pos < end; pos++)
    {
      char key = text.charAt(pos);

      // A line is centred when HCENTER is set or when it starts with '+'
      if ((lineCentred == false) && (((textAlign & Graphics.HCENTER) != 0) || (key == '+')))
      {
        int centerMark;

        lineCentred = true;

        // A '+' centres only at the start of the text or of a line; it is skipped and the line
        // centred about x 64. With HCENTER the line is centred about x.
        if ((centerMark = (key == '+' && (pos == 0 || text.charAt(pos - 1) == '\n') ? 1 : 0)) != 0)
        {
          pos++;
          currentXPos = 64;
        }

        if ((centerMark != 0) || (key != '+'))
        {
          int lineEnd = text.indexOf('\n', pos);

          // A ';' before the next newline also ends the measured line.
          if (((i = text.indexOf(';', pos)) != -1) && (i < lineEnd)) lineEnd = i;

          String textLine = text.substring(pos, lineEnd != -1 ? lineEnd : text.length());

          // Carries an open italic into the measurement so the widths match.
          if (italic == 1) textLine = new StringBuffer().append("^").append(textLine).toString();
          measureText(textLine);

          currentXPos -= measuredWidth >> 1;
        }

        key = text.charAt(pos);
      }

      if (key == '^')
      {
        italic = 1 - italic;
        continue;
      }
      else if (key == '_') continue;

      if ((key == 10) || (key == ';'))
      {
        final int h = frameHeights[0] & 255;

        lineCentred = false;

        currentXPos = x;
        // lineSpacing is 0 until setLineSpacing sets it to 3.
        y += lineSpacing + h;

        if (key == ';') y += h;
        continue;
      }

      if (key <= 32) // space and tab
      {
        if (key == 32) currentXPos += space;
        else if (key == 9) currentXPos += space << 3;
      }
      else
      {
        if (key > 255)
        {
          for (i = 0; i < KeyCharMap.CODE_PAIRS.length; i++)
          {
            if (key == KeyCharMap.CODE_PAIRS[i++])
            {
              key = (char) (230 + (i >> 1));
              break;
            }
          }

          if (key > 255) key = (char) 0;
        }

        final int index = (charIndexMap[key] & 255);
        final int frame = (frameTable[index << 2] & 255);

        // Glyph index of group 0; italic draws it again one pixel to the right.
        drawFrameAt(graphics, 0, index, currentXPos, y, 0);

        if (italic == 1)
        {
          drawFrameAt(graphics, 0, index, currentXPos + 1, y, 0);
        }

        currentXPos += (frameWidths[frame] & 255) + frameTable[(index << 2) + 1] + frameTable[1] + (italic);
      }
    }

    this.currentPalette = oldPalette;
  }

}
