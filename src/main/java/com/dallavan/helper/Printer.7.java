package com.dallavan.helper;
import android.util.Log;

/**
 * Holds the image size that buildPackets reads; width / 8 must not exceed 48 and height sets how
 * many rows are encoded.
 */
public class Printer {
    private static final String TEST_TAG = "TEST_PRINT";
    byte[] printData;
    /**
     * Volatile so a change from another thread is seen at the next check; every log call in
     * buildPackets is gated on it.
     */
    static volatile boolean help = false;
    private static final byte DEFAULT_FONT = 4;
    private int width;
    private int height;

    private class PrintItem {
        public byte type;
        public String text;
        public boolean enabled;
        public byte[] payload = null;
        public boolean active = true;
    }

    // Run-length encodes the image rows, starting from the last row, and groups the encoded
    // rows into packets of header + data (at most 240 bytes) + trailer with checksum.
    // Row encoding: 36 = literal block (length + bytes), 94 = run of 0x00, 64 = run of 0xFF,
    // 37 = end of row. Identical successive rows are counted in the row's first byte.
    private byte[][] buildPackets(int[] bgrWithoutHeader) {
        if (help) {
            Log.d("RDs-Helper-v0.10 Printer", "finalPacketFnNew...");
        }
        int packetNo = 1;
        // Room for at most 8192 packets, and at most one packet is added per image row plus up to
        // two after the loop.
        byte[][] finalPacket = new byte[8192][];
        int packetCount = 0;
        int[] hdrData = new int[4];
        // The first three header bytes are the same in every packet; hdrData[3] is overwritten
        // with that packet's data length before each header is copied out.
        hdrData[0] = 138;
        hdrData[1] = 198;
        hdrData[2] = 148;
        // Mixed into the check byte only; it is never written into the header itself.
        int headerId = 13;
        int[] trailerData = new int[2];
        // rowBytes and literalBuf hold one row of packed pixel bytes, so width / 8 must be at most
        // 48 (width up to 384). A literal block can never be longer than one row.
        int[] rowBytes = new int[48];
        int[] literalBuf = new int[48];
        // Slot 0 of prevRow and currRow is the repeat count for the row, and the encoded row
        // starts at slot 1.
        int[] prevRow = new int[290];
        int[] currRow = new int[290];
        // Zero means no row is pending yet, so the first row is never compared against or written
        // out early.
        int prevRowLen = 0;
        int dataIndex = 0;
        int[] packetData = new int[290];
        byte[] lastHeader = null;
        byte[] lastData = null;
        byte[] lastTrailer = null;
        // Rows are encoded from the bottom of the image upward, so the first packet carries the
        // last row.
        for (int row = height - 1; row >= 0; row--) {
            byte[] repeatHeader = null;
            byte[] repeatData = null;
            byte[] repeatTrailer = null;
            byte[] flushHeader = null;
            byte[] flushData = null;
            byte[] flushTrailer = null;
            // Integer division, so any width % 8 trailing columns are not read. The source holds
            // width / 8 entries per row.
            for (int col = 0; col < width / 8; col++) {
                rowBytes[col] = bgrWithoutHeader[row * (width / 8) + col];
            }
            int zeroRun = 0;
            int fullRun = 0;
            int literalLen = 0;
            // 0 = start, 1 = in a 0x00 run, 2 = in a 0xFF run, 3 = in literal bytes
            int state = 0;
            // Starts at 1 to leave slot 0 free for the repeat count.
            int encLen = 1;
            // Only exact 0 and 255 values form runs, and any other value is literal. Runs of three
            // or more become a run code, while shorter runs are folded into the literal block. For
            // example, bytes 18,0,0,0,0,52 encode as 36 1 18, 94 4, 36 1 52, then 37, and 18,0,52
            // encodes as 36 3 18 0 52, then 37.
            for (int col = 0; col < width / 8; col++) {
                int value = rowBytes[col];
                if (value == 0) {
                    if (state == 0) {
                        literalLen = 0;
                        zeroRun = 1;
                        fullRun = 0;
                    } else if (state == 1) {
                        // On the third 0 after literal bytes, the pending literal is written at
                        // once so that the zeros can still end as a run code. zeroRun keeps
                        // counting.
                        if (literalLen != 0 && zeroRun == 2) {
                            zeroRun++;
                            currRow[encLen++] = 36;
                            currRow[encLen++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                currRow[encLen++] = literalBuf[k];
                            }
                            literalLen = 0;
                            fullRun = 0;
                        } else {
                            zeroRun++;
                        }
                    } else if (state == 2) {
                        // A 0 after 255s: a run of more than 3 is written as a run code, and a
                        // shorter one is copied into the literal block as plain 255 bytes.
                        if (literalLen != 0) {
                            if (fullRun > 3) {
                                currRow[encLen++] = 36;
                                currRow[encLen++] = literalLen;
                                for (int k = 0; k < literalLen; k++) {
                                    currRow[encLen++] = literalBuf[k];
                                }
                                literalLen = 0;
                                currRow[encLen++] = 64;
                                currRow[encLen++] = fullRun;
                                fullRun = 0;
                                zeroRun = 1;
                            } else {
                                for (int k = 0; k < fullRun; k++) {
                                    literalBuf[literalLen + k] = 255;
                                }
                                literalLen += fullRun;
                                fullRun = 0;
                                zeroRun = 1;
                            }
                        } else if (fullRun < 3) {
                            zeroRun = 1;
                            literalBuf[0] = 255;
                            literalBuf[1] = 255;
                            literalLen = fullRun;
                            fullRun = 0;
                        } else {
                            currRow[encLen++] = 64;
                            currRow[encLen++] = fullRun;
                            zeroRun = 1;
                            fullRun = 0;
                        }
                    } else {
                        zeroRun = 1;
                    }
                    state = 1;
                } else if (value == 255) {
                    // Same handling as for 0 above, with the roles of 0/94 and 255/64 swapped.
                    if (state == 0) {
                        literalLen = 0;
                        fullRun = 1;
                        zeroRun = 0;
                    } else if (state == 2) {
                        if (literalLen != 0 && fullRun == 2) {
                            fullRun++;
                            currRow[encLen++] = 36;
                            currRow[encLen++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                currRow[encLen++] = literalBuf[k];
                            }
                            literalLen = 0;
                            zeroRun = 0;
                        } else {
                            fullRun++;
                        }
                    } else if (state == 1) {
                        if (literalLen != 0) {
                            if (zeroRun > 3) {
                                currRow[encLen++] = 36;
                                currRow[encLen++] = literalLen;
                                for (int k = 0; k < literalLen; k++) {
                                    currRow[encLen++] = literalBuf[k];
                                }
                                literalLen = 0;
                                currRow[encLen++] = 94;
                                currRow[encLen++] = zeroRun;
                                zeroRun = 0;
                                fullRun = 1;
                            } else {
                                for (int k = 0; k < zeroRun; k++) {
                                    literalBuf[literalLen + k] = 0;
                                }
                                literalLen += zeroRun;
                                zeroRun = 0;
                                fullRun = 1;
                            }
                        } else if (zeroRun < 3) {
                            fullRun = 1;
                            literalBuf[0] = 0;
                            literalBuf[1] = 0;
                            literalLen = zeroRun;
                            zeroRun = 0;
                        } else {
                            currRow[encLen++] = 94;
                            currRow[encLen++] = zeroRun;
                            fullRun = 1;
                            zeroRun = 0;
                        }
                    } else {
                        fullRun = 1;
                    }
                    state = 2;
                } else {
                    if (state == 0) {
                        literalLen = 1;
                        fullRun = 0;
                        zeroRun = 0;
                        literalBuf[0] = value;
                    } else if (state == 1) {
                        if (literalLen == 0) {
                            // A short zero run before a literal value joins it. For example,
                            // 0,0,18 becomes a literal block of 3 bytes.
                            if (zeroRun < 3) {
                                literalBuf[0] = 0;
                                if (zeroRun == 2) {
                                    literalBuf[1] = 0;
                                    literalBuf[2] = value;
                                    literalLen = 3;
                                } else {
                                    literalBuf[1] = value;
                                    literalLen = 2;
                                }
                                zeroRun = 0;
                                fullRun = 0;
                            } else {
                                currRow[encLen++] = 94;
                                currRow[encLen++] = zeroRun;
                                literalBuf[0] = value;
                                zeroRun = 0;
                                fullRun = 0;
                                literalLen = 1;
                            }
                        } else if (zeroRun > 3) {
                            currRow[encLen++] = 36;
                            currRow[encLen++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                currRow[encLen++] = literalBuf[k];
                            }
                            currRow[encLen++] = 94;
                            currRow[encLen++] = zeroRun;
                            literalBuf[0] = value;
                            zeroRun = 0;
                            fullRun = 0;
                            literalLen = 1;
                        } else {
                            // Short zero runs between literal values stay inside the block, so
                            // 18,0,52 stays one 3-byte literal.
                            literalBuf[literalLen++] = 0;
                            if (zeroRun == 2) {
                                literalBuf[literalLen++] = 0;
                            }
                            literalBuf[literalLen++] = value;
                            zeroRun = 0;
                            fullRun = 0;
                        }
                    } else if (state == 2) {
                        if (literalLen == 0) {
                            if (fullRun < 3) {
                                literalBuf[0] = 255;
                                if (fullRun == 2) {
                                    literalBuf[1] = 255;
                                    literalBuf[2] = value;
                                    literalLen = 3;
                                } else {
                                    literalBuf[1] = value;
                                    literalLen = 2;
                                }
                                zeroRun = 0;
                                fullRun = 0;
                            } else {
                                currRow[encLen++] = 64;
                                currRow[encLen++] = fullRun;
                                literalBuf[0] = value;
                                zeroRun = 0;
                                fullRun = 0;
                                literalLen = 1;
                            }
                        } else if (fullRun > 3) {
                            currRow[encLen++] = 36;
                            currRow[encLen++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                currRow[encLen++] = literalBuf[k];
                            }
                            currRow[encLen++] = 64;
                            currRow[encLen++] = fullRun;
                            literalBuf[0] = value;
                            zeroRun = 0;
                            fullRun = 0;
                            literalLen = 1;
                        } else {
                            literalBuf[literalLen++] = 255;
                            if (fullRun == 2) {
                                literalBuf[literalLen++] = 255;
                            }
                            literalBuf[literalLen++] = value;
                            zeroRun = 0;
                            fullRun = 0;
                        }
                    } else if (state == 3) {
                        literalBuf[literalLen++] = value;
                        fullRun = 0;
                        zeroRun = 0;
                    }
                    state = 3;
                }
            }
            // flush whatever is pending at the end of the row
            if (state == 1) {
                if (literalLen != 0) {
                    if (zeroRun > 2) {
                        currRow[encLen++] = 36;
                        currRow[encLen++] = literalLen;
                        for (int k = 0; k < literalLen; k++) {
                            currRow[encLen++] = literalBuf[k];
                        }
                        currRow[encLen++] = 94;
                        currRow[encLen++] = zeroRun;
                    } else {
                        currRow[encLen++] = 36;
                        // The length includes the one or two zeros written after the buffered
                        // bytes. For example, literal 18 plus two zeros gives length 3.
                        currRow[encLen++] = literalLen + zeroRun;
                        for (int k = 0; k < literalLen; k++) {
                            currRow[encLen++] = literalBuf[k];
                        }
                        currRow[encLen++] = 0;
                        if (zeroRun == 2) {
                            currRow[encLen++] = 0;
                        }
                    }
                } else if (zeroRun > 2) {
                    currRow[encLen++] = 94;
                    currRow[encLen++] = zeroRun;
                } else {
                    currRow[encLen++] = 36;
                    currRow[encLen++] = zeroRun;
                    currRow[encLen++] = 0;
                    if (zeroRun == 2) {
                        currRow[encLen++] = 0;
                    }
                }
            } else if (state != 2) {
                currRow[encLen++] = 36;
                currRow[encLen++] = literalLen;
                for (int k = 0; k < literalLen; k++) {
                    currRow[encLen++] = literalBuf[k];
                }
            } else if (literalLen != 0) {
                if (fullRun > 2) {
                    currRow[encLen++] = 36;
                    currRow[encLen++] = literalLen;
                    for (int k = 0; k < literalLen; k++) {
                        currRow[encLen++] = literalBuf[k];
                    }
                    currRow[encLen++] = 64;
                    currRow[encLen++] = fullRun;
                } else {
                    currRow[encLen++] = 36;
                    currRow[encLen++] = literalLen + fullRun;
                    for (int k = 0; k < literalLen; k++) {
                        currRow[encLen++] = literalBuf[k];
                    }
                    currRow[encLen++] = 255;
                    if (fullRun == 2) {
                        currRow[encLen++] = 255;
                    }
                }
            } else if (fullRun > 2) {
                currRow[encLen++] = 64;
                currRow[encLen++] = fullRun;
            } else {
                currRow[encLen++] = 36;
                currRow[encLen++] = fullRun;
                currRow[encLen++] = 255;
                if (fullRun == 2) {
                    currRow[encLen++] = 255;
                }
            }
            // 37 closes every encoded row, so rowLen is always at least 3.
            currRow[encLen++] = 37;
            int rowLen = encLen;
            boolean sameAsPrev = false;
            if (prevRowLen == rowLen) {
                sameAsPrev = true;
                // Starts at 1 so the repeat count in slot 0 is not compared.
                for (int k = 1; k < rowLen; k++) {
                    if (prevRow[k] != currRow[k]) {
                        sameAsPrev = false;
                        break;
                    }
                }
            }
            // A row is written only once a different row arrives, because only then is its final
            // repeat count known. Output therefore lags one row behind the loop.
            if (!sameAsPrev) {
                if (prevRowLen != 0) {
                    // Data is capped at 240 bytes per packet. If the pending row does not fit, the
                    // packet built so far is sent first, and the row starts the next packet.
                    if (dataIndex + prevRowLen > 240) {
                        hdrData[3] = dataIndex;
                        try {
                            flushHeader = new byte[hdrData.length];
                            for (int k = 0; k < hdrData.length; k++) {
                                flushHeader[k] = (byte) hdrData[k];
                            }
                            // The check byte combines the checksum of the data with headerId, the
                            // data length and the trailer's first byte 4.
                            int check = checksum(packetData, dataIndex) ^ headerId ^ dataIndex ^ 4;
                            flushData = new byte[dataIndex];
                            for (int k = 0; k < dataIndex; k++) {
                                flushData[k] = (byte) packetData[k];
                            }
                            trailerData[0] = 4;
                            trailerData[1] = check;
                            flushTrailer = new byte[2];
                            for (int k = 0; k < 2; k++) {
                                flushTrailer[k] = (byte) trailerData[k];
                            }
                        } catch (Exception e) {}
                        // The row that did not fit is copied below at offset 0 of the new packet.
                        dataIndex = 0;
                    }
                    // Rows are never split across packets, so an encoded row must fit in 240
                    // bytes.
                    System.arraycopy(prevRow, 0, packetData, dataIndex, prevRowLen);
                    dataIndex += prevRowLen;
                }
                prevRowLen = rowLen;
                for (int k = 0; k < rowLen; k++) {
                    prevRow[k] = currRow[k];
                }
                // Set after the copy, because currRow[0] is never filled. A new row starts with a
                // count of 1.
                prevRow[0] = 1;
            } else {
                prevRowLen = rowLen;
                // at most 60 repeats of one row are counted before it is written out
                if (prevRow[0] >= 60) {
                    // The same 240-byte limit applies when a full 60-count row is written out.
                    if (dataIndex + prevRowLen > 240) {
                        hdrData[3] = dataIndex;
                        try {
                            repeatHeader = new byte[hdrData.length];
                            for (int k = 0; k < hdrData.length; k++) {
                                repeatHeader[k] = (byte) hdrData[k];
                            }
                            int check = checksum(packetData, dataIndex) ^ headerId ^ dataIndex ^ 4;
                            repeatData = new byte[dataIndex];
                            for (int k = 0; k < dataIndex; k++) {
                                repeatData[k] = (byte) packetData[k];
                            }
                            trailerData[0] = 4;
                            trailerData[1] = check;
                            repeatTrailer = new byte[2];
                            for (int k = 0; k < 2; k++) {
                                repeatTrailer[k] = (byte) trailerData[k];
                            }
                        } catch (Exception e) {}
                        dataIndex = 0;
                    }
                    System.arraycopy(prevRow, 0, packetData, dataIndex, prevRowLen);
                    dataIndex += prevRowLen;
                    // The count is reset to 0 so the increment below makes the current row the
                    // first of a new run. For example, 130 identical rows give entries with counts
                    // 60, 60 and 10, and the 10 is written after the loop.
                    prevRow[0] = 0;
                }
                prevRow[0]++;
            }
            // Only one of the flush and repeat groups can be set for a row, because the two
            // branches above exclude each other. When neither is set, totalLen is 0 and no packet
            // is stored.
            int totalLen = 0;
            if (repeatHeader != null && repeatHeader.length > 0) {
                totalLen += repeatHeader.length;
            }
            if (repeatData != null && repeatData.length > 0) {
                totalLen += repeatData.length;
            }
            if (repeatTrailer != null && repeatTrailer.length > 0) {
                totalLen += repeatTrailer.length;
            }
            if (flushHeader != null && flushHeader.length > 0) {
                totalLen += flushHeader.length;
            }
            if (flushData != null && flushData.length > 0) {
                totalLen += flushData.length;
            }
            if (flushTrailer != null && flushTrailer.length > 0) {
                totalLen += flushTrailer.length;
            }
            byte[] packet = new byte[totalLen];
            int offset = 0;
            if (repeatHeader != null && repeatHeader.length > 0) {
                System.arraycopy(repeatHeader, 0, packet, offset, repeatHeader.length);
                offset += repeatHeader.length;
            }
            if (repeatData != null && repeatData.length > 0) {
                System.arraycopy(repeatData, 0, packet, offset, repeatData.length);
                offset += repeatData.length;
            }
            if (repeatTrailer != null && repeatTrailer.length > 0) {
                System.arraycopy(repeatTrailer, 0, packet, offset, repeatTrailer.length);
                offset += repeatTrailer.length;
            }
            if (flushHeader != null && flushHeader.length > 0) {
                System.arraycopy(flushHeader, 0, packet, offset, flushHeader.length);
                offset += flushHeader.length;
            }
            if (flushData != null && flushData.length > 0) {
                System.arraycopy(flushData, 0, packet, offset, flushData.length);
                offset += flushData.length;
            }
            if (flushTrailer != null && flushTrailer.length > 0) {
                System.arraycopy(flushTrailer, 0, packet, offset, flushTrailer.length);
            }
            if (packet != null && packet.length > 0) {
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "==================================================");
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "Packet :" + packetNo++ + " Length : " + packet.length);
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer",
                            "Packet Data :\n" + HexString.bufferToHex(packet, 0, packet.length));
                }
                // The stored copy keeps all but the last byte of the packet, so the trailer's
                // check byte is not included.
                finalPacket[packetCount] = new byte[packet.length - 1];
                System.arraycopy(packet, 0, finalPacket[packetCount], 0, packet.length - 1);
                packetCount++;
            }
        }
        // The last distinct row is still pending after the loop, and prevRow[0] holds its count.
        // With height 0, a final packet with no data bytes is still built.
        boolean overflow = false;
        if (dataIndex + prevRowLen > 240) {
            overflow = true;
        }
        // The pending row fits, so it is appended, and everything left goes out as a single final
        // packet.
        if (!overflow) {
            if (help) {
                Log.e("RDs-Helper-v0.10 Printer", ">>>>>>>>>>>>>> Old Way......");
            }
            System.arraycopy(prevRow, 0, packetData, dataIndex, prevRowLen);
            int lastLen = dataIndex + prevRowLen;
            hdrData[3] = lastLen;
            try {
                // If anything in this block throws, the parts not yet built stay null and are left
                // out of the packet, which then holds fewer than header + data + trailer bytes.
                lastHeader = new byte[hdrData.length];
                for (int k = 0; k < hdrData.length; k++) {
                    lastHeader[k] = (byte) hdrData[k];
                }
                if (help) {
                    String info = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ",
                            prevRowLen, lastLen, lastLen, hdrData[3], hdrData[3]);
                    String headerHex = "\n>> packet4: " + HexString.bufferToHex(lastHeader);
                    Log.e("RDs-Helper-v0.10 Printer", ">> Packet Info : " + info + headerHex);
                }
                int check = checksum(packetData, lastLen) ^ headerId ^ lastLen ^ 4;
                lastData = new byte[lastLen];
                for (int k = 0; k < lastLen; k++) {
                    lastData[k] = (byte) packetData[k];
                }
                trailerData[0] = 4;
                trailerData[1] = check;
                lastTrailer = new byte[2];
                for (int k = 0; k < 2; k++) {
                    lastTrailer[k] = (byte) trailerData[k];
                }
            } catch (Exception e) {}
            int totalLen = 0;
            if (lastHeader != null && lastHeader.length > 0) {
                totalLen += lastHeader.length;
            }
            if (lastData != null && lastData.length > 0) {
                totalLen += lastData.length;
            }
            if (lastTrailer != null && lastTrailer.length > 0) {
                totalLen += lastTrailer.length;
            }
            byte[] lastPacket = new byte[totalLen];
            int offset = 0;
            if (lastHeader != null && lastHeader.length > 0) {
                System.arraycopy(lastHeader, 0, lastPacket, offset, lastHeader.length);
                offset += lastHeader.length;
            }
            if (lastData != null && lastData.length > 0) {
                System.arraycopy(lastData, 0, lastPacket, offset, lastData.length);
                offset += lastData.length;
            }
            if (lastTrailer != null && lastTrailer.length > 0) {
                System.arraycopy(lastTrailer, 0, lastPacket, offset, lastTrailer.length);
            }
            if (lastPacket != null && lastPacket.length > 0) {
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "==================================================1");
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "Packet :" + packetNo++ + " Length : " + lastPacket.length);
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer",
                            "Packet Data :\n" + HexString.bufferToHex(lastPacket, 0, lastPacket.length));
                }
                // As above, the last byte of the packet is not kept.
                finalPacket[packetCount] = new byte[lastPacket.length - 1];
                System.arraycopy(lastPacket, 0, finalPacket[packetCount], 0, lastPacket.length - 1);
                packetCount++;
            }
        } else {
            // The pending row does not fit. The packet built so far is sent as it is, and the row
            // then gets a packet of its own.
            hdrData[3] = dataIndex;
            try {
                lastHeader = new byte[hdrData.length];
                for (int k = 0; k < hdrData.length; k++) {
                    lastHeader[k] = (byte) hdrData[k];
                }
                if (help) {
                    String info = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ",
                            prevRowLen, dataIndex, dataIndex, hdrData[3], hdrData[3]);
                    String headerHex = "\n>> packet4: " + HexString.bufferToHex(lastHeader);
                    Log.e("RDs-Helper-v0.10 Printer", ">> Packet Info : " + info + headerHex);
                }
                int check = checksum(packetData, dataIndex) ^ headerId ^ dataIndex ^ 4;
                lastData = new byte[dataIndex];
                for (int k = 0; k < dataIndex; k++) {
                    lastData[k] = (byte) packetData[k];
                }
                trailerData[0] = 4;
                trailerData[1] = check;
                lastTrailer = new byte[2];
                for (int k = 0; k < 2; k++) {
                    lastTrailer[k] = (byte) trailerData[k];
                }
            } catch (Exception e) {}
            int totalLen = 0;
            if (lastHeader != null && lastHeader.length > 0) {
                totalLen += lastHeader.length;
            }
            if (lastData != null && lastData.length > 0) {
                totalLen += lastData.length;
            }
            if (lastTrailer != null && lastTrailer.length > 0) {
                totalLen += lastTrailer.length;
            }
            byte[] lastPacket = new byte[totalLen];
            int offset = 0;
            if (lastHeader != null && lastHeader.length > 0) {
                System.arraycopy(lastHeader, 0, lastPacket, offset, lastHeader.length);
                offset += lastHeader.length;
            }
            if (lastData != null && lastData.length > 0) {
                System.arraycopy(lastData, 0, lastPacket, offset, lastData.length);
                offset += lastData.length;
            }
            if (lastTrailer != null && lastTrailer.length > 0) {
                System.arraycopy(lastTrailer, 0, lastPacket, offset, lastTrailer.length);
            }
            if (lastPacket != null && lastPacket.length > 0) {
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "==================================================1");
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "Packet :" + packetNo++ + " Length : " + lastPacket.length);
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer",
                            "Packet Data :\n" + HexString.bufferToHex(lastPacket, 0, lastPacket.length));
                }
                finalPacket[packetCount] = new byte[lastPacket.length - 1];
                System.arraycopy(lastPacket, 0, finalPacket[packetCount], 0, lastPacket.length - 1);
                packetCount++;
            }
            if (help) {
                Log.e("RDs-Helper-v0.10 Printer", ">>>>>>>>>>>>>> NEW Way 2......");
            }
            // the last row goes into a packet of its own
            System.arraycopy(prevRow, 0, packetData, 0, prevRowLen);
            int lastLen = prevRowLen;
            hdrData[3] = lastLen;
            try {
                lastHeader = new byte[hdrData.length];
                for (int k = 0; k < hdrData.length; k++) {
                    lastHeader[k] = (byte) hdrData[k];
                }
                if (help) {
                    String info = String.format("LastOne old_Ln: %d, dataInx: %d %X, hdrData[3]: %d %X ",
                            prevRowLen, lastLen, lastLen, hdrData[3], hdrData[3]);
                    String headerHex = "\n>> packet4: " + HexString.bufferToHex(lastHeader);
                    Log.e("RDs-Helper-v0.10 Printer", ">> Packet Info : " + info + headerHex);
                }
                int check = checksum(packetData, lastLen) ^ headerId ^ lastLen ^ 4;
                lastData = new byte[lastLen];
                for (int k = 0; k < lastLen; k++) {
                    lastData[k] = (byte) packetData[k];
                }
                trailerData[0] = 4;
                trailerData[1] = check;
                lastTrailer = new byte[2];
                for (int k = 0; k < 2; k++) {
                    lastTrailer[k] = (byte) trailerData[k];
                }
            } catch (Exception e) {}
            int rowPacketLen = 0;
            if (lastHeader != null && lastHeader.length > 0) {
                rowPacketLen += lastHeader.length;
            }
            if (lastData != null && lastData.length > 0) {
                rowPacketLen += lastData.length;
            }
            if (lastTrailer != null && lastTrailer.length > 0) {
                rowPacketLen += lastTrailer.length;
            }
            byte[] rowPacket = new byte[rowPacketLen];
            int rowOffset = 0;
            if (lastHeader != null && lastHeader.length > 0) {
                System.arraycopy(lastHeader, 0, rowPacket, rowOffset, lastHeader.length);
                rowOffset += lastHeader.length;
            }
            if (lastData != null && lastData.length > 0) {
                System.arraycopy(lastData, 0, rowPacket, rowOffset, lastData.length);
                rowOffset += lastData.length;
            }
            if (lastTrailer != null && lastTrailer.length > 0) {
                System.arraycopy(lastTrailer, 0, rowPacket, rowOffset, lastTrailer.length);
            }
            if (rowPacket != null && rowPacket.length > 0) {
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "==================================================1");
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "Packet :" + packetNo++ + " Length : " + rowPacket.length);
                }
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer",
                            "Packet Data :\n" + HexString.bufferToHex(rowPacket, 0, rowPacket.length));
                }
                finalPacket[packetCount] = new byte[rowPacket.length - 1];
                System.arraycopy(rowPacket, 0, finalPacket[packetCount], 0, rowPacket.length - 1);
                packetCount++;
            }
        }
        if (help) {
            Log.e("RDs-Helper-v0.10 Printer", "I Am Here Occoured...");
        }
        if (help) {
            Log.d("RDs-Helper-v0.10 Printer", "Total packets : " + packetCount);
            int logNo = 0;
            for (int k = 0; k < packetCount; k++) {
                Log.e("RDs-Helper-v0.10 Printer", "<><><><><><><><><><><><><><><><><><><><><><><><>");
                Log.d("RDs-Helper-v0.10 Printer",
                        "NewPacket :" + logNo++ + " Length : " + finalPacket[k].length);
                Log.d("RDs-Helper-v0.10 Printer",
                        "Packet Data :\n" + HexString.bufferToHex(finalPacket[k], 0, finalPacket[k].length));
            }
        }
        // Copies the filled entries into an array sized to packetCount, so callers see no unused
        // slots.
        byte[][] packets = null;
        try {
            packets = new byte[packetCount][];
            if (help) {
                Log.d("RDs-Helper-v0.10 Printer", "#########################################");
            }
            if (help) {
                Log.e("RDs-Helper-v0.10 Printer", "#########################################");
            }
            if (help) {
                Log.d("RDs-Helper-v0.10 Printer", "Total packets : " + packets.length);
            }
            for (int k = 0; k < packetCount; k++) {
                int length = finalPacket[k].length;
                packets[k] = new byte[length];
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "Row : " + k + " Curr Len : " + length);
                }
                System.arraycopy(finalPacket[k], 0, packets[k], 0, length);
                if (help) {
                    Log.d("RDs-Helper-v0.10 Printer", "Content : " + HexString.bufferToHex(packets[k]));
                }
            }
            int logNo = 1;
            if (help) {
                Log.e("RDs-Helper-v0.10 Printer", "Total packets : " + packets.length);
                for (int k = 0; k < packetCount; k++) {
                    Log.e("RDs-Helper-v0.10 Printer", "************************************************");
                    Log.d("RDs-Helper-v0.10 Printer",
                            "NewPacket :" + logNo++ + " Length : " + packets[k].length);
                    Log.d("RDs-Helper-v0.10 Printer",
                            "Packet Data :\n" + HexString.bufferToHex(packets[k], 0, packets[k].length));
                }
            }
            return packets;
        } catch (Exception e) {
            if (help) {
                Log.e("RDs-Helper-v0.10 Printer", "Exception Occoured...");
            }
            e.printStackTrace();
        }
        // Reached only after an exception above. packets may then be null or only partly filled.
        return packets;
    }
}
