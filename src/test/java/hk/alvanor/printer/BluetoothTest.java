/*
 * Drives the manager over Robolectric's shadow Bluetooth. Before printing, each test queues a
 * status byte in the shadow socket's input, because every print ends with the DLE EOT 4 query and
 * the answer sets the printer status. The tests then read what the manager wrote from the socket's
 * output sink. They cover printing by address while keeping the socket and handing it to the
 * listener, printing on a socket the caller connected, and a connect that fails.
 */
package hk.alvanor.printer;

import static hk.alvanor.printer.Receiver.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import hk.alvanor.printer.UcomPrinterManager.PrinterModel;
import hk.alvanor.printer.connection.ResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

  private static final String ADDRESS = "00:11:22:33:AA:BB";
  private final Receiver receiver = new Receiver();
  private UcomPrinterManager manager;

  @Before
  public void setUp() {
    // Grants BLUETOOTH_CONNECT to the test application so that the manager's Bluetooth calls are
    // permitted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    manager = new UcomPrinterManager(PrinterModel.PU80USE, receiver);
    manager.setBluetoothConnection(ADDRESS);
  }

  /** The socket that the shadow device hands out for its RFCOMM service. */
  private static BluetoothSocket printerSocket() throws IOException {
    // The assertSame at the end of the first test relies on repeated calls returning the same
    // socket object for this address.
    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
        .createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  private static byte[] received(InputStream sink) throws IOException {
    // Reads whatever has been written so far without blocking; assertInOrder then only needs the
    // expected bytes to appear somewhere in it.
    byte[] bytes = new byte[sink.available()];
    sink.read(bytes);
    return bytes;
  }

  @Test
  public void printsByAddressAndKeepsTheSocket() throws Exception {
    ShadowBluetoothSocket socket = shadowOf(printerSocket());
    BluetoothSocket[] handedBack = new BluetoothSocket[1];
    // With manual close the socket stays open between the two prints and is handed to the
    // listener, which the last assertion checks against the shadow's socket.
    manager.setManualSocketClose(true);
    manager.setBluetoothSocketListener(btSocket -> handedBack[0] = btSocket);

    socket.getInputStreamFeeder().write(0x12);
    manager.printText("A", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    Receiver.assertInOrder(received(socket.getOutputStreamSink()), bytes('A', 0x10, 0x04, 0x04));

    // 0x1E answers the second print's query; the manager reports it as SUCCESS_PAPER_NEAR_END
    // while the receiver still gets 0.
    socket.getInputStreamFeeder().write(0x1E);
    manager.printText("B", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    assertEquals(ResultReceiver.Result.SUCCESS_PAPER_NEAR_END, manager.getPrinterStatus());
    Receiver.assertInOrder(received(socket.getOutputStreamSink()), bytes('B', 0x10, 0x04, 0x04));
    assertSame(printerSocket(), handedBack[0]);
  }

  @Test
  public void printsOnAConnectedSocket() throws Exception {
    BluetoothSocket connected = Shadow.newInstanceOf(BluetoothSocket.class);
    connected.connect();
    manager.setBluetoothSocket(connected);
    shadowOf(connected).getInputStreamFeeder().write(0x12);
    manager.printText("C", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    Receiver.assertInOrder(received(shadowOf(connected).getOutputStreamSink()),
        bytes('C', 0x10, 0x04, 0x04));
  }

  @Test
  public void failedConnectIsReported() throws Exception {
    // Closing the shadow's socket first makes the manager's connect fail.
    printerSocket().close();
    manager.printText("D", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_BT, manager.getPrinterStatus());
  }
}
