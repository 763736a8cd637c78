package com.dallavan.helper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Printer {

    private static final String TEST_PRINT = "TEST_PRINT";
    static final String logTag = "RDs-Helper-v0.10 ";
    /**
     * Debug logging below runs only while help is true. The field is volatile so that changes made
     * on other threads are seen.
     */
    static volatile boolean help = false;
    private boolean closed = false;
    byte[] bitmap;
    byte[] buffer;
    byte mode = 0x00;
    private int fileType, fileSize, dataOffset, copies;
    private int width, height, bitCount, barcodeType;

    /**
     * XORs the first length entries. A length of 0 returns 0.
     */
    private int xorOf(int data[], int length) {
        int xorData = 0;
        for (int i = 0; i < length; i++) {
            xorData ^= data[i];
        }
        return xorData;
    }


    /**
     * Builds the value from a hex string. In little-endian order the bytes are swapped first, so
     * {0x42, 0x4D} reads as 0x4D42, the BMP "BM" signature.
     */
    private int readShort(byte[] array, int index, boolean bigEndian) {
        int hex = 0;
        byte[] shortArray = new byte[2];
        if (bigEndian == true) {
            shortArray[0] = array[index];
            shortArray[1] = array[index + 1];
        } else {
            shortArray[0] = array[index + 1];
            shortArray[1] = array[index];
        }
        hex = Integer.parseInt(HexString.bufferToHex(shortArray), 16);
        return hex;
    }

    /**
     * Same as readShort with four bytes. Little-endian {0x80, 0x01, 0, 0} reads as 0x0180 = 384.
     */
    private int readInt(byte[] array, int index, boolean bigEndian) {
        int hex = 0;
        byte[] intArray = new byte[4];
        if (bigEndian == true) {
            intArray[0] = array[index];
            intArray[1] = array[index + 1];
            intArray[2] = array[index + 2];
            intArray[3] = array[index + 3];
        } else {
            intArray[0] = array[index + 3];
            intArray[1] = array[index + 2];
            intArray[2] = array[index + 1];
            intArray[3] = array[index];
        }
        hex = Integer.parseInt(HexString.bufferToHex(intArray), 16);
        return hex;
    }

    // Parses the BMP file header and info header; only 24/32 bit images 384 pixels wide are accepted
    private boolean readHeader(File f, InputStream is) {
        // The sizes match the BMP file header (14 bytes) and the info header (40 bytes) read from
        // the stream in that order.
        byte[] bheader = new byte[14];
        byte[] binfo = new byte[40];
        int length = 0;
        byte[] temp = null;
        try {
            length = is.read(bheader, 0, bheader.length);
            if (length <= 0 && length != 14) {
                return false;
            }
            temp = new byte[2];
            System.arraycopy(bheader, 0, temp, 0, 2);
            fileType = readShort(temp, 0, false);
            temp = new byte[4];
            System.arraycopy(bheader, 2, temp, 0, 4);
            fileSize = readInt(temp, 0, false);
            temp = new byte[4];
            // Offset 10 of the file header holds where the pixel data starts.
            System.arraycopy(bheader, 10, temp, 0, 4);
            dataOffset = readInt(temp, 0, false);

            if (0x4D42 != fileType) {
                is.close();
                return false;
            }

            length = is.read(binfo, 0, binfo.length);
            if (length <= 0 && length != 40) {
                return false;
            }
            temp = new byte[4];
            System.arraycopy(binfo, 0, temp, 0, 4);
            // The first info-header field is stored in copies. Width and height follow at offsets
            // 4 and 8.
            copies = readInt(temp, 0, false);
            temp = new byte[4];
            System.arraycopy(binfo, 4, temp, 0, 4);
            width = readInt(temp, 0, false);
            temp = new byte[4];
            System.arraycopy(binfo, 8, temp, 0, 4);
            height = readInt(temp, 0, false);
            temp = new byte[2];
            System.arraycopy(binfo, 14, temp, 0, 2);
            // After the bit-depth check, closed is true only for 24-bit images and false for
            // 32-bit ones.
            closed = false;
            if (temp[0] == 24 && temp[1] == 0) {//24bit
                closed = true;
                if (help) Log.d(logTag + "Printer", "By Data Image is of 24 bit\n");
            } else if (temp[0] == 32 && temp[1] == 0) {//32bit
                closed = false;
                if (help) Log.d(logTag + "Printer", "By Data Image is of 32 bit\n");
            } else {
                if (help) Log.d(logTag + "Printer", "By Data Image is of UNKNOWN bit\n");
                return false;
            }
            if (width != 384) {
                return false;
            }

            // This runs after the depth and width checks, so bitCount is only ever 24 or 32 here.
            bitCount = readShort(temp, 0, false);
            temp = new byte[4];
            // The 4-byte field at offset 20 of the info header is stored in barcodeType.
            System.arraycopy(binfo, 20, temp, 0, 4);
            barcodeType = readInt(temp, 0, false);


        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Maps 0..255 onto 17 levels in bands 15 wide: 0..15 gives 0, 16..30 gives 1, and above 240
     * gives 16. For example, 200 gives 13. Since s is 0, every offset reduces to the plain
     * constant.
     */
    private int quantize16(int value) {
        int s = 0;

        if (value <= (0 + s + 15)) {
            return 0;
        } else if (value > (s + s + 15) && value <= (s + s + 30)) {
            return 1;
        } else if (value > (s + s + 30) && value <= (s + s + 45)) {
            return 2;
        } else if (value > (s + s + 45) && value <= (s + s + 60)) {
            return 3;
        } else if (value > (s + s + 60) && value <= (s + s + 75)) {
            return 4;
        } else if (value > (s + s + 75) && value <= (s + s + 90)) {
            return 5;
        } else if (value > (s + s + 90) && value <= (s + s + 105)) {
            return 6;
        } else if (value > (s + s + 105) && value <= (s + s + 120)) {
            return 7;
        } else if (value > (s + s + 120) && value <= (s + s + 135)) {
            return 8;
        } else if (value > (s + s + 135) && value <= (s + s + 150)) {
            return 9;
        } else if (value > (s + s + 150) && value <= (s + s + 165)) {
            return 10;
        } else if (value > (s + s + 165) && value <= (s + s + 180)) {
            return 11;
        } else if (value > (s + s + 180) && value <= (s + s + 195)) {
            return 12;
        } else if (value > (s + s + 195) && value <= (s + s + 210)) {
            return 13;
        } else if (value > (s + s + 210) && value <= (s + s + 225)) {
            return 14;
        } else if (value > (s + s + 225) && value <= (s + s + 240)) {
            return 15;
        } else {
            return 16;
        }
    }


    /**
     * Packs sixteen levels into four ints, four bits each, as 128, 64, 32 and 16. The inputs are
     * read in argument order, four per output entry.
     */
    private int[] bitPlanes16(int rr, int gr, int br, int rs, int gs, int bs, int rt, int gt, int bt, int ru, int gu, int bu, int rv, int gv, int bv, int rw) {
        int newGray[] = new int[4];
        int g0 = 128; // One Gray
        int g1 = 64;  // Two Gray
        int g2 = 32;  // Three Gray
        int g3 = 16;  // Four Gray

        //Check for Absolute Black //for first row pixels
        int rr1 = -1;
        int gr1 = -1;
        int br1 = -1;
        int last1 = -1;
        // Thresholds 1 to 16, each used once, one per output bit. A pixel level from quantize16
        // sets its bit when it is at or below its threshold. Level 0 sets every bit, and level 16
        // sets only the bit whose threshold is 16.
        int v[] = {1, 9, 3, 11, 13, 5, 15, 7, 4, 12, 2, 10, 16, 8, 14, 6};

        rr1 = (rr <= v[0]) ? 1 : 0;
        gr1 = (gr <= v[1]) ? 1 : 0;
        br1 = (br <= v[2]) ? 1 : 0;
        last1 = (rs <= v[3]) ? 1 : 0;
        int colorByte1 = 0;
        if (rr1 == 1) colorByte1 |= g0;
        if (gr1 == 1) colorByte1 |= g1;
        if (br1 == 1) colorByte1 |= g2;
        if (last1 == 1) colorByte1 |= g3;
        newGray[0] = colorByte1;

        //for second row pixels
        rr1 = (gs <= v[4]) ? 1 : 0;
        gr1 = (bs <= v[5]) ? 1 : 0;
        br1 = (rt <= v[6]) ? 1 : 0;
        last1 = (gt <= v[7]) ? 1 : 0;
        int colorByte2 = 0;
        if (rr1 == 1) colorByte2 |= g0;
        if (gr1 == 1) colorByte2 |= g1;
        if (br1 == 1) colorByte2 |= g2;
        if (last1 == 1) colorByte2 |= g3;
        newGray[1] = colorByte2;

        //for third row pixels
        rr1 = (bt <= v[8]) ? 1 : 0;
        gr1 = (ru <= v[9]) ? 1 : 0;
        br1 = (gu <= v[10]) ? 1 : 0;
        last1 = (bu <= v[11]) ? 1 : 0;
        int colorByte3 = 0;
        if (rr1 == 1) colorByte3 |= g0;
        if (gr1 == 1) colorByte3 |= g1;
        if (br1 == 1) colorByte3 |= g2;
        if (last1 == 1) colorByte3 |= g3;
        newGray[2] = colorByte3;

        //for forth row pixels
        rr1 = (rv <= v[12]) ? 1 : 0;
        gr1 = (gv <= v[13]) ? 1 : 0;
        br1 = (bv <= v[14]) ? 1 : 0;
        last1 = (rw <= v[15]) ? 1 : 0;
        int colorByte4 = 0;
        if (rr1 == 1) colorByte4 |= g0;
        if (gr1 == 1) colorByte4 |= g1;
        if (br1 == 1) colorByte4 |= g2;
        if (last1 == 1) colorByte4 |= g3;
        newGray[3] = colorByte4;

        return newGray;
    }

    /**
     * Maps values to levels 0..9 in bands 24 wide, except that 169..216 all give 7. For example,
     * 100 gives 4 and 250 gives 9.
     */
    private int quantize24(int value) {
        int s = 0;
        if (value <= (0 + s + 24)) {
            return 0;
        } else if (value > (s + s + 24) && value <= (s + s + 48)) {
            return 1;
        } else if (value > (s + s + 48) && value <= (s + s + 72)) {
            return 2;
        } else if (value > (s + s + 72) && value <= (s + s + 96)) {
            return 3;
        } else if (value > (s + s + 96) && value <= (s + s + 120)) {
            return 4;
        } else if (value > (s + s + 120) && value <= (s + s + 144)) {
            return 5;
        } else if (value > (s + s + 144) && value <= (s + s + 168)) {
            return 6;
        } else if (value > (s + s + 168) && value <= (s + s + 216)) {
            return 7;
        } else if (value > (s + s + 216) && value <= (s + s + 240)) {
            return 8;
        } else {
            return 9;
        }
    }

    /**
     * Packs nine levels into three ints, three bits each, taken in argument order.
     */
    private int[] bitPlanes9(int rr, int gr, int br, int rs, int gs, int bs, int rt, int gt, int bt) {

        // Thresholds 1 to 9, one per level. Level 0 sets all three bits in every entry, and level
        // 9 sets only the bit whose threshold is 9.
        int c[] = {1, 8, 4, 7, 6, 3, 5, 2, 9};
        int newGray[] = new int[3];
        // These are bits 23, 22 and 21 (0x800000, 0x400000, 0x200000), so each entry keeps its
        // three flags in the top byte of a 24-bit value.
        int g0 = 8388608; // One Gray
        int g1 = 4194304;  // Two Gray
        int g2 = 2097152;  // Three Gray

        //Check for Absolute Black //for first row pixels
        int rr1 = -1;
        int gr1 = -1;
        int br1 = -1;
        rr1 = (rr <= c[0]) ? 1 : 0;
        gr1 = (gr <= c[1]) ? 1 : 0;
        br1 = (br <= c[2]) ? 1 : 0;
        int colorByte1 = 0;
        if (rr1 == 1) colorByte1 |= g0;
        if (gr1 == 1) colorByte1 |= g1;
        if (br1 == 1) colorByte1 |= g2;
        newGray[0] = colorByte1;

        //for second row pixels
        rr1 = (rs <= c[3]) ? 1 : 0;
        gr1 = (gs <= c[4]) ? 1 : 0;
        br1 = (bs <= c[5]) ? 1 : 0;
        int colorByte2 = 0;
        if (rr1 == 1) colorByte2 |= g0;
        if (gr1 == 1) colorByte2 |= g1;
        if (br1 == 1) colorByte2 |= g2;
        newGray[1] = colorByte2;

        //for third row pixels
        rr1 = (rt <= c[6]) ? 1 : 0;
        gr1 = (gt <= c[7]) ? 1 : 0;
        br1 = (bt <= c[8]) ? 1 : 0;
        int colorByte3 = 0;
        if (rr1 == 1) colorByte3 |= g0;
        if (gr1 == 1) colorByte3 |= g1;
        if (br1 == 1) colorByte3 |= g2;
        newGray[2] = colorByte3;
        return newGray;
    }

    int max(int a, int b, int c) {
        if (a > b) {
            if (a > c) {
                return a;
            } else {
                return c;
            }
        } else {
            if (b > c) {
                return b;
            } else {
                return c;
            }
        }
    }

    int min(int a, int b, int c) {
        if (a < b) {
            if (a < c) {
                return a;
            } else {
                return c;
            }
        } else {
            if (b < c) {
                return b;
            } else {
                return c;
            }
        }
    }

    int median(int a, int b, int c) {
        // This is the midpoint of the extremes, using integer division. For example, (10, 40, 100)
        // gives (100 + 10) / 2 = 55.
        int d = (max(a, b, c) + min(a, b, c)) / 2;
        return d;
    }

    private class PrintItem {
        public byte type;
        public String text;
        public boolean enabled;
        public byte[] payload = null;
        public boolean active = true;
    }

}
