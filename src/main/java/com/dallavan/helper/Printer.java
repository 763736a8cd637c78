/*
 * Turns printer operations into PostAuth XML requests and builds the printer command bytes that
 * some of them carry. Each public s-method checks its transaction id, then either names the
 * operation through getXml or embeds Base64 command blocks through buildPostAuthXml; a failure
 * returns null and stores a code that iGetReturnCode reports. Text is queued in the static
 * elements vector by the iPrinterAdd methods, then split into 24- or 42-column rows and framed by
 * packText. Images first pass readHeader, which sets width, height and is24Bit; they are then
 * thresholded or dithered to one bit per pixel and run-length encoded into checksummed packets.
 * The private send methods write a command to an OutputStream and poll the InputStream until a
 * reply arrives or a Timer task sets timedOut, and checkResponse maps status bytes to PR_ codes;
 * the timer, the flags and the queue are static, so all instances share them.
 */
package com.dallavan.helper;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Each instance keeps its own errorCode, connected flag and image header fields. The elements
 * queue, fontCode, rotated, the timer and the timedOut and cancelled flags are static, so every
 * Printer shares them and sees the values other instances leave behind.
 */
public class Printer 
{
	// Command names passed on to the post-auth request
	// --------------------------
	private static final String TEST_PRINT="TEST_PRINT";
	private static final String BARCODE_PRINT="BARCODE_PRINT";
	
	/**
	 * Module value sent by sStartPrinting for queued text jobs.
	 */
	private static final String textName="TEXT_PRINT";
	/**
	 * Module value sent by every sGetBmpPackets overload for thresholded bitmap jobs.
	 */
	private static final String bmpName="BMP_PRINT";
	/**
	 * Module value sent by every sGreyscalePrint overload for dithered image jobs.
	 */
	private static final String GREYSCALE_PRINT_MODE = "GREYSCALE_PRINT";

	/**
	 * Module value sent by sGetMagneticData, the only request here that also carries a Timeout
	 * param.
	 */
	private static final String MAGCARD_MODE = "MAGCARD";
	private static final String PAPERFEED_MODE = "PAPERFEED";
	private static final String DIAGNOSTICS_MODE = "DIAGNOSTICS";
	private static final String IDENTIFY_PERIPHERALS = "IDENTIFY_PERIPHERALS";
	private static final String DISCONNECTED = "DISCONNECTED";
	private static final String BATTERY_STATUS = "BATTERY_STATUS";
	/**
	 * Module values sent by sGetFirmwareVersion and sGetSerialNumber.
	 */
	private static final String firmwareName="FIRM_WARE_VERSION";
	private static final String serialName="SERIAL_NUMBER";
	/**
	 * One queued entry of a text job. type holds the font command byte chosen from the caller's
	 * font number. enabled is true for the 42-column fonts and picks the split width. active true
	 * means text is split into rows when packets are built; false means payload is sent as one
	 * ready row.
	 */
	private class PrintItem
	{
		public String text;
		public byte type;
		public boolean enabled;
		
		/**
		 * Filled only by the byte-array iPrinterAddData, which pads it with spaces to a full row.
		 */
		public byte[] payload=null;
		/**
		 * Defaults to true, the text path; the byte-array iPrinterAddData sets it to false.
		 */
		public boolean active=true;
	};
	
	public final static String DataTAG = "PrinterText";
	public final static String URI = "in.gov.uidai.dallavan.POSTAUTH";
	public final static String ResponseDataTAG="PostAuth";
	
	byte [] buffer;
	/**
	 * Prefix for log tags; most messages append "Printer" to it.
	 */
	final static String logTag="RDs-Helper-v0.10 ";
	private final static String logTag2="RDs-Helper-v0.10 Printer";
	/**
	 * Gates most debug logging. It is static and volatile, so one switch applies to every instance
	 * and a change is seen across threads.
	 */
	static volatile boolean help=false;
	// --------------------------
	private static final byte DEFAULT_FONT=0x04;
	/**
	 * Set by the font switch of each iPrinterAdd call. A call that the switch accepts but that is
	 * rejected later, for length or font family, still leaves its font here.
	 */
	private static byte fontCode;
	/**
	 * True for font numbers 3, 4, 7, 8, 11, 12, 15 and 16, which get 42-column rows and a 42-byte
	 * data limit; the other font numbers get 24. Set by the same switch as fontCode.
	 */
	private static boolean rotated;

	/**
	 * Queue of PrintItem entries built up by the iPrinterAdd methods and read by the packet
	 * builders. It is static, and each constructor call replaces it with an empty Vector, so
	 * creating any Printer discards what other instances had queued.
	 */
	private static Vector<PrintItem> elements;
	byte [] bitmap;
	byte mode=0;
	/**
	 * Last error code, reported through iGetReturnCode. It is written by the request builders, the
	 * converters, cancelTimer and the timeout task, the last from the timer thread.
	 */
	private int errorCode=0;
	private byte[][] frames;
	private int readCount=0;

	private static boolean stopped=false;

	/**
	 * The fields from here to imageSize are filled by readHeader from the BMP headers; width,
	 * height and is24Bit drive every image converter that runs after it.
	 */
	private int fileType;
	private int fileSize;
	private int dataOffset;
	private int infoHeaderSize;
	private int width;
	private int height;
	private int bitCount;
	private int imageSize;
	/**
	 * Sent as Connection Y or N in every request; set once from the constructor argument.
	 */
	private boolean connected=false;
	
	// ERROR codes
	//----------------------------------------
	public final static int PR_SUCCESS=0;
	/**
	 * checkResponse is where printer status bytes become these codes: 0x80 gives PR_SUCCESS, 'A'
	 * paper out, 'B' platen open, 'H' high head temperature, 'D' low head temperature, 'P'
	 * improper voltage, and any other byte PR_FAIL.
	 */
	public final static int PR_PAPER_OUT=-2;
	public final static int PR_PLATEN_OPEN=-3;
	public final static int PR_FAIL=-1;
	public final static int PR_HIGH_HEADTEMP=-4;
	/**
	 * Returned or stored when an image cannot be opened or its header is rejected;
	 * convertBmpToPackets also uses it when the pixel data runs short.
	 */
	public final static int PR_BMP_FILE_NOT_FOUND=-9;
	public final static int PR_LOW_HEADTEMP=-5;
	public final static int PR_IMPROPER_VOLTAGE=-7;
	/**
	 * Stored or returned when the text queue is empty at build time.
	 */
	public final static int PR_NO_DATA=-8;
	public final static int PR_PARAM_ERROR=-10;
	public final static int PR_NO_RESPONSE=-11;
	public final static int PR_ILLEGAL_LIBRARY=-50;
	/**
	 * Returned by the iPrinterAdd methods when the new item's font family differs from the family
	 * of the last queued item; the item is then not queued.
	 */
	public final static int PR_FONT_ORIENTATION_MISMATCH=-12;
	/**
	 * Returned for binary row data longer than its row width and for a barcode message longer than
	 * its type allows.
	 */
	public final static int PR_LIMIT_EXCEEDED=-13;
	public final static int PR_CHARACTER_NOT_SUPPORTED=-14;
	public final static int PR_DEMO_VERSION=-51;
	public final static int PR_INACTIVE_PERIPHERAL=-52;
	public final static int PR_INVALID_DEVICE_ID=-53;
	//----------------------------------------
	private static final int PR_UNKNOWN_ERROR = -6;
	
	/**
	 * Font numbers accepted as bFont by iPrinterAddData and iPrinterAddLine. Numbers 1 to 8 map to
	 * command bytes 0x90 to 0x97 and 9 to 16 to 0xd0 to 0xd7; isRotatedFont tells the two groups
	 * apart, and queued items may not mix them.
	 */
	public final static byte PR_FONTLARGENORMAL = (byte)0x01;
	public final static byte PR_FONTLARGEBOLD   = (byte)0x02;
	public final static byte PR_FONTSMALLNORMAL = (byte)0x03;
	public final static byte PR_FONTSMALLBOLD   = (byte)0x04;
	public final static byte PR_FONTULLARGENORMAL = (byte)0x05;
	public final static byte PR_FONTULLARGEBOLD   = (byte)0x06;
	public final static byte PR_FONTULSMALLNORMAL = (byte)0x07;
	public final static byte PR_FONTULSMALLBOLD   = (byte)0x08;
	public final static byte PR_FONT180LARGENORMAL = (byte)0x09;
	public final static byte PR_FONT180LARGEBOLD   = (byte)0x0a;
	public final static byte PR_FONT180SMALLNORMAL = (byte)0x0b;
	public final static byte PR_FONT180SMALLBOLD   = (byte)0x0c;
	public final static byte PR_FONT180ULLARGENORMAL = (byte)0x0d;
	public final static byte PR_FONT180ULLARGEBOLD   = (byte)0x0e;
	public final static byte PR_FONT180ULSMALLNORMAL = (byte)0x0f;
	public final static byte PR_FONT180ULSMALLBOLD   = (byte)0x10;
	/**
	 * Second byte of each text frame that packText builds.
	 */
	private final static byte printOpcode=(byte)0xc3;
	/**
	 * barcodeType values for getBarcodeCommands and printBarcode. Types 1, 2 and 5 accept digits
	 * only, up to 25, 12 and 12 characters; types 3 and 4 accept the characters isPrintableChar
	 * allows, up to 25 and 12.
	 */
	public final static byte BARCODE2OF5COMPRESSED=1;
	public final static byte BARCODE2OF5UNCOMPRESSED=2;
	public final static byte BARCODE3OF9COMPRESSED=3;
	public final static byte BARCODE3OF9UNCOMPRESSED=4;
	public final static byte BARCODEEAN13STANDARD=5;
	/**
	 * First byte of every command frame built here; the image packet headers write the same value
	 * as 0x8A.
	 */
	private final static byte commandHeader=(byte)0x8a;
	/**
	 * Last byte of command frames; image packet trailers also start with this value, written there
	 * as 4.
	 */
	private final static byte endMarker=(byte)0x04;
	/**
	 * Largest run-length data size of one image packet; a row that would push the data past it
	 * starts a new packet.
	 */
	private final static int bufferLimit=240;
	/**
	 * Static, so one timer reference is shared by all instances; startTimer replaces it on every
	 * call.
	 */
	private static Timer timer;
	private TimerTask timerTask;
	/**
	 * Fifteen seconds; a wait loop that polls timedOut gives up once a timer of this length fires.
	 */
	private long timeoutMillis=15000;
	/**
	 * Set by the timeout task on the timer's thread and read by the polling loops on the caller's
	 * thread, which is why it is volatile.
	 */
	private static volatile boolean timedOut=false;
	private boolean is24Bit=false; // true: 3 bytes per pixel, false: 4
	
	/**
	 * Only records retainConnection and resets the shared queue; no device or stream is opened
	 * here.
	 */
	public Printer(boolean retainConnection) throws Exception
	{
		this.connected=retainConnection;
		elements= new Vector<PrintItem>();
		
	}

	private int queryIdentity()
	{
		return sendIdentityCommand(null, null);
	}
	/**
	 * Builds an IDENTIFY_PERIPHERALS request in which mid and dc become the first Param's name and
	 * value. A null or empty txnid stores PR_PARAM_ERROR and returns null; success leaves
	 * errorCode as it was. No device I/O happens here.
	 */
	public String sIdentifyPeripherals(String txnid,String mid,String dc) 
	{
		
		String postAuthXML = null ;

			if(txnid==null || txnid.length()==0){
				errorCode=PR_PARAM_ERROR;
				return null;
			}else{
				postAuthXML = getXml(txnid, mid, dc, IDENTIFY_PERIPHERALS);
			}
		
		
		return postAuthXML;
	
	}

	/**
	 * Sends the identity query and returns the fifth reply byte as 0 to 255, or a negative PR_
	 * code. The timer is armed before the two sleeps, so the 50 ms and 500 ms pauses count against
	 * the 15 s timeout.
	 */
	private int sendIdentityCommand(OutputStream os, InputStream is)
	{
		readCount=0;
		int id=0;
		if(help)
			Log.d("inside", "identity command");
		// Up to ten reply bytes are taken in one read; slots the read does not fill keep 0.
		byte []resp=new byte[10];
		byte []cmd={commandHeader, (byte)0xcd, (byte)0x95, endMarker};
		int waitmillis=50;
		// Checked before any flag or timer is touched, so a null stream leaves no timer running.
		if(is==null || os==null)
			return PR_PARAM_ERROR;
		// Cleared before arming the timer; a value left true by an earlier timeout would otherwise
		// end this wait at once.
		timedOut=false;
		try{
			os.flush();
			if(help)
	                Log.d(logTag2,"inside1 identity command1");
			startTimer();
			SystemClock.sleep(waitmillis);
			os.write(cmd);
			SystemClock.sleep(500);
			// Holding the stream's monitor keeps the other methods here that synchronize on the
			// same stream from reading this reply meanwhile.
			synchronized(is)
			{
				// Busy-wait until data arrives or the timeout task fires
				do{
					if(timedOut){
						errorCode=PR_FAIL;
						// When the task has already fired, it has cleared timer, so this call
						// finds null; cancelTimer catches that and stores PR_FAIL.
						cancelTimer();
						return PR_NO_RESPONSE;
					}
				}while(is.available() <= 0);
				cancelTimer();
				// If fewer than five bytes arrive, resp[4] keeps its initial 0 and the method
				// returns 0.
				is.read(resp);
			}
			if(help)
				Log.d("response of","identity command"+HexString.bufferToHex(resp));
		}
		catch(IOException e)
		{
			if(help)
			Log.d(logTag2, "Exception Generated...!");
			return PR_FAIL;
		}
		
		// Masking with 0xff makes the result non-negative, so an identity byte of 0xF2 returns 242
		// and cannot be mistaken for a negative PR_ code.
		id=resp[4]&0xff;
		if(help)
		Log.d("RDs-Helper-v0.10 Printer","Response of identity command : "+Integer.toHexString(id));
        
		return id;
	}
	private int queryBatteryStatus()
	{
		return sendBatteryCommand(null, null);
	}

	/**
	 * Same request shape as sIdentifyPeripherals with Module BATTERY_STATUS; a null or empty txnid
	 * stores PR_PARAM_ERROR and returns null, and no device I/O happens here.
	 */
	public String sGetBatteryStatus(String txnid,String mid,String dc) 
	{
		String postAuthXML = null ;

		if(txnid==null || txnid.length()==0){
				errorCode=PR_PARAM_ERROR;
				return null;
			}else{
				postAuthXML = getXml(txnid, mid, dc, BATTERY_STATUS);
			}
		return postAuthXML;
	
	}


	/**
	 * Sends the battery query and decodes the reply's low nibbles as decimal digits. Returns that
	 * number, PR_PARAM_ERROR for null streams, PR_NO_RESPONSE on timeout, or PR_FAIL for a reply
	 * without the 0x8a header, of unexpected length, or with a nibble that is not a digit.
	 */
	private int sendBatteryCommand(OutputStream os, InputStream is)
	{
		readCount=0;
		int batrystatus=0;
		if(help)
			Log.d(logTag2, "inside iGetBatteryStatus1 command");
		byte []resp=new byte[10];
		byte []cmd={commandHeader, (byte)0xcd, (byte)0x96, endMarker};
		int waitmillis=50;
		if(is==null || os==null)
			return PR_PARAM_ERROR;
		timedOut=false;
		try
		{
			os.flush();
			// The timer starts before the 50 ms and 500 ms sleeps, so those pauses count toward
			// the 15 s limit.
			startTimer();
				SystemClock.sleep(waitmillis);
				os.write(cmd);
				if(help)
					Log.e(logTag2,"Batery status Cmd: "+HexString.bufferToHex(cmd));
				SystemClock.sleep(500);
				int read;
				synchronized(is)
				{
					do{
						if(timedOut){
							errorCode=PR_FAIL;
							cancelTimer();
							return PR_NO_RESPONSE;
						}
					}while(is.available() <= 0);
					cancelTimer();
					// read is -1 at end of stream; then the header checks below are skipped and
					// the length test returns PR_FAIL.
					read=is.read(resp);
				}
				if(help)
					Log.e(logTag2,"response of Batery status: "+HexString.bufferToHex(resp,0,read));

				if(read>0)
				{
					try{
					// Drop a leading 0x80 status byte in front of the 0x8a header
					if(resp[0]==(byte)0x80 && resp[1]==commandHeader )
					{
						if(help)
							Log.d(logTag2, "Flushing the 80 received as first byte");
						// Copies through temp to move the frame one byte left, then lowers read,
						// so the offsets and length tests below work on a frame that starts with
						// 0x8a. Example: 80 8a and six more bytes with read 8 becomes 8a and six
						// bytes with read 7.
						byte []temp=new byte[read-1];
						System.arraycopy(resp, 1, temp, 0, read-1);
						System.arraycopy(temp, 0, resp, 0, read-1);
						read--;
					}

					// A reply that still does not begin with the header byte fails; the inner
					// catch also turns an out-of-range access here into PR_FAIL.
					if(resp[0]!=commandHeader){
					if(help)
					Log.d(logTag2,"8a Not Received....");
				return PR_FAIL;
					}

				}catch(Exception e)
				{
					return PR_FAIL;
				}
				}

				// A 7-byte frame yields one byte holding two digits and an 8-byte frame two bytes
				// holding three digits; only the low nibble of each reply byte is used.
				byte[] batryStatus = new byte[1];

				if(read==7)
				{
					if(help)
					Log.d(logTag2, "Response of Batry stat for 2 bytes");
					// Example: resp[3] = 0x37 and resp[4] = 0x35 give (0x7 << 4) | 0x5 = 0x75,
					// which the hex text below reads as 75.
					batryStatus[0] = (byte) (((resp[3] & 0x0F)<<4) | (resp[4] & 0x0F));	
				}
				else if(read==8)
				{
					if(help)
					Log.d(logTag2, "Response of Batry stat for 3 bytes");
						batryStatus = new byte[2];
					// Example: resp[3..5] = 0x31, 0x30, 0x30 give the bytes 0x01 and 0x00, the hex
					// text 0100, and a result of 100.
					batryStatus[0] = (byte) (resp[3] & 0x0F);	
					batryStatus[1] = (byte) (((resp[4] & 0x0F)<<4) | (resp[5] & 0x0F));	
				}else
				{
					return PR_FAIL;
				}
			
				// The nibbles are BCD digits, so the hex text reads as the decimal value
				String strBatryStatus = HexString.bufferToHex(batryStatus);
				if(help)
					Log.d(logTag2, "Response of Batry stat command <1>: "+strBatryStatus);

				// A nibble above 9 puts a letter in the text, parseInt throws
				// NumberFormatException, and the outer catch returns PR_FAIL.
				batrystatus = Integer.parseInt(strBatryStatus);
				if(help)
				Log.d(logTag2,"Response of Batry stat command <2>: "+batrystatus);
		}
		catch(Exception e)
		{
			if(help)
			Log.d(logTag2, "Exception Generated...!");
			return PR_FAIL;
	
		}
		return batrystatus;
	}

