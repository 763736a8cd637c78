/*
 * Checks how a Printer turns queued text, raw bytes and repeated-character lines into TEXT_PRINT
 * packets: each item is padded to the font's column count, normal fonts put four chunks in a
 * packet, 180 fonts put one chunk in each packet in reverse order, and refused input gets its own
 * codes. frame builds the expected packet bytes from a font byte and the chunks.
 */
package com.dallavan.helper;

import static com.dallavan.helper.Requests.bytes;
import static com.dallavan.helper.Requests.packet;
import static com.dallavan.helper.Requests.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextPrintTest
{
	/** A text frame as the printer takes it: 8A C3, then each chunk behind its font byte, then 04. */
	private static byte[] frame(int font, String... chunks) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes(0x8a, 0xc3));
		for (String chunk : chunks)
		{
			out.write(font);
			// US-ASCII gives the single-byte form the queued text is expected to take.
			out.write(chunk.getBytes("US-ASCII"));
		}
		out.write(4);
		return out.toByteArray();
	}

	private static String pad(String text, int width)
	{
		// Left-justifies text to width with trailing spaces; longer text stays whole.
		return String.format("%-" + width + "s", text);
	}

	private static String repeat(char c, int count)
	{
		// A new char array holds NUL characters, so replacing them gives count copies of c.
		return new String(new char[count]).replace('\0', c);
	}

	@Test
	public void queuedTextBinaryRowAndLineMakeOneTextPrintRequest() throws Exception
	{
		Printer printer = new Printer(true);
		// Each add returns 0 when the item is accepted.
		assertEquals(0, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "HELLO"));
		assertEquals(0, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "AB".getBytes("US-ASCII")));
		assertEquals(0, printer.iPrinterAddLine(Printer.PR_FONTLARGENORMAL, '-'));

		String xml = printer.sStartPrinting("TXN1", "BT-Printer", "00:11:22:33:44:55");

		Map<String, String> params = params(xml);
		assertEquals("TXN1", Requests.parse(xml).getDocumentElement().getAttribute("txn"));
		assertEquals("00:11:22:33:44:55", params.get("BT-Printer"));
		assertEquals("Y", params.get("Connection"));
		assertEquals("TEXT_PRINT", params.get("Module"));
		assertEquals("1", params.get("Count"));
		// The text and the bytes are padded with spaces to 24 columns and the line fills all 24,
		// all behind font byte 0x90.
		assertArrayEquals(frame(0x90, pad("HELLO", 24), pad("AB", 24), repeat('-', 24)), packet(xml, 1));
	}

	@Test
	public void fonts180GiveOneChunkAPacketLastChunkFirst() throws Exception
	{
		Printer printer = new Printer(false);
		// 26 characters wrap into 24 A's and BB; each chunk becomes its own packet, with the later
		// chunk first.
		printer.iPrinterAddData(Printer.PR_FONT180LARGENORMAL, repeat('A', 24) + "BB");

		String xml = printer.sStartPrinting("TXN2", "BT", "00:11");

		assertEquals("N", params(xml).get("Connection"));
		assertEquals("2", params(xml).get("Count"));
		assertArrayEquals(frame(0xd0, pad("BB", 24)), packet(xml, 1));
		assertArrayEquals(frame(0xd0, repeat('A', 24)), packet(xml, 2));
	}

	@Test
	public void moreThanFourChunksInANormalFontAreSplitIntoPacketsOfFour() throws Exception
	{
		Printer printer = new Printer(false);
		// Newlines split the text into six chunks, which go out as packets of four and two.
		printer.iPrinterAddData(Printer.PR_FONTLARGEBOLD, "1\n2\n3\n4\n5\n6");

		String xml = printer.sStartPrinting("TXN3", "BT", "00:11");

		assertEquals("2", params(xml).get("Count"));
		assertArrayEquals(frame(0x91, pad("1", 24), pad("2", 24), pad("3", 24), pad("4", 24)), packet(xml, 1));
		assertArrayEquals(frame(0x91, pad("5", 24), pad("6", 24)), packet(xml, 2));
	}

	@Test
	public void smallFontsTakeFortyTwoColumns() throws Exception
	{
		Printer printer = new Printer(false);
		printer.iPrinterAddLine(Printer.PR_FONTSMALLNORMAL, '=');
		// 43 bytes exceed the 42 columns and are refused, so only the line reaches the packet.
		assertEquals(Printer.PR_LIMIT_EXCEEDED, printer.iPrinterAddData(Printer.PR_FONTSMALLNORMAL, new byte[43]));

		String xml = printer.sStartPrinting("TXN4", "BT", "00:11");

		assertArrayEquals(frame(0x92, repeat('=', 42)), packet(xml, 1));
	}

	@Test
	public void errorPathsGiveNullAndTheirCodes() throws Exception
	{
		Printer printer = new Printer(false);
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "X");

		assertNull(printer.sStartPrinting("", "BT", "00:11"));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iGetReturnCode());

		// Once normal-font text is queued, 180 fonts are refused for data and lines alike.
		assertEquals(Printer.PR_FONT_ORIENTATION_MISMATCH, printer.iPrinterAddData(Printer.PR_FONT180LARGENORMAL, "Y"));
		assertEquals(Printer.PR_FONT_ORIENTATION_MISMATCH, printer.iPrinterAddLine(Printer.PR_FONT180SMALLBOLD, '*'));
		// 25 bytes exceed the 24 columns, font 17 is unknown, and a space is refused as a line
		// character.
		assertEquals(Printer.PR_LIMIT_EXCEEDED, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, new byte[25]));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iPrinterAddData((byte) 17, new byte[1]));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iPrinterAddLine(Printer.PR_FONTLARGENORMAL, ' '));

		// iFlushBuf empties the queue, so printing has nothing left and gives PR_NO_DATA.
		assertEquals(0, printer.iFlushBuf());
		assertNull(printer.sStartPrinting("TXN5", "BT", "00:11"));
		assertEquals(Printer.PR_NO_DATA, printer.iGetReturnCode());
	}
}
