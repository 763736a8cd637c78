/*
 * Builds BMP files from generated bitmaps and checks the image requests a Printer makes from them:
 * a bitmap print request whose packets decode back to every 48-byte row, refusals with their
 * return codes for input the Printer cannot read, and the rows of a greyscale request. Each
 * refusal runs on a new Printer through assertRefused, and bmpFile writes each BMP into a per-test
 * temporary folder.
 */
package com.dallavan.helper;

import static com.dallavan.helper.Requests.imageRows;
import static com.dallavan.helper.Requests.packet;
import static com.dallavan.helper.Requests.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File bmpFile(Bitmap bitmap) throws Exception
	{
		File file = folder.newFile();
		Files.write(file.toPath(), BitmapGenerator.bGetBmpFileData(bitmap));
		return file;
	}

	@Test
	public void drawnTextBecomesAMonochromeBmpPrintRequest() throws Exception
	{
		Bitmap text = BitmapGenerator.bmpDrawText("Total 42.00");
		File file = bmpFile(text);

		String xml = new Printer(false).sGetBmpPackets(file, "TXN11", "BT", "00:11");

		Map<String, String> params = params(xml);
		assertEquals("BMP_PRINT", params.get("Module"));
		int count = Integer.parseInt(params.get("Count"));
		// Besides the Count numbered packets there are four params: the device key, Connection,
		// Module and Count.
		assertEquals(count + 4, params.size());
		List<byte[]> rows = new ArrayList<byte[]>();
		for (int n = 1; n <= count; n++)
		{
			byte[] packet = packet(xml, n);
			assertArrayEquals(Requests.bytes(0x8a, 0xc6, 0x94), Arrays.copyOf(packet, 3));
			// Byte 3 is the unsigned payload length, so the packet is 3 lead bytes, that length
			// byte, the payload and a final 04.
			assertEquals(4 + (packet[3] & 0xff) + 1, packet.length);
			assertEquals(4, packet[packet.length - 1]);
			rows.addAll(imageRows(packet));
		}
		// every row of the bitmap, top first, 384 dots wide; the white strip on top prints nothing
		assertEquals(text.getHeight(), rows.size());
		boolean dark = false;
		for (byte[] row : rows)
		{
			// A row of 48 bytes holds 384 dots at 8 per byte.
			assertEquals(48, row.length);
			for (byte b : row)
				dark |= b != 0;
		}
		// The white top row encodes as all zero bytes, so any nonzero byte comes from drawn
		// content.
		assertArrayEquals(new byte[48], rows.get(0));
		assertTrue(dark);

		// The path and stream overloads must give exactly the same text as the File overload.
		assertEquals(xml, new Printer(false).sGetBmpPackets(file.getPath(), "TXN11", "BT", "00:11"));
		assertEquals(xml, new Printer(false).sGetBmpPackets(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), "TXN11", "BT", "00:11"));
	}

	/** A request on a new Printer gives null, and iGetReturnCode the code. */
	private static void assertRefused(int code, Function<Printer, String> request) throws Exception
	{
		Printer printer = new Printer(false);
		assertNull(request.apply(printer));
		assertEquals(code, printer.iGetReturnCode());
	}

	@Test
	public void imageRequestsRefuseWhatTheyCannotRead() throws Exception
	{
		// A 576-wide image is expected to be refused with the same code as a file that does not
		// exist.
		File wide = bmpFile(BitmapGenerator.bmpDrawText(BitmapGenerator.ImageWidth.Inch_3, "wide"));
		File missing = new File(folder.getRoot(), "missing.bmp");
		Context context = RuntimeEnvironment.getApplication();
		// a top-down BMP: height -2, stored as FE FF FF FF
		byte[] topDown = BitmapGenerator.bGetBmpFileData(Bitmap.createBitmap(384, 2, Bitmap.Config.ARGB_8888));
		// The height field is bytes 22 to 25; setting all four to FF and then the low byte to FE
		// gives little-endian -2.
		Arrays.fill(topDown, 22, 26, (byte) 0xff);
		topDown[22] = (byte) 0xfe;

		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGetBmpPackets(wide, "TXN12", "BT", "00:11"));
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGreyscalePrint(wide, "TXN12", "BT", "00:11"));
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGetBmpPackets(missing, "TXN12", "BT", "00:11"));
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGreyscalePrint(missing.getPath(), "TXN12", "BT", "00:11"));
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGreyscalePrint(missing, "TXN12", "BT", "00:11"));
		// The Context overloads take a resource id, and this one is expected to give the same
		// refusal.
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGetBmpPackets(context, 0x7f0f0fff, "TXN12", "BT", "00:11"));
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGreyscalePrint(context, 0x7f0f0fff, "TXN12", "BT", "00:11"));
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGetBmpPackets(new ByteArrayInputStream(topDown), "TXN12", "BT", "00:11"));
		assertRefused(Printer.PR_BMP_FILE_NOT_FOUND, p -> p.sGreyscalePrint(new ByteArrayInputStream(topDown), "TXN12", "BT", "00:11"));
		// An empty txn gives PR_PARAM_ERROR even though the file does not exist, so the txn is
		// checked before the file is read.
		assertRefused(Printer.PR_PARAM_ERROR, p -> p.sGetBmpPackets(missing, "", "BT", "00:11"));
		assertRefused(Printer.PR_PARAM_ERROR, p -> p.sGreyscalePrint(missing, "", "BT", "00:11"));
	}

	@Test
	public void greyscaleRequestDithersEachThreeByThreeBlockFromItsOwnPixels() throws Exception
	{
		// A 384 by 3 white image that is black only in its 3 by 3 top-left corner.
		Bitmap image = Bitmap.createBitmap(384, 3, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++)
				image.setPixel(x, y, Color.BLACK);
		byte[] bmp = BitmapGenerator.bGetBmpFileData(image);

		String xml = new Printer(false).sGreyscalePrint(new ByteArrayInputStream(bmp), "TXN13", "BT", "00:11");

		assertEquals("GREYSCALE_PRINT", params(xml).get("Module"));
		assertEquals("1", params(xml).get("Count"));
		StringBuilder thirdLine = new StringBuilder("E4");
		// Starting from 2 digits, 16 appends of 6 reach 98, and substring trims that to 96 digits,
		// one 48-byte row.
		while (thirdLine.length() < 96)
			thirdLine.append("924924");
		// the rows go out bottom first, so the third line of the band is the first row sent
		List<byte[]> rows = imageRows(packet(xml, 1));
		// All three image rows arrive in the one packet.
		assertEquals(3, rows.size());
		assertEquals(thirdLine.substring(0, 96), HexString.bufferToHex(rows.get(0)));
	}
}
