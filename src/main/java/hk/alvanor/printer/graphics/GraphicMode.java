/*
 * Selects the conversion that printBitmap applies; BitmapTest shows that NONE reports no progress.
 */
package hk.alvanor.printer.graphics;

public enum GraphicMode {
  NONE,
  ERROR_DIFFUSION,
  CIRCLES,
  RYLANDERS,
  DITHERING
}
