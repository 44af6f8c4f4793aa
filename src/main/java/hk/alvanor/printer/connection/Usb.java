/*
 * Runs the print job over a USB bulk interface that has already been claimed by the caller.
 * doInBackground picks the bulk in and out endpoints, then runs the shared executeCommand. write
 * and readResult turn its byte stream into bulk transfers on those endpoints.
 */
package hk.alvanor.printer.connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class Usb extends BaseConnection {
  /**
   * Per-transfer limit in milliseconds for both sending and reading.
   */
  private static final int TIMEOUT = 500;
  private UsbDeviceConnection conn;
  private UsbEndpoint endpointOut, endpointIn;
  private UsbInterface usbInterface;

  public Usb(UsbDeviceConnection conn, UsbInterface usbInterface) {
    this.conn = conn;
    this.usbInterface = usbInterface;
  }

  @Override
  void write(byte[] command) throws IOException {
    // A short or failed transfer throws, and executeCommand reports that as connection lost.
    if (conn.bulkTransfer(endpointOut, command, command.length, TIMEOUT) < command.length) {
      throw new IOException("USB bulk transfer failed");
    }
  }

  @Override
  int readResult() throws InterruptedException, IOException {
    byte[] result = new byte[1];
    // With no reply within 500 ms, the status set by executeCommand is kept.
    if (conn.bulkTransfer(endpointIn, result, 1, TIMEOUT) < 1) {
      return status;
    }
    // The byte is signed, so printer replies of 0x80 and above come back negative.
    return result[0];
  }

  @Override
  protected Boolean doInBackground(byte[]... params) {
    if (usbInterface == null) {
      status = ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_USB;
      return false;
    } else {
      try {
        // If an interface has several bulk endpoints in one direction, the last one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
          UsbEndpoint ep = usbInterface.getEndpoint(i);
          if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
            switch (ep.getDirection()) {
              case UsbConstants.USB_DIR_OUT:
                endpointOut = usbInterface.getEndpoint(i);
                break;
              case UsbConstants.USB_DIR_IN:
                endpointIn = usbInterface.getEndpoint(i);
                break;
            }
          }
        }
        executeCommand(params[0]);
      } catch (Exception e) {
        status = ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_USB;
        return false;
      }
      // Returns true even when status holds an error, such as a lost connection.
      return true;
    }
  }
}
