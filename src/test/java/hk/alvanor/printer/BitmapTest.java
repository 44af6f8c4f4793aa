/*
 * Checks printBitmap end to end: scaling to the printable area, turning, alignment, removal by
 * returned index, the dots each GraphicMode produces, and the column-band format of the two-colour
 * model. The test images are black, gray and white column stripes, so the expected dots of each
 * stripe are easy to state. printed reads a result pixel back as a dot or not. Listener keeps the
 * progress values and the final bitmap that a conversion reports.
 */
package hk.alvanor.printer;

import static org.junit.Assert.assertArrayEquals;
import static hk.alvanor.printer.Receiver.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import hk.alvanor.printer.UcomPrinterManager.Align;
import hk.alvanor.printer.UcomPrinterManager.PrinterModel;
import hk.alvanor.printer.graphics.Conversion;
import hk.alvanor.printer.graphics.GraphicMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapTest extends EthernetPrinting {

  /** An image whose columns from 0 are black, then gray 128 from grayFrom, then white from whiteFrom. */
  private static Bitmap image(int width, int height, int grayFrom, int whiteFrom) {
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        image.setPixel(x, y, x < grayFrom ? Color.BLACK : x < whiteFrom ? Color.rgb(128, 128, 128) : Color.WHITE);
      }
    }
    return image;
  }

  /** A pixel that BitmapInfo prints: a zero blue channel. */
  private static boolean printed(Bitmap bitmap, int x, int y) {
    // Only the blue byte of the ARGB value is tested, so black gives true, and gray 128 or white
    // give false.
    return (bitmap.getPixel(x, y) & 0xFF) == 0;
  }

  private static class Listener implements Conversion.ConversionListener {
    final List<Integer> progress = new ArrayList<>();
    Bitmap result;

    @Override
    public void onProgressUpdate(int percentage) {
      progress.add(percentage);
    }

    @Override
    public void onConversionFinish(Bitmap bitmap) {
      result = bitmap;
    }

    @Override
    public void onConversionCancel() {
    }
  }

  @Test
  public void bitmapIsScaledTurnedAndSentInBands() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    manager.setPrintableArea(300);
    // The index returned for this first bitmap is passed to removeBitmap below, so none of its
    // rows appear in the expected bytes.
    int removed = manager.printBitmap(image(16, 8, 16, 16), Align.LEFT, false, GraphicMode.NONE, null);
    manager.printBitmap(image(600, 64, 300, 300), Align.RIGHT, true, GraphicMode.NONE, null);
    manager.removeBitmap(removed);
    manager.executeCommand(false);
    assertEquals(0, receiver.await());

    // 600x64 scales to 300x32, 38 bytes a row; turned, its black half is on the right
    byte[] row = new byte[38];
    // Bits 150 to 299 are set. Byte 18 holds bits 150 and 151 (0x03), bytes 19 to 36 are full, and
    // 0xF0 ends at bit 299, which leaves pad bits 300 to 303 clear.
    row[18] = 0x03;
    for (int i = 19; i < 37; i++) {
      row[i] = (byte) 0xFF;
    }
    row[37] = (byte) 0xF0;
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(bytes(0x1B, 0x61, 2));
    // The 32 rows go out as one band of 30 and one of 2. Each band is a GS v 0 header with width
    // 38 and the band height, then its rows, then a line feed.
    for (int band : new int[]{30, 2}) {
      expected.write(bytes(0x1D, 0x76, '0', 0, 38, 0, band, 0));
      for (int i = 0; i < band; i++) {
        expected.write(row);
      }
      expected.write(0x0A);
    }
    expected.write(bytes(0x10, 0x04, 0x04));
    assertArrayEquals(expected.toByteArray(), lastConnection(2));
  }

  @Test
  public void eachGraphicModeGivesItsDots() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PU80USE);
    List<Listener> listeners = new ArrayList<>();
    for (GraphicMode mode : GraphicMode.values()) {
      Listener listener = new Listener();
      listeners.add(listener);
      manager.printBitmap(image(36, 12, 12, 24), Align.LEFT, false, mode, listener);
    }
    manager.executeCommand(false);
    assertEquals(0, receiver.await());

    for (GraphicMode mode : GraphicMode.values()) {
      // Listeners were added in values() order, so the ordinal finds each mode's listener.
      Listener listener = listeners.get(mode.ordinal());
      Bitmap result = listener.result;
      assertEquals(mode != GraphicMode.NONE, !listener.progress.isEmpty());
      boolean circles = mode == GraphicMode.CIRCLES;
      for (int y = 0; y < 12; y++) {
        for (int x = 0; x < 36; x++) {
          // Under CIRCLES only the inner 10x10 of the black stripe is checked, so its edge pixels
          // may go either way; gray pixels are checked only for CIRCLES.
          boolean inner = x > 0 && x < 11 && y > 0 && y < 11;
          if (x < 12 && (inner || !circles)) {
            assertTrue(mode + " black at " + x + "," + y, printed(result, x, y));
          } else if (x >= 24) {
            assertFalse(mode + " white at " + x + "," + y, printed(result, x, y));
          } else if (circles && x >= 12) {
            // one dot in the middle of each 6x6 cell
            assertEquals("dot at " + x + "," + y, x % 6 == 2 && y % 6 == 2, printed(result, x, y));
          }
        }
      }
    }
  }

  @Test
  public void twoColourModelSendsEightBitBands() throws Exception {
    UcomPrinterManager manager = manager(PrinterModel.PUD76E);
    manager.printBitmap(image(420, 16, 420, 420), Align.LEFT, false);
    manager.executeCommand(false);
    assertEquals(0, receiver.await());

    // 420x16 scales to the model's 210x8: one ESC * band between ESC 3 and ESC 2
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    // ESC 3 0x10 comes before the band and ESC 2 after it. ESC * mode 0 with width 210 carries one
    // byte per column, and every byte is 0xFF because the whole 8-dot band is black.
    expected.write(bytes(0x1B, 0x33, 0x10, 0x1B, 0x2A, 0x00, 210, 0));
    for (int i = 0; i < 210; i++) {
      expected.write(0xFF);
    }
    expected.write(bytes(0x0A, 0x1B, 0x32, 0x10, 0x04, 0x04));
    assertArrayEquals(expected.toByteArray(), lastConnection(2));
  }
}
