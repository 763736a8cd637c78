package com.dallavan.helper;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer {

	static final String logTag = "RDs-Helper-v0.10 ";
	/** Debug flag. */
	static volatile boolean help = false;
	
	private static final String BARCODE_PRINT = "BARCODE_PRINT";
	private static final String TEST_PRINT = "TEST_PRINT";		

	private static final String textName = "TEXT_PRINT";        
	private static final String bmpName = "BMP_PRINT";		
	private static final String GREYSCALE_PRINT_MODE = "GREYSCALE_PRINT";
	private static final String firmwareName = "FIRM_WARE_VERSION";

	byte[] packetBuffer;
	byte[] dataBuffer;

	/**
	 * Static, so a cancel applies to every Printer instance. Volatile, so the polling loop in
	 * diagnose sees a change made on another thread.
	 */
	private static volatile boolean cancelled = false;
	
	private int errorCode = 0;

	private int width;
	private int height;
	private boolean closed = false;

	private class PrintItem {
		public byte type;
		public String text;
		public boolean flag;
		public byte[] data = null;
		public boolean enabled = true;
	}
	
	private int diagnose(OutputStream outputStream, InputStream inputStream) {
		int value = -1;
		byte[] day = new byte[10];
		byte[] cmd = {(byte) 0x8a, (byte) 0xc0, 4};  // Diagnose command
		if(inputStream == null || outputStream == null) {
			 value = -1;
		}else {
			// Cleared before the command is sent, so a cancel left over from an earlier call does
			// not end this wait at once.
			cancelled = false;
		    try {
		    	outputStream.flush();
		    	outputStream.write(cmd);
		    	if(help)
		    		Log.d(logTag + "Printer" , "Printer Diagnose Command : " +HexString.bufferToHex(cmd));
		    	startTimer();
		    	SystemClock.sleep(500);
	    		synchronized (inputStream) {
	    			// Busy-waits while holding the stream's lock until a reply byte is available
	    			// or cancelled is set. Nothing in this loop sets cancelled, so only another
	    			// thread can end a wait that gets no reply.
	    			while(true){
	    				if(cancelled) {
	    					errorCode = -1;
	    					value = -11;
	    					cancelTimer();
	    					// A cancel returns -11 directly and sets errorCode to -1, skipping
	    					// checkResponse.
	    					return value;
	    				}
	    				else if(inputStream.available() > 0) {
	    					cancelTimer();
	    					// A single read takes whatever has arrived, up to 10 bytes; only
	    					// day[0] is checked afterwards.
	    					inputStream.read(day);
	    					break;
	    				}
	    			}
	    		}
		    	SystemClock.sleep(1000);
		    	if(help) 
					   Log.d(logTag + "Printer" ,"Printer diagnose Resp "+HexString.bufferToHex(day));
		    }
		    catch(IOException exception2) {
		    	if(help){
					Log.d(logTag + "Printer" , "printer diagnose exception");
		    	}
		    	exception2.printStackTrace();
		    }
		    // Also reached after an IOException, in which case day[0] is still 0.
		    value = checkResponse(day[0]);
		 }
		 return value;
	}
	
	private int doPaperFeed()
	{
		return paperFeed(null, null);
	}
	public String sPaperFeed(String txn, String btName, String dMac)
	{
		// Each public s* method rejects a null or empty txn first, sets errorCode to -10 and
		// returns null.
		if(txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		return buildCommandXml(txn, btName, dMac, "PAPERFEED");
	}

	private int paperFeed(OutputStream outputStream, InputStream inputStream) {
		int value = -1;
		byte day[] = new byte[1];
		byte buffer[] = {(byte) 0x8a, (byte) 0xc2, 0x04};	// Paper feed command
		
		// Null streams return -1 without writing anything. doPaperFeed always passes nulls, so it
		// always gets -1.
		if(inputStream == null || outputStream == null)
			 return value;
	    try
	    {
	    	outputStream.flush();
	    	outputStream.write(buffer);
			SystemClock.sleep(500);
			synchronized (inputStream) {
				 // Blocks until at least one byte arrives. Unlike diagnose, there is no cancel
				 // check here.
				 inputStream.read(day);
			}
			SystemClock.sleep(1800);
	    	
	    	if(help) 
	    		Log.d(logTag + "Printer" , "PaperFeed"+HexString.bufferToHex(day));
	    }
	    catch(Exception exception)
	    {
	    	if(help){
					Log.d(logTag + "Printer" , "Exception Generated...!");
	    	}
	    	exception.printStackTrace();
	    }
	    // After an exception day[0] stays 0 and is still passed to checkResponse.
	    value = checkResponse(day[0]);
		return value;
	}

	public String sGreyscalePrint(InputStream instBmpFileDataInputStream, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		byte[][] printLines = loadImageBuffers(null, null, instBmpFileDataInputStream, true);
		if(printLines == null)
			return null;
		else
			return buildPostAuthXml(printLines, GREYSCALE_PRINT_MODE, txn, btName, dMac);
	}

	private int convertGreyscaleStream(InputStream instBmpFileDataInputStream)
	{
		try {
			if(help)
			    Log.d(logTag + "Printer" ,"Extracting the resourse");
			// Streams with fewer than 60 bytes available are refused with -9 before any header
			// parsing.
			if (instBmpFileDataInputStream.available() < 60) {
				return -9;
			}  
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help) 
				Log.d(logTag + "Printer","Resource not found");
			return -9;
		}
		File fBmpFile = new File("");
		if(help)
			Log.e(logTag+ "Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		int value = convertAndPrint(null, fBmpFile, instBmpFileDataInputStream, true);
		return value;
	}
	
	public String sGreyscalePrint(Context contextOfApp,  int iResId, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		byte[][] printLines = loadResourceGreyscale(contextOfApp, iResId);
		if(printLines == null)
			return null;
		else
			return buildPostAuthXml(printLines, GREYSCALE_PRINT_MODE, txn, btName, dMac);
	}

	private byte[][] loadResourceGreyscale(Context contextOfApp, int iResId)
	{
		InputStream instBmpFileDataInputStream = null;
		try {
			if(help)
				Log.d(logTag + "Printer" ,"Extracting the resourse");
			instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help) 
				Log.d(logTag + "Printer","Resource not found");
			errorCode = -9;
			return null;
		}
		byte[][] printLines = loadImageBuffers(null, null, instBmpFileDataInputStream, true);
		return printLines;
	}
	private int convertResourceGreyscale(Context contextOfApp, int iResId)
	{
		InputStream instBmpFileDataInputStream = null;
		try {
			if(help) 
				Log.d(logTag + "Printer" ,"Extracting the resourse");
			instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help)
				Log.d(logTag + "Printer","Resource not found");
			return -9;
		}
		int value = convertAndPrint(null, null, instBmpFileDataInputStream, true);
		return value;
	}
	
	public String sGreyscalePrint(File fBmpFile, String txn, String btName, String dMac) {
		if(txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		byte[][] printLines = loadFileGreyscale(fBmpFile);
		if(printLines == null)
			return null;
		else
			return buildPostAuthXml(printLines, GREYSCALE_PRINT_MODE, txn, btName, dMac);
	}
	private byte[][] loadFileGreyscale(File fBmpFile)
	{
		FileInputStream instBmpFileDataInputStream = null;
		try {
			instBmpFileDataInputStream = new FileInputStream(fBmpFile);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		byte[][] printLines = loadImageBuffers(null, null, instBmpFileDataInputStream, true);
		return printLines;
	}
	private int convertFileGreyscale(File fBmpFile)
	{
		FileInputStream instBmpFileDataInputStream  = null;
		try {
			instBmpFileDataInputStream  = new FileInputStream(fBmpFile);
		} catch(Exception exception) {
			exception.printStackTrace();
			return -9;
		}
		int value = convertAndPrint(null, null, instBmpFileDataInputStream, true);
		return value;
	}
	
	public String sGreyscalePrint(String stFileName, String txn, String btName, String dMac) {
		if(txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		byte[][] printLines = loadPathGreyscale(stFileName);
		if(printLines == null)
			return null;
		else
			return buildPostAuthXml(printLines, GREYSCALE_PRINT_MODE, txn, btName, dMac);
	}
	private byte[][] loadPathGreyscale(String stFileName)
	{
		InputStream instBmpFileDataInputStream = null;
		if (stFileName == null || stFileName.length() == 0)
		{
			errorCode = -10;
			return null;
		}
		else
		{
			try {
				File fInputFile = new File(stFileName);
				instBmpFileDataInputStream = new FileInputStream(fInputFile);
			} catch(Exception exception) {
				exception.printStackTrace();
				errorCode = -9;
				return null;
			}
		}
		byte[][] printLines = loadImageBuffers(null, null, instBmpFileDataInputStream, true);
		return printLines;
	}
	private int convertPathGreyscale(String stFileName)
	{
		InputStream instBmpFileDataInputStream = null;
		if (stFileName == null || stFileName.length() == 0)
		{
			return -10;
		}
		else
		{
			try {
				File fInputFile = new File(stFileName);
				instBmpFileDataInputStream = new FileInputStream(fInputFile);
			} catch(Exception exception) {
				exception.printStackTrace();
				return -9;
			}
		}
		int value = convertAndPrint(null, null, instBmpFileDataInputStream, true);
		return value;
	}
	
	public String sGetBmpPackets(InputStream instBmpFileDataInputStream, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		byte[][] printLines = loadBmpStream(instBmpFileDataInputStream);
		if(printLines == null)
			return null;
		else
			return buildPostAuthXml(printLines, bmpName, txn, btName, dMac);
	}
	private byte[][] loadBmpStream(InputStream instBmpFileDataInputStream)
	{
		try {
			if(help)
			    Log.d(logTag + "Printer" ,"Extracting the resourse");
			// Here a short stream is only logged, not refused, so readHeader alone decides whether
			// to go on. convertBmpStream refuses the same case.
			if (instBmpFileDataInputStream.available() < 60 && help) {
				Log.d(logTag + "Printer" ,"Resourse extracted");
			}
		} catch (Exception e) {
			if(help)
				Log.d(logTag + "Printer","Resource not found");
			errorCode = -9;
			return null;
		}
		if(!readHeader(null, instBmpFileDataInputStream)) {
			errorCode = -9;
			return null;
		}
		if(help)
			Log.e(logTag + "Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		byte[][] printData = convertBmpToPackets(null, instBmpFileDataInputStream);
		return printData;
	}
	private int convertBmpStream(InputStream instBmpFileDataInputStream)
	{
		try {
			if(help) 
			    Log.d(logTag + "Printer" ,"Extracting the resourse");
			if (instBmpFileDataInputStream.available() < 60) {
				return -9;
			}  
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help) 
				Log.d(logTag + "Printer","Resource not found");
			return -9;
		}
		File fBmpFile = new File("");
		if(help)
			Log.e(logTag + "Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		int value = convertAndPrint(null, fBmpFile, instBmpFileDataInputStream, false);
		return value;
	}
	private int convertResourceBmp(Context contextOfApp, int iResId)
	{
		InputStream instBmpFileDataInputStream = null;
		try {
			if(help) 
				Log.d(logTag + "Printer" ,"Extracting the resourse");
			instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help)
				Log.d(logTag + "Printer","Resource not found");
			return -9;
		}
		int value = convertAndPrint(null, null, instBmpFileDataInputStream, false);
		return value;
	}
	private int convertFileBmp(File fBmpFile)
	{
		FileInputStream instBmpFileDataInputStream  = null;
		try {
			instBmpFileDataInputStream  = new FileInputStream(fBmpFile);
		} catch(Exception exception) {
			exception.printStackTrace();
			return -9;
		}
		int value = convertAndPrint(null, null, instBmpFileDataInputStream, false);
		return value;
	}
	private int convertPathBmp(String stFileName)
	{
		
		InputStream instBmpFileDataInputStream = null;
		if (stFileName == null || stFileName.length() == 0)
		{
			return -10;
		}
		else
		{
			try {
				File fInputFile = new File(stFileName);
				instBmpFileDataInputStream = new FileInputStream(fInputFile);
			} catch(Exception exception) {
				exception.printStackTrace();
				return -9;
			}
		}
		int value = convertAndPrint(null, null, instBmpFileDataInputStream, false);
		return value;
	}
	
	private byte[][] loadImageBuffers(OutputStream outPutStream, File fBmpFile, InputStream instBmpFileDataInputStream, boolean isDithered)
	{
		if(!readHeader(fBmpFile, instBmpFileDataInputStream)) {
			errorCode = -9;
			return null;
		}
		byte[][] printLines = null;
		// Only the dithered path builds lines. With isDithered false this returns null and leaves
		// errorCode unchanged.
		if(isDithered)
		{
			if(help)
				Log.e(logTag+"Printer", "<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
			printLines = convertDithered(null, outPutStream, instBmpFileDataInputStream);
		}
		else
		{
			if(help)
				Log.e(logTag+"Printer", "<<<<<<<<<< OLD IMAGE PRINT WAY 2>>>>>>>>>>>>");
		}
		if(help)
			Log.d(logTag + "Printer", "Conv And Print Value reg"+printLines);
		return printLines;
	}
	
	private int convertAndPrint(OutputStream outPutStream, File fBmpFile, InputStream instBmpFileDataInputStream, boolean isDithered)
	{
		// Returns -9 when the header check fails. Otherwise the value from printImage or
		// convertToPrintData is passed back unchanged.
		if(!readHeader(fBmpFile, instBmpFileDataInputStream))
			return -9;
		int value = 0;
		if(isDithered)
		{
			if(help)
				Log.e(logTag+"Printer", "<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
			value  = printImage(null, outPutStream, instBmpFileDataInputStream);
		}
		else
		{
			if(help)
				Log.e(logTag+"Printer", "<<<<<<<<<< OLD IMAGE PRINT WAY 2>>>>>>>>>>>>");
			value = convertToPrintData(outPutStream, instBmpFileDataInputStream);
		}
		if(help)
			Log.d(logTag + "Printer", "Conv And Print Value reg"+value);
		return value;
	}
	
	private int convertToPrintData(OutputStream os, InputStream fis) {
		if(help)
			Log.d(logTag + "Printer", ">>>>>>>>> convertNew...");
		byte[] BMPbuffer = null;
		int bitmap_count = 0;
		int mask = 128;
		int padding = 4;
		int[] bmpbuffer;

		int[] RGB = new int[4];
		try {
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> Before new size.........!");
			// Sized from the width and height fields as they stand when this is called, before any
			// pixel data is read.
			bmpbuffer = new int[width * height / 8];
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 1 >....!");
			int bitmap_count_array = 0;
			int s = 0;

			// bytes per pixel in the image data
			if (closed)
				padding = 3;
			
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2 >....!");
			byte[] buffer = new byte[8192];
	        int len;
	        if(help)
	        	Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2a >....!");

	        ByteBuffer byteBuffer = new ByteBuffer();

	        // Reads to the end of the stream, so all the remaining data is held in memory before
	        // packing starts.
	        while ((len = fis.read(buffer))>= 0)
	        {
	            byteBuffer.appendBytes(buffer, len);
	        }
	        BMPbuffer = byteBuffer.getBuffer();
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2b >....!");
			
			// Pack one bit per pixel, set when all three colour components pass the threshold
			for(int i1 = 0 ; i1 < width*height;i1++)
			{
				int length = width*height;
				// Reads three components per pixel, then moves s by padding: 4 bytes per pixel
				// normally, 3 when closed is set. At 4, a 384x100 image needs at least 153,600
				// bytes; a shorter stream throws ArrayIndexOutOfBoundsException, which is caught
				// below and returns -1.
				RGB[0] = (int)BMPbuffer[s];
				RGB[1] = (int)BMPbuffer[s+1];
				RGB[2] = (int)BMPbuffer[s+2];
				s+=padding;
				if ((((RGB[0] ^ 0xFF)) > 100) && (((RGB[1] ^ 0xFF)) > 100) && (((RGB[2] ^ 0xFF)) > 100))
					{
						// Bits fill from the most significant end: the first of each eight pixels
						// sets 0x80 and the eighth sets 0x01.
						bitmap_count |= mask; 
					}
					mask = mask >> 1;
				if (mask == 0) 
				{
					// A byte is stored only after eight pixels. When width*height is not a
					// multiple of 8, the last few pixels are dropped, which matches the
					// width*height/8 size of bmpbuffer.
					bmpbuffer[bitmap_count_array++] =  bitmap_count;
					bitmap_count = 0;
					mask = 128;
				}
			}
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 3 >....!");
			
         	// The input stream is closed after packing, so callers must not read it again.
         	try {
                    if (fis != null) {
                          fis.close();
                    }
	        	} catch (Exception e) {
	        		if(help)
	        		{
	                    	Log.d(logTag + "Printer", "Image Pack Exception in packet formation\n");
		        	}
                }
			int bmpBufferLen = bmpbuffer.length;
			int mod48 = bmpBufferLen % 48;
			if(help)
				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");
			if(help)
				Log.d(logTag + "Printer", "infoWidth : " + width  + ", infoHeight : " + height);
			if(help)
				Log.d(logTag + "Printer", "The bmpbuffer after decoding - Length: " + bmpBufferLen +
					", is multiple of 48....> " + mod48);
			if(help)
				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");
			// The packed image must be a whole number of 48-byte blocks, each holding 384 one-bit
			// pixels. A 384x100 image packs to 4800 bytes, which is 100 blocks. A 383x100 image
			// packs to 4787 bytes and is refused with -9.
			if(mod48 !=0)
			{
				return -9;
			}
			byte[] img1 = new byte[bmpBufferLen];
			byte[] img2 = new byte[bmpBufferLen];
			for (int a1 = 0; a1 < bmpBufferLen ; a1++)
				img1[a1] = (byte)(0x000000FF & bmpbuffer[a1]);
			
			if(help)
				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");
			int value = writeFinalPacket(bmpbuffer, os);
			return value;
		} catch (Exception a1) {
			a1.printStackTrace();
		}
		
		return -1;
	}

	private int printBarcodeDefault(byte barcode, String barcontent)
	{
		return printBarcode(null, null, barcode, barcontent);
	}

	private boolean isPrintableBytes(byte[] text)
	{
		// Null or empty input counts as not printable.
		if(text == null || text.length == 0)
			return false;
		for(int i = 0 ; i < text.length ; i++)
		{
			if(isPrintableChar(text[i]))
				continue;
			else
				return false;
		}
		return true;
	}
	
	private boolean isPrintableChar(byte c) {
	    // Accepts only upper-case A to Z, the digits, and the symbols . - $ % + / and space; lower
	    // case is rejected.
	    if ((c >= 65) && (c <= 90)) return true;
	    else if ((c >= 48) && (c <= 57)) return true;
	    else if (c == 46 || c == 45 || c == 36 || c == 37 || c == 43 || c == 47 || c == 32) return true;
	    return false;
	}
	
	private boolean isNumericOfLength(String data, int len)
	{
		// Strings longer than len are refused, but an empty string passes because the loop then
		// checks nothing.
		if(data == null || data.length() > len)
			return false;
		byte[] byteArray = data.getBytes();
		for(int i = 0 ; i < byteArray.length ; i++)
		{
			// Each byte must be an ASCII digit from 0 to 9; any other byte fails.
			if(byteArray[i] >= 48 && byteArray[i] <= 57)
				continue;
			else {
				return false;
			}
		}
		return true;
	}

	public String sPrintBarcode(byte barcodeType, String data, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = -10;
			return null;
		}
		byte[][] printData = getBarcodeCommands(barcodeType, data);
		// A null from getBarcodeCommands is passed on without changing errorCode here.
		if (printData == null) {
			
			return null;
		} else {
			return buildPostAuthXml(printData,BARCODE_PRINT, txn, btName, dMac);
		}
	}

}
