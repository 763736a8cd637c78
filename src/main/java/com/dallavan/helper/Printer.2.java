package com.dallavan.helper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Printer {

	byte[] buffer;

	static final String logTag = "RDs-Helper-v0.10 ";
	static volatile boolean help = false;

	private static final String TEST_PRINT = "TEST_PRINT";

	private static final String BARCODE_PRINT = "BARCODE_PRINT";

	private static final String GREYSCALE_PRINT_MODE = "GREYSCALE_PRINT";

	private static final String MAGCARD_MODE = "MAGCARD";

	private static final String PAPERFEED_MODE = "PAPERFEED";
	private static final String DIAGNOSTICS_MODE = "DIAGNOSTICS";
	private static final String IDENTIFY_PERIPHERALS = "IDENTIFY_PERIPHERALS";

	private static final String DISCONNECTED = "DISCONNECTED";

	private static final byte DEFAULT_FONT = 4;

	private static byte fontCode;
	private static boolean rotated;

	private static Vector<PrintItem> elements;

	private int errorCode = 0;

	private int readCount = 0;

	private boolean connected = false;

	private static volatile boolean timedOut = false;

	/**
	 * Sends each packet and waits for its reply before the next one. Returns -10 if any stream or
	 * the packet array is null. Otherwise returns the code checkResponse derives from the first
	 * byte of the last reply read.
	 */
	private int sendBlocks(OutputStream out, InputStream in, byte[][] packets) {
		readCount = 0;

		int status = 0;
		byte[] buff = new byte[10];
		if (in == null || out == null || packets == null) {
			return -10;
		}
		try {

			for (int i = 0; i < packets.length; i++) {
				// The flag is cleared before the timer starts, so a timeout from the previous
				// packet cannot end this wait.
				timedOut = false;
				out.flush();
				startTimer();
				out.write(packets[i]);

				// Busy-polls until bytes arrive. If the timer fires first, errorCode and the
				// result are set to -11.
				synchronized (in) {
					// poll until a reply is available or the timer fires
					do {
						if (timedOut) {
							errorCode = -11;
							cancelTimer();
							return -11;
						}
					} while (in.available() <= 0);
					cancelTimer();
					// Waits 100 ms after the first bytes show up, then reads at most 10 bytes into
					// the reused buffer.
					SystemClock.sleep(100);
					in.read(buff);
				}

				// A first reply byte of 0x80 acknowledges the packet. Any other byte stops the
				// loop, and the remaining packets are not sent.
				if (buff[0] != (byte) 0x80) {
					break;
				}

			}

			if (help) {
				Log.d(logTag + "Printer", "Graphics print success" + HexString.bufferToHex(buff));
			}

		} catch (IOException e) {
			if (help) {
				Log.d(logTag + "Printer", "Exception Generated...!");
			}
			e.printStackTrace();
		}

		/* Check response */
		status = checkResponse(buff[0]);

		return status;
	}

	/**
	 * Maps the reply byte to a status: 0x80 gives 0; 'A', 'B', 'H', 'D' and 'P' give -2, -3, -4,
	 * -5 and -7 after a 3 s pause; anything else gives -1 at once.
	 */
	private int checkResponse(byte code) {
		if (help) {
			Log.d("RETURNCODE", "INSIDE VERIFY" + code);
		}
		if (code == (byte) 0x80) {
			return 0;
		} else if (code == (byte) 'A') {
			waitDelay();
			return -2;
		} else if (code == (byte) 'B') {
			waitDelay();
			return -3;
		} else if (code == (byte) 'H') {
			waitDelay();
			return -4;
		} else if (code == (byte) 'D') {
			waitDelay();
			return -5;
		} else if (code == (byte) 'P') {
			waitDelay();
			return -7;
		} else {
			return -1;
		}

	}

	private void waitDelay() {
		if (help) {
			Log.d(logTag + "Printer", "<<<<<<<<< Doing Delay >>>>>>>>>>");
		}
		try {
			SystemClock.sleep((long) 3000);
		} catch (Exception e) {
			return;
		}
		if (help) {
			Log.d(logTag + "Printer", "<<<<<<<<< Done Delay >>>>>>>>>>>>");
		}
	}

	private class PrintItem {

		public byte type;
		public String text;
		public boolean enabled;
		public byte[] payload = null;
		public boolean active = true;

	}

	/**
	 * Cuts text into rows of standardLength and pads the last row with spaces. Example: 50 chars
	 * at width 24 gives 3 rows of 24, 24 and 2+22 spaces. Empty text gives one row of all spaces.
	 */
	private static String[] splitText(String text, int standardLength) {
		String[] ss;

		if (text.length() == 0) {
			ss = new String[1];
			ss[0] = "";
			for (int i = 0; i < standardLength; i++) {
				ss[0] = ss[0].concat(" ");
			}
			return ss;
		}

		double dlen = (double) text.length() / (double) standardLength;
		int num = (int) Math.ceil(dlen);

		ss = new String[num];
		int offset = 0;
		int last = ss.length - 1;

		for (int i = 0; i < last; i++) {
			ss[i] = text.substring(offset, offset + standardLength);

			offset += standardLength;
		}

		ss[last] = text.substring(offset);

		if (ss[last].length() != standardLength) {

			// Padding works on the default-charset bytes of the last row, with at most
			// standardLength bytes kept.
			byte[] temp = new byte[standardLength];
			byte[] pad = ss[last].getBytes();
			int copyCount = pad.length > standardLength ? standardLength : pad.length;
			System.arraycopy(pad, 0, temp, 0, copyCount);
			for (int i = standardLength - 1; i >= copyCount; i--) {
				temp[i] = 0x20;
			}
			ss[last] = new String(temp);
		}

		return ss;
	}

	/**
	 * Frame: 0x8a 0xc6 0x9a, a two-byte big-endian length, the data, then 4. A null or empty
	 * buffer gives length 0 and no data. Returns null on exception.
	 */
	private byte[] packGraphics(byte[] buff) {
		try {
			ByteBuffer pack = new ByteBuffer();
			pack.appendByte((byte) 0x8a);
			pack.appendByte((byte) 0xc6);
			pack.appendByte((byte) 0x9a);
			int len = 0;
			if (buff != null)
				len = buff.length;
			// Only the low 16 bits are kept. Example: 300 bytes gives 0x01 0x2C.
			pack.appendByte((byte) (0xff & (len >> 8))); // length big-endian
			pack.appendByte((byte) (0xff & len));
			if (len > 0)
				pack.appendBytes(buff);
			pack.appendByte((byte) 4);
			return pack.getBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Text frame: 0x8a 0xc3, the data, then 4. It has no length field.
	 */
	private byte[] packText(byte[] buff) {
		try {
			ByteBuffer pack = new ByteBuffer();
			pack.appendByte((byte) 0x8a);
			pack.appendByte((byte) 0xc3);
			pack.appendBytes(buff);
			pack.appendByte((byte) 4);
			return pack.getBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds one row of raw bytes. Fonts 1–16 are accepted; anything else gives -10. Data longer
	 * than the row width (42 when rotated, else 24) gives -13.
	 */
	public int iPrinterAddData(byte bFont, byte[] bBinaryData) {
		if (bBinaryData == null || bBinaryData.length == 0) {
			return -10;
		}

		if (help) {
			Log.d(logTag + "Printer", "printer mode add text");
		}
		/* Check font style */
		switch (bFont) {
		case 1:
			rotated = false;
			fontCode = (byte) 0x90;
			break;
		case 2:
			rotated = false;
			fontCode = (byte) 0x91;
			break;
		case 3:
			rotated = true;
			fontCode = (byte) 0x92;
			break;
		case 4:
			rotated = true;
			fontCode = (byte) 0x93;
			break;
		case 5:
			rotated = false;
			fontCode = (byte) 0x94;
			break;
		case 6:
			rotated = false;
			fontCode = (byte) 0x95;
			break;
		case 7:
			rotated = true;
			fontCode = (byte) 0x96;
			break;
		case 8:
			rotated = true;
			fontCode = (byte) 0x97;
			break;

		case 9:
			rotated = false;
			fontCode = (byte) 0xd0;
			break;
		case 10:
			rotated = false;
			fontCode = (byte) 0xd1;
			break;
		case 11:
			rotated = true;
			fontCode = (byte) 0xd2;
			break;
		case 12:
			rotated = true;
			fontCode = (byte) 0xd3;
			break;
		case 13:
			rotated = false;
			fontCode = (byte) 0xd4;
			break;
		case 14:
			rotated = false;
			fontCode = (byte) 0xd5;
			break;
		case 15:
			rotated = true;
			fontCode = (byte) 0xd6;
			break;
		case 16:
			rotated = true;
			fontCode = (byte) 0xd7;
			break;
		default:
			return -10;
		}

		if (rotated) {
			if (bBinaryData.length > 42)
				return -13;
		} else {
			if (bBinaryData.length > 24)
				return -13;
		}

		// fontCode and rotated are static, so they are shared by all instances and overwritten on
		// each add call.
		PrintItem pi = new PrintItem();
		pi.type = fontCode;

		byte[] buf_small = "                        ".getBytes();
		byte[] buf_large = "                                          ".getBytes();

		if (rotated) {
			if (help) {
				Log.d(logTag + "Printer", "Binary Small Font " + buf_large.length);
			}
			pi.payload = new byte[buf_large.length];
			System.arraycopy(buf_large, 0, pi.payload, 0, buf_large.length);
		} else {
			if (help) {
				Log.d(logTag + "Printer", "Binary Small Font " + buf_small.length);
			}
			pi.payload = new byte[buf_small.length];
			System.arraycopy(buf_small, 0, pi.payload, 0, buf_small.length);
		}
		// The data overwrites the front of a space-filled row, so the payload is always the full
		// row width.
		System.arraycopy(bBinaryData, 0, pi.payload, 0, bBinaryData.length);
		pi.enabled = rotated;

		// active=false marks a binary item; the text variants set it to true.
		pi.active = false;

		if (help) {
			Log.d(logTag + "Printer", "Added BIN data : \n" + HexString.bufferToHex(bBinaryData));
		}

		/* Check case matching */
		if (!elements.isEmpty()) {
			int last = elements.size() - 1;
			if (isRotatedFont(elements.get(last).type) != isRotatedFont(pi.type)) {
				if (help) {
					Log.d(logTag + "Printer", "ORIENTATION MISMATCH");
				}
				return -12;
			} else {
				if (help) {
					Log.d(logTag + "Printer", "-------- SAME ORIENTATION ---------");
				}
			}
		}
		elements.addElement(pi);

		return 0;
	}

	/**
	 * Text variant: an unknown font returns -1 here, while the other add methods return -10.
	 */
	public int iPrinterAddData(byte bFont, String stTextData) {
		/* check for valid input */
		if (stTextData == null || stTextData.length() == 0) {
			return -10;
		}

		if (help) {
			Log.d(logTag + "Printer", "printer mode add text");
		}
		/* Check font style */
		switch (bFont) {
		case 1:
			rotated = false;
			fontCode = (byte) 0x90;
			break;
		case 2:
			rotated = false;
			fontCode = (byte) 0x91;
			break;
		case 3:
			rotated = true;
			fontCode = (byte) 0x92;
			break;
		case 4:
			rotated = true;
			fontCode = (byte) 0x93;
			break;
		case 5:
			rotated = false;
			fontCode = (byte) 0x94;
			break;
		case 6:
			rotated = false;
			fontCode = (byte) 0x95;
			break;
		case 7:
			rotated = true;
			fontCode = (byte) 0x96;
			break;
		case 8:
			rotated = true;
			fontCode = (byte) 0x97;
			break;

		case 9:
			rotated = false;
			fontCode = (byte) 0xd0;
			break;
		case 10:
			rotated = false;
			fontCode = (byte) 0xd1;
			break;
		case 11:
			rotated = true;
			fontCode = (byte) 0xd2;
			break;
		case 12:
			rotated = true;
			fontCode = (byte) 0xd3;
			break;
		case 13:
			rotated = false;
			fontCode = (byte) 0xd4;
			break;
		case 14:
			rotated = false;
			fontCode = (byte) 0xd5;
			break;
		case 15:
			rotated = true;
			fontCode = (byte) 0xd6;
			break;
		case 16:
			rotated = true;
			fontCode = (byte) 0xd7;
			break;
		default:
			return -1;
		}

		PrintItem pi = new PrintItem();
		pi.type = fontCode;
		pi.text = stTextData;
		pi.enabled = rotated;
		pi.active = true;

		if (help) {
			Log.d(logTag + "Printer", "Added data : \n" + stTextData);
		}

		/* Check case matching */
		if (!elements.isEmpty()) {
			int last = elements.size() - 1;
			if (isRotatedFont(elements.get(last).type) != isRotatedFont(pi.type)) {
				if (help) {
					Log.d(logTag + "Printer", "ORIENTATION MISMATCH");
				}
				return -12;

			} else {
				if (help) {
					Log.d(logTag + "Printer", "-------- SAME ORIENTATION ---------");
				}
			}
		}

		elements.addElement(pi);

		return 0;
	}

	/**
	 * Adds a full-width row of one symbol: 42 copies when rotated, 24 otherwise. Only printable
	 * ASCII 33–126 is accepted, which excludes space.
	 */
	public int iPrinterAddLine(byte bFont, char chSymbol) {
		if (chSymbol < 33 || chSymbol > 126) {
			return -10;
		}

		switch (bFont) {
		case 1:
			rotated = false;
			fontCode = (byte) 0x90;
			break;
		case 2:
			rotated = false;
			fontCode = (byte) 0x91;
			break;
		case 3:
			rotated = true;
			fontCode = (byte) 0x92;
			break;
		case 4:
			rotated = true;
			fontCode = (byte) 0x93;
			break;
		case 5:
			rotated = false;
			fontCode = (byte) 0x94;
			break;
		case 6:
			rotated = false;
			fontCode = (byte) 0x95;
			break;
		case 7:
			rotated = true;
			fontCode = (byte) 0x96;
			break;
		case 8:
			rotated = true;
			fontCode = (byte) 0x97;
			break;

		case 9:
			rotated = false;
			fontCode = (byte) 0xd0;
			break;
		case 10:
			rotated = false;
			fontCode = (byte) 0xd1;
			break;
		case 11:
			rotated = true;
			fontCode = (byte) 0xd2;
			break;
		case 12:
			rotated = true;
			fontCode = (byte) 0xd3;
			break;
		case 13:
			rotated = false;
			fontCode = (byte) 0xd4;
			break;
		case 14:
			rotated = false;
			fontCode = (byte) 0xd5;
			break;
		case 15:
			rotated = true;
			fontCode = (byte) 0xd6;
			break;
		case 16:
			rotated = true;
			fontCode = (byte) 0xd7;
			break;
		default:
			return -10;
		}

		String tempData = "";
		int count;
		if (rotated) {
			count = 42;
		} else {
			count = 24;
		}

		while (count > 0) {
			tempData = tempData.concat(chSymbol + "");
			count--;
		}

		PrintItem pi = new PrintItem();
		pi.type = fontCode;
		pi.text = tempData;
		pi.enabled = rotated;
		pi.active = true;

		if (help) {
			Log.d(logTag + "Printer", "Added Line data : \n" + tempData);
		}

		if (!elements.isEmpty()) {
			int last = elements.size() - 1;
			if (isRotatedFont(elements.get(last).type) != isRotatedFont(pi.type)) {
				if (help) {
					Log.d(logTag + "Printer", "ORIENTATION MISMATCH");
				}
				return -12;
			} else {
				if (help) {
					Log.d(logTag + "Printer", "-------- SAME ORIENTATION ---------");
				}
			}

		}

		elements.addElement(pi);

		return 0;
	}

	private String buildPostAuthXml(byte[][] printData, String subModName, String transactionId, String btAddress,
			String dMac) {
		String[] mainDataSS = new String[printData.length];
		String sParams = "";

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < printData.length; i++) {
			// Base64 line breaks are stripped so each block fits in one attribute value. Params
			// are numbered from 1, and Count equals the number of blocks.
			mainDataSS[i] = Base64.encodeToString(printData[i], Base64.DEFAULT).replaceAll("\n", "").replaceAll("\r", "")
					.trim();
			builder.append("<Param name=\"" + (i + 1) + "\" " + "value=\"" + mainDataSS[i] + "\"/>");
		}

		sParams = builder.toString();
		Log.e(logTag + "Printer", "main data ss is : " + mainDataSS.length);

		Log.e(logTag + "Printer", "insidePrinterXml");

		String sConnectedStatus = "N";
		if (connected) {
			sConnectedStatus = "Y";
		} else {
			sConnectedStatus = "N";
		}

		String inXml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
				+ "<PostAuth txn=\"" + transactionId + "\"  " + "err=\"" + "0" + "\">" + "<CustOpts>" + "<Param "
				+ "name=\"" + btAddress + "\" " + "value=\"" + dMac + "\"/>" + "<Param " + "name=\"" + "Connection"
				+ "\" " + "value=\"" + sConnectedStatus + "\"/>" + "<Param " + "name=\"" + "Module" + "\" " + "value=\""
				+ subModName + "\"/>" + "<Param " + "name=\"" + "Count" + "\" " + "value=\"" + printData.length + "\"/>"
				+ sParams + "</CustOpts>" + "</PostAuth>");

		Log.e(logTag + "Printer", "sParams : " + sParams.length());
		Log.e(logTag + "Printer", "Input Len PostAuth: " + inXml.length());
		Log.e(logTag + "Printer", "PostAuth: " + inXml);

		return inXml;
	}

	/**
	 * Returns null with errorCode -10 when txn is empty. Also returns null when there is nothing
	 * queued, in which case getPrintBlocks sets -8.
	 */
	public String sStartPrinting(String txn, String btName, String dMac) {

		String posInXml = null;

		if (txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}

		byte[][] print_data = getPrintBlocks();
		if (print_data == null)
			return null;

		posInXml = buildPostAuthXml(print_data, "TEXT_PRINT", txn, btName, dMac);

		return posInXml;

	}

	private byte[][] getPrintBlocks() {
		if (elements.isEmpty()) {
			if (help) {
				Log.d(logTag + "Printer", "PR_NO_DATA");
			}
			errorCode = -8;
			return null;
		} else {
			// Only the first item is checked, since the add methods keep all queued items in one
			// orientation.
			if (isRotatedFont(elements.get(0).type)) {
				return buildRotatedPackets();
			} else {
				return buildPackets();
			}
		}
	}

	private int printPages(int pageCount) {
		return printItems(pageCount);
	}

	/**
	 * True when bits 0x80, 0x40 and 0x10 are all set. Example: 0xd0–0xd7 (fonts 9–16) give true,
	 * and 0x90–0x97 give false. The orientation checks use this, not the rotated flag set by the
	 * font switch.
	 */
	private static boolean isRotatedFont(byte type) {
		if (help) {
			Log.d(logTag + "Printer", "getFontOrientation Font : " + type);
		}
		int value = 0xff & type;
		if ((value & ~0x2f) == 0xd0) {
			if (help) {
				Log.d(logTag + "Printer", "getFontOrientation True: " + value);
			}
			return true;
		} else {
			if (help) {
				Log.d(logTag + "Printer", "getFontOrientation False : " + value);
			}
			return false;
		}
	}

	/**
	 * Prints the queue copies times and stops at the first non-zero status. Returns -8 when the
	 * queue is empty, and 0 when copies is 0 or less.
	 */
	private int printItems(int copies) {
		int status = 0;

		if (elements.isEmpty()) {
			return -8;
		}

		for (int i = 0; i < copies; i++) {
			if (isRotatedFont(elements.get(0).type)) {
				status = printRotatedPackets();
			} else {
				status = printAllPackets();
			}

			if (status != 0) {
				break;
			}
		}

		return status;
	}
}
