/*
 * Runs the print job, or a probe, over a TCP socket supplied by the caller. If needed it connects
 * that socket to the given address and port first. In probe mode onPostExecute turns the printer's
 * reply into an availability status.
 */
package hk.alvanor.printer.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Ethernet extends OutputStreamConnection {
  private static final String TAG = "Ethernet";
  private Socket socket;
  private String printerAddr;
  private int printerPort;
  private boolean isProbe;

  public Ethernet(Socket socket, String printerAddr, int printerPort) {
    this.socket = socket;
    this.printerAddr = printerAddr;
    this.printerPort = printerPort;
  }

  /**
   * Must be set before execute; executeCommand then skips all print data and the status request.
   */
  public void probePrinter(boolean isProbe) {
    this.isProbe = isProbe;
  }

  boolean isProbe() {
    return this.isProbe;
  }

  @Override
  protected Boolean doInBackground(byte[]... params) {
    try {
      if (socket.isConnected()) {
        setOutputStream(socket.getOutputStream());
        setInputStream(socket.getInputStream());
        executeCommand(params[0]);
      } else {
        InetAddress serverAddr = InetAddress.getByName(printerAddr);
        // Connect attempt times out after 3000 ms. An IOException here leaves status at connection
        // timeout.
        socket.connect(new InetSocketAddress(serverAddr, printerPort), 1000*3);
        socket.setTcpNoDelay(false);
        if (socket.isConnected()) {
          setOutputStream(socket.getOutputStream());
          setInputStream(socket.getInputStream());
          executeCommand(params[0]);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return isConnected;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (resultReceiver != null) {
      if (isProbe) {
        // Example: a reply byte of 0 or 1 gives printer available, while 0x16 or any other higher
        // byte gives printer occupied.
        if (hasReturn) {
          if (status > ResultReceiver.Result.SUCCESS_NO_RESULT_RETURNED) {
            status = ResultReceiver.Result.ERROR_PRINTER_IS_CONNECTED;
          } else {
            status = ResultReceiver.Result.SUCCESS_PRINTER_AVAILABLE;
          }
        } else {
          // Connected but silent means the printer does not answer probes. A failed connect keeps
          // its error status.
          status = result ? ResultReceiver.Result.SUCCESS_PRINTER_PROBE_NOT_SUPPORT : status;
        }
      }
      resultReceiver.onConnectionFinished(status);
    }
  }
}
