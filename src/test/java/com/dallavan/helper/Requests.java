/*
 * parse turns a request into a DOM; params and packet build on it to give Param values and
 * Base64-decoded packets; bytes makes expected byte arrays from ints; and imageRows expands one
 * image packet back into its rows.
 */
package com.dallavan.helper;

import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the PostAuth requests that the tests get back, as the printer service would. */
final class Requests
{
	private Requests() {}

	static Document parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** The Params of a request, name to value, in document order. */
	static Map<String, String> params(String xml) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		NodeList list = parse(xml).getElementsByTagName("Param");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element param = (Element) list.item(i);
			// A repeated name keeps its first position but takes the last value.
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		}
		return params;
	}

	/** The decoded bytes of packet n (from 1) of a request. */
	static byte[] packet(String xml, int n) throws Exception
	{
		// The Params named 1, 2 and so on hold the packets as Base64 text.
		return Base64.decode(params(xml).get(String.valueOf(n)), Base64.DEFAULT);
	}

	static byte[] bytes(int... values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	/**
	 * The rows that one image packet (8A C6 94, length, rows, 04) carries, each 48 bytes wide and
	 * repeated as its count says. A row is its count, then 36 n and n bytes as they are, 94 n for n
	 * bytes of 00, 64 n for n bytes of FF, and 37 at its end.
	 */
	static List<byte[]> imageRows(byte[] packet)
	{
		List<byte[]> rows = new ArrayList<byte[]>();
		// end falls just past the payload, so the trailing 04 is never read as part of a row.
		int end = 4 + (packet[3] & 0xff);
		int i = 4;
		while (i < end)
		{
			int count = packet[i++];
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			for (int code = packet[i++]; code != 37; code = packet[i++])
			{
				int n = packet[i++];
				for (int k = 0; k < n; k++)
					row.write(code == 36 ? packet[i++] : code == 64 ? 0xff : 0);
			}
			for (int k = 0; k < count; k++)
				rows.add(row.toByteArray());
		}
		return rows;
	}
}
