/*
 * Collects the status the manager reports and lets a test wait for it; its static helpers build
 * expected byte sequences and find them in received data.
 */
package hk.alvanor.printer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hk.alvanor.printer.connection.ResultReceiver;

import org.robolectric.shadows.ShadowLooper;

/** Plays the app's ResultReceiver: runs the main looper until the manager reports. */
class Receiver implements ResultReceiver {

  private Integer result;

  @Override
  public void onConnectionFinished(int status) {
    result = status;
  }

  int await() throws InterruptedException {
    // Idles the main looper every 5 ms for up to 20 s so a report posted there can arrive;
    // clearing result afterwards makes the next await wait for a new report.
    long end = System.currentTimeMillis() + 20000;
    while (result == null && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(5);
    }
    assertNotNull("no result", result);
    int status = result;
    result = null;
    return status;
  }

  static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      // The cast keeps the low 8 bits, so 0xFA becomes -6 and a char such as 'A' becomes its code.
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  /** Asserts that each part stands in data, in this order. */
  static void assertInOrder(byte[] data, byte[]... parts) {
    int from = 0;
    for (byte[] part : parts) {
      // Each search starts after the previous match, so the parts must appear in order and cannot
      // overlap.
      from = indexOf(data, part, from);
      assertTrue("missing " + java.util.Arrays.toString(part), from >= 0);
      from += part.length;
    }
  }

  static int indexOf(byte[] data, byte[] part, int from) {
    for (int i = from; i <= data.length - part.length; i++) {
      int j = 0;
      while (j < part.length && data[i + j] == part[j]) {
        j++;
      }
      if (j == part.length) {
        return i;
      }
    }
    return -1;
  }
}
