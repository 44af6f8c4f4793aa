/*
 * Stand-in for a network receipt printer (a device, not rebuilt here). It listens on 127.0.0.1,
 * records the bytes of each connection, answers each DLE EOT n (0x10 0x04 n) with one status byte
 * and sends nothing else. Run on its own: java stubs/printer/NetworkPrinter.java [PORT [FILE]]
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NetworkPrinter implements AutoCloseable {

  private final ServerSocket server;
  private final List<byte[]> connections = new ArrayList<>();
  private volatile int status = 0x12;
  private String file;

  public NetworkPrinter(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::accept);
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** The byte that answers DLE EOT: 0x12 paper present, 0x1E near end, 0x72 paper end. */
  public void setStatus(int status) {
    this.status = status;
  }

  /** The bytes of each connection that has closed, in order, once at least count have closed. */
  public synchronized List<byte[]> awaitConnections(int count) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (connections.size() < count && System.currentTimeMillis() < end) {
      wait(100);
    }
    return new ArrayList<>(connections);
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        Thread reader = new Thread(() -> serve(socket));
        reader.setDaemon(true);
        reader.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void serve(Socket socket) {
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    try (Socket s = socket) {
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      int b;
      int dle = 0;
      while ((b = in.read()) >= 0) {
        received.write(b);
        // This stub answers every DLE EOT with the same status byte, whatever n is. An ESC/POS
        // printer returns a different status for each n from 1 to 4 (printer, offline, error,
        // paper sensor).
        if (dle == 2) {
          out.write(status);
          out.flush();
          dle = 0;
        } else if (dle == 1 && b == 0x04) {
          dle = 2;
        } else {
          dle = b == 0x10 ? 1 : 0;
        }
      }
    } catch (IOException ignore) {
      // the connection ends as it ends
    }
    byte[] bytes = received.toByteArray();
    synchronized (this) {
      connections.add(bytes);
      notifyAll();
      if (file != null) {
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
          fos.write(bytes);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      System.out.println("connection " + connections.size() + ": " + bytes.length + " bytes");
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  public static void main(String[] args) throws Exception {
    NetworkPrinter printer = new NetworkPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
    printer.file = args.length > 1 ? args[1] : "printer.bin";
    System.out.println("stand-in printer on 127.0.0.1:" + printer.getPort() + ", writing to " + printer.file);
    Thread.currentThread().join();
  }
}
