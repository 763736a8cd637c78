/*
 * Queues a large bold title, a dashed rule and two text lines on a Printer built with true, turns
 * them into one request string, and prints the Intent action and the request to standard output.
 */
package com.dallavan.helper;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calling app's part: queue a receipt, build the request and hand it on in an Intent.
 * Run it with: mvn -B -q test -Dtest=ReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample
{
	@Test
	public void printReceipt() throws Exception
	{
		Printer printer = new Printer(true);
		printer.iPrinterAddData(Printer.PR_FONTLARGEBOLD, "CORNER SHOP");
		printer.iPrinterAddLine(Printer.PR_FONTLARGENORMAL, '-');
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "Tea        2 x 1.50\nTotal           3.00");

		String request = printer.sStartPrinting("TXN-0001", "BT-Printer", "00:11:22:33:44:55");
		// A null request means it was refused; iGetReturnCode then holds the reason, so it goes
		// into the exception message.
		if (request == null)
			throw new IllegalStateException("no request, code " + printer.iGetReturnCode());

		// The app starts the printer service with this intent; the service is not part of this library.
		Intent intent = new Intent(Printer.URI).putExtra(Printer.DataTAG, request);
		System.out.println(intent.getAction() + " " + Printer.DataTAG + ":");
		System.out.println(intent.getStringExtra(Printer.DataTAG));
	}
}
