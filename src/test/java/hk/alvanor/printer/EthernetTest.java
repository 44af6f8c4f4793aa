package hk.alvanor.printer;

import static org.junit.Assert.assertEquals;

import hk.alvanor.printer.UcomPrinterManager.PrinterModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class EthernetTest {

  private NetworkPrinter printer;
  private final Receiver receiver = new Receiver();

  @Before
  public void startPrinter() throws Exception {
    printer = new NetworkPrinter(0);
  }

  @After
  public void stopPrinter() throws Exception {
    printer.close();
  }

  private UcomPrinterManager manager(PrinterModel model) {
    UcomPrinterManager manager = new UcomPrinterManager(model, receiver);
    manager.setEthernetConnection("127.0.0.1", printer.getPort());
    return manager;
  }

  @Test
  public void textReachesThePrinter() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    manager.printText("Hello", "US-ASCII");
    manager.executeCommand(false);

    assertEquals(0, receiver.await());
    List<byte[]> connections = printer.awaitConnections(2);
    Receiver.assertInOrder(connections.get(connections.size() - 1), "Hello".getBytes("US-ASCII"));
  }
}
