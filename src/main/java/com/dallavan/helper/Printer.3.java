package com.dallavan.helper;

import android.util.Log;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps its print items in a static Vector, so every Printer instance reads and builds from the
 * same list.
 */
public class Printer 
{
	private static final String TEST_PRINT_MODE = "TEST_PRINT";
	private static final String PAPERFEED_MODE = "PAPERFEED";
	private static final String DIAGNOSTICS_MODE = "DIAGNOSTICS";
	byte[] data;
	static final String logTag = "RDs-Helper-v0.10 ";
	/**
	 * Switches all debug logging on or off. It is volatile so a change made on another thread
	 * takes effect at the next log call.
	 */
	static volatile boolean help = false;
	private static final byte DEFAULT_FONT	=	0x04;
	
	private static Vector<PrintItem> elements;
	
	byte[] cmdData;
	private int errorCode = 0;
	
	/*
	 * Input Data are using PrintItem in form of Vector which 
	 * has many fields.
	 * */
	private class PrintItem
	{
		/**
		 * type is put in front of every chunk made from the item. text is read only when active is
		 * true, payload only when it is false. enabled chooses the chunk width.
		 */
		public byte type;
		public String text;
		public boolean enabled;
		public byte [] payload = null;
		public boolean active = true;
	}
	
	/*
	 * Creates command packets by traversing through the element array, 
	 * and splits them in multiple packets.
	 * */
	private byte[][] buildPrintPackets()
	{
		// Turns every item in elements into tagged byte chunks and groups them into packets, each
		// passed through packText. It returns null and sets errorCode to -8 when the list is empty
		// or any step throws.
		if (help) Log.e(logTag+"Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
	
    	int total = elements.size();
		// An empty list gives null and errorCode -8, with no packet built.
		if(elements.isEmpty()) {
    		if (help) Log.d(logTag+"Printer", "PR_NO_DATA");
    		errorCode = -8;
        	return null;
		}
		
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
					String str = e.text;
					// The limit of -1 keeps trailing empty strings, so "A\n" gives {"A", ""} and
					// the final empty line still goes to splitText. A null text throws here and
					// ends in the catch below.
					String[] array = str.split("\n", -1);
					
					boolean boldBody = e.enabled;
					// normalFont holds the result of isRotatedFont, so true selects the reversed
					// branch below.
					boolean normalFont = isRotatedFont(e.type);
					if (help) Log.d(logTag+"Printer", "     >>> Current Font <"+HexString.bufferToHex(new byte[]{fontByte})+">, Orientation rev: "+normalFont);

					/*
					 * Lines and their chunks are fed in stored order, unless the font
					 * prints in reversed orientation.
					 * */
					if(!normalFont)
					{
						for (String body_elements : array) {
							String [] words ;
							
							// Enabled items are split at 42, all others at 24.
							if(boldBody) 
								words = splitText (body_elements, 42);
							else
								words = splitText (body_elements, 24);
							
							// Each chunk becomes the type byte followed by the chunk's bytes in
							// the platform default charset.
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
						// Both lines and chunks run last to first. For "A\nB" where B splits into
						// B1 and B2, the order is B2, B1, A.
						for(int m=array.length-1; m>=0; m--)
						{
							String body_elements = array[m];
							
							String [] words ;
							
							if(boldBody) 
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
					// Inactive items skip splitting. Their payload goes in whole behind the type
					// byte.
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
				// The log skips index 0, which is the tag byte added in front of each chunk.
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
			// Zero or one chunk takes this branch, so an empty chunk list still yields one packet
			// made from an empty buffer.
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
	    	
				// With perPacket at 1, r is always 0 and lim equals the chunk count. For 3 chunks,
				// q=3, r=0 and lim=3.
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
				
				// Chunk 0 is seeded before the loop because the loop skips i==0. Each later pass
				// first flushes the buffer it holds.
				fused2.appendBytes(bodyCmdByteArr[0]);
				String message = "", line="";
				for(int i=0; i < bodyCmdByteArr.length; i++) {
					if(i==0)continue;
					message = message.concat(
      			String.format(" i:%3d", i));
				
					// i%1 is always 0, so every pass stores the previous chunk as its own packet.
					// For 3 chunks, i=1 stores packet 0 and i=2 stores packet 1.
					if(i%perPacket==0){
						myComposedItems[j] = fused2.getBuffer();
	     				message = message.concat(String.format(" >r:%2d Len: %d\n", r, myComposedItems[j].length));
	     				line = line+"<"+(new String(myComposedItems[j]))+">";
	     				// totalNow adds lengths before packText, so it should match totalLength
	     				// rather than the packed sizes.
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
	       		// The last chunk has no later pass to flush it, so it is stored here. For 3 chunks
	       		// this fills packet 2 and leaves j at 3.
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
       
			// This check only logs. The packets are returned whether or not j reached lim.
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
		
		// Reached only after an exception. It is reported the same way as an empty list.
		errorCode = -8;
    	return null;
	}
	
	/*
	 * Just create the packets but  return error code
	 * */
	private int runPrintLoop()
	{
		// Builds the same chunks and packets as buildPrintPackets, then discards them and returns
		// a code instead.
		if (help) Log.e(logTag+"Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");

    	int total = elements.size();
		// Returns -8 for an empty list without setting errorCode.
		if(elements.isEmpty()) 
			return -8;
		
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

					boolean boldBody = e.enabled;
					boolean normalFont = isRotatedFont(e.type);
					if (help) Log.d(logTag+"Printer", "     >>> Current Font <"+HexString.bufferToHex(new byte[]{fontByte})+">, Orientation rev: "+normalFont);

					/*
					 * Lines and their chunks are fed in stored order, unless the font
					 * prints in reversed orientation.
					 * */
					if(!normalFont)
					{
						for (String body_elements : array) {
							String [] words ;
							
							if(boldBody) 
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
						for(int m=array.length-1; m>=0; m--)
						{
							String body_elements = array[m];
							
							String [] words ;
							
							if(boldBody) 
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

				byte [] newArr = packText(fused.getBuffer());
				if (help) Log.d(logTag+"Printer", ">>>>>>>>>> "+HexString.bufferToHex(newArr));

				// The packed buffer is built only for logging and is not kept.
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
		
    	// An exception still returns 0 here, and errorCode is left unchanged.
    	return 0;
	}
}
