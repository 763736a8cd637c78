/*
 * Renders text, views and images into RGB_565 bitmaps at fixed print widths of 384 or 576 pixels,
 * and turns a bitmap into an uncompressed 24-bit BMP file held in a byte array. Text is laid out
 * with a StaticLayout on a white canvas, and mergeBitmap then stacks a 2-pixel white strip above
 * it. Images are scaled to the chosen width with their aspect ratio kept. bGetBmpFileData builds
 * the 54-byte header and writes the pixel rows bottom-up with per-row padding, using the
 * little-endian byte helpers at the end of the class. Each method works only on its arguments and
 * the class's constants.
 */
package com.dallavan.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BitmapGenerator
{
    private final static String TAG = "RDs-Helper-v0.10 BitmapGenerator";
    private volatile static boolean help = Printer.help;

    /**
     * Chosen print width. The methods map Inch_2 to 384 pixels and Inch_3 to 576, and they return
     * null when given a null value.
     */
    public enum ImageWidth
    {
        Inch_2,
        Inch_3
    }

    /**
     * Horizontal text placement, translated in bmpDrawText to StaticLayout alignments. ALIGN_RIGHT
     * becomes ALIGN_OPPOSITE, which is the right edge for left-to-right text.
     */
    public enum Justify
    {
        ALIGN_LEFT,
        ALIGN_CENTER,
        ALIGN_RIGHT,
    }

    /**
     * Each shorter overload forwards to a longer one and fills missing arguments with defaults:
     * width Inch_2, text size 22, ALIGN_LEFT, no fake bold, skew or underline, and no typeface.
     * The chain ends in the eight-argument version.
     */
    public static Bitmap bmpDrawText(String stTextData)
    {
        return bmpDrawText(ImageWidth.Inch_2, stTextData, 22);
    }

    public static Bitmap bmpDrawText(ImageWidth eWidth, String stTextData)
    {
        return bmpDrawText(eWidth, stTextData, 22);
    }

    public static Bitmap bmpDrawText(String stTextData, int iTextSize)
    {
        return bmpDrawText(ImageWidth.Inch_2, stTextData, iTextSize, Justify.ALIGN_LEFT);
    }

    public static Bitmap bmpDrawText(ImageWidth eWidth, String stTextData, int iTextSize)
    {
        return bmpDrawText(eWidth, stTextData, iTextSize, Justify.ALIGN_LEFT);
    }

    public static Bitmap bmpDrawText(String stTextData, int iTextSize,
                                     Justify eAlign)
    {
        return bmpDrawText(ImageWidth.Inch_2, stTextData, iTextSize, eAlign, false);
    }

    public static Bitmap bmpDrawText(ImageWidth eWidth, String stTextData, int iTextSize,
                                     Justify eAlign)
    {
        return bmpDrawText(eWidth, stTextData, iTextSize, eAlign, false);
    }

    public static Bitmap bmpDrawText(String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold)
    {
        return bmpDrawText(ImageWidth.Inch_2, stTextData, iTextSize, eAlign, bFakeBold, false);
    }

    public static Bitmap bmpDrawText(ImageWidth eWidth, String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold)
    {
        return bmpDrawText(eWidth, stTextData, iTextSize, eAlign, bFakeBold, false);
    }

    public static Bitmap bmpDrawText(String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold,
                                     boolean bTextSkewX)
    {
        return bmpDrawText(ImageWidth.Inch_2, stTextData, iTextSize, eAlign, bFakeBold, bTextSkewX, false);
    }

    public static Bitmap bmpDrawText(ImageWidth eWidth, String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold,
                                     boolean bTextSkewX)
    {
        return bmpDrawText(eWidth, stTextData, iTextSize, eAlign, bFakeBold, bTextSkewX, false);
    }

    public static Bitmap bmpDrawText(String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold,
                                     boolean bTextSkewX, boolean bTextUnderline)
    {
        return bmpDrawText(ImageWidth.Inch_2, stTextData, iTextSize, eAlign, bFakeBold, bTextSkewX, bTextUnderline, null);
    }

    public static Bitmap bmpDrawText(ImageWidth eWidth, String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold,
                                     boolean bTextSkewX, boolean bTextUnderline)
    {
        return bmpDrawText(eWidth, stTextData, iTextSize, eAlign, bFakeBold, bTextSkewX, bTextUnderline, null);
    }

    public static Bitmap bmpDrawText(String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold,
                                     boolean bTextSkewX, boolean bTextUnderline,
                                     Typeface font)
    {
        return bmpDrawText(ImageWidth.Inch_2, stTextData, iTextSize, eAlign, bFakeBold, bTextSkewX, bTextUnderline, font);
    }

    /**
     * Lays out the text wrapped to the chosen width and draws it black on white. A null width
     * returns null before the text is checked, and null or empty text throws
     * IllegalArgumentException. The result is the text block with a 2-pixel white strip above it,
     * so its height is the even-rounded layout height plus 2.
     */
    public static Bitmap bmpDrawText(ImageWidth eWidth, String stTextData, int iTextSize,
                                     Justify eAlign, boolean bFakeBold,
                                     boolean bTextSkewX, boolean bTextUnderline,
                                     Typeface font)
    {
        int iImageWidth = 0;
        if (ImageWidth.Inch_2 == eWidth)
        {
            iImageWidth = 384;
        }
        else if (ImageWidth.Inch_3 == eWidth)
        {
            iImageWidth = 576;
        }
        else
        {
            return null;
        }

        if ((null == stTextData) || (0 == stTextData.length()))
        {
            throw new IllegalArgumentException(" Input stTextData is invalid ");
        }
        // Text size is taken in pixels as given, with no density scaling applied here.
        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(iTextSize);
        if (bFakeBold) textPaint.setFakeBoldText(true);
        // A negative skew slants glyphs to the right, which gives an italic look even when the
        // typeface has no italic style.
        if (bTextSkewX) textPaint.setTextSkewX(-0.25f);
        if (bTextUnderline) textPaint.setUnderlineText(true);
        if (null != font) textPaint.setTypeface(font);

        // The alignment stays ALIGN_NORMAL when eAlign is null.
        Alignment alignment = Alignment.ALIGN_NORMAL;
        if (eAlign == Justify.ALIGN_LEFT)
        {
            alignment = Alignment.ALIGN_NORMAL;
        }
        else if (eAlign == Justify.ALIGN_CENTER)
        {
            alignment = Alignment.ALIGN_CENTER;
        }
        else if (eAlign == Justify.ALIGN_RIGHT)
        {
            alignment = Alignment.ALIGN_OPPOSITE;
        }
        /*width trim*/
        int offsetWidth = 0;
        // Right-aligned text is laid out 7 pixels narrower than the bitmap, leaving that margin at
        // the right edge. Other alignments use the full width.
        if (Alignment.ALIGN_OPPOSITE == alignment) offsetWidth = 7;

        // Lines use a spacing multiplier of 1.25 plus 1.0 extra pixel. The last argument includes
        // font padding, so tall glyphs are not clipped at the top and bottom.
        StaticLayout layout = new StaticLayout(
                stTextData,
                textPaint,
                iImageWidth - offsetWidth,
                alignment,
                1.25f,
                1.0f,
                true
        );

        /** NOTE:
         *          use the real height of the laid out text,
         *          rounded up to an even number
         */
        int iImageHeight = layout.getHeight();
        // An odd height gets one extra white row; for example, a layout 57 pixels tall gives a
        // 58-pixel bitmap.
        if (0 != iImageHeight % 2)
        {
            iImageHeight += 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(iImageWidth, iImageHeight, Bitmap.Config.RGB_565); //565--->16bits
        Canvas canvas = new Canvas(bitmap);
        final Paint bgpaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        bgpaint.setStyle(Paint.Style.FILL);
        bgpaint.setColor(Color.WHITE);
        // The whole bitmap is filled white first, so any area the text does not cover prints
        // white.
        canvas.drawPaint(bgpaint);
        canvas.save();
        canvas.translate(0, 0);
        layout.draw(canvas);
        canvas.restore();

        // Blank white strip 2 rows tall, with the same width as the text bitmap so that
        // mergeBitmap accepts the pair.
        Bitmap bmpTopStrip = Bitmap.createBitmap(iImageWidth, 2, Bitmap.Config.RGB_565);//565--->16bits
        Canvas canvasTopStrip = new Canvas(bmpTopStrip);
        canvasTopStrip.drawPaint(bgpaint);
        canvasTopStrip.save();
        canvasTopStrip.restore();

        return mergeBitmap(bmpTopStrip, bitmap);
    }

    /**
     * Renders a view off-screen at the display's pixel size. Any exception during measuring,
     * layout or drawing is printed, and null is returned.
     */
    public static Bitmap getBitmapFromView(Context context, View view)
    {
        try
        {

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Log.d(TAG, "dm width : " + dm.widthPixels);
            Log.d(TAG, "dm height : " + dm.heightPixels);

            // Requests exactly the display's width and height, so the view is measured as if it
            // filled the screen rather than at its content size.
            view.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY),
                         MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.EXACTLY)
            );
            Log.d(TAG, "v width : " + view.getMeasuredWidth());
            Log.d(TAG, "v height : " + view.getMeasuredHeight());
            // Layout places the view at the origin with its measured size; the draw that follows
            // relies on the bounds set here.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap scaleBitmap(byte[] bInputFileData)
    {
        return scaleBitmap(ImageWidth.Inch_2, bInputFileData);
    }

    /**
     * Decodes encoded image bytes and scales the result to the chosen width, keeping the aspect
     * ratio. Null or empty input throws IllegalArgumentException. If the data cannot be decoded,
     * BitmapFactory returns null, the getWidth call then throws, and the failure surfaces as
     * IllegalArgumentException "Invalid Data". Errors such as running out of memory are rethrown
     * as "Invalid Bitmap".
     */
    public static Bitmap scaleBitmap(ImageWidth eWidth, byte[] bInputFileData)
    {
        if ((null == bInputFileData) || (0 == bInputFileData.length))
        {
            throw new IllegalArgumentException(" Input sInputFileData is invalid ");
        }
        try
        {
            Bitmap bmpInput = BitmapFactory.decodeByteArray(bInputFileData, 0, bInputFileData.length);
            int ow = 0, oh = 0;
            // The width is checked only after decoding, so a call with a null width still decodes
            // the data before returning null.
            if (ImageWidth.Inch_2 == eWidth)
            {
                ow = 384;
            }
            else if (ImageWidth.Inch_3 == eWidth)
            {
                ow = 576;
            }
            else
            {
                return null;
            }
            oh = 0;
            float iw = bmpInput.getWidth();
            float ih = bmpInput.getHeight();
            // iw is a float, so this division is done in floating point; for example, an 800x600
            // input at Inch_2 gives rat 0.48 and oh 288. The cast truncates, so a very wide image
            // can give oh 0, which makes createBitmap throw and ends in IllegalArgumentException.
            float rat = ow / iw;
            oh = (int) (rat * ih);

            Log.e(TAG, "rat = " + rat + ", iw = " + iw + ", ih = " + ih);
            Log.e(TAG, "rat = " + rat + ", ow = " + ow + ", oh = " + oh);

            final Bitmap outbmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(outbmp);

            float newRatio = ow / iw;
            float centerWidth, centerHeight;
            centerWidth = 0 * newRatio;
            // Half the difference between the truncated height and the exact scaled height, so
            // this value lies between -0.5 and 0. In the 800x600 example it is 0.
            centerHeight = (oh - ih * newRatio) / 2;

            Matrix matrix = new Matrix();
            matrix.postTranslate(centerWidth, centerHeight);
            // preScale puts the scale before the translation, so the source is first scaled about
            // the origin and then shifted by the offsets.
            matrix.preScale(newRatio, newRatio);

            Paint paint = new Paint();
            // Filtering smooths the resampled pixels when the image is shrunk or enlarged.
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bmpInput, matrix, paint);
            return outbmp;
        }
        catch (Error e)
        {
            Log.e(TAG, "Invalid Bitmap " + e);
            throw new IllegalArgumentException("Invalid Bitmap " + e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Invalid Data " + e);
            throw new IllegalArgumentException("Invalid Data " + e);
        }
    }

    public static Bitmap scaleBitmap(Bitmap bmpInput)
    {
        return scaleBitmap(ImageWidth.Inch_2, bmpInput);
    }

    /**
     * Applies the same scaling as the byte-array version to an existing bitmap, which is drawn
     * from and not changed. Null input throws IllegalArgumentException.
     */
    public static Bitmap scaleBitmap(ImageWidth eWidth, Bitmap bmpInput)
    {
        if (null == bmpInput)
        {
            throw new IllegalArgumentException(" Input bitmap is invalid ");
        }
        try
        {
            int ow = 0, oh = 0;
            if (ImageWidth.Inch_2 == eWidth)
            {
                ow = 384;
            }
            else if (ImageWidth.Inch_3 == eWidth)
            {
                ow = 576;
            }
            else
            {
                return null;
            }
            oh = 0;
            float iw = bmpInput.getWidth();
            float ih = bmpInput.getHeight();
            float rat = ow / iw;
            oh = (int) (rat * ih);

            Log.e(TAG, "rat = " + rat + ", iw = " + iw + ", ih = " + ih);
            Log.e(TAG, "rat = " + rat + ", ow = " + ow + ", oh = " + oh);

            final Bitmap outbmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(outbmp);

            float newRatio = ow / iw;
            float centerWidth, centerHeight;
            centerWidth = 0 * newRatio;
            centerHeight = (oh - ih * newRatio) / 2;

            Matrix matrix = new Matrix();
            matrix.postTranslate(centerWidth, centerHeight);
            matrix.preScale(newRatio, newRatio);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bmpInput, matrix, paint);
            return outbmp;
        }
        catch (Error e)
        {
            Log.e(TAG, "Invalid Bitmap " + e);
            throw new IllegalArgumentException("Invalid Bitmap " + e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Invalid Data " + e);
            throw new IllegalArgumentException("Invalid Data " + e);
        }
    }

    /**
     * Stacks top above bottom in one new RGB_565 bitmap. The widths must match, or null is
     * returned; a null argument throws NullPointerException at the width check.
     */
    public static Bitmap mergeBitmap(Bitmap top, Bitmap bottom)
    {
        if ((top.getWidth() != bottom.getWidth()))
        {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight() + bottom.getHeight(), Bitmap.Config.RGB_565); //565--->16bits
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(top, 0, 0, null);
        // Bottom starts on the row just below top; for example, a 2-row strip over a 58-row block
        // gives 60 rows.
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return bitmap;
    }

    /**
     * Returns an RGB_565 input unchanged. Any other config is redrawn into a new RGB_565 bitmap of
     * the same size, which has no alpha channel. Exceptions are printed, and null is returned.
     */
    public static Bitmap bmpConvertTo_24Bit(Bitmap bitmap)
    {
        try
        {
            if (bitmap.getConfig() == Bitmap.Config.RGB_565)
            {
                return bitmap;
            }

            Bitmap new_bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565); //565--->16bits
            Canvas canvas = new Canvas(new_bmp);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return new_bmp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each row's byte count is padded to a multiple of this value, as a BMP reader expects.
     */
    private final static int ROW_ALIGNMENT = 4; //bmp image:: one row's byte count must multiple ROW_ALIGNMENT
    private final static int BYTES_PER_PIXEL = 3; //bmp image:: 24-bit pixel takes 3 bytes

    /**
     * Builds a complete uncompressed 24-bit BMP: a 14-byte file header, a 40-byte info header,
     * then the pixel rows from bottom to top. Returns null for null input or if any step throws,
     * including a conversion that returned null.
     */
    public static byte[] bGetBmpFileData(Bitmap bmpInput)
    {
        if (null == bmpInput) return null;

        Bitmap bmpConvert = null;
        if (bmpInput.getConfig() == Bitmap.Config.RGB_565)
        {
            bmpConvert = bmpInput;
        }
        else
        {
            bmpConvert = BitmapGenerator.bmpConvertTo_24Bit(bmpInput);
        }

        try
        {
            final int width = bmpConvert.getWidth();
            final int height = bmpConvert.getHeight();

            /*check row need padding*/
            boolean padding_row = needsRowPadding(width);
            byte[] padding_xx = null;
            int paddingRowCount = 0;
            if (padding_row)
            {
                // Each row is padded with bytes up to a multiple of 4. Since 3 * width is
                // -width modulo 4, that is width % 4 bytes: width 385 gives 1 byte of 0xff after
                // every row.
                paddingRowCount = width % ROW_ALIGNMENT;
                padding_xx = new byte[paddingRowCount];
                for (int ii = 0; ii < padding_xx.length; ii++)
                {
                    padding_xx[ii] = (byte) 0xff;
                }
            }


            int[] pixels = new int[width * height];
            // Example: width 384 needs no padding, so a 384x290 image has 334080 pixel bytes and a
            // 334134-byte file. Width 385 would add one byte per row.
            int imageSize = height * paddingRowCount;
            imageSize += pixels.length * BYTES_PER_PIXEL;
            final int fileSize = 54 + imageSize;

            // getPixels yields packed ARGB ints whatever the bitmap's storage format, read row by
            // row with a stride equal to the width.
            bmpConvert.getPixels(pixels, 0, width, 0, 0, width, height);
            // The buffer is sized exactly. Writing more bytes than fileSize throws
            // BufferOverflowException, and writing fewer leaves zero bytes at the end.
            ByteBuffer buf = ByteBuffer.allocate(fileSize);

            //start create a bmp file
	    /**** file header start ****/
            buf.put((byte) 'B').put((byte) 'M');
            // Little-endian fields: the total file size, two reserved zero shorts, then the offset
            // 54 at which the pixel data begins.
            buf.put(intToBytes(fileSize));
            buf.put(shortToBytes((short) 0)).put(shortToBytes((short) 0));
            buf.put(intToBytes(54));
            ////ends bmp file header(14bytes)
	    /**** header start ****/
            buf.put(intToBytes(40)).put(intToBytes(width)).put(intToBytes(height));
            // With the line above, this writes: header size 40, the width, and a positive height,
            // which tells readers the rows are stored bottom-up; then one plane, 24 bits per
            // pixel, and compression 0 for uncompressed data.
            buf.put(shortToBytes((short) 1)).put(shortToBytes((short) 24)).put(intToBytes(0));
            // Image size, followed by horizontal and vertical resolution, colours used and
            // important colours, all written as zero.
            buf.put(intToBytes(imageSize)).put(intToBytes(0)).put(intToBytes(0)).put(intToBytes(0)).put(intToBytes(0));
            //ends header(54bytes)

            int start = 0, end = width;			 //pixel index range of the current row
            // y runs from height down to 1, so the bottom image row is written first, as the
            // positive height requires.
            for (int y = height; y > 0; y--)				 //bottom up
            {
                start = width * (y - 1);				 //compute start
                end = (width * y);					 //compute end, == start + width
                for (int ix = start; ix < end; ix++)  //width[start, end]
                {
                    buf.put(pixelToBytes(pixels[ix]));   //drawing a pixel in bmp, means put pixel bytes in buffer
                    if (padding_row)
                    {
                        // Padding bytes are written only after the final index of each row, end -
                        // 1.
                        if (isPaddingPixel(width, ix))   //padding rows, padding bytes at the end of one row
                        {
                            buf.put(padding_xx);
                        }
                    }
                }
            }
            // array() returns the backing array, which is exactly fileSize bytes long.
            return buf.array();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    // true for the last pixel of a row
    private static boolean isPaddingPixel(int width, int current_pos)
    {
        // An index ends a row when index + 1 is a multiple of width; with width 385, that is
        // indices 384, 769 and so on.
        if (((current_pos + 1) % width) == 0) return true;

        return false;
    }

    private static boolean needsRowPadding(int width)
    {
        // Rows need padding only when the width is not a multiple of 4, because only then is 3 *
        // width not a multiple of 4.
        if ((width % ROW_ALIGNMENT) > 0) return true;
        return false;
    }

    /**
     * Least significant byte first; for example, 54 becomes the bytes 36 00 00 00 in hex.
     */
    private static byte[] intToBytes(int i)
            throws IOException
    {
        byte[] intBuffer = new byte[4];
        intBuffer[0] = (byte) (i & 0x000000FF);
        intBuffer[1] = (byte) ((i & 0x0000FF00) >> 8);
        intBuffer[2] = (byte) ((i & 0x00FF0000) >> 16);
        intBuffer[3] = (byte) ((i & 0xFF000000) >> 24);
        return intBuffer;
    }

    /**
     * Keeps only the low three bytes of an ARGB pixel, in the blue, green, red order that BMP
     * stores. The alpha byte is dropped.
     */
    private static byte[] pixelToBytes(int i)
            throws IOException
    {
        byte[] intBuffer = new byte[3];
        intBuffer[0] = (byte) (i & 0x000000FF);
        intBuffer[1] = (byte) ((i & 0x0000FF00) >> 8);
        intBuffer[2] = (byte) ((i & 0x00FF0000) >> 16);

        return intBuffer;
    }

    /**
     * Two-byte little-endian form, used for the reserved fields, the plane count and the bit
     * depth.
     */
    private static byte[] shortToBytes(short i)
            throws IOException
    {
        byte[] shortBuffer = new byte[2];
        shortBuffer[0] = (byte) (i & 0x00FF);
        shortBuffer[1] = (byte) ((i & 0xFF00) >> 8);
        return shortBuffer;
    }
}
