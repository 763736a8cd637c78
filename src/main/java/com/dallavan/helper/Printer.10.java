package com.dallavan.helper;

import android.util.Log;
import java.io.OutputStream;
import java.util.Vector;

// Packs bitmap rows into run-length encoded packets, pads text into fixed-width rows,
// and builds the XML strings for the post-authorisation and magnetic card commands.
public class Printer {

	private static final String GREYSCALE_PRINT_MODE = "GREYSCALE_PRINT";

	byte[] buffer;

	static volatile boolean help = false;

	byte mode = 0;

	private int errorCode = 0;

	private int width;
	private int height;

	private boolean connected = false;

	private static volatile boolean running = false;

	// Row codes: 0x24 <n> <n literal bytes>, 0x40 <n> = run of 0xFF bytes,
	// 0x5E <n> = run of 0x00 bytes, 0x25 = end of line.
	private int writeFinalPacket(int[] printImgData, OutputStream ml) {
		// Rows are encoded bottom row first. printImgData must hold at least height rows of
		// width/8 values, each an int from 0 to 255. width/8 must not exceed 48, the size of the
		// row buffers. Returns 0 when done and -1 if building a packet throws.
		if (help)
			Log.d("RDs-Helper-v0.10 Printer", "~~~~~~~~~~finalPacketFn~~~~~~~~~~");
		int value = 0;
		// Each packet is 4 header bytes, then the payload, then 2 checksum bytes. The first three
		// header bytes are fixed; header[3] is set to the payload length when a packet is closed.
		int[] header = new int[4];
		header[0] = 0x8A;
		header[1] = 0xC6;
		header[2] = 0x94;
		// 13 is mixed into every checksum along with the payload length and 4.
		int noofbytes = 13;
		int[] checksum = new int[2];
		int iOffset = 0, iPrevCodeLen = 0;
		int k = 0, j = 0, x = 0, y = 0, z = 0;
		// SBLACK_RUN_CODES holds literal bytes not yet written. SWHITE_RUN_CODES holds the encoded
		// current row. PREV_CODE_PACKET holds the last distinct row while its repeat count grows.
		// DATA_PACKET holds the payload of the packet being filled.
		int[] block_temp = new int[48];
		int[] SBLACK_RUN_CODES = new int[48];
		int[] PREV_CODE_PACKET = new int[290];
		int[] SWHITE_RUN_CODES = new int[290];
		int[] DATA_PACKET = new int[290];
		int 	dLen = 0, cLen = 0;
		int packetNos = 1;
		byte[] prevDataPacket = null;
		byte[] curDataPacket = null;
		byte[] prevCodePacket = null;
		byte[] curCodePacket = null;
		byte[] prevChksumPacket = null;
		byte[] curChksumPacket = null;

		// Walking from height - 1 down to 0 makes the first entry the bottom row of the image.
		for (j = height - 1; j >= 0; j--) {

            // Reset for every row. At most one packet is closed per row, so only one of the prev
            // or cur sets can be filled.
            prevDataPacket = null;
            curDataPacket = null;
            prevCodePacket = null;
            curCodePacket = null;
            prevChksumPacket = null;
            curChksumPacket = null;
            // When width is not a multiple of 8, the bits past the last full byte of a row are
            // never read.
            for (k = 0; k < width / 8; k++) {
                block_temp[k] = printImgData[j * (width / 8) + k];
            }

            // runCode 0 means the row has just started. 1 means inside a 0x00 run whose length is
            // runLength. 2 means inside a 0xFF run whose length is byteCount. 3 means inside
            // literal bytes, with bcnt of them waiting in SBLACK_RUN_CODES.
            int runLength = 0;
            int byteCount = 0;
            int bcnt = 0;
            int runCode = 0;
            // Slot 0 is left free for the repeat count written later.
            x = 1;
            for (k = 0; k < width / 8; k++) {
                // The test is on the int value, so a byte stored sign-extended (-1 rather than
                // 255) counts as a literal, not as part of a 0xFF run.
                int currentByte = block_temp[k];
                if (currentByte == 0) {
                    if (runCode == 0) {
                        bcnt = 0;
                        runLength = 1;
                        byteCount = 0;
                    } else if (runCode == 1) {
                        if (bcnt != 0 && runLength == 2) {
                            runLength++;
                            SWHITE_RUN_CODES[x++] = 0x24;
                            SWHITE_RUN_CODES[x++] = bcnt;
                            for (y = 0; y < bcnt; y++) {
                                SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                            }
                            bcnt = 0;
                            byteCount = 0;
                        } else {
                            runLength++;
                        }
                    } else if (runCode == 2) {
                        if (bcnt != 0) {
                            // With literals pending, a 0xFF run longer than 3 gets its own 0x40
                            // code. A run of 3 or fewer is folded into the literal, so no second
                            // code is spent on it.
                            if (byteCount > 3) {
                                SWHITE_RUN_CODES[x++] = 0x24;
                                SWHITE_RUN_CODES[x++] = bcnt;
                                for (y = 0; y < bcnt; y++) {
                                    SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                                }
                                bcnt = 0;

                                SWHITE_RUN_CODES[x++] = 0x40;
                                SWHITE_RUN_CODES[x++] = byteCount;

                                byteCount = 0;
                                runLength = 1;
                            } else {
                                for (y = 0; y < byteCount; y++) {
                                    SBLACK_RUN_CODES[bcnt + y] = 0xFF;
                                }
                                bcnt = bcnt + byteCount;
                                byteCount = 0;
                                runLength = 1;
                            }
                        } else {
                            if (byteCount < 3) {
                                runLength = 1;
                                SBLACK_RUN_CODES[0] = 0xFF;
                                SBLACK_RUN_CODES[1] = 0xFF;
                                bcnt = byteCount;
                                byteCount = 0;
                            } else {
                                SWHITE_RUN_CODES[x++] = 0x40;
                                SWHITE_RUN_CODES[x++] = byteCount;
                                runLength = 1;
                                byteCount = 0;
                            }
                        }
                    } else {
                        runLength = 1;
                    }
                    runCode = 1;
                } else if (currentByte == 0xff) {
                    if (runCode == 0) {
                        bcnt = 0;
                        byteCount = 1;
                        runLength = 0;
                    } else if (runCode == 2) {
                        if (bcnt != 0 && byteCount == 2) {
                            byteCount++;
                            SWHITE_RUN_CODES[x++] = 0x24;
                            SWHITE_RUN_CODES[x++] = bcnt;

                            for (y = 0; y < bcnt; y++) {
                                SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                            }

                            bcnt = 0;
                            runLength = 0;
                        } else {
                            byteCount++;
                        }
                    } else if (runCode == 1) {
                        if (bcnt != 0) {
                            if (runLength > 3) {

                                SWHITE_RUN_CODES[x++] = 0x24;
                                SWHITE_RUN_CODES[x++] = bcnt;

                                for (y = 0; y < bcnt; y++) {
                                    SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                                }

                                bcnt = 0;
                                SWHITE_RUN_CODES[x++] = 0x5E;
                                SWHITE_RUN_CODES[x++] = runLength;

                                runLength = 0;
                                byteCount = 1;
                            } else {
                                for (y = 0; y < runLength; y++) {
                                    SBLACK_RUN_CODES[bcnt + y] = 0x00;
                                }
                                bcnt = bcnt + runLength;
                                runLength = 0;
                                byteCount = 1;
                            }
                        } else {
                            if (runLength < 3) {
                                byteCount = 1;
                                SBLACK_RUN_CODES[0] = 0x00;
                                SBLACK_RUN_CODES[1] = 0x00;
                                bcnt = runLength;
                                runLength = 0;
                            } else {
                                SWHITE_RUN_CODES[x++] = 0x5E;
                                SWHITE_RUN_CODES[x++] = runLength;
                                byteCount = 1;
                                runLength = 0;
                            }
                        }
                    } else {
                        byteCount = 1;
                    }
                    runCode = 2;
                } else {
                    if (runCode == 0) {
                        bcnt = 1;
                        byteCount = 0;
                        runLength = 0;
                        SBLACK_RUN_CODES[0] = currentByte;
                    } else if (runCode == 1) {
                        if (bcnt == 0) {
                            // With no literals pending, a zero run of 1 or 2 becomes literal
                            // bytes, and a run of 3 or more gets a 0x5E code.
                            if (runLength < 3) {
                                SBLACK_RUN_CODES[0] = 0x00;
                                if (runLength == 2) {
                                    SBLACK_RUN_CODES[1] = 0x00;
                                    SBLACK_RUN_CODES[2] = currentByte;
                                    bcnt = 3;
                                } else {
                                    SBLACK_RUN_CODES[1] = currentByte;
                                    bcnt = 2;
                                }
                                runLength = 0;
                                byteCount = 0;
                            } else {
                                SWHITE_RUN_CODES[x++] = 0x5E;
                                SWHITE_RUN_CODES[x++] = runLength;
                                SBLACK_RUN_CODES[0] = currentByte;
                                runLength = 0;
                                byteCount = 0;
                                bcnt = 1;
                            }
                        } else {
                            if (runLength > 3) {
                                SWHITE_RUN_CODES[x++] = 0x24;
                                SWHITE_RUN_CODES[x++] = bcnt;

                                for (y = 0; y < bcnt; y++) {
                                    SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                                }

                                SWHITE_RUN_CODES[x++] = 0x5E;
                                SWHITE_RUN_CODES[x++] = runLength;

                                SBLACK_RUN_CODES[0] = currentByte;
                                runLength = 0;
                                byteCount = 0;
                                bcnt = 1;
                            } else {
                                SBLACK_RUN_CODES[bcnt++] = 0x00;

                                if (runLength == 2) {
                                    SBLACK_RUN_CODES[bcnt++] = 0x00;
                                }

                                SBLACK_RUN_CODES[bcnt++] = currentByte;
                                runLength = 0;
                                byteCount = 0;
                            }
                        }
                    } else if (runCode == 2) {
                        if (bcnt == 0) {
                            if (byteCount < 3) {
                                SBLACK_RUN_CODES[0] = 0xFF;
                                if (byteCount == 2) {
                                    SBLACK_RUN_CODES[1] = 0xFF;
                                    SBLACK_RUN_CODES[2] = currentByte;
                                    bcnt = 3;
                                } else {
                                    SBLACK_RUN_CODES[1] = currentByte;
                                    bcnt = 2;
                                }

                                runLength = 0;
                                byteCount = 0;
                            } else {
                                SWHITE_RUN_CODES[x++] = 0x40;
                                SWHITE_RUN_CODES[x++] = byteCount;

                                SBLACK_RUN_CODES[0] = currentByte;
                                runLength = 0;
                                byteCount = 0;
                                bcnt = 1;
                            }
                        } else {
                            if (byteCount > 3) {
                                SWHITE_RUN_CODES[x++] = 0x24;
                                SWHITE_RUN_CODES[x++] = bcnt;

                                for (y = 0; y < bcnt; y++) {
                                    SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                                }

                                SWHITE_RUN_CODES[x++] = 0x40;
                                SWHITE_RUN_CODES[x++] = byteCount;

                                SBLACK_RUN_CODES[0] = currentByte;
                                runLength = 0;
                                byteCount = 0;
                                bcnt = 1;
                            } else {
                                SBLACK_RUN_CODES[bcnt++] = 0xFF;

                                if (byteCount == 2) {
                                    SBLACK_RUN_CODES[bcnt++] = 0xFF;
                                }

                                SBLACK_RUN_CODES[bcnt++] = currentByte;
                                runLength = 0;
                                byteCount = 0;
                            }
                        }
                    } else if (runCode == 3) {
                        SBLACK_RUN_CODES[bcnt++] = currentByte;
                        runLength = 0;
                        byteCount = 0;
                    }
                    runCode = 3;
                }
            }

            // Whatever run is still open at the row end is flushed here. A trailing run of 1 or 2
            // joins the pending literal, and the 0x24 count covers both.
            if (runCode == 1) {
                if (bcnt != 0) {
                    if (runLength > 2) {
                        SWHITE_RUN_CODES[x++] = 0x24;
                        SWHITE_RUN_CODES[x++] = bcnt;

                        for (y = 0; y < bcnt; y++) {
                            SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                        }
                        SWHITE_RUN_CODES[x++] = 0x5E;
                        SWHITE_RUN_CODES[x++] = runLength;
                    } else {
                        SWHITE_RUN_CODES[x++] = 0x24;
                        SWHITE_RUN_CODES[x++] = bcnt + runLength;

                        for (y = 0; y < bcnt; y++) {
                            SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                        }

                        SWHITE_RUN_CODES[x++] = 0x00;

                        if (runLength == 2) {
                            SWHITE_RUN_CODES[x++] = 0x00;
                        }
                    }
                } else {
                    if (runLength > 2) {
                        SWHITE_RUN_CODES[x++] = 0x5E;
                        SWHITE_RUN_CODES[x++] = runLength;
                    } else {
                        SWHITE_RUN_CODES[x++] = 0x24;
                        SWHITE_RUN_CODES[x++] = runLength;
                        SWHITE_RUN_CODES[x++] = 0x00;
                        if (runLength == 2) {
                            SWHITE_RUN_CODES[x++] = 0x00;
                        }
                    }
                }
            } else if (runCode == 2) {
                if (bcnt != 0) {
                    if (byteCount > 2) {
                        SWHITE_RUN_CODES[x++] = 0x24;
                        SWHITE_RUN_CODES[x++] = bcnt;

                        for (z = 0; z < bcnt; z++) {
                            SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[z];
                        }
                        SWHITE_RUN_CODES[x++] = 0x40;
                        SWHITE_RUN_CODES[x++] = byteCount;
                    } else {
                        SWHITE_RUN_CODES[x++] = 0x24;
                        SWHITE_RUN_CODES[x++] = bcnt + byteCount;

                        for (y = 0; y < bcnt; y++) {
                            SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                        }

                        SWHITE_RUN_CODES[x++] = 0xFF;

                        if (byteCount == 2) {
                            SWHITE_RUN_CODES[x++] = 0xFF;
                        }
                    }
                } else {
                    if (byteCount > 2) {
                        SWHITE_RUN_CODES[x++] = 0x40;
                        SWHITE_RUN_CODES[x++] = byteCount;
                    } else {
                        SWHITE_RUN_CODES[x++] = 0x24;
                        SWHITE_RUN_CODES[x++] = byteCount;
                        SWHITE_RUN_CODES[x++] = 0xFF;
                        if (byteCount == 2) {
                            SWHITE_RUN_CODES[x++] = 0xFF;
                        }
                    }
                }
            } else {
                // This branch is also taken for a zero-width row, which yields 0x24 0x00.
                SWHITE_RUN_CODES[x++] = 0x24;
                SWHITE_RUN_CODES[x++] = bcnt;
                for (y = 0; y < bcnt; y++) {
                    SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                }
            }

            // Example: row 00 00 00 00 12 FF encodes, after slot 0, as 5E 04 24 02 12 FF 25. Row
            // 12 00 34 encodes as 24 03 12 00 34 25, with the single zero folded into the literal.
            SWHITE_RUN_CODES[x++] = 0x25;		//END OF LINE
            // This is the entry length, including the count slot.
            int black = x;
            int flag = 0;

            int y1;

            // A line equal to the previous one only bumps the repeat count kept in PREV_CODE_PACKET[0]
            if (iPrevCodeLen != black) {
                flag = 0;
            } else {
                // Slot 0 holds the count, not row data, so the comparison starts at 1.
                for (y1 = 1; y1 < black; y1++) {
                    if (PREV_CODE_PACKET[y1] != SWHITE_RUN_CODES[y1]) {
                        flag = 0;
                        break;
                    } else
                        flag = 1;
                }
            }

            // When a new distinct row arrives, the held row moves into the payload with its final
            // count before the new row takes its place.
            if (flag == 0) {
                // Nothing is held before the first row, so nothing is written then.
                if (iPrevCodeLen != 0) {
                    // The payload is kept within 240 bytes. If the held entry would cross that
                    // limit, the bytes gathered so far are closed into a packet and the payload
                    // restarts at 0. Because header[3] is the payload length, the limit also keeps
                    // it within one byte.
                    if ((iOffset + iPrevCodeLen) > 240) {
                        header[3] = iOffset;

                        try {
                            prevDataPacket = new byte[header.length];

                            for (int iBufIdx = 0; iBufIdx < header.length; iBufIdx++) {
                                prevDataPacket[iBufIdx] = (byte) header[iBufIdx];
                            }

                            // The checksum byte is xorOf over the payload, XORed with 13, the
                            // payload length and 4. It follows a leading 4.
                            int xorValue = xorOf(DATA_PACKET, iOffset) ^ noofbytes ^ iOffset ^ 4;

                            prevCodePacket = new byte[iOffset];

                            for (int iBufIdx = 0; iBufIdx < iOffset; iBufIdx++) {
                                prevCodePacket[iBufIdx] = (byte) DATA_PACKET[iBufIdx];
                            }

                            checksum[0] = 4;
                            checksum[1] = xorValue;
                            prevChksumPacket = new byte[2];

                            for (int iBufIdx = 0; iBufIdx < 2; iBufIdx++) {
                                prevChksumPacket[iBufIdx] = (byte) (checksum[iBufIdx]);
                            }
                        } catch (Exception e) {
                            return (-1);
                        }

                        iOffset = 0;
                    }

                    System.arraycopy(PREV_CODE_PACKET, 0, DATA_PACKET, iOffset, iPrevCodeLen);
                    iOffset += iPrevCodeLen;
                }
                iPrevCodeLen = black;

                for (y1 = 0; y1 < black; y1++) {
                    PREV_CODE_PACKET[y1] = SWHITE_RUN_CODES[y1];
                }

                // The count starts at 1 for the row just stored.
                PREV_CODE_PACKET[0] = 0x01;
            } else {
                iPrevCodeLen = black;
                // The repeat count is capped at 60. On the 61st equal row, the held entry is
                // written with 60 and counting starts over. Example: 130 equal rows give entries
                // counted 60, 60 and 10.
                if (PREV_CODE_PACKET[0] >= 60) {
                    if ((iOffset + iPrevCodeLen) > 240) {
                        header[3] = iOffset;

                        try {
                            curDataPacket = new byte[header.length];

                            for (int iBufIdx = 0; iBufIdx < header.length; iBufIdx++) {
                                curDataPacket[iBufIdx] = (byte) header[iBufIdx];
                            }

                            int xorValue = xorOf(DATA_PACKET, iOffset) ^ noofbytes ^ iOffset ^ 4;

                            curCodePacket = new byte[iOffset];

                            for (int iBufIdx = 0; iBufIdx < iOffset; iBufIdx++) {
                                curCodePacket[iBufIdx] = (byte) DATA_PACKET[iBufIdx];
                            }

                            checksum[0] = 4;
                            checksum[1] = xorValue;
                            curChksumPacket = new byte[2];

                            for (int iBufIdx = 0; iBufIdx < 2; iBufIdx++) {
                                curChksumPacket[iBufIdx] = (byte) (checksum[iBufIdx]);
                            }
                        } catch (Exception e) {
                            return (-1);
                        }

                        iOffset = 0;
                    }

                    System.arraycopy(PREV_CODE_PACKET, 0, DATA_PACKET, iOffset, iPrevCodeLen);
                    iOffset += iPrevCodeLen;

                    // This is set to 0 so that the increment below makes it 1 for the row just
                    // seen.
                    PREV_CODE_PACKET[0] = 0x00;
                }
                (PREV_CODE_PACKET[0])++;
            }

            // This assembles the header, payload and checksum of whatever packet this row closed.
            // It is empty when the row closed none.
            cLen = 0;
            int i1 = 0;
            if (prevDataPacket != null && prevDataPacket.length > 0) {
                dLen = prevDataPacket.length;
                cLen += dLen;
            }

            if (prevCodePacket != null && prevCodePacket.length > 0) {
                dLen = prevCodePacket.length;
                cLen += dLen;
            }

            if (prevChksumPacket != null && prevChksumPacket.length > 0) {
                dLen = prevChksumPacket.length;
                cLen += dLen;
            }

            if (curDataPacket != null && curDataPacket.length > 0) {
                dLen = curDataPacket.length;
                cLen += dLen;
            }

            if (curCodePacket != null && curCodePacket.length > 0) {
                dLen = curCodePacket.length;
                cLen += dLen;
            }

            if (curChksumPacket != null && curChksumPacket.length > 0) {
                dLen = curChksumPacket.length;
                cLen += dLen;
            }

            byte[] packetCont = new byte[cLen];

            if (prevDataPacket != null && prevDataPacket.length > 0) {
                System.arraycopy(prevDataPacket, 0, packetCont, i1, prevDataPacket.length);
                i1 += prevDataPacket.length;
            }

            if (prevCodePacket != null && prevCodePacket.length > 0) {
                System.arraycopy(prevCodePacket, 0, packetCont, i1, prevCodePacket.length);
                i1 += prevCodePacket.length;
            }

            if (prevChksumPacket != null && prevChksumPacket.length > 0) {
                System.arraycopy(prevChksumPacket, 0, packetCont, i1, prevChksumPacket.length);
                i1 += prevChksumPacket.length;
            }

            if (curDataPacket != null && curDataPacket.length > 0) {
                System.arraycopy(curDataPacket, 0, packetCont, i1, curDataPacket.length);
                i1 += curDataPacket.length;
            }

            if (curCodePacket != null && curCodePacket.length > 0) {
                System.arraycopy(curCodePacket, 0, packetCont, i1, curCodePacket.length);
                i1 += curCodePacket.length;
            }

            if (curChksumPacket != null && curChksumPacket.length > 0) {
                System.arraycopy(curChksumPacket, 0, packetCont, i1, curChksumPacket.length);
            }

            if (packetCont != null && packetCont.length > 0) {
                // The logged copy leaves out the final byte of the packet.
                byte[] data = new byte[packetCont.length - 1];
                System.arraycopy(packetCont, 0, data, 0, packetCont.length - 1);
                if (help)
                    Log.d("RDs-Helper-v0.10 Printer", "Current Packet <" + packetNos++ + "> :\n" + HexString.bufferToHex(data));

                int publishProgressStatus = 0;
                if (publishProgressStatus != 0) {
                    return (publishProgressStatus);
                }
            }
        }

		// The loop never writes the held row itself. It is appended here so the last packet
		// carries it.
		System.arraycopy(PREV_CODE_PACKET, 0, DATA_PACKET, iOffset, iPrevCodeLen);
		iOffset += iPrevCodeLen;

		// The final packet is always built, even when its payload is only the held row.
		header[3] = iOffset;
		byte[] finalByteArray;
		byte[] finalDataPacket;
		byte[] checksum_final;
		try {
			finalByteArray = new byte[header.length];

			for (int iBufIdx = 0; iBufIdx < header.length; iBufIdx++) {
				finalByteArray[iBufIdx] = (byte) header[iBufIdx];
			}

			int xorValue = xorOf(DATA_PACKET, iOffset) ^ noofbytes ^ iOffset ^ 4;

			finalDataPacket = new byte[iOffset];

			for (int iBufIdx = 0; iBufIdx < iOffset; iBufIdx++) {
				finalDataPacket[iBufIdx] = (byte) DATA_PACKET[iBufIdx];
			}

			checksum[0] = 4;
			checksum[1] = xorValue;
			checksum_final = new byte[2];

			for (int iBufIdx = 0; iBufIdx < 2; iBufIdx++) {
				checksum_final[iBufIdx] = (byte) (checksum[iBufIdx]);
			}
		} catch (Exception e) {
			return (-1);
		}

		cLen = 0;
		int i1 = 0;
		if (finalByteArray != null && finalByteArray.length > 0) {
			dLen = finalByteArray.length;
			cLen += dLen;
		}

		if (finalDataPacket != null && finalDataPacket.length > 0) {
			dLen = finalDataPacket.length;
			cLen += dLen;
		}

		if (checksum_final != null && checksum_final.length > 0) {
			dLen = checksum_final.length;
			cLen += dLen;
		}

		byte[] finalPacket = new byte[cLen];

		if (finalByteArray != null && finalByteArray.length > 0) {
			System.arraycopy(finalByteArray, 0, finalPacket, i1, finalByteArray.length);
			i1 += finalByteArray.length;
		}

		if (finalDataPacket != null && finalDataPacket.length > 0) {
			System.arraycopy(finalDataPacket, 0, finalPacket, i1, finalDataPacket.length);
			i1 += finalDataPacket.length;
		}

		if (checksum_final != null && checksum_final.length > 0) {
			System.arraycopy(checksum_final, 0, finalPacket, i1, checksum_final.length);
		}

		if (finalPacket != null && finalPacket.length > 0) {
			byte[] curPacketToSend = new byte[finalPacket.length - 1];
			System.arraycopy(finalPacket, 0, curPacketToSend, 0, finalPacket.length - 1);
			if (help)
				Log.d("RDs-Helper-v0.10 Printer", "Current Packet <" + packetNos++ + "> :\n" + HexString.bufferToHex(curPacketToSend));
			value = 0;
			if (help)
				Log.d("value2", "value1" + value);
		}
		return value;
	}

