package com.dallavan.helper;

import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Builds post-auth request strings for printer commands and exchanges command frames with the
 * device. Each frame is commandHeader, one or two opcode bytes, then endMarker. Failures are
 * reported through errorCode and negative return values.
 */
public class Printer 
{
	// Command names passed on to the post-auth request
	// --------------------------
	private static final String TEST_PRINT="TEST_PRINT";
	private static final String BARCODE_PRINT="BARCODE_PRINT";
	
	private static final String textName="TEXT_PRINT";
	private static final String bmpName="BMP_PRINT";
	private static final String GREYSCALE_PRINT_MODE = "GREYSCALE_PRINT";

	private static final String MAGCARD_MODE = "MAGCARD";
	private static final String PAPERFEED_MODE = "PAPERFEED";
	private static final String DIAGNOSTICS_MODE = "DIAGNOSTICS";
	private static final String IDENTIFY_PERIPHERALS = "IDENTIFY_PERIPHERALS";
	private static final String DISCONNECTED = "DISCONNECTED";
	private static final String BATTERY_STATUS = "BATTERY_STATUS";
	private static final String firmwareName="FIRM_WARE_VERSION";
	private static final String serialName="SERIAL_NUMBER";
	private class PrintItem
	{
		public String text;
		public byte type;
		public boolean enabled;
		
		public byte[] payload=null;
		public boolean active=true;
	};
	
	public final static String DataTAG = "PrinterText";
	public final static String URI = "in.gov.uidai.dallavan.POSTAUTH";
	public final static String ResponseDataTAG="PostAuth";
	
	byte [] buffer;
	final static String logTag="RDs-Helper-v0.10 ";
	private final static String logTag2="RDs-Helper-v0.10 Printer";
	/**
	 * This flag is static, so it switches debug logging for every instance.
	 */
	static volatile boolean help=false;
	// --------------------------
	private static final byte DEFAULT_FONT=0x04;
	private static byte fontCode;
	private static boolean rotated;

	private static Vector<PrintItem> elements;
	byte [] bitmap;
	byte mode=0;
	/**
	 * Only the serial and firmware reads set PR_SUCCESS. Other success paths leave the previous
	 * value in place.
	 */
	private int errorCode=0;
	private byte[][] frames;
	private int readCount=0;

	private static boolean stopped=false;

	private int fileType;
	private int fileSize;
	private int dataOffset;
	private int copies;
	private int width;
	private int height;
	private int bitCount;
	private int barcodeType;
	private boolean connected=false;
	
	// ERROR codes
	//----------------------------------------
	public final static int PR_SUCCESS=0;
	public final static int PR_PAPER_OUT=-2;
	public final static int PR_PLATEN_OPEN=-3;
	public final static int PR_FAIL=-1;
	public final static int PR_HIGH_HEADTEMP=-4;
	public final static int PR_BMP_FILE_NOT_FOUND=-9;
	public final static int PR_LOW_HEADTEMP=-5;
	public final static int PR_IMPROPER_VOLTAGE=-7;
	public final static int PR_NO_DATA=-8;
	public final static int PR_PARAM_ERROR=-10;
	public final static int PR_NO_RESPONSE=-11;
	public final static int PR_ILLEGAL_LIBRARY=-50;
	public final static int PR_FONT_ORIENTATION_MISMATCH=-12;
	public final static int PR_LIMIT_EXCEEDED=-13;
	public final static int PR_CHARACTER_NOT_SUPPORTED=-14;
	public final static int PR_DEMO_VERSION=-51;
	public final static int PR_INACTIVE_PERIPHERAL=-52;
	public final static int PR_INVALID_DEVICE_ID=-53;
	//----------------------------------------
	private static final int PR_UNKNOWN_ERROR = -6;
	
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
	private final static byte printOpcode=(byte)0xc3;
	public final static byte BARCODE2OF5COMPRESSED=1;
	public final static byte BARCODE2OF5UNCOMPRESSED=2;
	public final static byte BARCODE3OF9COMPRESSED=3;
	public final static byte BARCODE3OF9UNCOMPRESSED=4;
	public final static byte BARCODEEAN13STANDARD=5;
	private final static byte commandHeader=(byte)0x8a;
	private final static byte endMarker=(byte)0x04;
	private final static int bufferLimit=240;
	private static Timer timer;
	private TimerTask timerTask;
	private long timeoutMillis=15000;
	/**
	 * The timer and timedOut are static, so only one command may be in flight across all
	 * instances. A second startTimer replaces the timer that the first command would cancel.
	 */
	private static volatile boolean timedOut=false;
	private boolean closed=false;
	
	/**
	 * elements is static, so each new Printer replaces the list shared by all instances.
	 */
	public Printer(boolean retainConnection) throws Exception
	{
		this.connected=retainConnection;
		elements= new Vector<PrintItem>();
		
	}

