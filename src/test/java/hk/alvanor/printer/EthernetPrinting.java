/*
 * Gives each test a fresh local printer that is closed after the test, a manager aimed at that
 * printer, and a way to wait for its finished connections.
 */
package hk.alvanor.printer;

import static org.junit.Assert.assertEquals;

import hk.alvanor.printer.UcomPrinterManager.PrinterModel;

import org.junit.After;
import org.junit.Before;

import java.util.List;

import printer.NetworkPrinter;

/** Tests that print over Ethernet to the stand-in printer in stubs/. */
abstract class EthernetPrinting {

  NetworkPrinter printer;
  final Receiver receiver = new Receiver();

  @Before
  public void startPrinter() throws Exception {
    // Port 0 lets the system choose a free port, which getPort reads back.
    printer = new NetworkPrinter(0);
  }

  @After
  public void stopPrinter() throws Exception {
    printer.close();
  }

  UcomPrinterManager manager(PrinterModel model) {
    UcomPrinterManager manager = new UcomPrinterManager(model, receiver);
    manager.setEthernetConnection("127.0.0.1", printer.getPort());
    return manager;
  }

  byte[] lastConnection(int count) throws InterruptedException {
    List<byte[]> connections = printer.awaitConnections(count);
    // Exactly count connections must have closed; an extra or a missing one fails here.
    assertEquals(count, connections.size());
    return connections.get(count - 1);
  }
}
