package com.dallavan.helper;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//////******************* RDS Printer Interface ******************//////

public class Printer {
	
	static final String logTag = "RDs-Helper-v0.10 ";
	static volatile boolean help = false;
	/**
	 * Static and volatile: shared by every Printer, and read in a busy-wait that must see a change
	 * made by another thread.
	 */
	private static volatile boolean cancelled = false;
	
	private int width;
	private int height;
	byte mode = 0;
	private boolean closed = false; // true: 3 bytes per pixel, false: 4

	private static final String TEST_PRINT = "TEST_PRINT";

	byte[] bitmap;
	private static final String BARCODE_PRINT = "BARCODE_PRINT";
	byte[] buffer;

	private int errorCode = 0;
	
	// ---------------- Barcode print functions -------------------------
	private byte[][] getBarcodeCommands(byte barcodeType, String message) {
		// Builds the same frames as printBarcode, but records failures in errorCode and returns
		// the command as a one-element array.
		int i = 0;
		byte[] readBuffer = new byte[1];
		byte[] msgBytes = null;

		if (message == null || message.length() == 0) {
			errorCode = -10;
			return null;
		}

		if ((barcodeType <= 0) || (barcodeType > 5)) {
			errorCode = -10;
			return null;
		}
		cancelled = false;
		msgBytes = new byte[0];
		byte[] toRet;
		if (barcodeType == 1) {
			
			if(message.length() > 25)
			{
				errorCode = -13;
				return null;
			}
			
			if(!isNumericOfLength(message,25))
			{
				errorCode = -14;
				return null;
			}

			toRet = HexString.hexToBuffer("8AC492"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 1 command :\n"
								+ HexString.bufferToHex(toRet));

		} else if (barcodeType == 2) {

			if(message.length() > 12)
			{
				errorCode = -13;
				return null;
			}

			if(!isNumericOfLength(message,12))
			{
				errorCode = -14;
				return null;
			}

			toRet = HexString.hexToBuffer("8AC493"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 2 command :\n"
								+ HexString.bufferToHex(toRet));
		} else if (barcodeType == 3) {

			if(message.length() > 25)
			{
				errorCode = -13;
				return null;
			}

			if(!isPrintableBytes(message.getBytes()))
			{
				errorCode = -14;
				return null;
			}


			toRet = HexString.hexToBuffer("8AC490"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 3 command :\n"
								+ HexString.bufferToHex(toRet));
		} else if (barcodeType == 4) {

			if(message.length() > 12)
			{
				errorCode = -13;
				return null;
			}

			if(!isPrintableBytes(message.getBytes()))
			{
				errorCode = -14;
				return null;
			}


			toRet = HexString.hexToBuffer("8AC491"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 4 command :\n" + HexString.bufferToHex(toRet));
		} else if (barcodeType == 5) {

			if(message.length() > 12)
			{
				errorCode = -13;
				return null;
			}

			if(!isNumericOfLength(message,12))
			{
				errorCode = -14;
				return null;
			}

			toRet = HexString.hexToBuffer("8AC494"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 5 command :\n"
								+ HexString.bufferToHex(toRet));

		}
		else {
			errorCode = -10;
			return null;
		}

		return new byte[][] { toRet };
	}

	private int printBarcode(OutputStream bOut, InputStream bIn,
			byte barcodeType, String message) {
		int i = 0;

		byte[] readBuffer = new byte[1];
		byte[] msgBytes = null;

		// -10 covers a missing stream, an empty message and a type outside 1 to 5.
		if (bIn == null || bOut == null || message == null
				|| message.length() == 0) {
			return -10;
		}

		if ((barcodeType <= 0) || (barcodeType > 5)) {
			return -10;
		}
		cancelled = false;
		msgBytes = new byte[0];
		int returnVal = 0;
		if (barcodeType == 1) {
			
			// Length is checked before content, so an overlong message returns -13 even if its
			// characters would also fail. Limits are 25 for types 1 and 3 and 12 for types 2, 4
			// and 5.
			if(message.length() > 25)
			{
				return -13;
			}
			
			if(!isNumericOfLength(message,25))
			{
				return -14;
			}

			// Frame: 8A C4, a type byte (type 1 to 92, 2 to 93, 3 to 90, 4 to 91, 5 to 94), the
			// message, then 04.
			msgBytes = HexString.hexToBuffer("8AC492"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 1 command :\n"
								+ HexString.bufferToHex(msgBytes));

		} else if (barcodeType == 2) {

			if(message.length() > 12)
			{
				return -13;
			}

			if(!isNumericOfLength(message,12))
			{
				return -14;
			}

			msgBytes = HexString.hexToBuffer("8AC493"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 2 command :\n"
								+ HexString.bufferToHex(msgBytes));
		} else if (barcodeType == 3) {

			if(message.length() > 25)
			{
				return -13;
			}

			if(!isPrintableBytes(message.getBytes()))
			{
				return -14;
			}

			msgBytes = HexString.hexToBuffer("8AC490"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 3 command :\n"
								+ HexString.bufferToHex(msgBytes));
		} else if (barcodeType == 4) {

			if(message.length() > 12)
			{
				return -13;
			}

			if(!isPrintableBytes(message.getBytes()))
			{
				return -14;
			}

			msgBytes = HexString.hexToBuffer("8AC491"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 4 command :\n"
								+ HexString.bufferToHex(msgBytes));
		} else if (barcodeType == 5) {

			if(message.length() > 12)
			{
				return -13;
			}

			if(!isNumericOfLength(message,12))
			{
				return -14;
			}

			msgBytes = HexString.hexToBuffer("8AC494"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 5 command :\n"
								+ HexString.bufferToHex(msgBytes));

		}

		else {
			return -10;
		}

		try {
			// cancelled was cleared before the timer starts, so a flag left over from an earlier
			// call cannot end this wait at once.
			startTimer();
			bOut.flush();
			bOut.write(msgBytes);
			// Gives the printer time to answer; the loop below then spins without sleeping until a
			// byte arrives or cancelled turns true.
			SystemClock.sleep(500);

			// Holding the lock on bIn keeps other code synchronized on the same stream from taking
			// the response byte.
			synchronized (bIn) {

				// wait for the printer's response byte until the timer cancels
				while (true) {

					if (cancelled) {
						errorCode = -1;
						cancelTimer();
						// A timeout returns -11 to the caller while errorCode holds -1 for
						// iGetReturnCode.
						return -11;
					}

					if (bIn.available() > 0) {
						break;
					}
				}
				cancelTimer();
				bIn.read(readBuffer);
			}
			if (help)
				Log.d(logTag + "Printer", "barcode print success"
						+ HexString.bufferToHex(readBuffer));

		} catch (IOException e) {
			if (help)
				Log.d(logTag + "Printer", "Exception Generated...!");
			e.printStackTrace();
		}
		// After an IOException readBuffer still holds 0, and that value is what checkResponse
		// receives.
		returnVal = checkResponse(readBuffer[0]);

		return returnVal;
	}

	// ----------------------------- BMP Print functions
	//////////////////
	public String sGetBmpPackets(Context contextOfApp, int iResId, String txn, String btName,
								  String dMac) {
		
		
		// txn is checked before the image is opened, so an empty txn fails with -10 and no
		// resource is read.
		if (txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		
		
		byte[][] packet = loadBmpResource(contextOfApp, iResId);
		String xml = null;

		if (packet == null)
			return xml;

		String tagName = "BMP_PRINT";

		xml = buildPostAuthXml(packet, tagName, txn, btName, dMac);
		return xml;
	}


	private byte[][] loadBmpResource(Context context, int resid) {


		if (help)
			Log.d(logTag + "Printer", "bGetBmpPackets(File)");
		InputStream BmpStream = null;
		try {
			if (help)
				Log.d(logTag + "Printer", "Extracting the resourse");
			BmpStream = context.getResources()
					.openRawResource(resid);
			if (help)
				Log.d(logTag + "Printer", "Resourse extracted");
		} catch (Exception e) {
			if (help)
				Log.d(logTag + "Printer", "Resource not found");
			// Any failure to open the raw resource maps to -9, the same code as a rejected header.
			errorCode = -9;
			return null;
		}
		boolean checkHeader = readHeader((File) null, BmpStream);
		if (checkHeader == false) {
			errorCode = -9;
			return null;
		}
		if (help)
			Log.d(logTag + "Printer", "Got the file INFO........!");
		byte[][] packet = convertBmpToPackets((File) null, BmpStream);

		return packet;

	}


	public String sGetBmpPackets(File fBmpImgFile, String txn, String btName,
								  String dMac) {
		
		
		
		
		if (txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		
		
		byte[][] packet = loadBmpFile(fBmpImgFile);
		String xml = null;

		if (packet == null)
			return xml;

		String tagName = "BMP_PRINT";

		xml = buildPostAuthXml(packet,tagName,txn,btName,dMac);
		return xml;
	}

	private byte[][] loadBmpFile(File fBmpImgFile) {

		
			if (help)
				Log.d(logTag + "Printer", "bGetBmpPackets(File)");
			InputStream BmpStream = null;
			try {
				BmpStream = new FileInputStream(fBmpImgFile);
			} catch (Exception e) {
				e.printStackTrace();
				errorCode = -9;
				return null;
			}

			boolean checkHeader = readHeader((File) null, BmpStream);
			if (checkHeader == false) {
				errorCode = -9;
				return null;
			}
			
			if (help)
				Log.d(logTag + "Printer", "Got the file INFO........!");

			byte[][] packet = convertBmpToPackets((File) null, BmpStream);

			return packet;

		
	}

	public int iGetReturnCode() {

		// Holds the code set by the last failing call, or 0 after a successful conversion; the
		// string-returning methods signal failure only as null.
		return errorCode;
	}

		public String sGetBmpPackets(String stFileName, String txn, String btName,
				String dMac) {

		
		if (txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		
		
		byte[][] packet = loadBmpFileByName(stFileName);

		String xml = null;

		if (packet == null)
			return xml;

		String tagName = "BMP_PRINT";

		xml = buildPostAuthXml(packet,tagName,txn,btName,dMac);

		return xml;
		
	}

	private byte[][] loadBmpFileByName(String stFileName) {


		if (help)
			Log.d(logTag + "Printer", "bGetBmpPackets(File)");
		InputStream BmpStream = null;
		try {
			File BmpFile = new File(stFileName);
			BmpStream = new FileInputStream(BmpFile);
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = -9;
			return null;
		}

		boolean checkHeader = readHeader((File) null, BmpStream);
		if (checkHeader == false) {
			errorCode = -9;
			return null;
		}

		if (help)
			Log.d(logTag + "Printer", "Got the file INFO........!");

		byte[][] packet = convertBmpToPackets((File) null, BmpStream);

		return packet;
	}

	// ------------------- BMP to packet conversion ---------

	private byte[][] convertBmpToPackets(File fBmpImgFile, InputStream BmpStream) {
		
		// Relies on width, height and closed already holding this image's values; every caller
		// runs readHeader on the same stream first and stops if it returns false.
		if (help)
			Log.d(logTag + "Printer", ">>>>>>>>> convertAndPrintNew...");
		
		InputStream is = null;
		int offset = 0;
		int pixval = 0xFF;// pixel value mask
		int mask = 0x80;
		int acc = 0;
		int interval, i;
		
		int bdata[] = null;
		
		
		int rgbbuf[] = new int[4];
		byte[][] packets = null;

		try
		{
			
			is = BmpStream;
			
			
			// Eight pixels pack into one entry, most significant bit first; a 384 x 10 image needs
			// 3840 / 8 = 480 entries. Pixels after the last full group of eight are dropped.
			bdata = new int[ width * height / 8 ];

			i = 0;

			if (closed) {
				interval = 3;
			} else {
				interval = 4;
			}

			int count = 0;
			int size = 0;

			if (help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2 >....!");

			byte[] weBuf = new byte[8192];
			int rc = 0;
			int bc = 0;
			if (help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2a >....!");
			ByteBuffer bb = new ByteBuffer();

			// The whole remaining stream is buffered before decoding, so memory grows with the
			// file size.
			while ((rc = is.read(weBuf)) >= 0)
				bb.appendBytes(weBuf, rc); // add to buffer;

			byte[] buf = bb.getBuffer();

			if (help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2b >....!");

			// Each pixel advances interval bytes but only the first three are read. A stream
			// shorter than width * height * interval bytes ends in the
			// ArrayIndexOutOfBoundsException branch with -9.
			for (i = 0; i < width * height; ++i) {
				// Channel bytes are sign-extended, so any value of 0x80 or more XORs to a negative
				// int and never sets a bit. In effect a pixel prints only when all three channels
				// are below 0x80; for example 0x10 gives 239.
				rgbbuf[0] = buf[offset];
				rgbbuf[1] = buf[offset + 1];
				rgbbuf[2] = buf[offset + 2];
				offset += interval;

				// a pixel is set when all three inverted channels exceed 100
				if ((rgbbuf[0] ^ pixval) > 100 && (rgbbuf[1] ^ pixval) > 100
						&& (rgbbuf[2] ^ pixval) > 100) {
					acc |= mask;
				}

				mask = mask >> 1;

				if (mask == 0) {
					bdata[bc++] = acc;
					acc = 0;
					mask = 0x80;
				}
			}//for i loop end

			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				if (help)
					Log.d(logTag + "Printer", "Image Pack Exception in packet formation\n");

			}
			// 48 is used only in the log, to show whether the packed length divides by it.
			int remain = 48;
			if (help) {
				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");

				Log.d(logTag + "Printer", "The bmpbuffer after decoding - Length: "
						+ bdata.length + ", is multiple of " + remain + "....> "
						+ (bdata.length % remain));

				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");
			}

			packets = buildPackets(bdata);

		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			if (help)
				Log.e(logTag + "Printer", "ArrayIndexOutOfBoundsException occoured");
			e.printStackTrace();
			errorCode = -9;
			return null;
			
		} 
		catch (FileNotFoundException e) 
		{
			if (help)
				Log.d(logTag + "Printer", "Exception File IO occoured");
			errorCode = -9;
			return null;
			
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = -1;
			return null;
		}

		
		// Reached only after packets were built, so 0 here marks success for iGetReturnCode.
		errorCode = 0;
		return packets;

	}


	private class PrintItem {
		public byte type;
		public String text;
		public boolean enabled;
		public byte[] payload = null;
		public boolean active = true;

	}

}
////////******************* RDS Printer Interface ******************//////
