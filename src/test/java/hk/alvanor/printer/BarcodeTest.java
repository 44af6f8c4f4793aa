/*
 * Checks the bytes that print1DBarcode and printQRCode send for three models, as read back from
 * the listening printer. Each manager's first print opens an empty probe connection before its
 * print connection, so the first manager's data is connection 2 and the second manager's is
 * connection 4. Every print ends with the status query 0x10 0x04 0x04.
 */
package hk.alvanor.printer;

import static org.junit.Assert.assertArrayEquals;
import static hk.alvanor.printer.Receiver.bytes;
import static org.junit.Assert.assertEquals;

import hk.alvanor.printer.UcomPrinterManager.Align;
import hk.alvanor.printer.UcomPrinterManager.PrinterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest extends EthernetPrinting {

  private static final byte[] BARCODE_SETUP = bytes(0x1D, 0x48, 0x02, 0x1D, 0x68, 0x50, 0x1D, 0x77, 0x02);

  @Test
  public void barcodesReachThePrinter() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    manager.print1DBarcode("A12", Align.CENTER);
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    // On PU80USE the length byte 5 counts the 0x7B 0x42 prefix plus the three characters; PUM02UB
    // below sends no prefix, so its length is 3.
    Receiver.assertInOrder(lastConnection(2), bytes(0x1B, 0x61, 1), BARCODE_SETUP,
        bytes(0x1D, 0x6B, 0x49, 5, 0x7B, 0x42, 'A', '1', '2', 0x10, 0x04, 0x04));

    UcomPrinterManager mobile = manager(PrinterModel.PUM02UB);
    mobile.print1DBarcode("A12", Align.LEFT);
    mobile.executeCommand(false);
    assertEquals(0, receiver.await());
    Receiver.assertInOrder(lastConnection(4), bytes(0x1B, 0x61, 0), BARCODE_SETUP,
        bytes(0x1D, 0x6B, 0x49, 3, 'A', '1', '2', 0x10, 0x04, 0x04));
  }

  @Test
  public void qrCodeReachesThePrinter() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    manager.printQRCode("QR", Align.RIGHT, 5);
    // A size of 17 goes out as 8, as the second 0x43 command shows; the store command's length of
    // 5 is the two data bytes plus three.
    manager.printQRCode("QR", Align.RIGHT, 17);
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    byte[] model = bytes(0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00);
    byte[] level = bytes(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31);
    byte[] store = bytes(0x1d, 0x28, 0x6b, 5, 0, 0x31, 0x50, 0x30, 'Q', 'R');
    byte[] print = bytes(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30);
    Receiver.assertInOrder(lastConnection(2),
        bytes(0x1B, 0x61, 2), model, bytes(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 5), level, store, print,
        bytes(0x1B, 0x61, 2), model, bytes(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 8), level, store, print);

    UcomPrinterManager twoColours = manager(PrinterModel.PUD76E);
    twoColours.print1DBarcode("A12", Align.CENTER);
    twoColours.printQRCode("QR", Align.CENTER);
    twoColours.executeCommand(false);
    assertEquals(0, receiver.await());
    // PUD76E sends neither the barcode nor the QR code; only the status query reaches it.
    assertArrayEquals(bytes(0x10, 0x04, 0x04), lastConnection(4));
  }
}