	/**
	 * Builds the task that ends a wait. When it runs on the timer's thread, timeoutMillis after
	 * scheduling, it sets timedOut, cancels and clears the timer, and stores PR_FAIL; any loop
	 * polling timedOut then returns at its next check.
	 */
	private TimerTask createTimeoutTask()
	{
		return new TimerTask()
		{
			public void run()
			{
				if(help)
				Log.d(logTag2, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
				timedOut=true;
				cancelTimer();
				errorCode=PR_FAIL;
			}
		};
	}
	/**
	 * Each call creates a new Timer, with its own background thread, and overwrites the static
	 * reference, so each start needs a matching cancelTimer on every exit path before the next
	 * start. A failure to create or schedule only stores PR_FAIL.
	 */
	private void startTimer()
	{
		try
		{
			timer=new Timer();
			timerTask=createTimeoutTask();
			if(help)
				Log.d(logTag2, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			// One-shot schedule: the task runs once, timeoutMillis after this call, unless the
			// timer is cancelled first.
			timer.schedule(timerTask, timeoutMillis);
		}
		catch(Exception e)
		{
			errorCode=PR_FAIL;
		}
	}	
	/**
	 * Stops the shared timer and drops both references. When timer is already null, for instance
	 * after the task cancelled it, the NullPointerException is caught and errorCode becomes
	 * PR_FAIL.
	 */
	private void cancelTimer()
	{
		try
		{
			timer.cancel();
			timerTask=null;
			timer=null;
			if(help)
				Log.d(logTag2, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
		}
		catch(Exception e)
		{
			errorCode=PR_FAIL;
		}
	}
	
	private synchronized int placeholder()
	{
		return 0;
	}
	/**
	 * Builds a SERIAL_NUMBER request. Unlike the other builders it requires mid and dc to be
	 * non-null and accepts an empty txnid; a failed check stores PR_PARAM_ERROR and the method
	 * returns null.
	 */
	public String sGetSerialNumber(String txnid,String mid,String dc) 
	{
		if(help)
		Log.e(logTag2,"sGetSerialNumber");
		String postAuthXML = null ;

		if(txnid==null || mid==null || dc==null)
			errorCode=PR_PARAM_ERROR;
			else
			{
				postAuthXML =  getXml(txnid, mid, dc, serialName);
			}
		return postAuthXML;
	
	}
	/**
	 * Sends the serial query and returns the serial text, or null with errorCode set to
	 * PR_NO_RESPONSE or PR_FAIL. A null stream throws inside the try and ends as PR_FAIL; on
	 * success errorCode becomes PR_SUCCESS.
	 */
	private String sendSerialNumberCommand(OutputStream os, InputStream is)
	{
		byte []resp=new byte[25];
		byte []cmd={commandHeader, (byte)0xcd, (byte)0x99, endMarker};
		try
		{
			timedOut=false;
			os.flush();
			if(help)
			Log.d(logTag2,"Get Serial Number Command : "+HexString.bufferToHex(cmd));
			os.write(cmd);
			// Here the timer starts after the write, and each poll sleeps 200 ms, so availability
			// is checked about five times a second.
			startTimer();
			int read;
			synchronized(is)
			{
				do{
					// On timeout errorCode ends as PR_NO_RESPONSE; the earlier PR_FAIL, and the
					// one cancelTimer may store, are overwritten.
					if(timedOut){
						errorCode=PR_FAIL;
						cancelTimer();
						errorCode=PR_NO_RESPONSE;
						return null;
					}
					SystemClock.sleep(200);
				}while(is.available() <= 0);
				cancelTimer();
				// Reads at most 25 bytes in one call.
				read=is.read(resp);
			}
			
if(help)
				Log.e(logTag2,"Get Serial status: "+HexString.bufferToHex(resp));

if(read>0)
{
				String strSerial = null;
				int i=0;
				// A leading 0x80 status byte shifts the frame by one, so i moves the start of the
				// text by one.
				if(resp[0]==(byte)0x80 )
				{
					i=1;
					if(help)
						Log.e(logTag2, "80 found ");
					
				}
				// Skips three frame bytes at the front and one at the end. Example: read = 20 with
				// no 0x80 takes bytes 3 to 18; with a leading 0x80, bytes 4 to 18. A reply too
				// short for the frame throws, and the catch returns null.
				strSerial = (new String(resp,3+i,read-(4+i))).trim();
				if(strSerial.startsWith("SLNO:"))
				{
						if(help)
							Log.e(logTag2, "Triming "+strSerial);
					// Removes the prefix so only the value remains; for example SLNO:A1234 becomes
					// A1234.
					strSerial=strSerial.substring(strSerial.indexOf("SLNO:")+5);
					if(help)
						Log.e(logTag2, "Trimed "+strSerial);
					
				}
				if(help)
				Log.e(logTag2,"Get Serial status: "+strSerial);
				errorCode=PR_SUCCESS;
				return strSerial;
}
else
{

			errorCode=PR_FAIL;
	return null;
}
		}
		catch(Exception e)
		{
			if(help)
			Log.d(logTag2, "Exception Generated...!");
			if(help)
			e.printStackTrace();
			errorCode=PR_FAIL;
			return null;
		}
	}
	public String sGetFirmwareVersion(String txnid,String mid,String dc) 
	{
		String postAuthXML = null ;
		if(help)
		Log.e(logTag2,"sGetFirmwareVersion");
		
		if(txnid==null || txnid.length()==0)
			errorCode=PR_PARAM_ERROR;
		else
		{
			postAuthXML =  getXml(txnid, mid, dc, firmwareName);
		}
		return postAuthXML;
	
	}
	/**
	 * Sends the three-byte firmware query and returns the reply text between the two leading frame
	 * bytes and the last byte, trimmed, or null with PR_NO_RESPONSE or PR_FAIL. On success
	 * errorCode becomes PR_SUCCESS.
	 */
	private String sendFirmwareCommand(OutputStream os, InputStream is)
	{
		byte []resp=new byte[25];
		byte []cmd={commandHeader, (byte)0xca, endMarker};
		try
		{
			timedOut=false;
			os.flush();
		
			// Waits 100 ms after the flush and, below, 500 ms after the write before polling; the
			// timer starts after the write.
			SystemClock.sleep(100);
			if(help)
			Log.d(logTag2,"Get Firmware Number Command : "+HexString.bufferToHex(cmd));
			os.write(cmd);
			startTimer();
			SystemClock.sleep(500);
			int read;
			synchronized(is)
			{
				do{
					if(timedOut){
						errorCode=PR_FAIL;
						cancelTimer();
						errorCode=PR_NO_RESPONSE;
						return null;
					}
				}while(is.available() <= 0);
				cancelTimer();
				read=is.read(resp);
			}

if(help && read>0)
	Log.e(logTag2,"Get Firmware Number Status: "+HexString.bufferToHex(resp));

if(read>0)
{
				// Example: read = 12 takes bytes 2 to 10, nine bytes, decoded in the platform's
				// default charset.
				String strFirmwareVersion =  (new String(resp, 2, read - 3)).trim();
				Log.e(logTag2,"Get Firmware Number Status: "+strFirmwareVersion);
				errorCode=PR_SUCCESS;
				return strFirmwareVersion;
			}
else
{

			errorCode=PR_FAIL;
	return null;
}
		}
		catch(Exception e)
		{
			if(help)
			Log.d(logTag2, "Exception Generated...!");
			if(help)
			e.printStackTrace();
			errorCode=PR_FAIL;
			return null;
		}
	}

	
	private int runTestPrint()
	{
		if(help)
		Log.e(logTag2, "In the API");
		return sendTestPrintCommand(null,null);
	}
	/**
	 * Builds a TEST_PRINT request; a null or empty txnid stores PR_PARAM_ERROR, and no device I/O
	 * happens here.
	 */
	public String sTestPrint(String txnid,String mid,String dc) 
	{
		if(help)
		Log.e(logTag2, "In the API");
		String postAuthXML = null;
		
		if(txnid==null || txnid.length()==0)
			errorCode=PR_PARAM_ERROR;
		else
		{
			
			postAuthXML = getXml(txnid, mid, dc, TEST_PRINT);
		}
		return postAuthXML;
	
	
	}
	

	/**
	 * Runs a test print and returns checkResponse of the final status byte, PR_FAIL for null
	 * streams or an I/O error, or PR_NO_RESPONSE on timeout. A 0x80 first reply is followed by
	 * draining later bytes to find a different status.
	 */
	private int sendTestPrintCommand(OutputStream os, InputStream is)
	{
		byte []resp=new byte[5];
		byte []cmd={commandHeader, (byte)0xc1, endMarker};
		if(is==null || os==null)
			return PR_FAIL;
		try
		{
			int x=0;
			timedOut=false;
			os.flush();
			SystemClock.sleep(200);
			if(help)
			Log.d(logTag2,"Printer TestPrint Command : "+HexString.bufferToHex(cmd));
			os.write(cmd);
			SystemClock.sleep(50);
			// The timer starts after the write and the short pauses, so only the polling wait
			// counts toward the timeout.
			startTimer();
			// Marks the start of the wait; ed below is compared with it to see how quickly the
			// printer answered.
			Date sd=new Date();
			synchronized(is)
			{
				do{
					if(timedOut){
						errorCode=PR_NO_RESPONSE;
						cancelTimer();
						return PR_NO_RESPONSE;
					}
					SystemClock.sleep(200);
				}while(is.available() <= 0);
				cancelTimer();
				// Extra 100 ms lets more reply bytes arrive before the single read of up to five
				// bytes.
				SystemClock.sleep(100);

				x=is.read(resp);
				if(help)
					Log.e(logTag2,"Test prn Resp = "+HexString.bufferToHex(resp,0,x));
			}
			Date ed=new Date();
			// Milliseconds spent waiting for the first reply, including the 200 ms sleeps between
			// polls and the 100 ms pause.
			long skipfeed = ed.getTime() - sd.getTime();

			if(help)
				Log.e(logTag2,"Should i wait : "+skipfeed);
			// A first byte other than 0x80 is already the final status; checkResponse maps it,
			// sleeping 3 s first for the known error letters. At end of stream x is -1, resp[0] is
			// still 0, and the result is PR_FAIL.
			if(resp[0]!=(byte)0x80)
				return checkResponse(resp[0]);

			// A quick 0x80 reply means printing is still running; give it time to finish
			if(skipfeed<1200)
			{
				if(help)
					Log.e(logTag2,"Just Waiting 4500 ........");
				SystemClock.sleep(4500);
				if(help)
					Log.e(logTag2,"Waiting OVER");
			}
			else{
				if(help)
					Log.e(logTag2,"I am not waiting");

			}
			if(resp[0]==(byte)0x80)
			{
				// breakIt becomes 1 once a non-0x80 byte is found; b then holds that byte, and
				// until then the 0x80 already seen.
				int breakIt=0;
				byte b=resp[0];
				// Drain pending bytes and keep the first one that is not 0x80 as the final status
				while(is.available()>0)
				{

					// Each pass pauses 250 ms before reading up to 25 bytes; the loop ends when no
					// bytes are waiting at the check.
					byte []sf= new byte[25];
					SystemClock.sleep(250);
					x=is.read(sf);

					if(help)
						Log.e(logTag2,"<"+x+">Flushing Additional on 80 "+HexString.bufferToHex(sf, 0, x));
					// Once a status is found later chunks are still read, so the input is drained,
					// but they are no longer scanned. Example: a chunk 80 80 and then a chunk 41
					// give b = 'A' and PR_PAPER_OUT.
					if(breakIt!=1)
						for(int j=0;j<x;j++)
						{
							if(sf[j]!=(byte)0x80)
							{
								breakIt=1;
									b=sf[j];
									break;
							}
					       
						}
				}

				if(breakIt==1)
				{
					return checkResponse(b);
				}
				else
				if(breakIt==0)
				{
					if(help)
						Log.d("RDs-Helper-v0.10 Printer","Test print success"+resp[0]+"\n"+HexString.bufferToHex(resp));
					if(help)
					Log.e(logTag2,"Out of API");
					// Only 0x80 bytes arrived, so checkResponse returns PR_SUCCESS.
					return checkResponse(resp[0]);
				}
			}
			else
			{
				
			while(is.available()>0)
			{
				if(help)
					Log.e(logTag2,"Flushing");
				is.read(new byte[200]);
				SystemClock.sleep(500);
			}
			return checkResponse(resp[0]);
				}





		}
		catch(IOException e)
		{
			if(help)
			Log.d(logTag2, "Exception Generated...!");
			e.printStackTrace();
			return PR_FAIL;
		}
		
		return PR_FAIL;
		
	}

	private int printBlocks(byte[][] blocks)
	{
		return sendBlocks(null, null, blocks);
	}

	/**
	 * Writes the packets one at a time and waits for a reply after each. A reply whose first byte
	 * is not 0x80 stops the loop, so later packets are not sent; the result is checkResponse of
	 * the last reply's first byte.
	 */
	private int sendBlocks(OutputStream out, InputStream in, byte[][] packets) {
		readCount = 0;

		// Reused for every reply. After an I/O error its first byte is the last value read, and
		// for an empty packets array it is 0, which maps to PR_FAIL.
		byte[] buff = new byte[10];
		if (in == null || out == null || packets == null) {
			return PR_PARAM_ERROR;
		}
		try {

			for (int i = 0; i < packets.length; i++) {
				// Re-armed for every packet, so each reply gets its own 15 s.
				timedOut = false;
				out.flush();
				startTimer();
				out.write(packets[i]);

				synchronized (in) {
					// poll until a reply is available or the timer fires
					do {
						if (timedOut) {
							errorCode = PR_NO_RESPONSE;
							cancelTimer();
							return PR_NO_RESPONSE;
						}
					} while (in.available() <= 0);
					cancelTimer();
					// The 100 ms pause before the read lets more of the reply arrive; only buff[0]
					// is examined.
					SystemClock.sleep(100);
					in.read(buff);
				}

				// Example: with three packets, a 'B' reply to the second means the third is not
				// written, and the method returns PR_PLATEN_OPEN after the 3 s delay.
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
		return checkResponse(buff[0]);
	}

	/**
	 * Maps one status byte to a PR_ code. The five error letters cause a 3 s wait before
	 * returning; 0x80 and unknown bytes return at once.
	 */
	private int checkResponse(byte code) {
		if (help) {
			Log.d("RETURNCODE", "INSIDE VERIFY" + code);
		}
		if (code == (byte) 0x80) {
			return PR_SUCCESS;
		} else if (code == (byte) 'A') {
			waitDelay();
			return PR_PAPER_OUT;
		} else if (code == (byte) 'B') {
			waitDelay();
			return PR_PLATEN_OPEN;
		} else if (code == (byte) 'H') {
			waitDelay();
			return PR_HIGH_HEADTEMP;
		} else if (code == (byte) 'D') {
			waitDelay();
			return PR_LOW_HEADTEMP;
		} else if (code == (byte) 'P') {
			waitDelay();
			return PR_IMPROPER_VOLTAGE;
		} else {
			return PR_FAIL;
		}

	}

	/**
	 * Blocks the calling thread for 3 s; checkResponse calls it before returning each of the five
	 * error codes.
	 */
	private void waitDelay() {
		if (help) {
			Log.d(logTag + "Printer", "<<<<<<<<< Doing Delay >>>>>>>>>>");
		}
		try {
			SystemClock.sleep(3000);
		} catch (Exception e) {
			return;
		}
		if (help) {
			Log.d(logTag + "Printer", "<<<<<<<<< Done Delay >>>>>>>>>>>>");
		}
	}

	/**
	 * Cuts text into rows of standardLength characters and pads the last row with spaces to that
	 * width; empty text gives one all-space row. Example: 50 characters at width 24 give ceil(50 /
	 * 24) = 3 rows: characters 0 to 23, 24 to 47, and 48 to 49 followed by 22 spaces.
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

		// Floating-point division so ceil counts a partial row; 48 characters at width 24 give
		// exactly 2 rows and no padding.
		double dlen = (double) text.length() / standardLength;
		int num = (int) Math.ceil(dlen);

		ss = new String[num];
		int offset = 0;
		int last = ss.length - 1;

		for (int i = 0; i < last; i++) {
			ss[i] = text.substring(offset, offset + standardLength);

			offset += standardLength;
		}

		// The last row takes whatever is left, from 1 to standardLength characters.
		ss[last] = text.substring(offset);

		// Padding works on the row's bytes in the default charset, so characters that encode to
		// several bytes count as several here; copyCount caps the copy at the row width.
		if (ss[last].length() != standardLength) {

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
	 * Wraps bitmap data in a graphics frame: header, two opcode bytes, a two-byte big-endian
	 * length, the data, and the end marker. Example: 300 data bytes give length bytes 0x01 0x2C
	 * and a 306-byte frame; null data gives a 6-byte frame with length 0.
	 */
	private byte[] packGraphics(byte[] buff) {
		try {
			ByteBuffer pack = new ByteBuffer();
			pack.appendByte(commandHeader);
			pack.appendByte((byte) 0xc6);
			pack.appendByte((byte) 0x9a);
			int len = 0;
			if (buff != null)
				len = buff.length;
			// Only the low 16 bits of the length are written, so lengths above 65535 cannot be
			// represented.
			pack.appendByte((byte) (0xff & (len >> 8))); // length big-endian
			pack.appendByte((byte) (0xff & len));
			if (len > 0)
				pack.appendBytes(buff);
			pack.appendByte(endMarker);
			return pack.getBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Frames text rows: header, printOpcode, the row bytes, end marker, so the frame is three
	 * bytes longer than buff. Returns null if building throws.
	 */
	private byte[] packText(byte[] buff) {
		try {
			ByteBuffer pack = new ByteBuffer();
			pack.appendByte(commandHeader);
			pack.appendByte(printOpcode);
			pack.appendBytes(buff);
			pack.appendByte(endMarker);
			return pack.getBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Queues a pre-formatted row of raw bytes. The font number picks the command byte and the row
	 * width of 24 or 42; longer data returns PR_LIMIT_EXCEEDED, a font family different from the
	 * last queued item returns PR_FONT_ORIENTATION_MISMATCH without queuing, and 0 means queued.
	 */
	public int iPrinterAddData(byte bFont, byte[] bBinaryData) {
		if (bBinaryData == null || bBinaryData.length == 0) {
			return PR_PARAM_ERROR;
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
		// Unknown font numbers end here with PR_PARAM_ERROR; the String overload returns PR_FAIL
		// for the same input.
		default:
			return PR_PARAM_ERROR;
		}

		// The limit follows the width chosen above. Example: 30 bytes with font 1 return
		// PR_LIMIT_EXCEEDED, while with font 3 they are accepted.
		if (rotated) {
			if (bBinaryData.length > 42)
				return PR_LIMIT_EXCEEDED;
		} else {
			if (bBinaryData.length > 24)
				return PR_LIMIT_EXCEEDED;
		}

		PrintItem pi = new PrintItem();
		pi.type = fontCode;

		// Blank templates whose length becomes the payload length, so data shorter than the row is
		// followed by spaces.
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
		// The caller's bytes overwrite the start of the blank row; the limit check above keeps
		// them within it.
		System.arraycopy(bBinaryData, 0, pi.payload, 0, bBinaryData.length);
		pi.enabled = rotated;

		// Marks the item as binary, so the packet builders send payload as a single row instead of
		// splitting text.
		pi.active = false;

		if (help) {
			Log.d(logTag + "Printer", "Added BIN data : \n" + HexString.bufferToHex(bBinaryData));
		}

		/* Check case matching */
		if (!elements.isEmpty()) {
			// Only the most recent item is compared; because every accepted item passed the same
			// test, the whole queue stays in one font family.
			int last = elements.size() - 1;
			if (isRotatedFont(elements.get(last).type) != isRotatedFont(pi.type)) {
				if (help) {
					Log.d(logTag + "Printer", "ORIENTATION MISMATCH");
				}
				return PR_FONT_ORIENTATION_MISMATCH;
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
	 * Queues text for the next job. No length limit applies here: long text and text with newlines
	 * are split into rows of 24 or 42 columns when packets are built. Unknown fonts return
	 * PR_FAIL, a family mismatch returns PR_FONT_ORIENTATION_MISMATCH, and 0 means queued.
	 */
	public int iPrinterAddData(byte bFont, String stTextData) {
		/* check for valid input */
		if (stTextData == null || stTextData.length() == 0) {
			return PR_PARAM_ERROR;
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
			return PR_FAIL;
		}

		PrintItem pi = new PrintItem();
		pi.type = fontCode;
		pi.text = stTextData;
		// Carries the width choice to the builders, which split with 42 columns when true and 24
		// when false.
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
				return PR_FONT_ORIENTATION_MISMATCH;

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
	 * Queues one full row made of a single repeated character, 24 or 42 copies by font. Only
	 * printable ASCII from 33 ('!') to 126 ('~') is accepted, so space and control characters
	 * return PR_PARAM_ERROR.
	 */
	public int iPrinterAddLine(byte bFont, char chSymbol) {
		if (chSymbol < 33 || chSymbol > 126) {
			return PR_PARAM_ERROR;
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
			return PR_PARAM_ERROR;
		}

		String tempData = "";
		int count;
		// Example: '-' with font 1 gives a row of 24 dashes, with font 3 a row of 42.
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
				return PR_FONT_ORIENTATION_MISMATCH;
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
	 * Assembles the PostAuth XML carrying command blocks. After Param entries for the device name
	 * and address, Connection, Module and Count, each block becomes a Param named by its 1-based
	 * position with its Base64 text as value. Example: two blocks give Count 2 and Params named 1
	 * and 2.
	 */
	private String buildPostAuthXml(byte[][] printData, String subModName, String transactionId, String btAddress,
			String dMac) {
		String[] mainDataSS = new String[printData.length];
		String sParams = "";

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < printData.length; i++) {
			// Base64.DEFAULT inserts line breaks; they are removed so each value is one unbroken
			// attribute.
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

		// subModName goes in without escaping; each caller here passes one of the fixed Module
		// constants.
		String inXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
				+ "<PostAuth txn=\"" + escape(transactionId) + "\"  " + "err=\"" + "0" + "\">" + "<CustOpts>" + "<Param "
				+ "name=\"" + escape(btAddress) + "\" " + "value=\"" + escape(dMac) + "\"/>" + "<Param " + "name=\"" + "Connection"
				+ "\" " + "value=\"" + sConnectedStatus + "\"/>" + "<Param " + "name=\"" + "Module" + "\" " + "value=\""
				+ subModName + "\"/>" + "<Param " + "name=\"" + "Count" + "\" " + "value=\"" + printData.length + "\"/>"
				+ sParams + "</CustOpts>" + "</PostAuth>";

		Log.e(logTag + "Printer", "sParams : " + sParams.length());
		Log.e(logTag + "Printer", "Input Len PostAuth: " + inXml.length());
		Log.e(logTag + "Printer", "PostAuth: " + inXml);

		return inXml;
	}

	/**
	 * Builds the text print request from the queued items. A null or empty txn stores
	 * PR_PARAM_ERROR; an empty queue or a failed build returns null with errorCode set by
	 * getPrintBlocks or the builder. The queue is kept; iFlushBuf empties it.
	 */
	public String sStartPrinting(String txn, String btName, String dMac) {

		String posInXml = null;

		if (txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}

		byte[][] print_data = getPrintBlocks();
		if (print_data == null)
			return null;

		posInXml = buildPostAuthXml(print_data, textName, txn, btName, dMac);

		return posInXml;

	}

	/**
	 * The first item's font family chooses the builder: fonts 9 to 16 (the 0xd0 codes) go to
	 * buildPrintPackets with one row per frame, the others to buildPackets with up to four rows
	 * per frame. The add methods keep the queue in one family, so the first item speaks for all.
	 */
	private byte[][] getPrintBlocks() {
		if (elements.isEmpty()) {
			if (help) {
				Log.d(logTag + "Printer", "PR_NO_DATA");
			}
			errorCode = PR_NO_DATA;
			return null;
		} else {
			if (isRotatedFont(elements.get(0).type)) {
				return buildPrintPackets();
			} else {
				return buildPackets();
			}
		}
	}

	private int printPages(int pageCount) {
		return printItems(pageCount);
	}

	/**
	 * True when the command byte masked with 0xd0 equals 0xd0. Example: 0xd3 & 0xd0 = 0xd0, true;
	 * 0x93 & 0xd0 = 0x90, false. Of the codes the add methods store, exactly 0xd0 to 0xd7 give
	 * true.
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
	 * Runs the chosen builder copies times and stops at the first nonzero status. With a non-empty
	 * queue and copies of 0 or less, 0 comes back without building. Both builders return 0 after
	 * building, or PR_NO_DATA for an empty queue.
	 */
	private int printItems(int copies) {
		int status = 0;

		if (elements.isEmpty()) {
			return PR_NO_DATA;
		}

		for (int i = 0; i < copies; i++) {
			if (isRotatedFont(elements.get(0).type)) {
				status = runPrintLoop();
			} else {
				status = printAllPackets();
			}

			if (status != 0) {
				break;
			}
		}

		return status;
	}

	byte[] data;
	
	byte[] cmdData;
	
	/*
	 * Creates command packets by traversing through the element array, 
	 * and splits them in multiple packets.
	 * */
	private byte[][] buildPrintPackets()
	{
		// Builds the frames for the 0xd0 font family: each text line is split into rows, lines and
		// rows are taken last to first, and every row gets its own frame. Returns null with
		// PR_NO_DATA for an empty queue or an exception while building.
		if (help) Log.e(logTag+"Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
	
    	int total = elements.size();
		if(elements.isEmpty()) {
    		if (help) Log.d(logTag+"Printer", "PR_NO_DATA");
    		errorCode = PR_NO_DATA;
        	return null;
		}
		
    	if (help) Log.d(logTag+"Printer", ">>Total Elements: "+total);
    	
		try {
		 	/* Accumulate packets  */
			ArrayList<byte[]> bodyPackets = new ArrayList<byte[]>();
			
			// Each item adds one or more rows to bodyPackets, each row being the font byte
			// followed by the row's characters.
			for(int i = 0; i < elements.size(); i++)
			{
				/*
				 * Get n'th print item
				 * */
				if (help) Log.d(logTag+"Printer", ">>> ");
		    	PrintItem e = elements.get(i);
				byte fontByte = e.type;
				
				if(e.active)
				{
					/*
					 *  Check if the content has new-lines?
					 *  string arr will contain the line splits
					 * */
					String str = e.text;
					// A limit of -1 keeps trailing empty strings, so "AB\n" gives "AB" and "", and
					// the empty line still prints as an all-space row.
					String[] array = str.split("\n", -1);
					
					// Width comes from the font choice: 42 columns when true, 24 otherwise.
					boolean wideRows = e.enabled;
					// With the add methods refusing mixed families and this builder chosen for the
					// 0xd0 family, the items that reach here share that family.
					boolean reversed = isRotatedFont(e.type);
					if (help) Log.d(logTag+"Printer", "     >>> Current Font <"+HexString.bufferToHex(new byte[]{fontByte})+">, Orientation rev: "+reversed);

					/*
					 * Lines and their chunks are fed in stored order, unless the font
					 * prints in reversed orientation.
					 * */
					if(!reversed)
					{
						for (String body_elements : array) {
							String [] words ;
							
							if(wideRows) 
								words = splitText (body_elements, 42);
							else
								words = splitText (body_elements, 24);
							
							for(String w: words)
							{
								/*  Append a text tag and then text. */
								byte [] txtCmd = prependByte(fontByte, w.getBytes());
								if (help) Log.d(logTag+"Printer", ">>> >> > "+w);
								bodyPackets.add(txtCmd);
								if (help) Log.d(logTag+"Printer", ">>> "+HexString.bufferToHex(txtCmd));
							}
						}
					}
					/*
					 * In case of rotated font..iterate in reverse order.
					 * */
					else
					{
						// Lines run last to first and, within a line, chunks run last to first.
						// Example: "AB\nCD" gives the row for CD before AB; a 30-character line at
						// width 24 gives the padded 6-character chunk before the 24-character one.
						for(int m=array.length-1; m>=0; m--)
						{
							String body_elements = array[m];
							
							String [] words ;
							
							if(wideRows) 
								words = splitText (body_elements, 42);
							else
								words = splitText (body_elements, 24);
							
							for(int w=words.length-1; w>=0; w--)
							{
								String word = words[w];
								/*  Append a text tag and then text. */
								byte [] txtCmd = prependByte(fontByte, word.getBytes());
								if (help) Log.d(logTag+"Printer", "<<< << < "+word);
								bodyPackets.add(txtCmd);
								if (help) Log.d(logTag+"Printer", "<<< "+HexString.bufferToHex(txtCmd));
							}
						}	
					}
				}
				else // binary payload, added as it is
				{
					// Binary rows are neither split nor reordered; the payload already has full
					// row width.
					bodyPackets.add(prependByte(fontByte, e.payload));
					if (help) Log.d(logTag+"Printer", ">>> >> > CONTINUING DUE TO BINARY DATA ");
				}
				
			}
			
			if (help) Log.d(logTag+"Printer", "");
			if (help) Log.d(logTag+"Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if (help) Log.d(logTag+"Printer", "");
			
			// Copies the rows into an array so they can be indexed while grouping.
			byte [][] bodyCmdByteArr = new byte[bodyPackets.size()][];
			for(int i = 0; i < bodyPackets.size(); i++) {
				bodyCmdByteArr[i] = bodyPackets.get(i);
				if (help) Log.d(logTag+"Printer", "===>>> <"+i+">: "+new String(bodyCmdByteArr[i], 1, bodyCmdByteArr[i].length-1));
			}
				
			if (help) Log.e(logTag+"Printer", "--------------------------------------------------------------------");
		
			/* Sum up the length of all packets */
			int totalLength = 0;
			for(int i = 0; i < bodyCmdByteArr.length; i++) {
				if (help) Log.d(logTag+"Printer", "===>>> <"+i+">: "+new String(bodyCmdByteArr[i], 1, bodyCmdByteArr[i].length-1));
		    	if (help) Log.d(logTag+"Printer", ":::>>> Len: "+bodyCmdByteArr[i].length+" "+HexString.bufferToHex(bodyCmdByteArr[i])+", "+(i+1));
		    	totalLength+= bodyCmdByteArr[i].length;
			}
    		if (help) Log.d(logTag+"Printer", "Total Len: "+totalLength);
			if (help) Log.d(logTag+"Printer", "");
			if (help) Log.d(logTag+"Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if (help) Log.d(logTag+"Printer", "");
			
			// a single element becomes one packet,
			// otherwise every group of perPacket elements becomes its own packet
			int perPacket = 1;
			// With perPacket at 1, a queue that yields a single row gives one frame.
			if(bodyCmdByteArr.length <= perPacket)
			{
				ByteBuffer fused = new ByteBuffer();
				for(byte[] bb : bodyCmdByteArr) {
					fused.appendBytes(bb);
				}

				byte [] newArr = packText(fused.getBuffer());
				if (help) Log.d(logTag+"Printer", ">>>>>>>>>> "+HexString.bufferToHex(newArr));
				
				byte[][] myComposedItems = new byte[1][];
				myComposedItems[0] = newArr;
				
				return myComposedItems;
			}
			else
			{
	    		if (help) Log.d(logTag+"Printer", ":::>>> Multiple Packets: "+bodyCmdByteArr.length+" Total Length: "+totalLength);
	    	
				// With perPacket 1, q equals the row count and r is 0, so lim is one frame per
				// row.
				int q = bodyCmdByteArr.length/perPacket;
				int r = bodyCmdByteArr.length%perPacket;
				int lim = q;
				if(r > 0) {
					lim++;
				}
				
	    		if (help) Log.d(logTag+"Printer", ":::>>> q:"+(q)+", r:"+(r)+", lim:"+(lim));
				
				byte [][] myComposedItems = new byte[lim][];
			
				int totalNow = 0;
			
				int j = 0;
				ByteBuffer fused2 ;
				
				fused2 = new ByteBuffer();
				
				// Row 0 is loaded before the loop, which skips index 0; each later index first
				// closes the group held so far, and the last index also closes its own group.
				// Example with three rows: frames [r0], [r1], [r2], and j ends at 3, equal to lim.
				fused2.appendBytes(bodyCmdByteArr[0]);
				String message = "", line="";
				for(int i=0; i < bodyCmdByteArr.length; i++) {
					if(i==0)continue;
					message = message.concat(
      			String.format(" i:%3d", i));
				
					if(i%perPacket==0){
						myComposedItems[j] = fused2.getBuffer();
	     				message = message.concat(String.format(" >r:%2d Len: %d\n", r, myComposedItems[j].length));
	     				line = line+"<"+(new String(myComposedItems[j]))+">";
	     				totalNow+=myComposedItems[j].length;
	     				// The raw group length is added to totalNow before packText adds header,
	     				// opcode and end marker.
	     				myComposedItems[j] = packText(myComposedItems[j]);
	       			if (help) Log.d(logTag+"Printer", ">> "+message+", cmdLen: "+myComposedItems[j].length);
	       			if (help) Log.i(logTag+"Printer", ">> "+line);
	       			// reset fused and line for newer use..
	       			message = "";
	       			line = "";
	       			fused2 = new ByteBuffer();
	       			j++;
	       		} // end if		  
	       		fused2.appendBytes(bodyCmdByteArr[i]);
	       		if(i == (bodyCmdByteArr.length-1)) {
	       			myComposedItems[j] = fused2.getBuffer();
	       			message = message.concat(
	       					String.format(" >r:%2d Len: %d\n", r, myComposedItems[j].length));
	       			line = line+"<"+(new String(myComposedItems[j]))+">";
	       			totalNow+=myComposedItems[j].length;
      				myComposedItems[j] = packText(myComposedItems[j]);
      				if (help) Log.d(logTag+"Printer", ">> "+message+", cmdLen: "+myComposedItems[j].length);
      				if (help) Log.i(logTag+"Printer", ">> "+line);
      				// reset fused and line for newer use..
      				message = "";
      				line = "";
      				fused2 = new ByteBuffer();
      				j++;
      			} // end if i=last-1
       	} // end for
       
			// The j == lim check only logs; the array is returned either way.
			if(j == lim) {
	       		if (help) Log.d(logTag+"Printer", ":::>>> Total Now: "+totalNow);        		
				if (help) Log.d(logTag+"Printer", ":::>>> Everthing looks ok....! "+j);
			}
			else {
				if (help) Log.d(logTag+"Printer", ":::>>> Everthing NOT ok....! "+j);
			}
			return myComposedItems;
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached only when building throws; the result is null with PR_NO_DATA stored.
		errorCode = PR_NO_DATA;
    	return null;
	}
	
	/*
	 * Just create the packets but  return error code
	 * */
	private int runPrintLoop()
	{
		// Follows buildPrintPackets step for step but keeps none of the frames; it returns
		// PR_NO_DATA for an empty queue and 0 on every other path, including an exception while
		// building.
		if (help) Log.e(logTag+"Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");

    	int total = elements.size();
		if(elements.isEmpty()) 
			return PR_NO_DATA;
		
    	if (help) Log.d(logTag+"Printer", ">>Total Elements: "+total);
    	
		try {
		 	/* Accumulate packets  */
			ArrayList<byte[]> bodyPackets = new ArrayList<byte[]>();
			
			for(int i = 0; i < elements.size(); i++)
			{
				/*
				 * Get n'th print item
				 * */
				if (help) Log.d(logTag+"Printer", ">>> ");
		    	PrintItem e = elements.get(i);
				byte fontByte = e.type;
				
				if(e.active)
				{
					/*
					 *  Check if the content has new-lines?
					 *  string arr will contain the line splits
					 * */
					String [] array = e.text.split("\n", -1);

					// The split width follows the item's font choice, 42 or 24 columns.
					boolean wideRows = e.enabled;
					boolean reversed = isRotatedFont(e.type);
					if (help) Log.d(logTag+"Printer", "     >>> Current Font <"+HexString.bufferToHex(new byte[]{fontByte})+">, Orientation rev: "+reversed);

					/*
					 * Lines and their chunks are fed in stored order, unless the font
					 * prints in reversed orientation.
					 * */
					if(!reversed)
					{
						for (String body_elements : array) {
							String [] words ;
							
							if(wideRows) 
								words = splitText (body_elements, 42);
							else
								words = splitText (body_elements, 24);
							
							for(String w: words)
							{
								/*  Append a text tag and then text. */
								byte [] txtCmd = prependByte(fontByte, w.getBytes());
								if (help) Log.d(logTag+"Printer", ">>> >> > "+w);
								bodyPackets.add(txtCmd);
								if (help) Log.d(logTag+"Printer", ">>> "+HexString.bufferToHex(txtCmd));
							}
						}
					}
					/*
					 * In case of rotated font..iterate in reverse order.
					 * */
					else
					{
						// Same last-to-first order as buildPrintPackets, so rows come out in the
						// same sequence.
						for(int m=array.length-1; m>=0; m--)
						{
							String body_elements = array[m];
							
							String [] words ;
							
							if(wideRows) 
								words = splitText (body_elements, 42);
							else
								words = splitText (body_elements, 24);
							
							for(int w=words.length-1; w>=0; w--)
							{
								String word = words[w];
								/*  Append a text tag and then text. */
								byte [] txtCmd = prependByte(fontByte, word.getBytes());
								if (help) Log.d(logTag+"Printer", "<<< << < "+word);
								bodyPackets.add(txtCmd);
								if (help) Log.d(logTag+"Printer", "<<< "+HexString.bufferToHex(txtCmd));
							}
						}	
					}
				}
				else
				{
					bodyPackets.add(prependByte(fontByte, e.payload));
					if (help) Log.d(logTag+"Printer", ">>> >> > CONTINUING DUE TO BINARY DATA ");
				}
				
			}
			
			if (help) Log.d(logTag+"Printer", "");
			if (help) Log.d(logTag+"Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if (help) Log.d(logTag+"Printer", "");
			
			byte [][] bodyCmdByteArr = new byte[bodyPackets.size()][];
			for(int i = 0; i < bodyPackets.size(); i++) {
				bodyCmdByteArr[i] = bodyPackets.get(i);
				if (help) Log.d(logTag+"Printer", "===>>> <"+i+">: "+new String(bodyCmdByteArr[i], 1, bodyCmdByteArr[i].length-1));
			}
				
			if (help) Log.e(logTag+"Printer", "--------------------------------------------------------------------");
		
			/* Sum up the length of all packets */
			int totalLength = 0;
			for(int i = 0; i < bodyCmdByteArr.length; i++) {
				if (help) Log.d(logTag+"Printer", "===>>> <"+i+">: "+new String(bodyCmdByteArr[i], 1, bodyCmdByteArr[i].length-1));
		    	if (help) Log.d(logTag+"Printer", ":::>>> Len: "+bodyCmdByteArr[i].length+" "+HexString.bufferToHex(bodyCmdByteArr[i])+", "+(i+1));
		    	totalLength+= bodyCmdByteArr[i].length;
			}
    		if (help) Log.d(logTag+"Printer", "Total Len: "+totalLength);
			if (help) Log.d(logTag+"Printer", "");
			if (help) Log.d(logTag+"Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if (help) Log.d(logTag+"Printer", "");
			
			// a single element becomes one packet,
			// otherwise every group of perPacket elements becomes its own packet
			int perPacket = 1;
			if(bodyCmdByteArr.length <= perPacket)
			{
				ByteBuffer fused = new ByteBuffer();
				for(byte[] bb : bodyCmdByteArr) {
					fused.appendBytes(bb);
				}

				// newArr is built here only for the debug log.
				byte [] newArr = packText(fused.getBuffer());
				if (help) Log.d(logTag+"Printer", ">>>>>>>>>> "+HexString.bufferToHex(newArr));

				return 0;
			}
			else
			{
	    		if (help) Log.d(logTag+"Printer", ":::>>> Multiple Packets: "+bodyCmdByteArr.length+" Total Length: "+totalLength);
	    	
				int q = bodyCmdByteArr.length/perPacket;
				int r = bodyCmdByteArr.length%perPacket;
				int lim = q;
				if(r > 0) {
					lim++;
				}
				
	    		if (help) Log.d(logTag+"Printer", ":::>>> q:"+(q)+", r:"+(r)+", lim:"+(lim));
				
				byte [][] myComposedItems = new byte[lim][];
			
				int totalNow = 0;
			
				int j = 0;
				ByteBuffer fused2 ;
				
				fused2 = new ByteBuffer();
				
				// Same grouping as in buildPrintPackets: row 0 preloaded, and each later index
				// closes the previous group.
				fused2.appendBytes(bodyCmdByteArr[0]);
				String message = "", line="";
				for(int i=0; i < bodyCmdByteArr.length; i++) {
					if(i==0)continue;
					message = message.concat(
      			String.format(" i:%3d", i));
				
					if(i%perPacket==0){
						myComposedItems[j] = fused2.getBuffer();
	     				message = message.concat(String.format(" >r:%2d Len: %d\n", r, myComposedItems[j].length));
	     				line = line+"<"+(new String(myComposedItems[j]))+">";
	     				totalNow+=myComposedItems[j].length;
	     				myComposedItems[j] = packText(myComposedItems[j]);
	       			if (help) Log.d(logTag+"Printer", ">> "+message+", cmdLen: "+myComposedItems[j].length);
	       			if (help) Log.i(logTag+"Printer", ">> "+line);
	       			// reset fused and line for newer use..
	       			message = "";
	       			line = "";
	       			fused2 = new ByteBuffer();
	       			j++;
	       		} // end if		  
	       		fused2.appendBytes(bodyCmdByteArr[i]);
	       		if(i == (bodyCmdByteArr.length-1)) {
	       			myComposedItems[j] = fused2.getBuffer();
	       			message = message.concat(
	       					String.format(" >r:%2d Len: %d\n", r, myComposedItems[j].length));
	       			line = line+"<"+(new String(myComposedItems[j]))+">";
	       			totalNow+=myComposedItems[j].length;
      				myComposedItems[j] = packText(myComposedItems[j]);
      				if (help) Log.d(logTag+"Printer", ">> "+message+", cmdLen: "+myComposedItems[j].length);
      				if (help) Log.i(logTag+"Printer", ">> "+line);
      				// reset fused and line for newer use..
      				message = "";
      				line = "";
      				fused2 = new ByteBuffer();
      				j++;
      			} // end if i=last-1
       	} // end for
       
			if(j == lim) {
	       		if (help) Log.d(logTag+"Printer", ":::>>> Total Now: "+totalNow);        		
				if (help) Log.d(logTag+"Printer", ":::>>> Everthing looks ok....! "+j);
			}
			else {
				if (help) Log.d(logTag+"Printer", ":::>>> Everthing NOT ok....! "+j);
			}
			return 0;
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
    	return 0;
	}

  byte[] auxBuffer;

  /**
   * Follows buildPackets row by row and groups four rows to a frame, but keeps none of the frames;
   * returns PR_NO_DATA for an empty queue and 0 otherwise, including when building throws.
   */
  private int printAllPackets() {

    if (help) {
      Log.e(logTag + "Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    }

    byte[] packete = null;
    int i = 0, j = 0, p = 0, s = 0;

    int ks = elements.size();

    if (elements.isEmpty()) {
      return PR_NO_DATA;
    }

    if (help) {
      Log.d(logTag + "Printer", ">>Total Elements: " + ks);
    }

    try {
      ArrayList<byte[]> alistbx = new ArrayList<byte[]>();

      for (i = 0; i < elements.size(); i++) {
        if (help) {
          Log.d(logTag + "Printer", ">>> ");
        }
        PrintItem pitem = elements.get(i);
        byte ft = pitem.type;
        String ftData = pitem.text;

        if (pitem.active) {
          // Trailing empty lines are kept, as in the other builders.
          String ftTokens[] = ftData.split("\n", -1);

          boolean wideRows = pitem.enabled;
          boolean reversed = isRotatedFont(pitem.type);
          if (help) {
            Log.d(logTag + "Printer", "     >>> Current Font <" + HexString.bufferToHex(new byte[]{ft}) + ">, Orientation rev: " + reversed);
          }
          if (!reversed) {
            for (p = 0; p < ftTokens.length; p++) {
              String[] strSpl;

              // Width 24 unless the item's font was one of the 42-column ones.
              if (!wideRows) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }
              for (s = 0; s < strSpl.length; s++) {
                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", ">>> >> > " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", ">>> " + HexString.bufferToHex(packete));
                }

              }

            }
          } else {
            // rotated fonts are emitted bottom-up
            for (p = ftTokens.length - 1; p >= 0; p--) {
              String[] strSpl;

              if (!wideRows) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }

              // Chunks of a line are taken last to first for the 0xd0 family.
              for (s = strSpl.length - 1; s >= 0; s--) {

                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", "<<< << < " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", "<<< " + HexString.bufferToHex(packete));
                }

              }
            }
          }
        } else {
          // A binary item becomes one row: its font byte followed by the padded payload.
          packete = prependByte(ft, pitem.payload);
          alistbx.add(packete);
          if (help) {
            Log.d(logTag + "Printer", ">>> >> > CONTINUING DUE TO BINARY DATA ");
          }
        }
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }

      byte[][] alistb = new byte[alistbx.size()][];
      for (i = 0; i < alistbx.size(); i++) {
        alistb[i] = alistbx.get(i);
        if (help) {
          Log.d(logTag + "Printer", "===>>> <" + i + ">: " + new String(alistb[i], 1, alistb[i].length - 1));
        }

      }

      if (help) {
        Log.e(logTag + "Printer", "--------------------------------------------------------------------");
      }
      int totalLen = 0;
      for (j = 0; j < alistb.length; j++) {
        if (help) {
          Log.d(logTag + "Printer", "===>>> <" + j + ">: " + new String(alistb[j], 1, alistb[j].length - 1));
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Len: " + alistb[j].length + " " + HexString.bufferToHex(alistb[j]) + ", " + (j + 1));
        }
        totalLen += alistb[j].length;

      }

      if (help) {
        Log.d(logTag + "Printer", "Total Len: " + totalLen);
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }
      // Up to four rows share one frame.
      int maxStQ = 4;

      if (alistb.length <= maxStQ) {
        ByteBuffer bxb2 = new ByteBuffer();
        for (byte[] xxb : alistb) {
          bxb2.appendBytes(xxb);
        }
        byte[] joined = bxb2.getBuffer();
        byte[] packed = packText(joined);
        if (help) {
          Log.d(logTag + "Printer", ">>>>>>>>>> " + HexString.bufferToHex(packed));
        }

        return 0;
      }

      if (help) {
        Log.d(logTag + "Printer", ":::>>> Multiple Packets: " + alistb.length + " Total Length: " + totalLen);
      }
      // Example: 9 rows give q 2, r 1 and three groups of 4, 4 and 1 rows.
      int q = alistb.length / maxStQ;
      int r = alistb.length % maxStQ;

      int packetCount = q;
      if (r > 0) {
        packetCount += 1;
      }
      if (help) {
        Log.d(logTag + "Printer", ":::>>> q:" + q + ", r:" + r + ", lim:" + packetCount);
      }

      // lines are grouped into packets of at most maxStQ entries
      byte[][] bx = new byte[packetCount][];
      int k = 0;
      int s3 = 0;

      ByteBuffer bxb = new ByteBuffer();
      bxb.appendBytes(alistb[0]);
      int totalLenz = 0;
      String stringlog = "";
      String stringlog2 = "";
      for (k = 0; k < alistb.length; k++) {

        if (k == 0) {
          continue;
        }
        stringlog += String.format(" i:%3d", k);
        // Every index divisible by four closes the group before its row is added, so groups hold
        // rows 0 to 3, 4 to 7, and so on.
        if (((k % maxStQ) == 0)) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);
          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }

          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

        bxb.appendBytes(alistb[k]);

        if (k == alistb.length - 1) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);

          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }
          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

      }
      if (s3 == packetCount) {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Total Now: " + totalLenz);
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing looks ok....! " + s3);
        }
      } else {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing NOT ok....! " + s3);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return 0;
  }

  /**
   * Builds the text frames for fonts 1 to 8: rows come out in queue order (or reversed for the
   * 0xd0 family) and are grouped four to a frame with packText. Returns null with PR_NO_DATA for
   * an empty queue or a failure while building; not to be confused with buildPackets(int[]) for
   * images.
   */
  private byte[][] buildPackets() {

    byte[] packete = null;

    if (help) {
      Log.e(logTag + "Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    }

    int i = 0, j = 0, p = 0, s = 0;

    int ks = elements.size();

    if (elements.isEmpty()) {
      if (help) {
        Log.d(logTag + "Printer", "PR_NO_DATA");
      }
      errorCode = PR_NO_DATA;
      return null;
    }

    if (help) {
      Log.d(logTag + "Printer", ">>Total Elements: " + ks);
    }

    try {
      ArrayList<byte[]> alistbx = new ArrayList<byte[]>();

      for (i = 0; i < elements.size(); i++) {
        if (help) {
          Log.d(logTag + "Printer", ">>> ");
        }
        PrintItem pitem = elements.get(i);
        byte ft = pitem.type;
        String ftData = pitem.text;

        if (pitem.active) {
          // Splitting keeps empty lines, so "A\n\nB" gives three rows, the middle one all spaces.
          String ftTokens[] = ftData.split("\n", -1);

          boolean wideRows = pitem.enabled;
          boolean reversed = isRotatedFont(pitem.type);
          if (help) {
            Log.d(logTag + "Printer", "     >>> Current Font <" + HexString.bufferToHex(new byte[]{ft}) + ">, Orientation rev: " + reversed);
          }
          // For fonts 1 to 8 this branch runs and rows keep queue order.
          if (!reversed) {
            for (p = 0; p < ftTokens.length; p++) {
              String[] strSpl;

              if (!wideRows) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }
              for (s = 0; s < strSpl.length; s++) {
                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", ">>> >> > " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", ">>> " + HexString.bufferToHex(packete));
                }

              }

            }
          } else {
            // rotated fonts are emitted bottom-up
            for (p = ftTokens.length - 1; p >= 0; p--) {
              String[] strSpl;

              if (!wideRows) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }

              for (s = strSpl.length - 1; s >= 0; s--) {

                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", "<<< << < " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", "<<< " + HexString.bufferToHex(packete));
                }

              }
            }
          }
        } else {
          // A binary item contributes exactly one row: its font byte and padded payload.
          packete = prependByte(ft, pitem.payload);
          alistbx.add(packete);
          if (help) {
            Log.d(logTag + "Printer", ">>> >> > CONTINUING DUE TO BINARY DATA ");
          }
        }
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }

      byte[][] alistb = new byte[alistbx.size()][];
      for (i = 0; i < alistbx.size(); i++) {
        alistb[i] = alistbx.get(i);
        if (help) {
          Log.d(logTag + "Printer", "===>>> <" + i + ">: " + new String(alistb[i], 1, alistb[i].length - 1));
        }

      }

      if (help) {
        Log.e(logTag + "Printer", "--------------------------------------------------------------------");
      }
      // totalLen is used only in logging.
      int totalLen = 0;
      for (j = 0; j < alistb.length; j++) {
        if (help) {
          Log.d(logTag + "Printer", "===>>> <" + j + ">: " + new String(alistb[j], 1, alistb[j].length - 1));
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Len: " + alistb[j].length + " " + HexString.bufferToHex(alistb[j]) + ", " + (j + 1));
        }
        totalLen += alistb[j].length;

      }

      if (help) {
        Log.d(logTag + "Printer", "Total Len: " + totalLen);
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }
      // Up to four rows go into one frame; a queue yielding four rows or fewer gives a single
      // frame.
      int maxStQ = 4;

      if (alistb.length <= maxStQ) {
        ByteBuffer bxb2 = new ByteBuffer();
        for (byte[] xxb : alistb) {
          bxb2.appendBytes(xxb);
        }
        byte[] joined = bxb2.getBuffer();
        byte[] packed = packText(joined);
        if (help) {
          Log.d(logTag + "Printer", ">>>>>>>>>> " + HexString.bufferToHex(packed));
        }

        // Example: three 24-column rows give one frame of 2 + 3 x 25 + 1 = 78 bytes.
        return new byte[][]{packed};
      }

      if (help) {
        Log.d(logTag + "Printer", ":::>>> Multiple Packets: " + alistb.length + " Total Length: " + totalLen);
      }
      int q = alistb.length / maxStQ;
      int r = alistb.length % maxStQ;

      // packetCount is the ceiling of alistb.length / maxStQ. For example, 10 entries give q=2,
      // r=2 and packetCount=3.
      int packetCount = q;
      if (r > 0) {
        packetCount += 1;
      }
      if (help) {
        Log.d(logTag + "Printer", ":::>>> q:" + q + ", r:" + r + ", lim:" + packetCount);
      }

      // lines are grouped into packets of at most maxStQ entries
      byte[][] bx = new byte[packetCount][];
      int k = 0;
      int s3 = 0;

      ByteBuffer bxb = new ByteBuffer();
      // Row 0 is loaded before the loop, which skips index 0.
      bxb.appendBytes(alistb[0]);
      int totalLenz = 0;
      String stringlog = "";
      String stringlog2 = "";
      for (k = 0; k < alistb.length; k++) {

        if (k == 0) {
          continue;
        }
        stringlog += String.format(" i:%3d", k);
        // Example with 10 rows: indices 4 and 8 close the groups of rows 0 to 3 and 4 to 7, and
        // index 9, the last, closes rows 8 and 9, giving three frames.
        if (((k % maxStQ) == 0)) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);
          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }

          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

        bxb.appendBytes(alistb[k]);

        // The last row always closes the group it joined, so a trailing short group is kept.
        if (k == alistb.length - 1) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);

          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }
          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

      }
      if (s3 == packetCount) {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Total Now: " + totalLenz);
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing looks ok....! " + s3);
        }
        return bx;
      } else {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing NOT ok....! " + s3);
        }
        return bx;
      }

    } catch (Exception e) {
      e.printStackTrace();
      // Exceptions while building end in null with PR_NO_DATA.
      errorCode = PR_NO_DATA;
      return null;
    }
  }

  /**
   * Empties the shared static queue, so items added through any instance are gone; always returns
   * 0.
   */
  public int iFlushBuf() {
    elements.removeAllElements();
    if (help) {
      Log.d(logTag + "Printer", "REMOVE ALL ELEMENTS CLEAR ");
    }
    return 0;
  }

  private int runDiagnostics() {
    return diagnose(null, null);
  }

  /**
   * Builds a DIAGNOSTICS request; a null or empty txn stores PR_PARAM_ERROR, and no device I/O
   * happens here.
   */
  public String sPrinterDiagnostics(String txn, String btName, String dMac) {
    if (txn == null || txn.length() == 0) {
      errorCode = PR_PARAM_ERROR;
      return null;
    }

    return getXml(txn, btName,
        dMac, DIAGNOSTICS_MODE);

  }

	byte[] packetBuffer;
	byte[] dataBuffer;

	/**
	 * Reset to false by diagnose, getBarcodeCommands and printBarcode before their work; diagnose
	 * and printBarcode poll it while waiting for a reply.
	 */
	private static volatile boolean cancelled = false;
	
	/**
	 * Sends the three-byte diagnose command and returns checkResponse of the first reply byte.
	 * Null streams return PR_FAIL without any I/O.
	 */
	private int diagnose(OutputStream outputStream, InputStream inputStream) {
		int value = PR_FAIL;
		byte[] day = new byte[10];
		byte[] cmd = {commandHeader, (byte) 0xc0, endMarker};  // Diagnose command
		if(inputStream == null || outputStream == null) {
			 value = PR_FAIL;
		}else {
			cancelled = false;
		    try {
		    	outputStream.flush();
		    	outputStream.write(cmd);
		    	if(help)
		    		Log.d(logTag + "Printer" , "Printer Diagnose Command : " +HexString.bufferToHex(cmd));
		    	startTimer();
		    	SystemClock.sleep(500);
	    		synchronized (inputStream) {
	    			// Spins with no pause until input is available or cancelled is set.
	    			while(true){
	    				if(cancelled) {
	    					errorCode = PR_FAIL;
	    					value = PR_NO_RESPONSE;
	    					cancelTimer();
	    					return value;
	    				}
	    				else if(inputStream.available() > 0) {
	    					cancelTimer();
	    					// Reads up to ten bytes; only day[0] decides the result.
	    					inputStream.read(day);
	    					break;
	    				}
	    			}
	    		}
		    	// A further second passes before the result is computed.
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
		    // Also runs after an IOException; day[0] is then 0 unless a byte was read, giving
		    // PR_FAIL.
		    value = checkResponse(day[0]);
		 }
		 return value;
	}
	
	private int doPaperFeed()
	{
		return paperFeed(null, null);
	}
	/**
	 * Builds a PAPERFEED request; a null or empty txn stores PR_PARAM_ERROR, and no device I/O
	 * happens here.
	 */
	public String sPaperFeed(String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		return getXml(txn, btName, dMac, PAPERFEED_MODE);
	}

	/**
	 * Sends the paper feed command and reads one status byte without a timer, so the read blocks
	 * until the stream delivers a byte or ends. End of stream leaves day[0] at 0 and returns
	 * PR_FAIL.
	 */
	private int paperFeed(OutputStream outputStream, InputStream inputStream) {
		int value = PR_FAIL;
		byte day[] = new byte[1];
		byte buffer[] = {commandHeader, (byte) 0xc2, endMarker};	// Paper feed command
		
		if(inputStream == null || outputStream == null)
			 return value;
	    try
	    {
	    	outputStream.flush();
	    	outputStream.write(buffer);
			SystemClock.sleep(500);
			synchronized (inputStream) {
				 inputStream.read(day);
			}
			// 1.8 s pause after the reply before the result is computed.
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
	    value = checkResponse(day[0]);
		return value;
	}

	/**
	 * Dithered image request from a caller's stream: readHeader parses it, convertDithered
	 * converts it and packs it into image packets, and the packets are wrapped with Module
	 * GREYSCALE_PRINT. A rejected header returns null with PR_BMP_FILE_NOT_FOUND; a conversion
	 * failure also returns null.
	 */
	public String sGreyscalePrint(InputStream instBmpFileDataInputStream, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		byte[][] printLines = loadImageBuffers(null, null, instBmpFileDataInputStream, true);
		if(printLines == null)
			return null;
		else
			return buildPostAuthXml(printLines, GREYSCALE_PRINT_MODE, txn, btName, dMac);
	}

	/**
	 * Returns PR_BMP_FILE_NOT_FOUND when the stream reports fewer than 60 bytes available or
	 * available() throws, otherwise the result of the dithered conversion.
	 */
	private int convertGreyscaleStream(InputStream instBmpFileDataInputStream)
	{
		try {
			if(help)
			    Log.d(logTag + "Printer" ,"Extracting the resourse");
			if (instBmpFileDataInputStream.available() < 60) {
				return PR_BMP_FILE_NOT_FOUND;
			}  
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help) 
				Log.d(logTag + "Printer","Resource not found");
			return PR_BMP_FILE_NOT_FOUND;
		}
		// readHeader reads only from the stream, so this File is never opened.
		File fBmpFile = new File("");
		if(help)
			Log.e(logTag+ "Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		return convertAndPrint(null, fBmpFile, instBmpFileDataInputStream, true);
	}
	
	/**
	 * Same as the stream overload, reading the image from an app raw resource.
	 */
	public String sGreyscalePrint(Context contextOfApp,  int iResId, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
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
			// openRawResource throws Resources.NotFoundException for an unknown id, and a null
			// context throws as well; both are caught below as PR_BMP_FILE_NOT_FOUND.
			instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help) 
				Log.d(logTag + "Printer","Resource not found");
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		return loadImageBuffers(null, null, instBmpFileDataInputStream, true);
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
			return PR_BMP_FILE_NOT_FOUND;
		}
		return convertAndPrint(null, null, instBmpFileDataInputStream, true);
	}
	
	/**
	 * Same as the stream overload, reading the image from a file; a missing or unreadable file
	 * gives PR_BMP_FILE_NOT_FOUND.
	 */
	public String sGreyscalePrint(File fBmpFile, String txn, String btName, String dMac) {
		if(txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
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
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		return loadImageBuffers(null, null, instBmpFileDataInputStream, true);
	}
	private int convertFileGreyscale(File fBmpFile)
	{
		FileInputStream instBmpFileDataInputStream  = null;
		try {
			instBmpFileDataInputStream  = new FileInputStream(fBmpFile);
		} catch(Exception exception) {
			exception.printStackTrace();
			return PR_BMP_FILE_NOT_FOUND;
		}
		return convertAndPrint(null, null, instBmpFileDataInputStream, true);
	}
	
	/**
	 * Same as the file overload with the path as a string; a null or empty path stores
	 * PR_PARAM_ERROR.
	 */
	public String sGreyscalePrint(String stFileName, String txn, String btName, String dMac) {
		if(txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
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
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		else
		{
			try {
				File fInputFile = new File(stFileName);
				instBmpFileDataInputStream = new FileInputStream(fInputFile);
			} catch(Exception exception) {
				exception.printStackTrace();
				errorCode = PR_BMP_FILE_NOT_FOUND;
				return null;
			}
		}
		return loadImageBuffers(null, null, instBmpFileDataInputStream, true);
	}
	private int convertPathGreyscale(String stFileName)
	{
		InputStream instBmpFileDataInputStream = null;
		if (stFileName == null || stFileName.length() == 0)
		{
			return PR_PARAM_ERROR;
		}
		else
		{
			try {
				File fInputFile = new File(stFileName);
				instBmpFileDataInputStream = new FileInputStream(fInputFile);
			} catch(Exception exception) {
				exception.printStackTrace();
				return PR_BMP_FILE_NOT_FOUND;
			}
		}
		return convertAndPrint(null, null, instBmpFileDataInputStream, true);
	}
	
	/**
	 * Bitmap request from a caller's stream: after readHeader, pixels are thresholded to one bit
	 * each without dithering, run-length encoded into image packets, and wrapped with Module
	 * BMP_PRINT.
	 */
	public String sGetBmpPackets(InputStream instBmpFileDataInputStream, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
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
			// Here the 60-byte test only decides whether to log; a short stream goes on to
			// readHeader, which rejects incomplete headers. A null stream throws here and returns
			// null with PR_BMP_FILE_NOT_FOUND.
			if (instBmpFileDataInputStream.available() < 60 && help) {
				Log.d(logTag + "Printer" ,"Resourse extracted");
			}
		} catch (Exception e) {
			if(help)
				Log.d(logTag + "Printer","Resource not found");
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(!readHeader(null, instBmpFileDataInputStream)) {
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(help)
			Log.e(logTag + "Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		return convertBmpToPackets(null, instBmpFileDataInputStream);
	}
	/**
	 * Threshold conversion of a stream through convertAndPrint; fewer than 60 available bytes, or
	 * an exception from available(), returns PR_BMP_FILE_NOT_FOUND.
	 */
	private int convertBmpStream(InputStream instBmpFileDataInputStream)
	{
		try {
			if(help) 
			    Log.d(logTag + "Printer" ,"Extracting the resourse");
			if (instBmpFileDataInputStream.available() < 60) {
				return PR_BMP_FILE_NOT_FOUND;
			}  
			if(help) 
				Log.d(logTag + "Printer" ,"Resourse extracted");
		} catch (Exception e) {
			if(help) 
				Log.d(logTag + "Printer","Resource not found");
			return PR_BMP_FILE_NOT_FOUND;
		}
		File fBmpFile = new File("");
		if(help)
			Log.e(logTag + "Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		return convertAndPrint(null, fBmpFile, instBmpFileDataInputStream, false);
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
			return PR_BMP_FILE_NOT_FOUND;
		}
		return convertAndPrint(null, null, instBmpFileDataInputStream, false);
	}
	private int convertFileBmp(File fBmpFile)
	{
		FileInputStream instBmpFileDataInputStream  = null;
		try {
			instBmpFileDataInputStream  = new FileInputStream(fBmpFile);
		} catch(Exception exception) {
			exception.printStackTrace();
			return PR_BMP_FILE_NOT_FOUND;
		}
		return convertAndPrint(null, null, instBmpFileDataInputStream, false);
	}
	private int convertPathBmp(String stFileName)
	{
		
		InputStream instBmpFileDataInputStream = null;
		if (stFileName == null || stFileName.length() == 0)
		{
			return PR_PARAM_ERROR;
		}
		else
		{
			try {
				File fInputFile = new File(stFileName);
				instBmpFileDataInputStream = new FileInputStream(fInputFile);
			} catch(Exception exception) {
				exception.printStackTrace();
				return PR_BMP_FILE_NOT_FOUND;
			}
		}
		return convertAndPrint(null, null, instBmpFileDataInputStream, false);
	}
	
	/**
	 * Parses the header, then runs the dithered conversion when isDithered is true. With false no
	 * conversion runs and null comes back without errorCode changing; every caller here passes
	 * true.
	 */
	private byte[][] loadImageBuffers(OutputStream outPutStream, File fBmpFile, InputStream instBmpFileDataInputStream, boolean isDithered)
	{
		if(!readHeader(fBmpFile, instBmpFileDataInputStream)) {
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		byte[][] printLines = null;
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
	
	/**
	 * Parses the header and hands the stream to printImage for dithering or to convertToPrintData
	 * for thresholding; both encode the rows through writeFinalPacket and return 0, or a negative
	 * PR_ code.
	 */
	private int convertAndPrint(OutputStream outPutStream, File fBmpFile, InputStream instBmpFileDataInputStream, boolean isDithered)
	{
		if(!readHeader(fBmpFile, instBmpFileDataInputStream))
			return PR_BMP_FILE_NOT_FOUND;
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
	
	/**
	 * Thresholds every pixel to one bit, packs eight pixels per byte with the first pixel in the
	 * high bit, and passes the packed rows to writeFinalPacket. Pixels are read from where
	 * readHeader left the stream, right after the 54 header bytes.
	 */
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
			// One int per eight pixels: a 384 x 100 image needs 4800 entries, 48 per row.
			bmpbuffer = new int[width * height / 8];
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 1 >....!");
			int bitmap_count_array = 0;
			int s = 0;

			// bytes per pixel in the image data
			if (is24Bit)
				padding = 3;
			
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2 >....!");
			byte[] buffer = new byte[8192];
	        int len;
	        if(help)
	        	Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2a >....!");

	        ByteBuffer byteBuffer = new ByteBuffer();

	        // Reads until end of stream so the whole pixel area is in memory before it is indexed.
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
				// Reads three components per pixel, then moves s by padding: 4 bytes per pixel
				// normally, 3 when is24Bit is set. At 4, a 384x100 image needs at least 153,600
				// bytes; a shorter stream throws ArrayIndexOutOfBoundsException, which is caught
				// below and returns -1.
				RGB[0] = BMPbuffer[s] & 0xff;
				RGB[1] = BMPbuffer[s+1] & 0xff;
				RGB[2] = BMPbuffer[s+2] & 0xff;
				s+=padding;
				// XOR with 0xFF inverts the channel, so a channel passes when it is below 155.
				// Example: 0x10 inverts to 239 and passes; 0xC0 inverts to 63 and fails, leaving
				// the bit clear.
				if ((((RGB[0] ^ 0xFF)) > 100) && (((RGB[1] ^ 0xFF)) > 100) && (((RGB[2] ^ 0xFF)) > 100))
					{
						bitmap_count |= mask; 
					}
					// After eight pixels mask reaches 0, the byte is stored, and a new byte starts
					// at the high bit. Example: set, clear, set and then five clear pixels give
					// 0xA0.
					mask = mask >> 1;
				if (mask == 0) 
				{
					bmpbuffer[bitmap_count_array++] =  bitmap_count;
					bitmap_count = 0;
					mask = 128;
				}
			}
			if(help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 3 >....!");
			
         	// Closes the stream it was given, even a caller's stream.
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
			// With width fixed at 384 by readHeader, each row is 48 bytes, so the length is a
			// multiple of 48 whenever the header check passed.
			if(mod48 !=0)
			{
				return PR_BMP_FILE_NOT_FOUND;
			}
			
			if(help)
				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");
			return writeFinalPacket(bmpbuffer, os);
		} catch (Exception a1) {
			a1.printStackTrace();
		}
		
		return PR_FAIL;
	}

	private int printBarcodeDefault(byte barcode, String barcontent)
	{
		return printBarcode(null, null, barcode, barcontent);
	}

	/**
	 * False for null or empty input, and for any byte isPrintableChar rejects.
	 */
	private boolean isPrintableBytes(byte[] text)
	{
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
	
	/**
	 * Accepts upper-case A to Z, digits 0 to 9, space and the characters . - $ % + /; lower-case
	 * letters fail.
	 */
	private boolean isPrintableChar(byte c) {
	    if ((c >= 65) && (c <= 90)) return true;
	    else if ((c >= 48) && (c <= 57)) return true;
	    else if (c == 46 || c == 45 || c == 36 || c == 37 || c == 43 || c == 47 || c == 32) return true;
	    return false;
	}
	
	/**
	 * True when data is at most len characters and every byte is an ASCII digit; an empty string
	 * passes, since no byte fails. Example: "12345" with len 12 is true, "12A" is false.
	 */
	private boolean isNumericOfLength(String data, int len)
	{
		if(data == null || data.length() > len)
			return false;
		byte[] byteArray = data.getBytes();
		for(int i = 0 ; i < byteArray.length ; i++)
		{
			if(byteArray[i] >= 48 && byteArray[i] <= 57)
				continue;
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a BARCODE_PRINT request carrying the one frame from getBarcodeCommands; a null frame,
	 * with errorCode already set there, returns null.
	 */
	public String sPrintBarcode(byte barcodeType, String data, String txn, String btName, String dMac)
	{
		if(txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		byte[][] printData = getBarcodeCommands(barcodeType, data);
		if (printData == null) {
			
			return null;
		} else {
			return buildPostAuthXml(printData,BARCODE_PRINT, txn, btName, dMac);
		}
	}

	//////****************** RDS Printer Interface ******************//////
	
	// ---------------- Barcode print functions -------------------------
	private byte[][] getBarcodeCommands(byte barcodeType, String message) {

		// Validates the message for its barcode type and builds one frame: 0x8A 0xC4, a type byte,
		// the message through HexString, and 0x04. Length is checked before characters, so an
		// over-long message reports PR_LIMIT_EXCEEDED even when its characters are also invalid.
		if (message == null || message.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}

		// Types outside 1 to 5 fail here, so the chain below only meets valid types.
		if ((barcodeType <= 0) || (barcodeType > 5)) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		// Resets the shared flag polled by diagnose and printBarcode.
		cancelled = false;
		byte[] toRet;
		if (barcodeType == 1) {
			
			// Example for type 1: 25 digits pass, 26 give PR_LIMIT_EXCEEDED, and "12-4" gives
			// PR_CHARACTER_NOT_SUPPORTED.
			if(message.length() > 25)
			{
				errorCode = PR_LIMIT_EXCEEDED;
				return null;
			}
			
			if(!isNumericOfLength(message,25))
			{
				errorCode = PR_CHARACTER_NOT_SUPPORTED;
				return null;
			}

			// The byte after 0x8A 0xC4 depends on the type: 0x92 for type 1, 0x93 for 2, 0x90 for
			// 3, 0x91 for 4 and 0x94 for 5.
			toRet = HexString.hexToBuffer("8AC492"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 1 command :\n"
								+ HexString.bufferToHex(toRet));

		} else if (barcodeType == 2) {

			if(message.length() > 12)
			{
				errorCode = PR_LIMIT_EXCEEDED;
				return null;
			}

			if(!isNumericOfLength(message,12))
			{
				errorCode = PR_CHARACTER_NOT_SUPPORTED;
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
				errorCode = PR_LIMIT_EXCEEDED;
				return null;
			}

			// For types 3 and 4 lower-case letters are refused, so "abc" gives
			// PR_CHARACTER_NOT_SUPPORTED while "ABC-1" passes.
			if(!isPrintableBytes(message.getBytes()))
			{
				errorCode = PR_CHARACTER_NOT_SUPPORTED;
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
				errorCode = PR_LIMIT_EXCEEDED;
				return null;
			}

			if(!isPrintableBytes(message.getBytes()))
			{
				errorCode = PR_CHARACTER_NOT_SUPPORTED;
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
				errorCode = PR_LIMIT_EXCEEDED;
				return null;
			}

			if(!isNumericOfLength(message,12))
			{
				errorCode = PR_CHARACTER_NOT_SUPPORTED;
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
			errorCode = PR_PARAM_ERROR;
			return null;
		}

		// Wrapped as a single block, so the request's Count is 1.
		return new byte[][] { toRet };
	}

	/**
	 * Same validation as getBarcodeCommands, returning the codes instead of storing them, then
	 * writes the frame and waits for one status byte that checkResponse maps. Null streams or an
	 * empty message return PR_PARAM_ERROR.
	 */
	private int printBarcode(OutputStream bOut, InputStream bIn,
			byte barcodeType, String message) {
		byte[] readBuffer = new byte[1];
		byte[] msgBytes = null;

		if (bIn == null || bOut == null || message == null
				|| message.length() == 0) {
			return PR_PARAM_ERROR;
		}

		if ((barcodeType <= 0) || (barcodeType > 5)) {
			return PR_PARAM_ERROR;
		}
		cancelled = false;
		msgBytes = new byte[0];
		int returnVal = 0;
		if (barcodeType == 1) {
			
			if(message.length() > 25)
			{
				return PR_LIMIT_EXCEEDED;
			}
			
			if(!isNumericOfLength(message,25))
			{
				return PR_CHARACTER_NOT_SUPPORTED;
			}

			msgBytes = HexString.hexToBuffer("8AC492"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 1 command :\n"
								+ HexString.bufferToHex(msgBytes));

		} else if (barcodeType == 2) {

			if(message.length() > 12)
			{
				return PR_LIMIT_EXCEEDED;
			}

			if(!isNumericOfLength(message,12))
			{
				return PR_CHARACTER_NOT_SUPPORTED;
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
				return PR_LIMIT_EXCEEDED;
			}

			if(!isPrintableBytes(message.getBytes()))
			{
				return PR_CHARACTER_NOT_SUPPORTED;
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
				return PR_LIMIT_EXCEEDED;
			}

			if(!isPrintableBytes(message.getBytes()))
			{
				return PR_CHARACTER_NOT_SUPPORTED;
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
				return PR_LIMIT_EXCEEDED;
			}

			if(!isNumericOfLength(message,12))
			{
				return PR_CHARACTER_NOT_SUPPORTED;
			}

			msgBytes = HexString.hexToBuffer("8AC494"
					+ HexString.stringToHex(message) + "04");

			if (help)
				Log.d(logTag + "Printer",
						"Barcode print 5 command :\n"
								+ HexString.bufferToHex(msgBytes));

		}

		else {
			return PR_PARAM_ERROR;
		}

		try {
			// The timer is armed before the flush and write, so the 500 ms sleep counts toward its
			// limit.
			startTimer();
			bOut.flush();
			bOut.write(msgBytes);
			SystemClock.sleep(500);

			synchronized (bIn) {

				// wait for the printer's response byte until the timer cancels
				while (true) {

					if (cancelled) {
						errorCode = PR_FAIL;
						cancelTimer();
						return PR_NO_RESPONSE;
					}

					if (bIn.available() > 0) {
						break;
					}
				}
				cancelTimer();
				// One byte only; after an IOException readBuffer[0] stays 0 and the result is
				// PR_FAIL.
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
		returnVal = checkResponse(readBuffer[0]);

		return returnVal;
	}

	// ----------------------------- BMP Print functions
	//////////////////
	public String sGetBmpPackets(Context contextOfApp, int iResId, String txn, String btName,
								  String dMac) {
		
		
		// Bitmap request from an app raw resource, converted by thresholding as in the stream
		// overload; a null or empty txn stores PR_PARAM_ERROR.
		if (txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		
		
		byte[][] packet = loadBmpResource(contextOfApp, iResId);
		String xml = null;

		if (packet == null)
			return xml;

		xml = buildPostAuthXml(packet, bmpName, txn, btName, dMac);
		return xml;
	}


	/**
	 * Opens the resource, checks the header and converts; each failure stores
	 * PR_BMP_FILE_NOT_FOUND, or the converter's code, and returns null.
	 */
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
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if (!readHeader(null, BmpStream)) {
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if (help)
			Log.d(logTag + "Printer", "Got the file INFO........!");
		return convertBmpToPackets(null, BmpStream);

	}


	/**
	 * Bitmap request from a File; same path as the resource overload.
	 */
	public String sGetBmpPackets(File fBmpImgFile, String txn, String btName,
								  String dMac) {
		
		
		
		
		if (txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		
		
		byte[][] packet = loadBmpFile(fBmpImgFile);
		String xml = null;

		if (packet == null)
			return xml;

		xml = buildPostAuthXml(packet,bmpName,txn,btName,dMac);
		return xml;
	}

	/**
	 * A file that cannot be opened stores PR_BMP_FILE_NOT_FOUND; otherwise the header check and
	 * thresholding follow as for a resource.
	 */
	private byte[][] loadBmpFile(File fBmpImgFile) {

		
			if (help)
				Log.d(logTag + "Printer", "bGetBmpPackets(File)");
			InputStream BmpStream = null;
			try {
				BmpStream = new FileInputStream(fBmpImgFile);
			} catch (Exception e) {
				e.printStackTrace();
				errorCode = PR_BMP_FILE_NOT_FOUND;
				return null;
			}

			if (!readHeader(null, BmpStream)) {
				errorCode = PR_BMP_FILE_NOT_FOUND;
				return null;
			}
			
			if (help)
				Log.d(logTag + "Printer", "Got the file INFO........!");

			return convertBmpToPackets(null, BmpStream);

		
	}

	/**
	 * Returns the code stored by the last call that set one. Several successful calls leave it
	 * unchanged, so it is best read right after a call returns null.
	 */
	public int iGetReturnCode() {

		return errorCode;
	}

		/**
		 * Bitmap request from a path string; a null or empty txn stores PR_PARAM_ERROR.
		 */
		public String sGetBmpPackets(String stFileName, String txn, String btName,
				String dMac) {

		
		if (txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}
		
		
		byte[][] packet = loadBmpFileByName(stFileName);

		String xml = null;

		if (packet == null)
			return xml;

		xml = buildPostAuthXml(packet,bmpName,txn,btName,dMac);

		return xml;
		
	}

	/**
	 * A null path makes new File throw, caught below as PR_BMP_FILE_NOT_FOUND, as is a missing
	 * file.
	 */
	private byte[][] loadBmpFileByName(String stFileName) {


		if (help)
			Log.d(logTag + "Printer", "bGetBmpPackets(File)");
		InputStream BmpStream = null;
		try {
			File BmpFile = new File(stFileName);
			BmpStream = new FileInputStream(BmpFile);
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}

		if (!readHeader(null, BmpStream)) {
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}

		if (help)
			Log.d(logTag + "Printer", "Got the file INFO........!");

		return convertBmpToPackets(null, BmpStream);
	}

	// ------------------- BMP to packet conversion ---------

	private byte[][] convertBmpToPackets(File fBmpImgFile, InputStream BmpStream) {
		
		// Relies on width, height and is24Bit already holding this image's values; every caller
		// runs readHeader on the same stream first and stops if it returns false.
		if (help)
			Log.d(logTag + "Printer", ">>>>>>>>> convertAndPrintNew...");
		
		// Thresholds the pixels after the header to one bit each, then run-length encodes them
		// with buildPackets(int[]). On success errorCode becomes 0.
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
			
			
			// Example: 384 x 100 pixels give 4800 packed bytes, 48 per row.
			bdata = new int[ width * height / 8 ];

			i = 0;

			// Pixel stride: 3 bytes for 24-bit images, 4 for 32-bit. A 24-bit 384 x 100 image
			// needs 115,200 bytes after the headers.
			if (is24Bit) {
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

			// Reads to end of stream; the stream is closed below once all pixels are packed.
			while ((rc = is.read(weBuf)) >= 0)
				bb.appendBytes(weBuf, rc); // add to buffer;

			byte[] buf = bb.getBuffer();

			if (help)
				Log.d(logTag + "Printer", ">>>>>>>> AFTER new size.....< 2b >....!");

			for (i = 0; i < width * height; ++i) {
				// Channel bytes are read unsigned, so a pixel prints when all three channels are
				// below 155; for example 0x10 gives 239.
				rgbbuf[0] = buf[offset] & 0xff;
				rgbbuf[1] = buf[offset + 1] & 0xff;
				rgbbuf[2] = buf[offset + 2] & 0xff;
				offset += interval;

				// a pixel is set when all three inverted channels exceed 100
				if ((rgbbuf[0] ^ pixval) > 100 && (rgbbuf[1] ^ pixval) > 100
						&& (rgbbuf[2] ^ pixval) > 100) {
					acc |= mask;
				}

				// Pixels fill each byte from the high bit down; the eighth pixel completes the
				// byte and resets mask to 0x80. Example: only the first pixel set gives 0x80.
				mask = mask >> 1;

				if (mask == 0) {
					bdata[bc++] = acc;
					acc = 0;
					mask = 0x80;
				}
			}//for i loop end

			// Closes the stream it was given, even a caller's stream.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				if (help)
					Log.d(logTag + "Printer", "Image Pack Exception in packet formation\n");

			}
			// Used only in the log text.
			int remain = 48;
			if (help) {
				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");

				Log.d(logTag + "Printer", "The bmpbuffer after decoding - Length: "
						+ bdata.length + ", is multiple of " + remain + "....> "
						+ (bdata.length % remain));

				Log.d(logTag + "Printer", "~~~~~~~~~~~~~~~~~~~~");
			}

			// Hands the packed rows to the run-length packet builder.
			packets = buildPackets(bdata);

		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			if (help)
				Log.e(logTag + "Printer", "ArrayIndexOutOfBoundsException occoured");
			e.printStackTrace();
			// A stream shorter than the pixel loop needs ends here with PR_BMP_FILE_NOT_FOUND.
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
			
		} 
		catch (FileNotFoundException e) 
		{
			if (help)
				Log.d(logTag + "Printer", "Exception File IO occoured");
			// FileNotFoundException is a subclass of IOException, so this handler must stay before
			// the general one to keep its own code.
			errorCode = PR_BMP_FILE_NOT_FOUND;
			return null;
			
		} catch (IOException e) {
			// Other I/O failures give PR_FAIL.
			e.printStackTrace();
			errorCode = PR_FAIL;
			return null;
		}

		
		// Success clears errorCode to 0.
		errorCode = 0;
		return packets;

	}

    byte[] printData;

    // Run-length encodes the image rows, starting from the last row, and groups the encoded
    // rows into packets of header + data (at most 240 bytes) + trailer with checksum.
    // Row encoding: 36 = literal block (length + bytes), 94 = run of 0x00, 64 = run of 0xFF,
    // 37 = end of row. Identical successive rows are counted in the row's first byte.
    private byte[][] buildPackets(int[] bgrWithoutHeader) {
        // Returns the packets in order, each stored without its final byte, so a stored packet
        // ends with the trailer's 4. Example: height 0 gives one packet, 8A C6 94 00 04, whose
        // dropped checksum would be 13 ^ 0 ^ 4 = 9.
        if (help) {
            Log.d("RDs-Helper-v0.10 Printer", "finalPacketFnNew...");
        }
        int packetNo = 1;
        // Holds up to 8192 packets before they are copied into an exactly sized array.
        byte[][] finalPacket = new byte[8192][];
        int packetCount = 0;
        int[] hdrData = new int[4];
        // Header bytes 0x8A, 0xC6, 0x94; hdrData[3] receives the data length when a packet is
        // closed.
        hdrData[0] = 138;
        hdrData[1] = 198;
        hdrData[2] = 148;
        // Mixed into every packet checksum together with the data length and the trailer's 4.
        int headerId = 13;
        int[] trailerData = new int[2];
        int[] rowBytes = new int[48];
        int[] literalBuf = new int[48];
        // prevRow holds the encoded row waiting to be written, with its repeat count in index 0;
        // currRow is the row being encoded.
        int[] prevRow = new int[290];
        int[] currRow = new int[290];
        // 0 until the first row is encoded, meaning nothing is waiting to be written.
        int prevRowLen = 0;
        int dataIndex = 0;
        // Data area of the packet being filled; dataIndex counts the entries used.
        int[] packetData = new int[290];
        byte[] lastHeader = null;
        byte[] lastData = null;
        byte[] lastTrailer = null;
        // Starts with the last row stored in the buffer; for a bottom-up BMP that is the top row
        // of the picture.
        for (int row = height - 1; row >= 0; row--) {
            byte[] repeatHeader = null;
            byte[] repeatData = null;
            byte[] repeatTrailer = null;
            byte[] flushHeader = null;
            byte[] flushData = null;
            byte[] flushTrailer = null;
            // Copies one row of width / 8 bytes, 48 for the 384-pixel width readHeader requires.
            for (int col = 0; col < width / 8; col++) {
                rowBytes[col] = bgrWithoutHeader[row * (width / 8) + col];
            }
            int zeroRun = 0;
            int fullRun = 0;
            int literalLen = 0;
            // 0 = start, 1 = in a 0x00 run, 2 = in a 0xFF run, 3 = in literal bytes
            int state = 0;
            // Index 0 of currRow is left for the repeat count, so encoding starts at 1.
            int encLen = 1;
            for (int col = 0; col < width / 8; col++) {
                int value = rowBytes[col];
                // A 0x00 byte. Coming from a 0xFF run, one or two pending 0xFF bytes are folded
                // into the literal buffer, while longer runs are emitted as 64 and their count.
                if (value == 0) {
                    if (state == 0) {
                        literalLen = 0;
                        zeroRun = 1;
                        fullRun = 0;
                    } else if (state == 1) {
                        // A third zero after a literal with two zeros pending: the literal is
                        // emitted, and the zeros continue as a run.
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
                            // No literal and only one or two 0xFF bytes pending: they start the
                            // literal buffer, and this zero starts a run.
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
                        // Coming from a literal, the zero only starts a run; the literal stays
                        // pending until it is clear whether the zeros reach three.
                        zeroRun = 1;
                    }
                    state = 1;
                } else if (value == 255) {
                    // The 0xFF branch mirrors the 0x00 branch with the run codes 64 and 94
                    // swapped.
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
                    // Any other byte value joins the literal buffer; short pending 0x00 or 0xFF
                    // runs are folded into it, longer ones are emitted as run codes first.
                    if (state == 0) {
                        literalLen = 1;
                        fullRun = 0;
                        zeroRun = 0;
                        literalBuf[0] = value;
                    } else if (state == 1) {
                        if (literalLen == 0) {
                            // Example: 00 00 and then 0x12 at the row start give the literal 00 00
                            // 12 with literalLen 3.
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
                        // Already in a literal: the byte is simply appended.
                        literalBuf[literalLen++] = value;
                        fullRun = 0;
                        zeroRun = 0;
                    }
                    state = 3;
                }
            }
            // flush whatever is pending at the end of the row
            if (state == 1) {
                // End of row: the pending literal and run are written out; runs longer than two
                // become run codes, shorter ones are appended to a literal block.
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
                    // Example: a row of 48 zero bytes ends here and encodes as 94, 48, followed by
                    // 37.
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
                // State 3 writes the pending literal as one 36 block.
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
            // Example row: 45 zeros then 12 34 56 encodes as 94 45, 36 3 12 34 56, 37, so rowLen
            // is 9 counting the slot at index 0.
            currRow[encLen++] = 37;
            int rowLen = encLen;
            boolean sameAsPrev = false;
            // Rows are equal when their lengths match and entries from 1 onward match; entry 0 is
            // the count and is not compared.
            if (prevRowLen == rowLen) {
                sameAsPrev = true;
                for (int k = 1; k < rowLen; k++) {
                    if (prevRow[k] != currRow[k]) {
                        sameAsPrev = false;
                        break;
                    }
                }
            }
            if (!sameAsPrev) {
                // A different row arrived, so the waiting row, with its repeat count, is written
                // to packetData, after closing the current packet if it would no longer fit.
                if (prevRowLen != 0) {
                    // Example: dataIndex 230 and a 14-entry waiting row give 244 > 240, so a
                    // 230-byte packet is closed and the row starts the next one.
                    if (dataIndex + prevRowLen > bufferLimit) {
                        hdrData[3] = dataIndex;
                        try {
                            flushHeader = new byte[hdrData.length];
                            for (int k = 0; k < hdrData.length; k++) {
                                flushHeader[k] = (byte) hdrData[k];
                            }
                            // Checksum is the XOR of the data entries, 13, the data length and the
                            // trailer's 4.
                            int check = xorOf(packetData, dataIndex) ^ headerId ^ dataIndex ^ 4;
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
                        dataIndex = 0;
                    }
                    System.arraycopy(prevRow, 0, packetData, dataIndex, prevRowLen);
                    dataIndex += prevRowLen;
                }
                prevRowLen = rowLen;
                for (int k = 0; k < rowLen; k++) {
                    prevRow[k] = currRow[k];
                }
                // The new waiting row starts with a count of 1.
                prevRow[0] = 1;
            } else {
                prevRowLen = rowLen;
                // at most 60 repeats of one row are counted before it is written out
                if (prevRow[0] >= 60) {
                    // Example: the 61st identical row writes the waiting row with count 60, resets
                    // the count to 0, and the increment below makes it 1.
                    if (dataIndex + prevRowLen > bufferLimit) {
                        hdrData[3] = dataIndex;
                        try {
                            repeatHeader = new byte[hdrData.length];
                            for (int k = 0; k < hdrData.length; k++) {
                                repeatHeader[k] = (byte) hdrData[k];
                            }
                            int check = xorOf(packetData, dataIndex) ^ headerId ^ dataIndex ^ 4;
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
                    prevRow[0] = 0;
                }
                prevRow[0]++;
            }
            // At most one of the two packet triples is filled for a row, since they come from
            // opposite branches; a row that closes no packet gives totalLen 0 and stores nothing.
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
                // Stored without its final byte, the checksum; the copy ends with the trailer's 4.
                finalPacket[packetCount] = new byte[packet.length - 1];
                System.arraycopy(packet, 0, finalPacket[packetCount], 0, packet.length - 1);
                packetCount++;
            }
        }
        // After the loop the waiting row is still in prevRow. It goes into the last packet if it
        // fits; otherwise the current data is closed first and the row gets a packet of its own.
        boolean overflow = false;
        if (dataIndex + prevRowLen > bufferLimit) {
            overflow = true;
        }
        if (!overflow) {
            if (help) {
                Log.e("RDs-Helper-v0.10 Printer", ">>>>>>>>>>>>>> Old Way......");
            }
            System.arraycopy(prevRow, 0, packetData, dataIndex, prevRowLen);
            int lastLen = dataIndex + prevRowLen;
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
                int check = xorOf(packetData, lastLen) ^ headerId ^ lastLen ^ 4;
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
                finalPacket[packetCount] = new byte[lastPacket.length - 1];
                System.arraycopy(lastPacket, 0, finalPacket[packetCount], 0, lastPacket.length - 1);
                packetCount++;
            }
        } else {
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
                int check = xorOf(packetData, dataIndex) ^ headerId ^ dataIndex ^ 4;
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
                int check = xorOf(packetData, lastLen) ^ headerId ^ lastLen ^ 4;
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
        // Copies the filled slots into an array of exactly packetCount entries.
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
        return packets;
    }

    /**
     * XOR of the first length entries; 0 when length is 0. Example: 0x01 and 0x03 give 0x02.
     */
    private int xorOf(int data[], int length) {
        int xorData = 0;
        for (int i = 0; i < length; i++) {
            xorData ^= data[i];
        }
        return xorData;
    }


    /**
     * Reads two bytes as an unsigned 16-bit value by formatting them as hex text and parsing it.
     * Little-endian swaps the bytes first, so {0x42, 0x4D} reads as 0x4D42.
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
     * Same as readShort with four bytes. Little-endian {0x80, 0x01, 0, 0} reads as 0x0180 = 384,
     * and {0xFE, 0xFF, 0xFF, 0xFF} as -2.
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
        hex = Integer.parseUnsignedInt(HexString.bufferToHex(intArray), 16);
        return hex;
    }

    // Parses the BMP file header and info header; only bottom-up 24/32 bit images 384 pixels wide
    // are accepted. A rejected stream is closed.
    private boolean readHeader(File f, InputStream is) {
        // Each header is read with a single read call, so a stream that returns fewer bytes in
        // that call is rejected even if more would follow.
        byte[] bheader = new byte[14];
        byte[] binfo = new byte[40];
        int length = 0;
        byte[] temp = null;
        try {
            length = is.read(bheader, 0, bheader.length);
            if (length != 14) {
                is.close();
                return false;
            }
            temp = new byte[2];
            System.arraycopy(bheader, 0, temp, 0, 2);
            // Offsets follow the BMP file header: signature at 0, file size at 2, pixel data
            // offset at 10.
            fileType = readShort(temp, 0, false);
            temp = new byte[4];
            System.arraycopy(bheader, 2, temp, 0, 4);
            fileSize = readInt(temp, 0, false);
            temp = new byte[4];
            System.arraycopy(bheader, 10, temp, 0, 4);
            dataOffset = readInt(temp, 0, false);

            // The BMP signature, read little-endian; anything else is rejected before the info
            // header is read.
            if (0x4D42 != fileType) {
                is.close();
                return false;
            }

            length = is.read(binfo, 0, binfo.length);
            if (length != 40) {
                is.close();
                return false;
            }
            temp = new byte[4];
            System.arraycopy(binfo, 0, temp, 0, 4);
            // The first info-header field is its own size. Width and height follow at offsets
            // 4 and 8.
            infoHeaderSize = readInt(temp, 0, false);
            temp = new byte[4];
            System.arraycopy(binfo, 4, temp, 0, 4);
            width = readInt(temp, 0, false);
            temp = new byte[4];
            System.arraycopy(binfo, 8, temp, 0, 4);
            height = readInt(temp, 0, false);
            temp = new byte[2];
            System.arraycopy(binfo, 14, temp, 0, 2);
            // After the bit-depth check, is24Bit is true only for 24-bit images and false for
            // 32-bit ones.
            is24Bit = false;
            // Bit depth is the two-byte field at info-header offset 14; only 24 and 32 are
            // accepted.
            if (temp[0] == 24 && temp[1] == 0) {//24bit
                is24Bit = true;
                if (help) Log.d(logTag + "Printer", "By Data Image is of 24 bit\n");
            } else if (temp[0] == 32 && temp[1] == 0) {//32bit
                is24Bit = false;
                if (help) Log.d(logTag + "Printer", "By Data Image is of 32 bit\n");
            } else {
                if (help) Log.d(logTag + "Printer", "By Data Image is of UNKNOWN bit\n");
                is.close();
                return false;
            }
            // Example: a 384-pixel-wide 24-bit image passes; a 385-wide image, or a top-down one
            // with negative height, is rejected and the stream closed. Fields set before a
            // rejection keep their new values.
            if (width != 384 || height < 0) {
                is.close();
                return false;
            }

            // temp still holds the two bit-depth bytes here, so bitCount becomes 24 or 32.
            bitCount = readShort(temp, 0, false);
            temp = new byte[4];
            // The 4-byte field at offset 20 of the info header is the image size.
            System.arraycopy(binfo, 20, temp, 0, 4);
            imageSize = readInt(temp, 0, false);


        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Maps a 0 to 255 value to one of 17 levels in steps of 15: up to 15 gives 0, 16 to 30 gives
     * 1, and so on up to 226 to 240 giving 15; above 240 gives 16. Example: 100 falls in 91 to 105
     * and gives 6.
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
     * Compares sixteen levels with the threshold table v and packs them four to a value, one bit
     * each at 128, 64, 32 and 16; a level at or below its threshold sets its bit. Example: all
     * levels 0 give {0xF0, 0xF0, 0xF0, 0xF0}.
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
        // One threshold per argument position, in argument order.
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
     * Maps a 0 to 255 value to levels 0 to 9 in steps of 24, except level 7, which covers 169 to
     * 216. Example: 200 gives 7, 230 gives 8, 250 gives 9.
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
     * Ordered dither of one 3 x 3 block: each level is compared with its threshold in c and sets a
     * bit when at or below it. The three results hold one block row each in bits 23, 22 and 21,
     * ready for the caller to shift into place. Example: all levels 5 set the pixels whose
     * thresholds are 8, 7, 6, 5 and 9.
     */
    private int[] bitPlanes9(int rr, int gr, int br, int rs, int gs, int bs, int rt, int gt, int bt) {

        // Lower levels are darker, so level 0 sets all nine dots and level 9 only the dot whose
        // threshold is 9.
        int c[] = {1, 8, 4, 7, 6, 3, 5, 2, 9};
        int newGray[] = new int[3];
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

    /**
     * The midpoint of the largest and smallest values, not the middle one. Example: 10, 200 and 50
     * give (200 + 10) / 2 = 105.
     */
    int median(int a, int b, int c) {
        return (max(a, b, c) + min(a, b, c)) / 2;
    }


		/**
		 * Dithers the pixel data to one bit per pixel and encodes it with buildPackets(int[]).
		 * Needs a 384-pixel width and the header fields set by readHeader; any failure returns
		 * null.
		 */
		private byte[][] convertDithered(File fileName,OutputStream output,InputStream bmpDataStream) {
		int[] rgb = new int[4];
		InputStream inputStream = null;

		try {
			inputStream = bmpDataStream;

			if (help) {
				Log.d(logTag+Printer.class.getSimpleName()
						, "Width: " + width + ", Height: "
						+ height);
			}
			if (width != 384) {
				Log.e(logTag+Printer.class.getSimpleName(),
						"Size not Supported  " + "Width: " + width
								+ ", Height: " + height);
				return null;
			}

			// Pixel stride in bytes, as in the threshold converters.
			int trNoBytes = 3;
			if (!is24Bit) {
				trNoBytes = 4;
			}
			int bytePos = 0;
			byte[] bmpData = null;
			int[] dithBMPBuffer = null;
			byte[] buffer = new byte[8192];
			int nRead;
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2 >....!");
			}
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2a >....!");
			}
			ByteBuffer chunkBuf = new ByteBuffer();
			while ((nRead = inputStream.read(buffer)) >= 0) {
				chunkBuf.appendBytes(buffer,nRead);
			}
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2b >....!");
			}
            bmpData = chunkBuf.getBuffer();
			int[] origBMP = new int[width * height];
			for (int i = 0; i < width * height; i++) {
				rgb[0] = bmpData[bytePos];
				rgb[1] = bmpData[bytePos + 1];
				rgb[2] = bmpData[bytePos + 2];
				bytePos += trNoBytes;
				// Grey level per pixel from the midpoint of its three channels, so channel order
				// does not matter.
				origBMP[i] = median(rgb[0] & 0xff, rgb[1] & 0xff,
						rgb[2] & 0xff);
				origBMP[i] = (origBMP[i] < 0) ? 0 : origBMP[i];
				origBMP[i] = (origBMP[i] > 255) ? 255 : origBMP[i];
			}
			if (help) {
				Log.e(logTag+Printer.class.getSimpleName(),
						("Dither Relative Pixel Idea....! " + origBMP.length));
			}
			try {
				int nLenSR = 0;
				int k = 0, n, i;
				int x;
				int nLenExp = 0;

				// Height rounded up to a multiple of 3, so the buffers hold whole 3-row bands; the
				// added rows stay 0.
				int nSRHeight = height;
				if ((nSRHeight % 3) != 0)
					nSRHeight += (3 - (nSRHeight % 3));

				nLenSR = nSRHeight * 384;
				int[] bbBufferSR = new int[nLenSR];
				nLenExp = nSRHeight * 48;
				dithBMPBuffer = new int[nLenExp];

				// Grey values fill the start of the band buffer; entries past the image stay 0.
				System.arraycopy(origBMP, 0, bbBufferSR, 0, origBMP.length);

				ByteBuffer bbBufferExp = new ByteBuffer();
				int bits3_0A = 0;
				int bits4_0A = 0;
				int bits5_0A = 0;
				int[] opColors = null;
				int[] rCI = new int[9];
				byte bLine1[] = null;
				byte bLine2[] = null;
				byte bLine3[] = null;

				// Each 3x3 pixel block contributes three bits to each of three line buffers
				for (n = 0; n < height / 3; n++) {
					ByteBuffer bbLine1 = new ByteBuffer();
					ByteBuffer bbLine2 = new ByteBuffer();
					ByteBuffer bbLine3 = new ByteBuffer();
					int bitCount = 0;
					bits3_0A = bits4_0A = bits5_0A = 0;
					// Each step takes one 3 x 3 block; 128 blocks cover the 384 columns of a band.
					for (x = 0; x < width; x += 3) {
						rCI[0] = rCI[1] = rCI[2] = rCI[3] = rCI[4] = rCI[5] = rCI[6] = rCI[7] = rCI[8] = 0;

						rCI[0] = quantize24(bbBufferSR[k]);
						rCI[1] = quantize24(bbBufferSR[k + 1]);
						rCI[2] = quantize24(bbBufferSR[k + 2]);
						// k + 384 and k + 768 are the same columns one and two rows further on.
						rCI[3] = quantize24(bbBufferSR[k + 384]);
						rCI[4] = quantize24(bbBufferSR[k + 385]);
						rCI[5] = quantize24(bbBufferSR[k + 386]);
						rCI[6] = quantize24(bbBufferSR[k + 768]);
						rCI[7] = quantize24(bbBufferSR[k + 769]);
						rCI[8] = quantize24(bbBufferSR[k + 770]);
						k += 3;
						
						opColors = bitPlanes9(rCI[0], rCI[1], rCI[2],
								rCI[3], rCI[4], rCI[5], rCI[6], rCI[7],
								rCI[8]);

						// Every case does the same OR: bitCount is always a multiple of 3 below 24
						// here, so each block's three bits land just below the previous block's.
						switch ((bitCount % 24)) {
						case 0: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 21: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 18: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 15: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 12: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 9: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}

						case 6: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						case 3: {
							bits3_0A |= opColors[0] >> bitCount;
							bits4_0A |= opColors[1] >> bitCount;
							bits5_0A |= opColors[2] >> bitCount;
							break;
						}
						default:
							break;
						}
						bitCount += 3;

						// After eight blocks, 24 pixels, each line buffer receives three bytes,
						// high byte first; 16 such flushes give 48 bytes per line.
						if (bitCount == 24) {
							bLine1 = null;
							bLine2 = null;
							bLine3 = null;

							byte b3 = (byte) (0x000000FF & (bits3_0A >> 16));
							byte b4 = (byte) (0x000000FF & (bits4_0A >> 16));
							byte b5 = (byte) (0x000000FF & (bits5_0A >> 16));
							bbLine1.appendByte(b3);
							bbLine2.appendByte(b4);
							bbLine3.appendByte(b5);

							b3 = (byte) (0x000000FF & (bits3_0A >> 8));
							b4 = (byte) (0x000000FF & (bits4_0A >> 8));
							b5 = (byte) (0x000000FF & (bits5_0A >> 8));
							bbLine1.appendByte(b3);
							bbLine2.appendByte(b4);
							bbLine3.appendByte(b5);

							b3 = (byte) (0x000000FF & bits3_0A);
							b4 = (byte) (0x000000FF & bits4_0A);
							b5 = (byte) (0x000000FF & bits5_0A);
							bbLine1.appendByte(b3);
							bbLine2.appendByte(b4);
							bbLine3.appendByte(b5);

							bitCount = 0;
							bits3_0A = bits4_0A = bits5_0A = 0;
							b3 = b4 = b5 = 0;
						}
					}
					// Skips the two rows already read as part of this band, so k starts the next
					// band.
					k = k + 384 * 2;

					bLine1 = bbLine1.getBuffer();
					bLine2 = bbLine2.getBuffer();
					bLine3 = bbLine3.getBuffer();
					if (help) {
						Log.d(logTag+Printer.class.getSimpleName(),
								"DITHER bLine1 = :" + bLine1.length);
						Log.d(logTag+Printer.class.getSimpleName(),
								"DITHER bLine2 = :" + bLine2.length);
						Log.d(logTag+Printer.class.getSimpleName(),
								"DITHER bLine3 = :" + bLine3.length);
					}
					// The three lines of a band are appended in the order of their source rows.
					bbBufferExp.appendBytes(bLine1);
					bbBufferExp.appendBytes(bLine2);
					bbBufferExp.appendBytes(bLine3);

					bLine1 = null;
					bLine2 = null;
					bLine3 = null;
				}
				byte[] buffer1 = bbBufferExp.getBuffer();
				if (help) {
					Log.d(logTag+Printer.class.getSimpleName(),
							"DITHER Ends.... : " + buffer1.length
									+ ", LenExp: " + dithBMPBuffer.length);
				}
				for (i = 0; i < buffer1.length; i++) {
					dithBMPBuffer[i] = 0x000000FF & (buffer1[i]);
				}

			} catch (Exception e) {
				if (help) {
					Log.e(logTag+Printer.class.getSimpleName(),
							"DIETHER RELATIVE IDEA FAILED....!");
					e.printStackTrace();
				}
				return null;
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}

			} catch (Exception e) {
			}

			// (384 / 64) * 6 evaluates to 36; the buffer length, 48 bytes per row over a multiple
			// of 3 rows, is a multiple of 36.
			int mo = dithBMPBuffer.length % ((384 / 64) * 6);
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
			}
			if (help) {
				Log.e(logTag+Printer.class.getSimpleName(),
						("infoWidth : " + width + ", infoHeight : " + height));
			}
			if (help) {
				Log.e(logTag+Printer.class.getSimpleName(),
						("The bmpbuffer after decoding - Length: "
								+ dithBMPBuffer.length + ", is multiple of "
								+ ((384 / 64) * 6) + "....> " + mo));
			}
			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
			}
			if (mo != 0) {
				return null;
			}

			if (help) {
				Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
			}
			return buildPackets(dithBMPBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Same dithering as convertDithered, ending in writeFinalPacket instead of buildPackets and
     * returning a PR_ code: PR_BMP_FILE_NOT_FOUND for another width or a failed length check,
     * PR_FAIL when conversion throws, otherwise writeFinalPacket's result.
     */
    private int printImage(File fileName,OutputStream output,InputStream bmpDataStream) {

        int[] rgb = new int[4];
        InputStream inputStream = null;

        try {
            inputStream = bmpDataStream;

            if (help) {
                Log.d(logTag+Printer.class.getSimpleName()
                        , "Width: " + width + ", Height: "
                        + height);
            }
            if (width != 384) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        "Size not Supported  " + "Width: " + width
                                + ", Height: " + height);
                return PR_BMP_FILE_NOT_FOUND;
            }

            // 3 bytes per pixel when is24Bit is true, 4 otherwise. A stream shorter than
            // (width*height - 1)*stride + 3 bytes throws in the pixel loop and returns -1.
            int trNoBytes = 3;
            if (!is24Bit) {
                trNoBytes = 4;
            }
            int bytePos = 0;
            byte[] bmpData = null;
            int[] dithBMPBuffer = null;
            byte[] buffer = new byte[8192];
            int nRead;
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2 >....!");
            }
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2a >....!");
            }
            ByteBuffer chunkBuf = new ByteBuffer();
            while ((nRead = inputStream.read(buffer)) >= 0) {
                chunkBuf.appendBytes(buffer,nRead);
            }
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), ">>>>>>>> AFTER new size.....< 2b >....!");
            }
            bmpData = chunkBuf.getBuffer();
            int[] origBMP = new int[width * height];
            // Grey level per pixel as in convertDithered; a stream too short for width * height
            // pixels throws here.
            for (int i = 0; i < width * height; i++) {
                rgb[0] = bmpData[bytePos];
                rgb[1] = bmpData[bytePos + 1];
                rgb[2] = bmpData[bytePos + 2];
                bytePos += trNoBytes;
                origBMP[i] = median(rgb[0] & 0xff, rgb[1] & 0xff,
                        rgb[2] & 0xff);
                origBMP[i] = (origBMP[i] < 0) ? 0 : origBMP[i];
                origBMP[i] = (origBMP[i] > 255) ? 255 : origBMP[i];
            }
            if (help) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        ("Dither Relative Pixel Idea....! " + origBMP.length));
            }
            try {
                int nLenSR = 0;
                int k = 0, n, i;
                int x;
                int nLenExp = 0;

                // Bands of three rows, with the height rounded up so the buffers hold whole bands.
                int nSRHeight = height;
                if ((nSRHeight % 3) != 0)
                    nSRHeight += (3 - (nSRHeight % 3));

                nLenSR = nSRHeight * 384;
                int[] bbBufferSR = new int[nLenSR];
                nLenExp = nSRHeight * 48;
                dithBMPBuffer = new int[nLenExp];

                System.arraycopy(origBMP, 0, bbBufferSR, 0, origBMP.length);

                ByteBuffer bbBufferExp = new ByteBuffer();
                int bits3_0A = 0;
                int bits4_0A = 0;
                int bits5_0A = 0;
                int[] opColors = null;
                int[] rCI = new int[9];
                byte bLine1[] = null;
                byte bLine2[] = null;
                byte bLine3[] = null;

                // Each 3x3 pixel block contributes three bits to each of three line buffers
                for (n = 0; n < height / 3; n++) {
                    ByteBuffer bbLine1 = new ByteBuffer();
                    ByteBuffer bbLine2 = new ByteBuffer();
                    ByteBuffer bbLine3 = new ByteBuffer();
                    int bitCount = 0;
                    bits3_0A = bits4_0A = bits5_0A = 0;
                    // Each step reads a 3 x 3 block and adds three bits to each of the band's
                    // three lines.
                    for (x = 0; x < width; x += 3) {
                        rCI[0] = rCI[1] = rCI[2] = rCI[3] = rCI[4] = rCI[5] = rCI[6] = rCI[7] = rCI[8] = 0;

                        rCI[0] = quantize24(bbBufferSR[k]);
                        rCI[1] = quantize24(bbBufferSR[k + 1]);
                        rCI[2] = quantize24(bbBufferSR[k + 2]);
                        rCI[3] = quantize24(bbBufferSR[k + 384]);
                        rCI[4] = quantize24(bbBufferSR[k + 385]);
                        rCI[5] = quantize24(bbBufferSR[k + 386]);
                        rCI[6] = quantize24(bbBufferSR[k + 768]);
                        rCI[7] = quantize24(bbBufferSR[k + 769]);
                        rCI[8] = quantize24(bbBufferSR[k + 770]);
                        k += 3;

                        opColors = bitPlanes9(rCI[0], rCI[1], rCI[2],
                                rCI[3], rCI[4], rCI[5], rCI[6], rCI[7],
                                rCI[8]);

                        switch ((bitCount % 24)) {
                            case 0: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 21: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 18: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 15: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 12: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 9: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }

                            case 6: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            case 3: {
                                bits3_0A |= opColors[0] >> bitCount;
                                bits4_0A |= opColors[1] >> bitCount;
                                bits5_0A |= opColors[2] >> bitCount;
                                break;
                            }
                            default:
                                break;
                        }
                        bitCount += 3;

                        if (bitCount == 24) {
                            bLine1 = null;
                            bLine2 = null;
                            bLine3 = null;

                            byte b3 = (byte) (0x000000FF & (bits3_0A >> 16));
                            byte b4 = (byte) (0x000000FF & (bits4_0A >> 16));
                            byte b5 = (byte) (0x000000FF & (bits5_0A >> 16));
                            bbLine1.appendByte(b3);
                            bbLine2.appendByte(b4);
                            bbLine3.appendByte(b5);

                            b3 = (byte) (0x000000FF & (bits3_0A >> 8));
                            b4 = (byte) (0x000000FF & (bits4_0A >> 8));
                            b5 = (byte) (0x000000FF & (bits5_0A >> 8));
                            bbLine1.appendByte(b3);
                            bbLine2.appendByte(b4);
                            bbLine3.appendByte(b5);

                            b3 = (byte) (0x000000FF & bits3_0A);
                            b4 = (byte) (0x000000FF & bits4_0A);
                            b5 = (byte) (0x000000FF & bits5_0A);
                            bbLine1.appendByte(b3);
                            bbLine2.appendByte(b4);
                            bbLine3.appendByte(b5);

                            bitCount = 0;
                            bits3_0A = bits4_0A = bits5_0A = 0;
                            b3 = b4 = b5 = 0;
                        }
                    }
                    // Moves k past the two rows consumed with this band.
                    k = k + 384 * 2;

                    bLine1 = bbLine1.getBuffer();
                    bLine2 = bbLine2.getBuffer();
                    bLine3 = bbLine3.getBuffer();
                    if (help) {
                        Log.d(logTag+Printer.class.getSimpleName(),
                                "DITHER bLine1 = :" + bLine1.length);
                        Log.d(logTag+Printer.class.getSimpleName(),
                                "DITHER bLine2 = :" + bLine2.length);
                        Log.d(logTag+Printer.class.getSimpleName(),
                                "DITHER bLine3 = :" + bLine3.length);
                    }
                    bbBufferExp.appendBytes(bLine1);
                    bbBufferExp.appendBytes(bLine2);
                    bbBufferExp.appendBytes(bLine3);

                    bLine1 = null;
                    bLine2 = null;
                    bLine3 = null;
                }
                byte[] buffer1 = bbBufferExp.getBuffer();
                if (help) {
                    Log.d(logTag+Printer.class.getSimpleName(),
                            "DITHER Ends.... : " + buffer1.length
                                    + ", LenExp: " + dithBMPBuffer.length);
                }
                for (i = 0; i < buffer1.length; i++) {
                    dithBMPBuffer[i] = 0x000000FF & (buffer1[i]);
                }

            } catch (Exception e) {
                if (help) {
                    Log.e(logTag+Printer.class.getSimpleName(),
                            "DIETHER RELATIVE IDEA FAILED....!");
                    e.printStackTrace();
                }
                // Any failure inside the dithering ends here as PR_FAIL.
                return PR_FAIL;
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }

            } catch (Exception e) {
            }

            // Same 36-entry length check as convertDithered.
            int mo = dithBMPBuffer.length % ((384 / 64) * 6);
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
            }
            if (help) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        ("infoWidth : " + width + ", infoHeight : " + height));
            }
            if (help) {
                Log.e(logTag+Printer.class.getSimpleName(),
                        ("The bmpbuffer after decoding - Length: "
                                + dithBMPBuffer.length + ", is multiple of "
                                + ((384 / 64) * 6) + "....> " + mo));
            }
            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
            }
            if (mo != 0) {
                return PR_BMP_FILE_NOT_FOUND;
            }

            if (help) {
                Log.d(logTag+Printer.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~~");
            }
            // The dithered rows go through the same run-length encoding as the threshold path.
            return writeFinalPacket(dithBMPBuffer,output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PR_FAIL;
    }

	// Packs bitmap rows into run-length encoded packets, pads text into fixed-width rows,
	// and builds the XML strings for the post-authorisation and magnetic card commands.

	private static volatile boolean running = false;

	// Row codes: 0x24 <n> <n literal bytes>, 0x40 <n> = run of 0xFF bytes,
	// 0x5E <n> = run of 0x00 bytes, 0x25 = end of line.
	private int writeFinalPacket(int[] printImgData, OutputStream ml) {
		// Same row encoding and packet layout as buildPackets(int[]): rows from last to first,
		// repeats counted in entry 0, packets closed at bufferLimit. Each packet is only logged
		// here; the result is 0, or -1 when packet assembly throws.
		if (help)
			Log.d("RDs-Helper-v0.10 Printer", "~~~~~~~~~~finalPacketFn~~~~~~~~~~");
		int value = 0;
		int[] header = new int[4];
		header[0] = 0x8A;
		header[1] = 0xC6;
		header[2] = 0x94;
		int headerId = 13;
		int[] checksum = new int[2];
		int iOffset = 0, iPrevCodeLen = 0;
		int k = 0, j = 0, x = 0, y = 0, z = 0;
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

		// Starts with the last row stored in the buffer, as in buildPackets(int[]).
		for (j = height - 1; j >= 0; j--) {

            prevDataPacket = null;
            curDataPacket = null;
            prevCodePacket = null;
            curCodePacket = null;
            prevChksumPacket = null;
            curChksumPacket = null;
            for (k = 0; k < width / 8; k++) {
                block_temp[k] = printImgData[j * (width / 8) + k];
            }

            int runLength = 0;
            int byteCount = 0;
            int bcnt = 0;
            int runCode = 0;
            // x starts at 1, leaving entry 0 for the repeat count.
            x = 1;
            for (k = 0; k < width / 8; k++) {
                int currentByte = block_temp[k];
                // A 0x00 byte; runCode tracks the state as 0 start, 1 zeros, 2 0xFF bytes, 3
                // literal.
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
                    // The 0xFF branch mirrors the 0x00 branch with the run codes 0x40 and 0x5E
                    // swapped.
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

            // End of row: runs longer than two become run codes; shorter ones join the literal
            // block.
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
                SWHITE_RUN_CODES[x++] = 0x24;
                SWHITE_RUN_CODES[x++] = bcnt;
                for (y = 0; y < bcnt; y++) {
                    SWHITE_RUN_CODES[x++] = SBLACK_RUN_CODES[y];
                }
            }

            // Example: a row of 48 zero bytes encodes as 0x5E, 48, 0x25.
            SWHITE_RUN_CODES[x++] = 0x25;		//END OF LINE
            int black = x;
            int flag = 0;

            int y1;

            // A line equal to the previous one only bumps the repeat count kept in PREV_CODE_PACKET[0]
            if (iPrevCodeLen != black) {
                flag = 0;
            } else {
                // Entry 0 is the repeat count and is skipped in the comparison.
                for (y1 = 1; y1 < black; y1++) {
                    if (PREV_CODE_PACKET[y1] != SWHITE_RUN_CODES[y1]) {
                        flag = 0;
                        break;
                    } else
                        flag = 1;
                }
            }

            if (flag == 0) {
                if (iPrevCodeLen != 0) {
                    // Example: iOffset 200 and a 45-entry waiting row give 245 > 240, so the 200
                    // entries form a packet and the row starts the next one.
                    if ((iOffset + iPrevCodeLen) > bufferLimit) {
                        header[3] = iOffset;

                        try {
                            prevDataPacket = new byte[header.length];

                            for (int iBufIdx = 0; iBufIdx < header.length; iBufIdx++) {
                                prevDataPacket[iBufIdx] = (byte) header[iBufIdx];
                            }

                            // Same checksum as the image packet builder: XOR of the data, 13, the
                            // length and 4.
                            int xorValue = xorOf(DATA_PACKET, iOffset) ^ headerId ^ iOffset ^ 4;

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
                // The new row waits in PREV_CODE_PACKET with a count of 1 until a different row or
                // the repeat cap writes it.
                iPrevCodeLen = black;

                for (y1 = 0; y1 < black; y1++) {
                    PREV_CODE_PACKET[y1] = SWHITE_RUN_CODES[y1];
                }

                PREV_CODE_PACKET[0] = 0x01;
            } else {
                iPrevCodeLen = black;
                // Caps repeats at 60: the waiting row is written with count 60 and counting
                // restarts at 1.
                if (PREV_CODE_PACKET[0] >= 60) {
                    if ((iOffset + iPrevCodeLen) > bufferLimit) {
                        header[3] = iOffset;

                        try {
                            curDataPacket = new byte[header.length];

                            for (int iBufIdx = 0; iBufIdx < header.length; iBufIdx++) {
                                curDataPacket[iBufIdx] = (byte) header[iBufIdx];
                            }

                            int xorValue = xorOf(DATA_PACKET, iOffset) ^ headerId ^ iOffset ^ 4;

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

                    PREV_CODE_PACKET[0] = 0x00;
                }
                (PREV_CODE_PACKET[0])++;
            }

            // Joins the packet closed for this row, if any; a row that closed none gives cLen 0.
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
                // Packets drop their final byte before logging, as in buildPackets(int[]).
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
		// carries it; where it does not fit, the packet so far is closed first, as in the loop.
		if ((iOffset + iPrevCodeLen) > bufferLimit) {
			if (help)
				Log.d("RDs-Helper-v0.10 Printer", "Current Packet <" + packetNos++ + "> : " + iOffset + " bytes");
			iOffset = 0;
		}
		System.arraycopy(PREV_CODE_PACKET, 0, DATA_PACKET, iOffset, iPrevCodeLen);
		iOffset += iPrevCodeLen;

		// The length byte of the last packet, at most 240 after the check above.
		header[3] = iOffset;
		byte[] finalByteArray;
		byte[] finalDataPacket;
		byte[] checksum_final;
		try {
			finalByteArray = new byte[header.length];

			for (int iBufIdx = 0; iBufIdx < header.length; iBufIdx++) {
				finalByteArray[iBufIdx] = (byte) header[iBufIdx];
			}

			// Same checksum formula for the last packet.
			int xorValue = xorOf(DATA_PACKET, iOffset) ^ headerId ^ iOffset ^ 4;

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
		// Returns 0 once the final packet is assembled; assembly failures returned -1 above.
		return value;
	}

	/**
	 * Splits on '\n' keeping empty segments and pads each to 42 bytes when sixBy8 is true, else
	 * 24. Example: "AB\n" gives rows "AB" and "", both padded; "" gives one blank row.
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
	 * Each row becomes exactly pad bytes: longer rows are cut, shorter ones filled with spaces
	 * from the end down. Example: "AB" with pad 24 gives A, B and 22 spaces.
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
	 * Returns a new array with the byte in front; the builders use it to put the font command byte
	 * before each text row. A null array throws NullPointerException.
	 */
	private static byte[] prependByte(byte prependedByte, byte[] byteArray) {
		byte[] toReturn = new byte[byteArray.length + 1];
		toReturn[0] = prependedByte;
		System.arraycopy(byteArray, 0, toReturn, 1, byteArray.length);
		return toReturn;
	}

	/** The value as text in an attribute: markup and quote characters are escaped, null reads "null". */
	private static String escape(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Builds a PostAuth request with err always 0 and three Param entries. The first carries name
	 * and value as text. Connection is Y or N from connected. Module is set to param. Only the string
	 * is built here.
	 */
	private String getXml(String txn, String name, String value, String param) {
		// err is always 0 in these requests; failures are reported through errorCode and a null
		// return from the public methods instead.
		int err = 0;

		String strConnection = "N";
		if (connected) {
			strConnection = "Y";
		}

		// param goes in without escaping; each caller passes one of the fixed Module constants.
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
						+ escape(txn)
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
						+ escape(name)
						+ "\""
						+ " "
						+ "value=\""
						+ escape(value)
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
	 * Builds a MAGCARD request with the same three Param entries as getXml plus Timeout. A null or
	 * empty txn, or lTimeout of 0 or less, stores PR_PARAM_ERROR and returns null. Example:
	 * lTimeout 30000 gives value="30000".
	 */
	public String sGetMagneticData(String txn, String btName, String dMac, long lTimeout) {
		int err = 0;

		if (txn == null || txn.length() == 0 || lTimeout <= 0) {
			errorCode = PR_PARAM_ERROR;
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
						+ escape(txn)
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
						+ escape(btName)
						+ "\""
						+ " "
						+ "value=\""
						+ escape(dMac)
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
						+ MAGCARD_MODE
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
	 * Builds a DISCONNECTED request; no stream or flag changes here, and connected keeps its
	 * value.
	 */
	public String sDisconnect(String txn, String btName, String dMac) {
		if (txn == null || txn.length() == 0) {
			errorCode = PR_PARAM_ERROR;
			return null;
		}

		return getXml(txn, btName, dMac, DISCONNECTED);
	}
}
