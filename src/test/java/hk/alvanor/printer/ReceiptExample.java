/*
 * Builds a full receipt (header, styled lines, a barcode, a QR code, a drawn logo and a feed),
 * prints it with executeCommand(true) and writes the result message to standard output. The status
 * is not asserted, so a missing printer still passes as long as a result arrives within Receiver's
 * 20-second wait.
 */
package hk.alvanor.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import hk.alvanor.printer.UcomPrinterManager.Align;
import hk.alvanor.printer.UcomPrinterManager.FontStyle;
import hk.alvanor.printer.UcomPrinterManager.PrinterModel;
import hk.alvanor.printer.connection.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: an app prints a short receipt to the printer at -Dprinter.host and
 * -Dprinter.port (127.0.0.1:9100 by default) and shows the result message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptExample {

  @Test
  public void printReceipt() throws Exception {
    Receiver receiver = new Receiver();
    UcomPrinterManager manager = new UcomPrinterManager(PrinterModel.PU80USE, receiver);
    manager.setEthernetConnection(System.getProperty("printer.host", "127.0.0.1"),
        Integer.parseInt(System.getProperty("printer.port", "9100")));

    manager.printHeader();
    manager.printText("Alvanor Coffee\n", Align.CENTER, FontStyle.DOUBLE_WIDTH | FontStyle.DOUBLE_HEIGHT);
    manager.printText("Latte          HK$ 38.0\n", Align.LEFT, FontStyle.NORMAL);
    manager.printText("Total          HK$ 38.0\n", Align.LEFT, FontStyle.BOLD | FontStyle.UNDERLINED);
    manager.print1DBarcode("A0001234", Align.CENTER);
    manager.writeln();
    manager.printQRCode("https://example.com/receipt/1234", Align.CENTER, 6);

    // The logo is a 96x48 white bitmap with a black disc of radius 20 at its centre.
    Bitmap logo = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(logo);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    canvas.drawCircle(48, 24, 20, paint);
    manager.printBitmap(logo, Align.CENTER, false);
    manager.writeln(3);
    manager.executeCommand(true);

    receiver.await();
    // getMessage turns the status code into text, such as the near-end message that EthernetTest
    // checks.
    System.out.println(ResultReceiver.Result.getMessage(manager.getPrinterStatus()));
  }
}
