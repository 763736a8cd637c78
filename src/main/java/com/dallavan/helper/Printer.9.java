package com.dallavan.helper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts a raw pixel stream for a 384-dot-wide image into rows of 1-bit packed bytes. Each row
 * is 48 bytes (384 / 8), and rows are processed three at a time.
 */
public class Printer  {
    private static final String TEST_PRINT = "TEST_PRINT";
	int width;
	int height;
	byte[] buffer;
	byte[] bitmap;
	volatile static boolean help = false;
	static final String logTag = "RDs-Helper-v0.10 ";
	/**
	 * Selects the input stride: 3 bytes per pixel when true, 4 when false (the default). Only the
	 * first three bytes of each pixel are read either way.
	 */
	private boolean closed = false;

	byte mode = 0;

	private class PrintItem {
		public byte[] payload = null;
		public String text;
		public boolean enabled;
		public byte type;
		public boolean active = true;
	}

		/**
		 * Returns the result of buildPackets. Returns null for a width other than 384, for a
		 * failure while packing, or for any exception, such as a stream too short for width*height
		 * pixels.
		 */
		private byte[][] convertDithered(File fileName,OutputStream output,InputStream bmpDataStream) {
		int bOverSized = 0;
		int bytesPerPixel = 128;
		int toPrint = 0;
		int fileWidth;
		int fileHeight;
		int[] rgb = new int[4];
		InputStream inputStream = null;
		int bmpStartPosition = 0;

		try {
			inputStream = bmpDataStream;
			int[] otDcPacketBuffer = new int[(width*height)/8];

			if (help) {
				Log.d(logTag+Printer.class.getSimpleName()
						, "Width: " + width + ", Height: "
						+ height);
			}
			// Only a 384-dot width is handled. Every offset below (384, 768, 48 bytes per row) is
			// fixed to it.
			if (width != 384) {
				Log.e(logTag+Printer.class.getSimpleName(),
						"Size not Supported  " + "Width: " + width
								+ ", Height: " + height);
				return null;
			}

			// With the default 4-byte stride, a 384x3 image needs at least 1151*4 + 3 = 4607
			// bytes. A shorter stream throws in the pixel loop and ends in the outer catch. Extra
			// bytes are ignored.
			int trNoBytes = 3;
			if (!closed) {
				trNoBytes = 4;
			}
			int bytePos = 0;
			byte[] bmpData = null;
			int imSize = 0;
			int[] dithBMPBuffer = null;
			byte[] buffer = new byte[8192];
			int nRead;
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2 >....!");
			}
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2a >....!");
			}
			ByteBuffer chunkBuf = new ByteBuffer();
			// The whole stream is buffered before conversion. read returns -1 only at end of
			// stream.
			while ((nRead = inputStream.read(buffer)) >= 0) {
				chunkBuf.appendBytes(buffer,nRead);
			}
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2b >....!");
			}
            bmpData = chunkBuf.getBuffer();
			int[] origBMP = new int[width * height];
			// The grey level is the median of the three channel bytes. The & 0xff turns Java's
			// signed bytes into 0..255 first.
			for (int i = 0; i < width * height; i++) {
				rgb[0] = bmpData[bytePos];
				rgb[1] = bmpData[bytePos + 1];
				rgb[2] = bmpData[bytePos + 2];
				bytePos += trNoBytes;
				origBMP[i] = median(rgb[0] & 0xff, rgb[1] & 0xff,
						rgb[2] & 0xff);
				// The clamp keeps every value in 0..255 before quantize24 sees it.
				origBMP[i] = (origBMP[i] < 0) ? 0 : origBMP[i];
				origBMP[i] = (origBMP[i] > 255) ? 255 : origBMP[i];
			}
			if (help) {
				Log.e(logTag+Printer.class.getSimpleName(),
						("Dither Relative Pixel Idea....! " + origBMP.length));
			}
			try {
				int nLenSR = 0;
				int nLenBrightness = 0;
				int trObj;
				int k = 0, n, i;
				int x, y;
				int nLenExp = 0;
				int red, green, blue;
				int nPaddingExp = 0;
				int nLenBrightnessQuantized = 0;
				int bir, bor;
				int[] bitMap = null;
				int nPaddingSR = 0;

				// Rounds the height up to a multiple of 3 so the work buffers hold whole bands.
				// For example, height 100 becomes 102.
				int nSRHeight = height;
				if ((nSRHeight % 3) != 0)
					nSRHeight += (3 - (nSRHeight % 3));

				nLenSR = nSRHeight * 384;
				int[] bbBufferSR = new int[nLenSR];
				// 48 bytes per row. For height 100 this is 102*48 = 4896 bytes.
				nLenExp = nSRHeight * 48;
				dithBMPBuffer = new int[nLenExp];

				// Rows past the real height stay zero in bbBufferSR.
				System.arraycopy(origBMP, 0, bbBufferSR, 0, origBMP.length);

				ByteBuffer bbBufferExp = new ByteBuffer();
				int bits3_0A = 0;
				int bits4_0A = 0;
				int bits5_0A = 0;
				int[] opColors = null;
				int[] rCI = new int[9];
				byte bLine1[] = null;
				byte bLine2[] = null;
				byte bLine3[] = null;

				// Each 3x3 pixel block contributes three bits to each of three line buffers
				for (n = 0; n < height / 3; n++) {
					// Each pass packs one band of three source rows. height/3 rounds down, so for
					// height 100 only 33 bands (99 rows) are packed. The last 144 bytes of
					// dithBMPBuffer then stay zero. A height below 3 packs nothing and yields an
					// all-zero buffer of nSRHeight*48 bytes.
					ByteBuffer bbLine1 = new ByteBuffer();
					ByteBuffer bbLine2 = new ByteBuffer();
					ByteBuffer bbLine3 = new ByteBuffer();
					int bitCount = 0;
					bits3_0A = bits4_0A = bits5_0A = 0;
					// 128 blocks per band. Every 8 blocks fill 24 bits, so each line gets 16*3 =
					// 48 bytes and no bits are left over at the end of a band.
					for (x = 0; x < width; x += 3) {
						red = green = blue = 0;
						rCI[0] = rCI[1] = rCI[2] = rCI[3] = rCI[4] = rCI[5] = rCI[6] = rCI[7] = rCI[8] = 0;

						// The source holds 384 ints per row, so the block's second and third rows
						// lie 384 and 768 entries after its top row.
						rCI[0] = quantize24(bbBufferSR[k]);
						rCI[1] = quantize24(bbBufferSR[k + 1]);
						rCI[2] = quantize24(bbBufferSR[k + 2]);
						rCI[3] = quantize24(bbBufferSR[k + 384]);
						rCI[4] = quantize24(bbBufferSR[k + 385]);
						rCI[5] = quantize24(bbBufferSR[k + 386]);
						rCI[6] = quantize24(bbBufferSR[k + 768]);
						rCI[7] = quantize24(bbBufferSR[k + 766]);
						rCI[8] = quantize24(bbBufferSR[k + 767]);
						k += 3;
						
						opColors = bitPlanes9(rCI[0], rCI[1], rCI[2],
								rCI[3], rCI[4], rCI[5], rCI[6], rCI[7],
								rCI[8]);

						// bitCount is always one of 0, 3, ... 21 here, so every case runs the same
						// statement and the default is never taken. The first block of a group
						// lands in the highest bits.
						switch ((bitCount % 24)) {
						case 0: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 21: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 18: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 15: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 12: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 9: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}

						case 6: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 3: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						default:
							break;
						}
						bitCount += 3;

						// Only bits 23..0 of each accumulator are emitted, high byte first.
						if (bitCount == 24) {
							bLine1 = null;
							bLine2 = null;
							bLine3 = null;

							byte b3 = (byte) (0x000000FF & (bits3_0A >> 16));
							byte b4 = (byte) (0x000000FF & (bits4_0A >> 16));
							byte b5 = (byte) (0x000000FF & (bits5_0A >> 16));
							bbLine1.appendByte(b3);
							bbLine2.appendByte(b4);
							bbLine3.appendByte(b5);

							b3 = (byte) (0x000000FF & (bits3_0A >> 8));
							b4 = (byte) (0x000000FF & (bits4_0A >> 8));
							b5 = (byte) (0x000000FF & (bits5_0A >> 8));
							bbLine1.appendByte(b3);
							bbLine2.appendByte(b4);
							bbLine3.appendByte(b5);

							b3 = (byte) (0x000000FF & bits3_0A);
							b4 = (byte) (0x000000FF & bits4_0A);
							b5 = (byte) (0x000000FF & bits5_0A);
							bbLine1.appendByte(b3);
							bbLine2.appendByte(b4);
							bbLine3.appendByte(b5);

							bitCount = 0;
							bits3_0A = bits4_0A = bits5_0A = 0;
							b3 = b4 = b5 = 0;
						}
					}
					// The inner loop already moved k across one row, so two more rows are skipped
					// to reach the next band.
					k = k + 384 * 2;

					bLine1 = bbLine1.getBuffer();
					bLine2 = bbLine2.getBuffer();
					bLine3 = bbLine3.getBuffer();
					if (help) {
						Log.d(logTag+Printer.class.getSimpleName(),
								"DITHER bLine1 = :" + bLine1.length);
						Log.d(logTag+Printer.class.getSimpleName(),
								"DITHER bLine2 = :" + bLine2.length);
						Log.d(logTag+Printer.class.getSimpleName(),
								"DITHER bLine3 = :" + bLine3.length);
					}
					// Each band appends its three lines in order, 144 bytes in all, matching three
					// 48-byte output rows.
					bbBufferExp.appendBytes(bLine1);
					bbBufferExp.appendBytes(bLine2);
					bbBufferExp.appendBytes(bLine3);

					bLine1 = null;
					bLine2 = null;
					bLine3 = null;
				}
				byte[] buffer1 = bbBufferExp.getBuffer();
				if (help) {
					Log.d(logTag+Printer.class.getSimpleName(),
							"DITHER Ends.... : " + buffer1.length
									+ ", LenExp: " + dithBMPBuffer.length);
				}
				// buffer1 holds (height/3)*144 bytes, which never exceeds nSRHeight*48, so this
				// copy stays in range.
				for (i = 0; i < buffer1.length; i++) {
					dithBMPBuffer[i] = 0x000000FF & (buffer1[i]);
				}

			} catch (Exception e) {
				if (help) {
					Log.e(logTag+Printer.class.getSimpleName(),
							"DIETHER RELATIVE IDEA FAILED....!");
					e.printStackTrace();
				}
				return null;
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}

			} catch (Exception e) {
			}

			// (384/64)*6 is 36. The length is nSRHeight*48 with nSRHeight a multiple of 3, which
			// makes it a multiple of 144 and so of 36.
			int mo = dithBMPBuffer.length % ((384 / 64) * 6);
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
			}
			if (help) {
				Log.e(logTag+Printer.class.getSimpleName(),
						("infoWidth : " + width + ", infoHeight : " + height));
			}
			if (help) {
				Log.e(logTag+Printer.class.getSimpleName(),
						("The bmpbuffer after decoding - Length: "
								+ dithBMPBuffer.length + ", is multiple of "
								+ ((384 / 64) * 6) + "....> " + mo));
			}
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
			}
			if (mo != 0) {
				return null;
			}

			byte[] bmpPixel = new byte[dithBMPBuffer.length];
			byte[] bmpBuffer = new byte[dithBMPBuffer.length];

			for (int i = 0; i < dithBMPBuffer.length; i++) {
				bmpPixel[i] = (byte) (0x000000FF & dithBMPBuffer[i]);
			}
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
			}
			// The packed bytes, one row per 48 bytes, are handed to buildPackets unchanged.
			byte[][] mmc = buildPackets(dithBMPBuffer);
			return mmc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Converts the image the same way as convertDithered, then writes it with writeFinalPacket.
     * Returns -9 for a width other than 384 or a failed length check. Returns -1 when packing
     * fails or any other exception is thrown. Otherwise returns writeFinalPacket's status.
     */
    private int printImage(File fileName,OutputStream output,InputStream bmpDataStream) {
        int bOverSized = 0;

        int bytesPerPixel = 128;
        int toPrint = 0;
        int fileWidth;
        int fileHeight;
        int[] rgb = new int[4];
        InputStream inputStream = null;
        int bmpStartPosition = 0;

        try {
            inputStream = bmpDataStream;
            int[] otDcPacketBuffer = new int[(width*height)/8];

            if (help) {
                Log.d(logTag+Printer.class.getSimpleName()
                        , "Width: " + width + ", Height: "
                        + height);
            }
            // Only 384-dot rows are handled. All offsets below depend on it.
            if (width != 384) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        "Size not Supported  " + "Width: " + width
                                + ", Height: " + height);
                return -9;
            }

            // 3 bytes per pixel when closed is true, 4 otherwise. A stream shorter than
            // (width*height - 1)*stride + 3 bytes throws in the pixel loop and returns -1.
            int trNoBytes = 3;
            if (!closed) {
                trNoBytes = 4;
            }
            int bytePos = 0;
            byte[] bmpData = null;
            int imSize = 0;
            int[] dithBMPBuffer = null;
            byte[] buffer = new byte[8192];
            int nRead;
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2 >....!");
            }
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2a >....!");
            }
            ByteBuffer chunkBuf = new ByteBuffer();
            while ((nRead = inputStream.read(buffer)) >= 0) {
                chunkBuf.appendBytes(buffer,nRead);
            }
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2b >....!");
            }
            bmpData = chunkBuf.getBuffer();
            int[] origBMP = new int[width * height];
            // Median of the three unsigned channel bytes, clamped to 0..255 for quantize24.
            for (int i = 0; i < width * height; i++) {
                rgb[0] = bmpData[bytePos];
                rgb[1] = bmpData[bytePos + 1];
                rgb[2] = bmpData[bytePos + 2];
                bytePos += trNoBytes;
                origBMP[i] = median(rgb[0] & 0xff, rgb[1] & 0xff,
                        rgb[2] & 0xff);
                origBMP[i] = (origBMP[i] < 0) ? 0 : origBMP[i];
                origBMP[i] = (origBMP[i] > 255) ? 255 : origBMP[i];
            }
            if (help) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        ("Dither Relative Pixel Idea....! " + origBMP.length));
            }
            try {
                int nLenSR = 0;
                int nLenBrightness = 0;
                int trObj;
                int k = 0, n, i;
                int x, y;
                int nLenExp = 0;
                int red, green, blue;
                int nPaddingExp = 0;
                int nLenBrightnessQuantized = 0;
                int bir, bor;
                int[] bitMap = null;
                int nPaddingSR = 0;

                // For example, height 100 is padded to 102, giving 39168 source entries and 4896
                // output bytes.
                int nSRHeight = height;
                if ((nSRHeight % 3) != 0)
                    nSRHeight += (3 - (nSRHeight % 3));

                nLenSR = nSRHeight * 384;
                int[] bbBufferSR = new int[nLenSR];
                nLenExp = nSRHeight * 48;
                dithBMPBuffer = new int[nLenExp];

                System.arraycopy(origBMP, 0, bbBufferSR, 0, origBMP.length);

                ByteBuffer bbBufferExp = new ByteBuffer();
                int bits3_0A = 0;
                int bits4_0A = 0;
                int bits5_0A = 0;
                int[] opColors = null;
                int[] rCI = new int[9];
                byte bLine1[] = null;
                byte bLine2[] = null;
                byte bLine3[] = null;

                // Each 3x3 pixel block contributes three bits to each of three line buffers
                for (n = 0; n < height / 3; n++) {
                    ByteBuffer bbLine1 = new ByteBuffer();
                    ByteBuffer bbLine2 = new ByteBuffer();
                    ByteBuffer bbLine3 = new ByteBuffer();
                    int bitCount = 0;
                    bits3_0A = bits4_0A = bits5_0A = 0;
                    // 128 three-pixel blocks per band. Eight blocks make 24 bits, so each line
                    // ends on a whole 48 bytes.
                    for (x = 0; x < width; x += 3) {
                        red = green = blue = 0;
                        rCI[0] = rCI[1] = rCI[2] = rCI[3] = rCI[4] = rCI[5] = rCI[6] = rCI[7] = rCI[8] = 0;

                        // The block's second and third rows lie 384 and 768 entries after its top
                        // row.
                        rCI[0] = quantize24(bbBufferSR[k]);
                        rCI[1] = quantize24(bbBufferSR[k + 1]);
                        rCI[2] = quantize24(bbBufferSR[k + 2]);
                        rCI[3] = quantize24(bbBufferSR[k + 384]);
                        rCI[4] = quantize24(bbBufferSR[k + 385]);
                        rCI[5] = quantize24(bbBufferSR[k + 386]);
                        rCI[6] = quantize24(bbBufferSR[k + 768]);
                        rCI[7] = quantize24(bbBufferSR[k + 766]);
                        rCI[8] = quantize24(bbBufferSR[k + 767]);
                        k += 3;

                        opColors = bitPlanes9(rCI[0], rCI[1], rCI[2],
                                rCI[3], rCI[4], rCI[5], rCI[6], rCI[7],
                                rCI[8]);

                        // bitCount only takes multiples of 3 up to 21, so all cases do the same
                        // shift. The first block of a group lands in the highest bits.
                        switch ((bitCount % 24)) {
                            case 0: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 21: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 18: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 15: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 12: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 9: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }

                            case 6: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 3: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            default:
                                break;
                        }
                        bitCount += 3;

                        // Three bytes per line are emitted from bits 23..16, 15..8 and 7..0, and
                        // the accumulators are cleared for the next 8 blocks.
                        if (bitCount == 24) {
                            bLine1 = null;
                            bLine2 = null;
                            bLine3 = null;

                            byte b3 = (byte) (0x000000FF & (bits3_0A >> 16));
                            byte b4 = (byte) (0x000000FF & (bits4_0A >> 16));
                            byte b5 = (byte) (0x000000FF & (bits5_0A >> 16));
                            bbLine1.appendByte(b3);
                            bbLine2.appendByte(b4);
                            bbLine3.appendByte(b5);

                            b3 = (byte) (0x000000FF & (bits3_0A >> 8));
                            b4 = (byte) (0x000000FF & (bits4_0A >> 8));
                            b5 = (byte) (0x000000FF & (bits5_0A >> 8));
                            bbLine1.appendByte(b3);
                            bbLine2.appendByte(b4);
                            bbLine3.appendByte(b5);

                            b3 = (byte) (0x000000FF & bits3_0A);
                            b4 = (byte) (0x000000FF & bits4_0A);
                            b5 = (byte) (0x000000FF & bits5_0A);
                            bbLine1.appendByte(b3);
                            bbLine2.appendByte(b4);
                            bbLine3.appendByte(b5);

                            bitCount = 0;
                            bits3_0A = bits4_0A = bits5_0A = 0;
                            b3 = b4 = b5 = 0;
                        }
                    }
                    // Moves k past the two remaining rows of the band, since the inner loop
                    // already advanced it by 384.
                    k = k + 384 * 2;

                    bLine1 = bbLine1.getBuffer();
                    bLine2 = bbLine2.getBuffer();
                    bLine3 = bbLine3.getBuffer();
                    if (help) {
                        Log.d(logTag+Printer.class.getSimpleName(),
                                "DITHER bLine1 = :" + bLine1.length);
                        Log.d(logTag+Printer.class.getSimpleName(),
                                "DITHER bLine2 = :" + bLine2.length);
                        Log.d(logTag+Printer.class.getSimpleName(),
                                "DITHER bLine3 = :" + bLine3.length);
                    }
                    bbBufferExp.appendBytes(bLine1);
                    bbBufferExp.appendBytes(bLine2);
                    bbBufferExp.appendBytes(bLine3);

                    bLine1 = null;
                    bLine2 = null;
                    bLine3 = null;
                }
                byte[] buffer1 = bbBufferExp.getBuffer();
                if (help) {
                    Log.d(logTag+Printer.class.getSimpleName(),
                            "DITHER Ends.... : " + buffer1.length
                                    + ", LenExp: " + dithBMPBuffer.length);
                }
                // The copy never exceeds dithBMPBuffer, because (height/3)*144 is at most
                // nSRHeight*48.
                for (i = 0; i < buffer1.length; i++) {
                    dithBMPBuffer[i] = 0x000000FF & (buffer1[i]);
                }

            } catch (Exception e) {
                if (help) {
                    Log.e(logTag+Printer.class.getSimpleName(),
                            "DIETHER RELATIVE IDEA FAILED....!");
                    e.printStackTrace();
                }
                return -1;
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }

            } catch (Exception e) {
            }

            // The divisor is 36. nSRHeight*48 is always a multiple of 144, so this remainder comes
            // out zero for any height reaching here.
            int mo = dithBMPBuffer.length % ((384 / 64) * 6);
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
            }
            if (help) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        ("infoWidth : " + width + ", infoHeight : " + height));
            }
            if (help) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        ("The bmpbuffer after decoding - Length: "
                                + dithBMPBuffer.length + ", is multiple of "
                                + ((384 / 64) * 6) + "....> " + mo));
            }
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
            }
            if (mo != 0) {
                return -9;
            }

            byte[] bmpPixel = new byte[dithBMPBuffer.length];
            byte[] bmpBuffer = new byte[dithBMPBuffer.length];

            for (int i = 0; i < dithBMPBuffer.length; i++) {
                bmpPixel[i] = (byte) (0x000000FF & dithBMPBuffer[i]);
            }
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
            }
            // The status from writeFinalPacket is returned unchanged to the caller.
            int status = writeFinalPacket(dithBMPBuffer,output);
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

}