	private int queryIdentity()
	{

		int id= sendIdentityCommand(null, null);
		return id;
	}
	/**
	 * Returns null and sets PR_PARAM_ERROR when txnid is null or empty. mid and dc are passed on
	 * unchecked.
	 */
	public String sIdentifyPeripherals(String txnid,String mid,String dc) 
	{
		
		String postAuthXML = null ;

			if(txnid==null || txnid.length()==0){
				errorCode=PR_PARAM_ERROR;
				return null;
			}else{
				postAuthXML = buildPostAuthXml(txnid, mid, dc, IDENTIFY_PERIPHERALS);
			}
		
		
		return postAuthXML;
	
	}

	/**
	 * Returns resp[4] as 0..255, or a negative error code. Masking keeps a byte such as 0xF3 as
	 * 243, so it can never look like an error code.
	 */
	private int sendIdentityCommand(OutputStream os, InputStream is)
	{
		readCount=0;
		int id=0;
		if(help)
			Log.d("inside", "identity command");
		byte []resp=new byte[10];
		byte []cmd={commandHeader, (byte)0xcd, (byte)0x95, endMarker};
		int waitmillis=50;
		// This check comes before the timer starts, so a null stream leaves no timer running.
		if(is==null || os==null)
			return PR_PARAM_ERROR;
		timedOut=false;
		try{
			os.flush();
			if(help)
	                Log.d(logTag2,"inside1 identity command1");
			startTimer();
			SystemClock.sleep(waitmillis);
			os.write(cmd);
			// The 15 s timer is already running, so this pause counts toward the timeout.
			SystemClock.sleep(500);
			synchronized(is)
			{
				// Busy-wait until data arrives or the timeout task fires
				do{
					// timedOut is written by the Timer thread. Without volatile this loop might
					// never see it change and would spin forever.
					if(timedOut){
						errorCode=PR_FAIL;
						cancelTimer();
						return PR_NO_RESPONSE;
					}
				}while(is.available() <= 0);
				cancelTimer();
				// One read may return fewer than 10 bytes. In that case resp[4] stays 0 and 0 is
				// returned.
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
		
		id=((int)resp[4])&0xff;
		if(help)
		Log.d("RDs-Helper-v0.10 Printer","Response of identity command : "+Integer.toHexString(id));
        
		return id;
	}
	private int queryBatteryStatus()
	{
		int batterystat=0;

		batterystat=sendBatteryCommand(null, null);
		return  batterystat;
		
	}

	public String sGetBatteryStatus(String txnid,String mid,String dc) 
	{
		String postAuthXML = null ;

		if(txnid==null || txnid.length()==0){
				errorCode=PR_PARAM_ERROR;
				return null;
			}else{
				postAuthXML = buildPostAuthXml(txnid, mid, dc, BATTERY_STATUS);
			}
		return postAuthXML;
	
	}


	/**
	 * Returns the battery value as a decimal number built from the low nibbles of the reply, or a
	 * negative error code. A 7-byte reply gives two digits: nibbles 7 and 5 form byte 0x75, whose
	 * hex text "75" parses to 75. An 8-byte reply gives three digits: 1, 0, 0 form bytes 0x01
	 * 0x00, and "0100" parses to 100.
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
					read=is.read(resp);
				}
				if(help)
					Log.e(logTag2,"response of Batery status: "+HexString.bufferToHex(resp,0,read));

				// A read of 0 or -1 skips the header check but still fails the length test below,
				// so it returns PR_FAIL.
				if(read>0)
				{
					try{
					// Drop a leading 0x80 status byte in front of the 0x8a header
					if(resp[0]==(byte)0x80 && resp[1]==(byte)0x8a )
					{
						if(help)
							Log.d(logTag2, "Flushing the 80 received as first byte");
						byte []temp=new byte[read-1];
						System.arraycopy(resp, 1, temp, 0, read-1);
						System.arraycopy(temp, 0, resp, 0, read-1);
					}

					if(resp[0]!=(byte)0x8a){
					if(help)
					Log.d(logTag2,"8a Not Received....");
				return PR_FAIL;
					}

				}catch(Exception e)
				{
					return PR_FAIL;
				}
				}

				byte[] batryStatus = new byte[1];

				if(read==7)
				{
					if(help)
					Log.d(logTag2, "Response of Batry stat for 2 bytes");
					batryStatus[0] = (byte) (((resp[3] & 0x0F)<<4) | (resp[4] & 0x0F));	
				}
				else if(read==8)
				{
					if(help)
					Log.d(logTag2, "Response of Batry stat for 3 bytes");
						batryStatus = new byte[2];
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

				// A nibble above 9 puts a hex letter in the text. parseInt then throws, and the
				// outer catch turns that into PR_FAIL.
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
	 * The returned task runs on the Timer thread. It raises timedOut for the polling loops and
	 * cancels its own timer.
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
	 * Creates a new one-shot Timer on each call, firing after timeoutMillis. Its thread ends only
	 * when cancelTimer runs.
	 */
	private void startTimer()
	{
		try
		{
			timer=new Timer();
			timerTask=createTimeoutTask();
			if(help)
				Log.d(logTag2, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			timer.schedule(timerTask, timeoutMillis);
		}
		catch(Exception e)
		{
			errorCode=PR_FAIL;
		}
	}	
	/**
	 * After the timer field has been cleared, a repeat call throws NullPointerException on
	 * timer.cancel(). That exception is caught and only sets errorCode to PR_FAIL. This happens
	 * whenever the timeout task has already run cancelTimer.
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
	 * Unlike the other request builders, this one rejects null in any of the three arguments but
	 * accepts an empty txnid.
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
				postAuthXML =  buildPostAuthXml(txnid, mid, dc, serialName);
			}
		return postAuthXML;
	
	}
	/**
	 * Returns the serial text, or null with errorCode set. The text starts at byte 3, or byte 4
	 * after a leading 0x80, and excludes the last byte read. For example, read=20 yields bytes
	 * 3..18. If read is below 4 the length is negative, String throws, and the result is null with
	 * PR_FAIL.
	 */
	private String sendSerialNumberCommand(OutputStream os, InputStream is)
	{
		int ch=0;
		byte []resp=new byte[25];
		byte []cmd={commandHeader, (byte)0xcd, (byte)0x99, endMarker};
		try
		{
			timedOut=false;
			os.flush();
			if(help)
			Log.d(logTag2,"Get Serial Number Command : "+HexString.bufferToHex(cmd));
			os.write(cmd);
			// Here the timer starts only after the write, unlike in the identity and battery
			// commands.
			startTimer();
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
					// Each poll sleeps 200 ms, so the 15 s timeout allows about 75 checks.
					SystemClock.sleep(200);
				}while(is.available() <= 0);
				cancelTimer();
				read=is.read(resp);
			}
			
if(help)
				Log.e(logTag2,"Get Serial status: "+HexString.bufferToHex(resp));

if(read>0)
{
				String strSerial = null;
				int i=0;
				if(resp[0]==(byte)0x80 )
				{
					i=1;
					if(help)
						Log.e(logTag2, "80 found ");
					
				}
				strSerial = (new String(resp,3+i,read-(4+i))).trim();
				if(strSerial.startsWith("SLNO:"))
				{
						if(help)
							Log.e(logTag2, "Triming "+strSerial);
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
			postAuthXML =  buildPostAuthXml(txnid, mid, dc, firmwareName);
		}
		return postAuthXML;
	
	}
	/**
	 * Returns the version text, or null with errorCode set. Bytes 2 through read-2 are used:
	 * read=10 yields bytes 2..8. A read below 3 throws and gives PR_FAIL.
	 */
	private String sendFirmwareCommand(OutputStream os, InputStream is)
	{
		int ch=0;
		byte []resp=new byte[25];
		byte []cmd={commandHeader, (byte)0xca, endMarker};
		try
		{
			timedOut=false;
			os.flush();
		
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
		int ret;
		if(help)
		Log.e(logTag2, "In the API");
		ret=sendTestPrintCommand(null,null);
		return ret;
	}
	public String sTestPrint(String txnid,String mid,String dc) 
	{
		if(help)
		Log.e(logTag2, "In the API");
		String postAuthXML = null;
		
		if(txnid==null || txnid.length()==0)
			errorCode=PR_PARAM_ERROR;
		else
		{
			
			postAuthXML = buildPostAuthXml(txnid, mid, dc, TEST_PRINT);
		}
		return postAuthXML;
	
	
	}
	

	/**
	 * Returns the result of checkResponse, or -1 (PR_FAIL) when either stream is null.
	 */
	private int sendTestPrintCommand(OutputStream os, InputStream is)
	{
		int ch=0;
		byte []resp=new byte[5];
		byte []cmd={commandHeader, (byte)0xc1, endMarker};
		if(is==null || os==null)
			return -1;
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
			startTimer();
			// sd is taken after the write and the 50 ms pause, so skipfeed covers only the
			// polling. With the 200 ms and 100 ms sleeps it is never under about 300 ms.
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
				SystemClock.sleep(100);

				x=is.read(resp);
				if(help)
					Log.e(logTag2,"Test prn Resp = "+HexString.bufferToHex(resp,0,x));
			}
			Date ed=new Date();
			long skipfeed = ed.getTime() - sd.getTime();

			if(help)
				Log.e(logTag2,"Should i wait : "+skipfeed);
			// A first byte other than 0x80 is returned at once, and any further pending bytes stay
			// unread.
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
				int breakIt=0;
				byte b=resp[0];
				// Drain pending bytes and keep the first one that is not 0x80 as the final status
				while(is.available()>0)
				{

					byte []sf= new byte[25];
					SystemClock.sleep(250);
					x=is.read(sf);

					if(help)
						Log.e(logTag2,"<"+x+">Flushing Additional on 80 "+HexString.bufferToHex(sf, 0, x));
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
}
