/*
 * Collects appended bytes in order in a growing in-memory stream; getBuffer copies them into a new
 * array, so later appends never change an array already returned.
 */
package com.dallavan.helper;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer that the packet builders append to.
 */
class ByteBuffer
{
	private final ByteArrayOutputStream bytes=new ByteArrayOutputStream();

	void appendByte(byte b)
	{
		bytes.write(b);
	}

	void appendBytes(byte[] data)
	{
		bytes.write(data, 0, data.length);
	}

	/** Appends the first length bytes of data. */
	void appendBytes(byte[] data, int length)
	{
		bytes.write(data, 0, length);
	}

	/** The bytes appended so far. */
	byte[] getBuffer()
	{
		return bytes.toByteArray();
	}
}
