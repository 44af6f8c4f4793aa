/*
 * Checks full prints over Ethernet against the local printer: the byte layout of a styled receipt,
 * how the status byte maps to results, the probe before a print, manual socket close, and the
 * model-specific commands. Connection counts matter, because each new manager's first print opens
 * an empty probe connection before its print connection.
 */
package hk.alvanor.printer;

import static hk.alvanor.printer.Receiver.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hk.alvanor.printer.UcomPrinterManager.Align;
import hk.alvanor.printer.UcomPrinterManager.FontStyle;
import hk.alvanor.printer.UcomPrinterManager.PrinterModel;
import hk.alvanor.printer.connection.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EthernetTest extends EthernetPrinting {

  @Test
  public void styledReceiptReachesThePrinter() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    manager.printHeader();
    manager.printText("Title", Align.CENTER, FontStyle.DOUBLE_WIDTH | FontStyle.DOUBLE_HEIGHT);
    manager.printText("Total", Align.RIGHT, FontStyle.BOLD | FontStyle.UNDERLINED_THICK
        | FontStyle.MINIFONT | FontStyle.HIGHLIGHT | FontStyle.customWidth(3) | FontStyle.customHeight(4));
    manager.writeln(2);
    // importCommand places ESC @ where it is called, after the two line feeds;
    // importCommandAtTheEnd holds 0x0C back until after the cut.
    manager.importCommand((byte) 0x1B, (byte) 0x40);
    manager.importCommandAtTheEnd((byte) 0x0C);
    manager.printText("Thanks", "Big5");
    manager.printFooter();
    manager.openDrawer();
    // With true, the job ends with FS p 2 0 from printFooter, ESC p from openDrawer, then the GS V
    // cut, then 0x0C, then the status query; the false runs elsewhere send no GS V.
    manager.executeCommand(true);

    assertEquals(0, receiver.await());
    assertEquals(0, manager.getPrinterStatus());
    // Each text is preceded by ESC a, GS !, ESC -, ESC E, ESC M and GS B. customWidth(3) with
    // customHeight(4) gives GS ! 0x23, which is 3 - 1 in the high nibble and 4 - 1 in the low one.
    Receiver.assertInOrder(lastConnection(2),
        bytes(0x1C, 0x70, 0x01, 0x00),
        bytes(0x1B, 0x61, 1, 0x1D, 0x21, 0x11, 0x1B, 0x2D, 0, 0x1B, 0x45, 0, 0x1B, 0x4D, 0, 0x1D, 0x42, 0),
        "Title".getBytes(),
        bytes(0x1B, 0x61, 2, 0x1D, 0x21, 0x23, 0x1B, 0x2D, 2, 0x1B, 0x45, 1, 0x1B, 0x4D, 1, 0x1D, 0x42, 1),
        "Total".getBytes(),
        bytes(0x0A, 0x0A, 0x1B, 0x40),
        "Thanks".getBytes("Big5"),
        bytes(0x1C, 0x70, 0x02, 0x00, 0x1B, 0x70, 0x00, 0x19, 0xFA, 0x1D, 0x56, 0x42, 0x00, 0x0C, 0x10, 0x04, 0x04));
  }

  @Test
  public void statusIsReportedAfterAPrint() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    // 0x1E means paper near end: the receiver still gets 0, and getPrinterStatus gives the
    // detailed code.
    printer.setStatus(0x1E);
    manager.printText("A", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    assertEquals(ResultReceiver.Result.SUCCESS_PAPER_NEAR_END, manager.getPrinterStatus());
    assertEquals("SUCCESS: Connected to the printer, paper near end",
        ResultReceiver.Result.getMessage(manager.getPrinterStatus()));

    // 0x72 answers the query with paper end, which fails the print.
    printer.setStatus(0x72);
    manager.printText("B", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());

    UcomPrinterManager notConfigured = new UcomPrinterManager(PrinterModel.PU80USE, receiver);
    notConfigured.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(ResultReceiver.Result.ERROR_NOT_CONFIGURED, notConfigured.getPrinterStatus());

    printer.close();
    UcomPrinterManager unreachable = manager(PrinterModel.PU80USE);
    unreachable.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(ResultReceiver.Result.ERROR_CONNECTION_TIMEOUT, unreachable.getPrinterStatus());
  }

  @Test
  public void firstPrintProbesThePrinter() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    manager.printText("A", "US-ASCII");
    manager.importCommandAtTheEnd((byte) 'Z');
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    // Connection 1 is the probe and carries no bytes; the print follows on connection 2.
    assertEquals(0, printer.awaitConnections(1).get(0).length);
    Receiver.assertInOrder(lastConnection(2), bytes('A', 'Z'));

    manager.printText("B", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    byte[] second = lastConnection(3);
    Receiver.assertInOrder(second, bytes('B'));
    // The end command was sent with the first print only.
    assertEquals(-1, Receiver.indexOf(second, bytes('Z'), 0));

    UcomPrinterManager compulsory = manager(PrinterModel.PU80USE);
    compulsory.setProbePrinterCompulsory(true);
    compulsory.printText("C", "US-ASCII");
    compulsory.executeCommand(false);
    // called again while the first print runs: only this call fails
    compulsory.executeCommand(false);
    // The refused second call reports first, then the running print reports 0; its probe was
    // connection 4, so C is on connection 5.
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(0, receiver.await());
    Receiver.assertInOrder(lastConnection(5), bytes('C'));
    compulsory.printText("D", "US-ASCII");
    compulsory.executeCommand(false);
    assertEquals(0, receiver.await());
    // With the probe compulsory, every print probes again: connection 6 is empty and D is on
    // connection 7.
    assertEquals(0, printer.awaitConnections(6).get(6 - 1).length);
    Receiver.assertInOrder(lastConnection(7), bytes('D'));
  }

  @Test
  public void manualSocketCloseKeepsTheConnection() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    manager.setManualSocketClose(true);
    manager.printText("X", "US-ASCII");
    manager.clearCommand();
    manager.printText("A", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    assertTrue(manager.isConnected());

    manager.closeConnection();
    assertFalse(manager.isConnected());
    // The only closed connection carries A, so no separate empty probe came before it here.
    byte[] received = lastConnection(1);
    assertEquals(-1, Receiver.indexOf(received, bytes('X'), 0));
    Receiver.assertInOrder(received, bytes('A', 0x10, 0x04, 0x04));
  }

  @Test
  public void modelsSendTheirOwnCommands() throws Exception {
    UcomPrinterManager twoColours = manager(PrinterModel.PUD76E);
    twoColours.setPrintInSecondaryColor(true);
    twoColours.printText("A", FontStyle.DOUBLE_WIDTH | FontStyle.customHeight(3));
    twoColours.setPrintInPrimaryColor(false);
    twoColours.printText("B", FontStyle.NORMAL);
    twoColours.executeCommand(false);
    assertEquals(0, receiver.await());
    // On PUD76E each text starts with ESC r, and its size goes in ESC ! and FS ! rather than GS !.
    // DOUBLE_WIDTH with customHeight(3) gives 0x30 and 0x0C, NORMAL gives 0, and ESC r 0 closes
    // the job before the status query.
    Receiver.assertInOrder(lastConnection(2),
        bytes(0x1B, 0x72, 1, 0x1B, 0x21, 0x30, 0x1C, 0x21, 0x0C, 0x1C, 0x2D, 0, 0x1B, 0x2D, 0, 0x1B, 0x45, 0, 'A'),
        bytes(0x1B, 0x72, 0, 0x1B, 0x21, 0, 0x1C, 0x21, 0, 0x1C, 0x2D, 0, 0x1B, 0x2D, 0, 0x1B, 0x45, 0, 'B'),
        bytes(0x1B, 0x72, 0, 0x10, 0x04, 0x04));

    UcomPrinterManager reversed = manager(PrinterModel.PUC28CR);
    reversed.setReversePrinting(true);
    reversed.printText("A", "US-ASCII");
    reversed.printText("B", "US-ASCII");
    reversed.executeCommand(false);
    assertEquals(0, receiver.await());
    // PUC28CR with reverse printing sends ESC { 1 at the start and again before each text.
    Receiver.assertInOrder(lastConnection(4),
        bytes(0x1B, 0x7B, 1, 0x1B, 0x7B, 1, 'A', 0x1B, 0x7B, 1, 'B'));
  }
}
