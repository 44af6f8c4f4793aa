/*
 * Converts a bitmap in place into black-and-white output on a background thread, reporting
 * progress and the finished bitmap to a listener. The image is first desaturated (and, in NONE
 * mode, also thresholded) by drawing it onto itself through a color filter. One of four halftoning
 * passes then runs: Floyd–Steinberg error diffusion, circle dots, a 4x4 ordered pattern or a 5x5
 * threshold table. Progress percentages go through publishProgress to onProgressUpdate, and
 * onPostExecute hands over the bitmap unless cancelConversion has set the cancel flag.
 */
package hk.alvanor.printer.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

/**
 * The Boolean result carries the cancel flag rather than a success value.
 */
public class Conversion extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "Conversion";
    private Bitmap mBitmap;
    private GraphicMode mGraphicMode;
    private ConversionListener mListener;
    /**
     * Set only by cancelConversion. It is read by doInBackground as its return value and by
     * onPostExecute to suppress the finish callback.
     */
    private boolean mIsCancelled;

    /**
     * The bitmap must be mutable, because both the Canvas and setPixel write into it.
     */
    Conversion(Bitmap bitmap, GraphicMode mode, ConversionListener listener) {
        mBitmap = bitmap;
        mGraphicMode = mode;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int lastPercent = -1;
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Zero saturation makes R, G and B equal, so later code reads gray from the low (blue)
        // byte alone.
        cm.setSaturation(0);
        if(mGraphicMode == GraphicMode.NONE) {
            // threshold the gray image to pure black and white
            float m = 255;
            // Each channel becomes 255*c + alpha - 255*128, clamped to 0..255. For an opaque
            // pixel, gray 128 gives 255 (white) and gray 127 gives 0 (black).
            float t = -255*128;
            ColorMatrix threshold = new ColorMatrix(new float[]{
                    m, 0, 0, 1, t,
                    0, m, 0, 1, t,
                    0, 0, m, 1, t,
                    0, 0, 0, 1, 0});
            // postConcat applies the threshold after the desaturation, so it works on gray values.
            cm.postConcat(threshold);
        }
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        Canvas c = new Canvas(mBitmap);
        // Drawing the bitmap onto a canvas backed by itself applies the filter in place.
        c.drawBitmap(mBitmap, 0, 0, paint);
        try {
            switch (mGraphicMode) {
                case ERROR_DIFFUSION:
                    int dif, color;
                    for (int y = 0; y < height; y++) {
                        // A percentage is published only when it grows, which limits updates to
                        // about one per percent.
                        int currentPercent = (y * 100) / height;
                        if (currentPercent > lastPercent) {
                            lastPercent = currentPercent;
                            publishProgress(lastPercent);
                        }
                        for (int x = 0; x < width; x++) {
                            color = (mBitmap.getPixel(x, y) & 0xFF);
                            dif = color;
                            // Gray above 128 becomes white and leaves a negative error. For
                            // example, 200 gives dif = -55, and the right neighbour then gets
                            // (int)(-55*7/16) = -24.
                            if (color > 128) {
                                // we are to white
                                mBitmap.setPixel(x, y,  (mBitmap.getPixel(x, y) & 0xFF000000) + 0x00FFFFFF);
                                dif = -(255 - color);
                            } else {
                                // we are to black
                                mBitmap.setPixel(x, y, mBitmap.getPixel(x, y) & 0xFF000000);
                            }
                            // The error is spread 7/16 to the right, 1/16 below-right, 5/16 below
                            // and 3/16 below-left. Neighbours outside the image are skipped, so
                            // their share is dropped.
                            if (x + 1 < mBitmap.getWidth()) {
                                color = (mBitmap.getPixel(x + 1, y) & 0xFF) + (int) (dif * (7.0 / 16));
                                // Clamping keeps the sum within one byte, so the shifts below
                                // cannot spill into other channels.
                                color = getValidGray(color);
                                // The clamped gray is written to all three channels while the
                                // original alpha is kept.
                                mBitmap.setPixel(x + 1, y, (mBitmap.getPixel(x + 1, y) & 0xFF000000) + (color << 16)
                                        + (color << 8) + color);
                                if (y + 1 < mBitmap.getHeight()) {
                                    color = (mBitmap.getPixel(x + 1, y + 1) & 0xFF) + (int) (dif * (1.0 / 16));
                                    color = getValidGray(color);
                                    mBitmap.setPixel(x + 1, y + 1, (mBitmap.getPixel(x + 1, y + 1) & 0xFF000000)
                                            + (color << 16) + (color << 8) + color);
                                }
                            }

                            if (y + 1 < mBitmap.getHeight()) {
                                color = (mBitmap.getPixel(x, y + 1) & 0xFF) + (int) (dif * (5.0 / 16));
                                color = getValidGray(color);
                                mBitmap.setPixel(x, y + 1, (mBitmap.getPixel(x, y + 1) & 0xFF000000) + (color << 16)
                                        + (color << 8) + color);
                                if (x - 1 >= 0) {
                                    color = (mBitmap.getPixel(x - 1, y + 1) & 0xFF) + (int) (dif * (3.0 / 16));
                                    color = getValidGray(color);
                                    mBitmap.setPixel(x - 1, y + 1, (mBitmap.getPixel(x - 1, y + 1) & 0xFF000000)
                                            + (color << 16) + (color << 8) + color);
                                }
                            }
                        }

                    }
                    break;
                case CIRCLES:
                    // l_dif starts at 0 and stays 0 under the modulo, so every row of cells starts
                    // at x = 0. With circlesDistance 0, cells are exactly circleWidth apart.
                    int l_dif = 0;
                    int circlesDistance = 0;
                    for (int y = 0; y < mBitmap.getHeight(); y = y + circleWidth + circlesDistance) {
                        int currentPercent = (y * 100) / height;
                        if (currentPercent > lastPercent) {
                            lastPercent = currentPercent;
                            publishProgress(lastPercent);
                        }
                        for (int x = l_dif; x < mBitmap.getWidth(); x = x + circleWidth + circlesDistance) {
                            double l_intensity = getSquareIntensityCircles(x, y, mBitmap);
                            // Adding 1/circleWidth gives even a white cell a dot about one pixel
                            // wide. Darkness 0.5 becomes 0.667, which gives a 4 px dot inset by 1
                            // px.
                            l_intensity = l_intensity + (1.0 / circleWidth);
                            paint.setColor(Color.WHITE);
                            // The cell is cleared to white before its dot is drawn over it.
                            c.drawRect(x, y, x + circleWidth + circlesDistance, y + circleWidth + circlesDistance, paint);
                            paint.setColor(Color.BLACK);
                            int posX = (int) (x + (circleWidth - (l_intensity * circleWidth)) / 2);
                            int posY = (int) (y + (circleWidth - (l_intensity * circleWidth)) / 2);
                            RectF rectF = new RectF(posX, posY, (int) (posX + (l_intensity * circleWidth)), (int) (posY + (l_intensity * circleWidth)));
                            // The paint keeps its default fill style, so a 360-degree sweep draws
                            // a filled disc.
                            c.drawArc(rectF, 1, 360, false, paint);
                        }
                        l_dif = l_dif % circleWidth;
                    }

                    break;
                case RYLANDERS:
                    // The outer variable walks the width and is passed first, so it is the
                    // horizontal coordinate despite its name. Progress is therefore measured
                    // against width.
                    for (int y = 0; y < mBitmap.getWidth(); y = y + DOT_AREA_4) {
                        int currentPercent = (y * 100) / width;
                        if (currentPercent > lastPercent) {
                            lastPercent = currentPercent;
                            publishProgress(lastPercent);
                        }
                        for (int x = 0; x < mBitmap.getHeight(); x = x + DOT_AREA_4) {
                            double l_intensity = getSquareIntensityRylanders(y, x, mBitmap);
                            drawToneRylanders(y, x, mBitmap, l_intensity);
                        }
                    }
                    break;
                case DITHERING:
                    // The same swapped naming as the pattern pass: y steps across the width in
                    // 5-pixel blocks.
                    for (int y = 0; y < mBitmap.getWidth(); y = y + DOT_AREA_5) {
                        int currentPercent = (y * 100) / width;
                        if (currentPercent > lastPercent) {
                            lastPercent = currentPercent;
                            publishProgress(lastPercent);
                        }
                        for (int x = 0; x < mBitmap.getHeight(); x = x + DOT_AREA_5) {
                            drawToneDithering(y, x, mBitmap);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            // If the bitmap throws IllegalStateException, the pass ends early and returns the
            // flag, and onPostExecute still runs.
            return mIsCancelled;
        }
        // onPostExecute ignores this value and rechecks the field.
        return mIsCancelled;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread and forwards only the first published value.
        if(values.length > 0 && mListener != null) {
            mListener.onProgressUpdate(values[0]);
        }
    }

    /**
     * Clamps to the byte range, so 300 becomes 255 and -12 becomes 0.
     */
    private int getValidGray(int a_value) {
        if (a_value < 0) {
            a_value = 0;
        } else if (a_value > 255) {
            a_value = 255;
        }
        return a_value;
    }

    /**
     * The side length of each circle cell, used as both the step and the sample area.
     */
    private int circleWidth = 6;

    /**
     * Sums the darkness (255 - gray) over the cell but always divides by the full cell, so clipped
     * edge cells read lighter. An all-black full cell gives 1.0.
     */
    private double getSquareIntensityCircles(int a_x, int a_y, Bitmap image) {
        double l_totalValue = 0;
        for (int y = 0; y < circleWidth; y++) {
            for (int x = 0; x < circleWidth; x++) {
                if (a_x + x >= 0 && a_x + x < image.getWidth() && a_y + y >= 0
                        && a_y + y < image.getHeight()) {
                    l_totalValue += (255 - (image.getPixel(a_x + x, a_y + y) & 0xFF));
                }
            }
        }

        return l_totalValue / (circleWidth * circleWidth * 255);
    }

    private static final int DOT_AREA_5 = 5;
    /**
     * Thresholds for the 5x5 block, in row-major order matching the loop index in
     * drawToneDithering.
     */
    private static final int[] arrDither = new int[]{167, 200, 230, 216, 181, 94, 72, 193, 242, 232, 36, 52, 222,
            167, 200, 181, 126, 210, 94, 72, 232, 153, 111, 36, 52};

    /**
     * Each pixel is compared with the threshold at its own block position. Gray 50 (darkness 205)
     * turns black against index 0 (167) but white against index 2 (230).
     */
    private void drawToneDithering(int a_x, int a_y, Bitmap bitmap) {
        for (int x = 0; x < DOT_AREA_5 * DOT_AREA_5; x++) {

            // The flat index is split into column (mod 5) and row (div 5).
            int l_x = x % DOT_AREA_5;
            int l_y = x / DOT_AREA_5;
            if (a_x + l_x < bitmap.getWidth() && a_y + l_y < bitmap.getHeight()) {
                int l_grayIntensity = 255 - (bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xFF);
                if (l_grayIntensity > arrDither[x]) {
                    bitmap.setPixel(a_x + l_x, a_y + l_y,
                            bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xff000000);
                } else {
                    bitmap.setPixel(a_x + l_x, a_y + l_y,
                            (bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xff000000) + 0xffffff);
                }
            }
        }
    }

    private static final int DOT_AREA_4 = 4;
    /**
     * Each rank from 1 to 16 appears exactly once, so tone levels 0 to 16 blacken exactly that
     * many cells.
     */
    private static final int[] arrPattern = new int[]{1, 9, 3, 11, 5, 13, 7, 15, 4, 12, 2, 10, 8, 16, 6, 14};

    /**
     * The whole 4x4 block shares one intensity. A cell turns black when the tone reaches its rank
     * in arrPattern.
     */
    private void drawToneRylanders(int a_x, int a_y, Bitmap bitmap, double a_intensity) {

        double l_factor = 1.0 / (DOT_AREA_4 * DOT_AREA_4);
        // This maps intensity 0..1 to 0..16. For example, 0.5 gives floor(8.0) = 8, so the eight
        // cells whose pattern entry is at most 8 turn black.
        int l_toneIntensity = (int) (Math.floor(a_intensity / l_factor));
        for (int x = 0; x < DOT_AREA_4 * DOT_AREA_4; x++) {
            int l_x = x % DOT_AREA_4;
            int l_y = x / DOT_AREA_4;
            if (a_x + l_x < bitmap.getWidth() && a_y + l_y < bitmap.getHeight()) {
                // Tone 0 leaves every cell white, because the smallest rank is 1.
                if (l_toneIntensity >= arrPattern[x]) {
                    bitmap.setPixel(a_x + l_x, a_y + l_y,
                            bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xff000000);
                } else {
                    bitmap.setPixel(a_x + l_x, a_y + l_y,
                            (bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xff000000) + 0xffffff);
                }
            }
        }
    }

    /**
     * Pixels beyond the right or bottom edge are skipped, but the divisor still counts all 16
     * cells.
     */
    private double getSquareIntensityRylanders(int a_x, int a_y, Bitmap image) {
        double l_totalValue = 0;
        for (int y = 0; y < DOT_AREA_4; y++) {
            for (int x = 0; x < DOT_AREA_4; x++) {
                if (a_x + x < image.getWidth() && a_y + y < image.getHeight()) {
                    l_totalValue += (255 - (image.getPixel(a_x + x, a_y + y) & 0xFF));
                }
            }
        }
        // A fully black 4x4 block gives 1.0 and a white one gives 0.0.
        return l_totalValue / (DOT_AREA_4 * DOT_AREA_4 * 255);
    }

    @Override
    protected void onPostExecute(final Boolean aBoolean) {
        // The finish callback is skipped after cancelConversion. The Boolean argument is not used.
        if(mListener != null && !mIsCancelled) {
            mListener.onConversionFinish(mBitmap);
        }
    }

    public boolean isConversionCancelled() {
        return mIsCancelled;
    }

    /**
     * Sets the flag and calls onConversionCancel immediately on the caller's thread. The only
     * other effect shown is that onPostExecute then skips onConversionFinish.
     */
    public void cancelConversion() {
        mIsCancelled = true;
        if(mListener != null) mListener.onConversionCancel();
    }

    /**
     * onProgressUpdate receives 0 to 99, and onConversionFinish receives the same bitmap object
     * that was converted in place.
     */
    public interface ConversionListener {
        void onProgressUpdate(int progress);
        void onConversionFinish(Bitmap bitmap);
        void onConversionCancel();
    }

}
