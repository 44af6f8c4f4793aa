/*
 * Adds stream-based sending and reply polling on top of BaseConnection for socket-based links. A
 * subclass must call setOutputStream and setInputStream before executeCommand, because write and
 * readResult use them directly.
 */
package hk.alvanor.printer.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class OutputStreamConnection extends BaseConnection {
  /**
   * Set once any reply byte arrives; Ethernet reads it to interpret probes.
   */
  boolean hasReturn;
  private DataInputStream inputStream;
  private DataOutputStream outputStream;

  void setOutputStream(OutputStream outputStream) {
    this.outputStream = new DataOutputStream(outputStream);
  }

  void setInputStream(InputStream inputStream) {
    this.inputStream = new DataInputStream(inputStream);
  }

  @Override
  void write(byte[] command) throws IOException {
    outputStream.write(command);
  }

  @Override
  int readResult() throws InterruptedException, IOException {
    // Polls every 10 ms for up to 2000 ms, about 200 checks. On the first data it reads every byte
    // currently available and keeps only the last one, a value from 0 to 255. With no data, the
    // status set earlier is returned unchanged.
    long statusTimeout = 2000;
    while (statusTimeout > 0) {
      sleep(10);
      statusTimeout -= 10;
      int available = inputStream.available();
      if (available > 0) {
        hasReturn = true;
        for (int i = 0; i < available; i++) {
          status = inputStream.read();
        }
        break;
      }
    }
    return status;
  }

}
