/*
 * A callback that receives a BluetoothSocket; BluetoothTest uses it to get the printer socket
 * back.
 */
package hk.alvanor.printer.connection;

import android.bluetooth.BluetoothSocket;

public interface BluetoothSocketInterface {

  void onBluetoothSocketReceived(BluetoothSocket btSocket);
}