	/**
	 * Text is split on '\n' only. A trailing newline adds an empty last row, and an empty string
	 * gives one empty row. Rows are 42 bytes wide when sixBy8 is set, otherwise 24.
	 */
	private static byte[][] toPaddedRows(String data, boolean sixBy8) {
		int curIndex = 0;
		int newIndex = 0;

		Vector allRows = new Vector();

		do {
			newIndex = data.indexOf('\n', curIndex);
			if (newIndex == -1) {
				newIndex = data.length();
			}
			allRows.addElement(data.substring(curIndex, newIndex));

			if (newIndex == data.length()) {
				break;
			}

			curIndex = newIndex + 1;
		} while (true);

		if (sixBy8) {
			return padRows(allRows, (byte)42);
		} else {
			return padRows(allRows, (byte)24);
		}
	}

	/**
	 * Every row comes out exactly pad bytes long. Longer text is cut at pad bytes, and shorter
	 * text is filled with spaces (0x20). getBytes uses the platform default charset, so a cut can
	 * fall inside a multi-byte character.
	 */
	private static byte[][] padRows(Vector rows, byte pad) {
		byte[][] paddedRows = new byte[rows.size()][pad];
		for (int index = 0; index < paddedRows.length; index++) {
			byte[] rowBytes = ((String)rows.elementAt(index)).getBytes();
			int byteLen = rowBytes.length;
			if (byteLen > pad) {
				byteLen = pad;
			}

			System.arraycopy(rowBytes, 0, paddedRows[index], 0, byteLen);
			for (int padIndex = pad - 1; padIndex >= byteLen; padIndex--) {
				paddedRows[index][padIndex] = 0x20;
			}
		}

		return paddedRows;
	}

