/*
 * Runs BitmapGenerator under Robolectric and checks the bitmaps it returns: drawn text with a
 * white top strip, a view drawn at the display size, images scaled in proportion, two bitmaps
 * stacked, conversion to RGB_565, and the byte layout of the BMP file data. Small solid bitmaps
 * from filled give exact expected pixels, and hasDarkPixel separates drawn content from the white
 * background.
 */
package com.dallavan.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapGeneratorTest
{
	/**
	 * A red channel under 0x80 counts as dark, which separates black, red 0, from white, red 255.
	 */
	private static boolean hasDarkPixel(Bitmap bitmap, int fromRow)
	{
		for (int y = fromRow; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.red(bitmap.getPixel(x, y)) < 0x80)
					return true;
		return false;
	}

	private static Bitmap filled(int width, int height, int color)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void drawnTextFillsThePrinterWidthUnderAWhiteStrip()
	{
		Bitmap two = BitmapGenerator.bmpDrawText("Receipt no. 7");
		Bitmap three = BitmapGenerator.bmpDrawText(BitmapGenerator.ImageWidth.Inch_3, "Receipt no. 7", 30,
				BitmapGenerator.Justify.ALIGN_RIGHT, true, true, true, null);

		// The one-argument form draws 384 pixels wide and the Inch_3 form draws 576.
		assertEquals(384, two.getWidth());
		assertEquals(576, three.getWidth());
		for (Bitmap bitmap : new Bitmap[] {two, three})
		{
			// The height is even and the top two rows are all white, so dark pixels must appear
			// from row 2 down.
			assertEquals(0, bitmap.getHeight() % 2);
			for (int y = 0; y < 2; y++)
				for (int x = 0; x < bitmap.getWidth(); x++)
					assertEquals(Color.WHITE, bitmap.getPixel(x, y));
			assertTrue(hasDarkPixel(bitmap, 2));
		}
		try
		{
			BitmapGenerator.bmpDrawText("");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void viewIsDrawnAtTheDisplaySize()
	{
		Context context = RuntimeEnvironment.getApplication();
		TextView view = new TextView(context);
		view.setBackgroundColor(Color.WHITE);
		view.setTextColor(Color.BLACK);
		view.setTextSize(40);
		view.setText("PAID");

		Bitmap bitmap = BitmapGenerator.getBitmapFromView(context, view);

		DisplayMetrics display = context.getResources().getDisplayMetrics();
		// The bitmap takes the display metrics' size, not the size of the text.
		assertEquals(display.widthPixels, bitmap.getWidth());
		assertEquals(display.heightPixels, bitmap.getHeight());
		assertTrue(hasDarkPixel(bitmap, 0));
	}

	@Test
	public void imagesAreScaledToThePrinterWidthInProportion()
	{
		Bitmap picture = filled(100, 50, Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);

		// 100 by 50 scaled to 384 wide gives 50 * 384 / 100 = 192 high, and to 576 wide gives 288;
		// the black bottom-right pixel shows that the content fills the new size.
		Bitmap fromBytes = BitmapGenerator.scaleBitmap(png.toByteArray());
		Bitmap fromBitmap = BitmapGenerator.scaleBitmap(picture);
		Bitmap wide = BitmapGenerator.scaleBitmap(BitmapGenerator.ImageWidth.Inch_3, picture);

		for (Bitmap scaled : new Bitmap[] {fromBytes, fromBitmap})
		{
			assertEquals(384, scaled.getWidth());
			assertEquals(192, scaled.getHeight());
			assertEquals(Color.BLACK, scaled.getPixel(383, 191));
		}
		assertEquals(576, wide.getWidth());
		assertEquals(288, wide.getHeight());
		try
		{
			BitmapGenerator.scaleBitmap(new byte[] {1, 2, 3, 4});
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void bitmapsOfOneWidthAreStacked()
	{
		// The first bitmap lands on top, so rows 0 to 2 are red and rows 3 to 6 are blue;
		// differing widths give null.
		Bitmap merged = BitmapGenerator.mergeBitmap(filled(10, 3, Color.RED), filled(10, 4, Color.BLUE));

		assertEquals(10, merged.getWidth());
		assertEquals(7, merged.getHeight());
		assertEquals(Color.RED, merged.getPixel(5, 2));
		assertEquals(Color.BLUE, merged.getPixel(5, 3));
		assertNull(BitmapGenerator.mergeBitmap(filled(10, 3, Color.RED), filled(11, 3, Color.RED)));
	}

	@Test
	public void conversionDropsTheAlphaChannel()
	{
		Bitmap converted = BitmapGenerator.bmpConvertTo_24Bit(filled(4, 4, Color.GREEN));
		// Green, 0xFF00FF00, survives RGB_565 exactly because channel values of 0 and full convert
		// both ways; a bitmap already in RGB_565 comes back as the same object.
		assertEquals(Bitmap.Config.RGB_565, converted.getConfig());
		assertEquals(Color.GREEN, converted.getPixel(1, 1));
		assertSame(converted, BitmapGenerator.bmpConvertTo_24Bit(converted));
	}

	@Test
	public void bmpFileDataIsA24BitBmpBottomRowFirst()
	{
		Bitmap bitmap = filled(4, 2, Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLUE);
		bitmap.setPixel(0, 1, Color.RED);

		byte[] bmp = BitmapGenerator.bGetBmpFileData(bitmap);

		// A 54-byte header plus 2 rows of 4 pixels at 3 bytes each; 12 bytes a row is already a
		// multiple of 4, so there is no padding and the file is 78 bytes.
		int size = 54 + 4 * 2 * 3;
		assertEquals(size, bmp.length);
		// 78 fits in one byte, so the little-endian size field at offset 2 reads 78, 0, 0, 0.
		assertArrayEquals(Requests.bytes('B', 'M', size, 0, 0, 0), Arrays.copyOf(bmp, 6));
		// Width is at offset 18, height at 22 and bits per pixel at 28, each with its low byte
		// first.
		assertEquals(4, bmp[18]);
		assertEquals(2, bmp[22]);
		assertEquals(24, bmp[28]);
		// Rows are stored bottom first and pixels as blue, green, red, so the first stored row is
		// y 1: red, then white.
		assertArrayEquals(Requests.bytes(0x00, 0x00, 0xff, 0xff, 0xff, 0xff), Arrays.copyOfRange(bmp, 54, 60));
		// Offset 66 = 54 + 12 starts the second stored row, y 0, whose blue pixel is FF 00 00.
		assertArrayEquals(Requests.bytes(0xff, 0x00, 0x00), Arrays.copyOfRange(bmp, 66, 69));

		// 5 pixels are 15 bytes: one byte pads each row to 16
		Bitmap odd = filled(5, 2, Color.WHITE);
		odd.setPixel(0, 0, Color.BLUE);
		bmp = BitmapGenerator.bGetBmpFileData(odd);
		assertEquals(54 + 2 * 16, bmp.length);
		// Offset 34 holds the size of the pixel data, padding included.
		assertEquals(2 * 16, bmp[34]);
		assertArrayEquals(Requests.bytes(0xff, 0x00, 0x00), Arrays.copyOfRange(bmp, 54 + 16, 54 + 19));
	}
}
