/*
 * Runs the print job over a Bluetooth RFCOMM socket. It either reuses a connected socket given to
 * it or connects to the device address. After a connect made here succeeds, onPostExecute hands
 * the open socket to btSocketInterface so later jobs can pass it back in.
 */
package hk.alvanor.printer.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class Bluetooth extends OutputStreamConnection {
  private static final String TAG = "Bluetooth";
  private String printerAddr;
  private BluetoothSocket btSocket;
  /**
   * Receives the socket only when the task ends connected, so callers can reuse it.
   */
  public BluetoothSocketInterface btSocketInterface = null;

  public Bluetooth(BluetoothSocket btSocket) {
    this.btSocket = btSocket;
  }

  public Bluetooth(String printerAddr) {
    this.printerAddr = printerAddr;
  }

  @Override
  protected Boolean doInBackground(byte[]... params) {
    try {
      // A socket that was given to this task but has since disconnected falls through to a fresh
      // connect by address. That connect needs printerAddr, which is null when the socket
      // constructor was used.
      if (btSocket != null && btSocket.isConnected()) {
        setOutputStream(btSocket.getOutputStream());
        setInputStream(btSocket.getInputStream());
        executeCommand(params);
      } else {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btPrinter = btAdapter.getRemoteDevice(printerAddr);
        // Fixed service UUID used to open the RFCOMM channel.
        UUID printerUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        btSocket = btPrinter.createRfcommSocketToServiceRecord(printerUUID);
        btSocket.connect();
        sleep(500);
        // If the socket reports not connected here, nothing is sent and the status stays at
        // connection timeout.
        if (btSocket.isConnected()) {
          setOutputStream(btSocket.getOutputStream());
          setInputStream(btSocket.getInputStream());
          executeCommand(params);
        }
      }
    } catch (IOException e) {
      // Any I/O failure, whether during connect or while sending, is reported as printer not
      // found. The socket is then closed and dropped so the next job starts fresh.
      status = ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_BT;
      try {
        if (btSocket != null) {
          btSocket.close();
        }
      } catch (IOException closeException) {
        closeException.printStackTrace();
      }
      btSocket = null;
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return isConnected;
  }

  @Override
  protected void onPostExecute(Boolean isConnected) {
    super.onPostExecute(isConnected);
    // isConnected comes from executeCommand, so it is true only when sending was attempted.
    if (btSocketInterface != null && btSocket != null && isConnected) {
      btSocketInterface.onBluetoothSocketReceived(btSocket);
    }
  }
}