	/**
	 * Returns a new array one byte longer, with prependedByte at index 0. The input array is left
	 * as it is.
	 */
	private static byte[] prependByte(byte prependedByte, byte[] byteArray) {
		byte[] toReturn = new byte[byteArray.length + 1];
		toReturn[0] = prependedByte;
		System.arraycopy(byteArray, 0, toReturn, 1, byteArray.length);
		return toReturn;
	}

	private class PrintItem {
		public byte type;
		public String text;
		public boolean enabled;
		public byte[] payload = null;
		public boolean active = true;
	}

	/**
	 * Builds a PostAuth request with err always 0 and three Param entries. The first uses name and
	 * value as given. Connection is Y or N from connected. Module is set to param. Only the string
	 * is built here.
	 */
	private String getXml(String txn, String name, String value, String param) {
		int err = 0;

		String strConnection = "N";
		if (connected) {
			strConnection = "Y";
		}

		String strXML =
				"<?xml"
						+ " "
						+ "version=\""
						+ "1.0"
						+ "\""
						+ " "
						+ "encoding=\""
						+ "UTF-8"
						+ "\""
						+ " "
						+ "standalone=\""
						+ "yes"
						+ "\""
						+ "?>"
						+ "<PostAuth"
						+ " "
						+ "txn=\""
						+ txn
						+ "\""
						+ "  "
						+ "err=\""
						+ err
						+ "\""
						+ ">"
						+ "<CustOpts>"
						+ "<Param"
						+ " "
						+ "name=\""
						+ name
						+ "\""
						+ " "
						+ "value=\""
						+ value
						+ "\""
						+ "/>"
						+ "<Param"
						+ " "
						+ "name=\""
						+ "Connection"
						+ "\""
						+ " "
						+ "value=\""
						+ strConnection
						+ "\""
						+ "/>"
						+ "<Param"
						+ " "
						+ "name=\""
						+ "Module"
						+ "\""
						+ " "
						+ "value=\""
						+ param
						+ "\""
						+ "/>"
						+ "</CustOpts>"
						+ "</PostAuth>";

		return strXML;
	}

