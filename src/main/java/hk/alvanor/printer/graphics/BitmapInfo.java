/*
 * Holds one image for a print job and turns it into printer raster bytes. The constructor copies
 * the bitmap and starts a Conversion at once. That Conversion calls back here to mark progress,
 * completion or cancellation, and relays each event to an optional listener. The connection task
 * polls isConversionFinished and isCancelled, then uses getBytePosition and getCommand to splice
 * the image into the command stream.
 */
package hk.alvanor.printer.graphics;

import android.graphics.Bitmap;

import hk.alvanor.printer.UcomPrinterManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BitmapInfo implements Conversion.ConversionListener {
  private static final String TAG = "BitmapInfo";
  private UcomPrinterManager.Align mAlign = UcomPrinterManager.Align.CENTER;
  private Bitmap mBitmap;
  private boolean mConversionFinished;
  private Conversion.ConversionListener mConversionListener;
  private Conversion mConversion;
  /**
   * Offset in the surrounding print command where this image's bytes are inserted.
   */
  private int mBytePosition;
  private int mProgress;
  private boolean mIsCancelled;
  private GraphicMode mGraphicMode;
  private boolean mReversePrinting;

  public BitmapInfo(Bitmap bitmap, GraphicMode graphicMode) {
    // Works on a mutable ARGB_8888 copy so the conversion can draw on it without changing the
    // caller's bitmap.
    mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    mGraphicMode = graphicMode;
    mConversion = new Conversion(mBitmap, graphicMode, this);
    mConversion.execute();
  }

  public BitmapInfo(Bitmap bitmap, int position, GraphicMode graphicMode) {
    this(bitmap, graphicMode);
    setBytePosition(position);
  }

  @Override
  public void onProgressUpdate(int percentage) {
    mProgress = percentage;
    if (mConversionListener != null) {
      mConversionListener.onProgressUpdate(percentage);
    }
  }

  @Override
  public void onConversionFinish(Bitmap result) {
    mConversionFinished = true;
    if (mConversionListener != null) {
      mConversionListener.onConversionFinish(result);
    }
  }

  @Override
  public void onConversionCancel() {
    mIsCancelled = true;
    if (mConversionFinished) {
      // a running conversion still draws on the bitmap
      mBitmap.recycle();
    }
    if (mConversionListener != null) {
      mConversionListener.onConversionCancel();
    }
  }

  public BitmapInfo setBytePosition(int position) {
    mBytePosition = position;
    return this;
  }

  public BitmapInfo setConversionListener(Conversion.ConversionListener conversionListener) {
    mConversionListener = conversionListener;
    return this;
  }

  public BitmapInfo setAlign(UcomPrinterManager.Align align) {
    mAlign = align;
    return this;
  }

  public BitmapInfo setReversePrinting(boolean reversePrinting) {
    mReversePrinting = reversePrinting;
    return this;
  }

  public Bitmap getBitmap() {
    return mBitmap;
  }

  public int getBytePosition() {
    return mBytePosition;
  }

  public GraphicMode getGraphicMode() {
    return mGraphicMode;
  }

  public boolean isCancelled() {
    return mIsCancelled;
  }

  public boolean isConversionFinished() {
    return mConversionFinished;
  }

  public int getProgress() {
    return mProgress;
  }

  /**
   * Cancelling makes the conversion call onConversionCancel, which makes the print loop skip this
   * image.
   */
  public void remove() {
    if (mConversion != null && !mConversion.isConversionCancelled()) {
      mConversion.cancelConversion();
    }
  }

  /**
   * Each row is (width+7)/8 bytes, split into low and high bytes. Example: width 2100 gives 263,
   * so xL is 7 and xH is 1. The image goes out in strips of 30 rows, each with an 8-byte header
   * and a trailing 0x0A. Example: height 100 gives three 30-row strips and a final 10-row strip.
   */
  public byte[] getCommand() throws IOException {
    int width = mBitmap.getWidth();
    int height = mBitmap.getHeight();

    byte xL, xH, yL, yH;

    xL = (byte) (((width + 7) / 8) % 256);
    xH = (byte) (((width + 7) / 8) / 256);

    byte line = 30;
    int loop = height / line;

    int newWidth = (width - 1) / 8 + 1;

    byte[] pixels = getImageByteArray();

    ByteArrayOutputStream command = new ByteArrayOutputStream();

    // Three-byte prefix that carries mAlign.key ahead of the image data.
    command.write(new byte[]{27, 97, (byte) mAlign.key});

    yL = line;
    yH = 0;

    int end = 0;
    for (int i = 0; i < loop; i++) {
      command.write(new byte[]{0x1D, 0x76, '0', 0x00, xL, xH, yL, yH});
      int start = newWidth * i * yL;
      // end tracks the last full strip, so the remainder strip takes whatever rows are left. When
      // the height is under 30 rows, end stays 0 and the whole image goes out in that one strip.
      end = newWidth * yL * (i + 1);
      byte[] buffers = Arrays.copyOfRange(pixels, start, end);
      command.write(buffers);
      command.write(new byte[]{0x0A});
    }

    yL = (byte) (height % line);
    // Skipped when the height is an exact multiple of 30.
    if (yL > 0) {
      command.write(new byte[]{0x1D, 0x76, '0', 0x00, xL, xH, yL, yH});
      byte[] buffers = Arrays.copyOfRange(pixels, end, pixels.length);
      command.write(buffers);
      command.write(new byte[]{0x0A});
    }
    return command.toByteArray();
  }

  /**
   * Returns newWidth*height bytes, with rows padded to whole bytes.
   */
  private byte[] getImageByteArray() {
    int oldWidth = mBitmap.getWidth();
    int height = mBitmap.getHeight();

    int newWidth = (oldWidth - 1) / 8 + 1;
    int[] intPixels = new int[oldWidth * height];
    mBitmap.getPixels(intPixels, 0, oldWidth, 0, 0, oldWidth, height);
    byte[] bytePixels = new byte[newWidth * height];

    // Pack one bit per pixel, MSB first; pixels with a zero blue channel are printed
    for (int i = 0; i < height; i++) {
      for (int j = 0; j < oldWidth; j++) {
        int x = oldWidth * i + j;
        int y = newWidth * i + j / 8;
        // Example: pixel column 10 goes into byte 1 of its row, at bit 5, which is mask 0x20.
        int z = 7 - j % 8;
        if ((intPixels[x] & 0x000000FF) == 0x00) {
          bytePixels[y] |= (byte) (1 << z);
        }
      }
    }

    return bytePixels;
  }

}
