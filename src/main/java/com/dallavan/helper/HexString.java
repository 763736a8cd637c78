/*
 * Converts byte arrays to upper-case hex text and back; stringToHex hexes a string's bytes in the
 * platform default charset.
 */
package com.dallavan.helper;

/**
 * Hex text of byte buffers: two upper-case digits a byte, no separators.
 */
class HexString
{
	private static final char[] DIGITS="0123456789ABCDEF".toCharArray();

	static String bufferToHex(byte[] buffer)
	{
		return bufferToHex(buffer, 0, buffer.length);
	}

	static String bufferToHex(byte[] buffer, int offset, int length)
	{
		StringBuilder hex=new StringBuilder(length*2);
		for(int i=offset;i<offset+length;i++)
		{
			// The shift sign-extends negative bytes, so the mask keeps just the high nibble: byte
			// -1 gives index 15, which is F.
			hex.append(DIGITS[(buffer[i]>>4)&0x0f]);
			hex.append(DIGITS[buffer[i]&0x0f]);
		}
		return hex.toString();
	}

	static byte[] hexToBuffer(String hex)
	{
		// Odd-length text drops its last digit.
		byte[] buffer=new byte[hex.length()/2];
		for(int i=0;i<buffer.length;i++)
			buffer[i]=(byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
		return buffer;
	}

	static String stringToHex(String text)
	{
		return bufferToHex(text.getBytes());
	}
}