	/**
	 * Builds the same PostAuth shape as getXml, with Module fixed to MAGCARD and an extra Timeout
	 * parameter. btName goes into the name attribute and dMac into the value. Returns null and
	 * sets errorCode to -10 for an empty txn or a timeout of 0 or less.
	 */
	public String sGetMagneticData(String txn, String btName, String dMac, long lTimeout) {
		int err = 0;

		if (txn.equals(null) || txn.length() == 0 || lTimeout <= 0) {
			errorCode = -10;
			return null;
		}

		String strConnection = "N";
		if (connected) {
			strConnection = "Y";
		}

		String strXML =
				"<?xml"
						+ " "
						+ "version=\""
						+ "1.0"
						+ "\""
						+ " "
						+ "encoding=\""
						+ "UTF-8"
						+ "\""
						+ " "
						+ "standalone=\""
						+ "yes"
						+ "\""
						+ "?>"
						+ "<PostAuth"
						+ " "
						+ "txn=\""
						+ txn
						+ "\""
						+ "  "
						+ "err=\""
						+ err
						+ "\""
						+ ">"
						+ "<CustOpts>"
						+ "<Param"
						+ " "
						+ "name=\""
						+ btName
						+ "\""
						+ " "
						+ "value=\""
						+ dMac
						+ "\""
						+ "/>"
						+ "<Param"
						+ " "
						+ "name=\""
						+ "Connection"
						+ "\""
						+ " "
						+ "value=\""
						+ strConnection
						+ "\""
						+ "/>"
						+ "<Param"
						+ " "
						+ "name=\""
						+ "Module"
						+ "\""
						+ " "
						+ "value=\""
						+ "MAGCARD"
						+ "\""
						+ "/>"
						+ "<Param"
						+ " "
						+ "name=\""
						+ "Timeout"
						+ "\""
						+ " "
						+ "value=\""
						+ lTimeout
						+ "\""
						+ "/>"
						+ "</CustOpts>"
						+ "</PostAuth>";

		return strXML;
	}

	/**
	 * Returns null with errorCode -10 for an empty txn. Otherwise returns the getXml request with
	 * Module set to DISCONNECTED.
	 */
	public String sDisconnect(String txn, String btName, String dMac) {
		if (txn.equals(null) || txn.length() == 0) {
			errorCode = -10;
			return null;
		}

		return getXml(txn, btName, dMac, "DISCONNECTED");
	}
}
