/*
 * Checks the one-shot request methods of Printer by reading their PostAuth XML back through
 * Requests: device commands with their Module names and Connection flag, refusal of a missing txn,
 * values with markup and percent signs, the magnetic card timeout, barcode packets and rules, and
 * CombinedXML merging a service reply into a text request. COMMANDS pairs each expected Module
 * with a Command lambda, so one loop covers every device command.
 */
package com.dallavan.helper;

import static com.dallavan.helper.Requests.bytes;
import static com.dallavan.helper.Requests.packet;
import static com.dallavan.helper.Requests.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest
{
	private interface Command
	{
		String request(Printer printer, String txn);
	}

	private static final Object[][] COMMANDS = {
		{"TEST_PRINT", (Command) (p, txn) -> p.sTestPrint(txn, "BT", "00:11")},
		{"PAPERFEED", (Command) (p, txn) -> p.sPaperFeed(txn, "BT", "00:11")},
		{"DIAGNOSTICS", (Command) (p, txn) -> p.sPrinterDiagnostics(txn, "BT", "00:11")},
		{"IDENTIFY_PERIPHERALS", (Command) (p, txn) -> p.sIdentifyPeripherals(txn, "BT", "00:11")},
		{"BATTERY_STATUS", (Command) (p, txn) -> p.sGetBatteryStatus(txn, "BT", "00:11")},
		{"SERIAL_NUMBER", (Command) (p, txn) -> p.sGetSerialNumber(txn, "BT", "00:11")},
		{"FIRM_WARE_VERSION", (Command) (p, txn) -> p.sGetFirmwareVersion(txn, "BT", "00:11")},
		{"DISCONNECTED", (Command) (p, txn) -> p.sDisconnect(txn, "BT", "00:11")},
	};

	@Test
	public void deviceCommandsGiveARequestWithTheirModule() throws Exception
	{
		// Passing true or false to the constructor shows up as Connection Y or N.
		Printer connected = new Printer(true);
		Printer notConnected = new Printer(false);
		for (Object[] command : COMMANDS)
		{
			String xml = ((Command) command[1]).request(connected, "TXN7");
			Map<String, String> params = params(xml);
			assertEquals(command[0], params.get("Module"));
			// The second argument names a Param, and the third argument is that Param's value.
			assertEquals("00:11", params.get("BT"));
			assertEquals("Y", params.get("Connection"));
			// txn travels as an attribute of the root element, not as a Param.
			assertEquals("TXN7", Requests.parse(xml).getDocumentElement().getAttribute("txn"));
			assertEquals("N", params(((Command) command[1]).request(notConnected, "TXN7")).get("Connection"));
		}
	}

	@Test
	public void deviceCommandsRefuseAMissingTxn() throws Exception
	{
		for (Object[] command : COMMANDS)
		{
			// A new Printer for each command keeps each return code tied to that call alone.
			Printer printer = new Printer(false);
			// the serial number request alone takes an empty txn and refuses only null arguments
			String txn = "SERIAL_NUMBER".equals(command[0]) ? null : "";
			assertNull(command[0].toString(), ((Command) command[1]).request(printer, txn));
			assertEquals(command[0].toString(), Printer.PR_PARAM_ERROR, printer.iGetReturnCode());
		}
		Printer printer = new Printer(false);
		// sDisconnect refuses a null txn as well as an empty one.
		assertNull(printer.sDisconnect(null, "BT", "00:11"));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iGetReturnCode());
	}

	@Test
	public void markupQuotesAndPercentInTheValuesStandAsText() throws Exception
	{
		// Markup characters must be escaped and %s and %n left as written; the values must read
		// back unchanged, which passing them through a format pattern would break.
		String txn = "T<1>&\"2\"'%s";
		String name = "BT \"A&B\" <x>";
		Printer printer = new Printer(false);
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "X");
		String[] requests = {
			printer.sStartPrinting(txn, name, "00:11%n"),
			printer.sTestPrint(txn, name, "00:11%n"),
			printer.sGetMagneticData(txn, name, "00:11%n", 20000),
		};
		for (String xml : requests)
		{
			assertEquals(txn, Requests.parse(xml).getDocumentElement().getAttribute("txn"));
			assertEquals("00:11%n", params(xml).get(name));
		}
	}

	@Test
	public void magneticCardRequestCarriesTheTimeout() throws Exception
	{
		Printer printer = new Printer(false);
		Map<String, String> params = params(printer.sGetMagneticData("TXN8", "BT", "00:11", 20000));
		assertEquals("MAGCARD", params.get("Module"));
		// The timeout comes back as plain decimal text.
		assertEquals("20000", params.get("Timeout"));
		assertEquals("00:11", params.get("BT"));

		// A zero timeout is refused; a new Printer follows so that the next code checked is not
		// the old one.
		assertNull(printer.sGetMagneticData("TXN8", "BT", "00:11", 0));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iGetReturnCode());
		printer = new Printer(false);
		assertNull(printer.sGetMagneticData(null, "BT", "00:11", 20000));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iGetReturnCode());
	}

	@Test
	public void barcodeRequestCarriesTheTypeCodeAndData() throws Exception
	{
		// Each pair is a barcode type and the byte expected right after 8A C4; type 1 with "123"
		// gives 8A C4 92 31 32 33 04.
		int[][] typeCodes = {{1, 0x92}, {2, 0x93}, {3, 0x90}, {4, 0x91}, {5, 0x94}};
		for (int[] typeCode : typeCodes)
		{
			String xml = new Printer(false).sPrintBarcode((byte) typeCode[0], "123", "TXN9", "BT", "00:11");
			assertEquals("BARCODE_PRINT", params(xml).get("Module"));
			assertEquals("1", params(xml).get("Count"));
			assertArrayEquals(bytes(0x8a, 0xc4, typeCode[1], '1', '2', '3', 0x04), packet(xml, 1));
		}
	}

	@Test
	public void barcodeRulesRefuseWhatTheTypeCannotPrint() throws Exception
	{
		// Each case gives a type, the data and the expected code: types 1, 2 and 4 have length
		// limits, types 1, 2 and 5 refuse letters, types 3 and 4 refuse lower case, and types 0
		// and 6 or empty data are parameter errors.
		Object[][] cases = {
			{1, "12345678901234567890123456", Printer.PR_LIMIT_EXCEEDED},
			{2, "1234567890123", Printer.PR_LIMIT_EXCEEDED},
			{4, "ABCDEFGHIJKLM", Printer.PR_LIMIT_EXCEEDED},
			{1, "12A", Printer.PR_CHARACTER_NOT_SUPPORTED},
			{2, "12A", Printer.PR_CHARACTER_NOT_SUPPORTED},
			{5, "12A", Printer.PR_CHARACTER_NOT_SUPPORTED},
			{3, "abc", Printer.PR_CHARACTER_NOT_SUPPORTED},
			{4, "abc", Printer.PR_CHARACTER_NOT_SUPPORTED},
			{0, "123", Printer.PR_PARAM_ERROR},
			{6, "123", Printer.PR_PARAM_ERROR},
			{1, "", Printer.PR_PARAM_ERROR},
		};
		for (Object[] c : cases)
		{
			Printer printer = new Printer(false);
			assertNull(printer.sPrintBarcode(((Integer) c[0]).byteValue(), (String) c[1], "TXN9", "BT", "00:11"));
			assertEquals(c[0] + " " + c[1], c[2], printer.iGetReturnCode());
		}
		// Type 3 accepts upper-case letters, digits, space and the symbols - $ % . / +.
		String symbols = new Printer(false).sPrintBarcode((byte) 3, "AB-12 $%./+", "TXN9", "BT", "00:11");
		assertEquals("BARCODE_PRINT", params(symbols).get("Module"));
	}

	@Test
	public void combinedRequestAppendsTheServiceParamsNumberedOn() throws Exception
	{
		Printer printer = new Printer(false);
		// Nine lines in a normal font fill packets of four, four and one, so Count is 3.
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "1\n2\n3\n4\n5\n6\n7\n8\n9");
		String request = printer.sStartPrinting("TXN10", "BT", "00:11");
		assertEquals("3", params(request).get("Count"));
		String service = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PostAuth txn=\"TXN10\" err=\"0\"><CustOpts>"
				+ "<Param name=\"1\" value=\"enc-a\"/><Param name=\"2\" value=\"enc-b\"/></CustOpts></PostAuth>";

		// The service's Params 1 and 2 are expected to follow as 4 and 5, with Count raised to 5
		// and the request's txn and Module kept.
		String combined = new CombinedXML().getCombinedXMl(request, service);

		Map<String, String> params = params(combined);
		assertEquals("TXN10", Requests.parse(combined).getDocumentElement().getAttribute("txn"));
		assertEquals("TEXT_PRINT", params.get("Module"));
		assertEquals("5", params.get("Count"));
		assertEquals(params(request).get("3"), params.get("3"));
		assertEquals("enc-a", params.get("4"));
		assertEquals("enc-b", params.get("5"));
		// Nine params in all: the device key, Connection, Module, Count and packets 1 to 5.
		assertEquals(9, params.size());
	}
}
