/*
 * Builds a receipt print job as a byte stream of printer control sequences and sends it over TCP,
 * Bluetooth or USB. The text, style, barcode, QR, cut and drawer methods append bytes to the
 * command buffer in call order, while commandAtTheEnd collects trailer bytes. On every model but
 * PUD76E, bitmaps are queued as BitmapInfo objects tagged with the buffer length at the time they
 * were added. executeCommand appends the trailer and calls initConnection, which starts an
 * AsyncTask for the configured transport with this object as its result receiver.
 * onConnectionFinished then closes the link unless manual close is set, resends after an Ethernet
 * probe, clears all buffers and reports SUCCESS or ERROR. The isIdle flag allows one job at a
 * time, so a set*Connection call must come first and the next job should wait for the callback.
 */
package hk.alvanor.printer;

import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import hk.alvanor.printer.connection.Bluetooth;
import hk.alvanor.printer.connection.BluetoothSocketInterface;
import hk.alvanor.printer.connection.Ethernet;
import hk.alvanor.printer.connection.ResultReceiver;
import hk.alvanor.printer.connection.Usb;
import hk.alvanor.printer.graphics.BitmapInfo;
import hk.alvanor.printer.graphics.Conversion;
import hk.alvanor.printer.graphics.GraphicMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class UcomPrinterManager implements ResultReceiver, BluetoothSocketInterface {

    private final static String TAG = UcomPrinterManager.class.getSimpleName();

    /**
     * Outside listener; onConnectionFinished forwards only SUCCESS or ERROR to it, while the
     * detailed code stays in resultStatus.
     */
    private ResultReceiver resultReceiver = null;
    /**
     * Optional listener that onConnectionFinished hands the Bluetooth socket to when one is still
     * connected after a job.
     */
    private BluetoothSocketInterface btSocketInterface;

    /**
     * The key is the single byte sent after ESC a by setAlign, so LEFT sends 1B 61 00 and RIGHT
     * sends 1B 61 02.
     */
    public enum Align {

        LEFT(0),
        CENTER(1),
        RIGHT(2);

        public int key;

        Align(int key) {
            this.key = key;
        }

    }

    public enum ConnectionType {

        ETHERNET,
        BLUETOOTH,
        USB,
        SERIAL

    }

    /**
     * setPrinterModel derives the printable width from the model, and several commands branch on
     * it, most often skipping or replacing output for PUD76E.
     */
    public enum PrinterModel {

        PU80USE,
        PU80WUS,
        PU808USE,
        PUM300WB,
        PUM02UB,
        PUD76E,
        PUC28CR,
        PU58S,
        PU80S

    }

    /**
     * Bit flags ORed into one mask for setFontStyle: bits 0-3 hold height multiplier minus one,
     * bits 4-7 width multiplier minus one, bits 8-11 underline mode, bits 12-15 bold, 16-19 mini
     * font and 20-23 highlight. For example DOUBLE_WIDTH | BOLD is 0x1010, which sends GS ! 0x10
     * and ESC E 1.
     */
    public static class FontStyle {

        public static int NORMAL = 0;
        public static int DOUBLE_WIDTH = 16;
        public static int DOUBLE_HEIGHT = 1;
        public static int UNDERLINED = 256;
        public static int UNDERLINED_THICK = 256 << 1;
        public static int BOLD = 16 << 8;
        public static int MINIFONT = 256 << 8;
        public static int HIGHLIGHT = 16 << 16;

        /**
         * Returns the width nibble for multipliers 2 to 8, e.g. customWidth(3) gives (3-1)<<4 =
         * 0x20; 1 or anything outside the range gives 0, which is normal width.
         */
        public static int customWidth(int width) {
            if (width > 1 && width <= 8)
                return (width - 1) << 4;
            return 0;
        }

        /**
         * Height counterpart: customHeight(3) gives 2 in the low nibble, and values outside 2..8
         * give 0; OR it with customWidth to scale both axes.
         */
        public static int customHeight(int height) {
            if (height > 1 && height <= 8)
                return (height - 1);
            return 0;
        }

    }

    /**
     * Broadcast action for the PendingIntent built in requestUsbPermission; a receiver registered
     * for this action is what gets the user's answer.
     */
    public static final String ACTION_USB_PERMISSION = "hk.alvanor.printer.usb";

    private String printerAddress = "";
    private String deviceName = "";
    /**
     * TCP port used for Ethernet; replaced by setEthernetConnection.
     */
    private int printerPort = 9100;
    /**
     * Printable width in dots; bitmaps wider than this are scaled down to it, and setPrintableArea
     * keeps it within 1..576.
     */
    private int maxPrintableWidth = 576;
    /**
     * Detailed status of the last job as returned by getPrinterStatus; it reads as not configured
     * until a job has finished.
     */
    private int resultStatus = ResultReceiver.Result.ERROR_NOT_CONFIGURED;
    /**
     * isIdle is false from the moment initConnection starts a job until onConnectionFinished runs,
     * and blocks a second job meanwhile; isReversed remembers the last setReversePrinting value so
     * PUC28CR text can repeat it.
     */
    private boolean isConfigured, isIdle = true, manualSocketClose, isReversed;

    private PrinterModel printerModel;
    private ConnectionType connectionType;

    /**
     * command holds the job in the order methods were called; commandAtTheEnd holds trailer bytes
     * that executeCommand appends once right before sending. clearCommand empties both after every
     * finished job.
     */
    private ByteArrayOutputStream command, commandAtTheEnd;
    private Context context;
    /**
     * TCP socket, created lazily in initConnection and nulled by closeConnection, so each job
     * after a close gets a new one.
     */
    private Socket socket;
    /**
     * Kept between jobs while connected so initConnection can reuse it instead of connecting by
     * address.
     */
    private BluetoothSocket btSocket;

    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbManager usbManager;
    /**
     * Set only by the USB branch of initConnection from deviceName; requestUsbPermission and
     * hasUsbPermission depend on it.
     */
    private UsbDevice usbDevice;

    /**
     * Probe state for Ethernet: while probeSupported and probeEnabled are both true, a job first
     * runs as a probe and is resent after SUCCESS_PRINTER_AVAILABLE or
     * SUCCESS_PRINTER_PROBE_NOT_SUPPORT. The latter clears probeSupported unless probeCompulsory
     * is set.
     */
    private boolean probeSupported = true, probeEnabled = true, probeCompulsory;
    /**
     * When true, USB devices whose vendor/product pair is missing from isUsbDeviceRecognized are
     * rejected by initConnection and left out of both device lists.
     */
    private boolean restrictRecognizedUsbDevices = true;

    /**
     * Bitmaps queued by printBitmap; the list index is the handle printBitmap returns and
     * removeBitmap takes, and the transport tasks receive this same list object.
     */
    private List<BitmapInfo> mBitmapInfoList = new ArrayList<>();

    /**
     * The model must be non-null, since setPrinterModel switches on it and a switch on a null enum
     * throws NullPointerException. Buffers start empty; a set*Connection call is still needed
     * before executeCommand.
     */
    public UcomPrinterManager(PrinterModel printerModel) {
        setPrinterModel(printerModel);
        command = new ByteArrayOutputStream();
        commandAtTheEnd = new ByteArrayOutputStream();
    }

    public UcomPrinterManager(PrinterModel printerModel, ResultReceiver resultReceiver) {
        this(printerModel);
        registerResultReceiver(resultReceiver);
    }

    public void registerResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void setBluetoothSocketListener(BluetoothSocketInterface btSocketInterface) {
        this.btSocketInterface = btSocketInterface;
    }

    public PrinterModel getPrinterModel() {
        return printerModel;
    }

    /**
     * Also resets the printable width: PUD76E 210 dots, PUC28CR 382, PUM02UB and PU58S 384, every
     * other model 576. Call setPrintableArea afterwards to override it.
     */
    public void setPrinterModel(PrinterModel printerModel) {
        this.printerModel = printerModel;
        switch (printerModel) {
            case PUD76E:
                setPrintableArea(210);
                break;
            case PUC28CR:
                setPrintableArea(382);
                break;
            case PUM02UB:
            case PU58S:
                setPrintableArea(384);
                break;
            default:
                setPrintableArea(576);
                break;
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Connection
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void setBluetoothConnection(String printerAddr) {
        // Only records the address; connecting happens in initConnection, which prefers a socket
        // that is still connected from setBluetoothSocket or an earlier job.
        connectionType = ConnectionType.BLUETOOTH;
        printerAddress = printerAddr;
        isConfigured = true;
    }

    /**
     * A socket set here is used by the next job only if it reports isConnected; otherwise a new
     * connection is made from printerAddress.
     */
    public void setBluetoothSocket(BluetoothSocket socket) {
        btSocket = socket;
    }

    /**
     * Stores the target only; the Socket object is created in initConnection and handed to the
     * Ethernet task.
     */
    public void setEthernetConnection(String printerAddr, int printerPort) {
        connectionType = ConnectionType.ETHERNET;
        printerAddress = printerAddr;
        this.printerPort = printerPort;
        isConfigured = true;
    }

    /**
     * deviceName must be a key of UsbManager.getDeviceList, such as an entry from
     * getSupportedUsbDeviceList; the device is looked up again on every job.
     */
    public void setUsbConnection(Context context, String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
        connectionType = ConnectionType.USB;
        isConfigured = true;
    }

    /**
     * Set flag if you want to call <code>closeConnection()</code> yourself after printing
     */
    public void setManualSocketClose(boolean manualCloseSocket) {
        manualSocketClose = manualCloseSocket;
    }

    /**
     * Set to true to keep probing the printer even when probing is not supported.
     */
    public void setProbePrinterCompulsory(boolean probeCompulsory) {
        this.probeCompulsory = probeCompulsory;
    }

    /**
     * Values outside 1..576 are ignored and the current width is kept, e.g. 600 leaves 576 on
     * default models.
     */
    public void setPrintableArea(int maxPrintableWidth) {
        if (maxPrintableWidth > 0 && maxPrintableWidth <= 576) {
            this.maxPrintableWidth = maxPrintableWidth;
        }
    }

    public int getPrintableWidth() {
        return maxPrintableWidth;
    }

    /**
     * True only once a model is set and one of the set*Connection methods has run.
     */
    public boolean isConfigured() {
        return printerModel != null && isConfigured;
    }

    /**
     * Any live transport counts; a USB connection counts from the moment it is opened until
     * closeConnection nulls it.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected() || btSocket != null && btSocket.isConnected()
                || usbDeviceConnection != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** General Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void importCommand(byte... data) {
        // Appends raw bytes in call order, so callers can mix in sequences this class does not
        // build; an IOException is only printed.
        try {
            command.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes queued here are sent after everything in command, whatever order the calls came in.
     */
    public void importCommandAtTheEnd(byte... data) {
        try {
            commandAtTheEnd.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * PUD76E only: ESC r 0 selects the first color, and other models get nothing. With
     * resetAfterExecute the same reset also goes into the trailer.
     */
    public void setPrintInPrimaryColor(boolean resetAfterExecute) {
        if (printerModel == PrinterModel.PUD76E) {
            try {
                command.write(new byte[]{0x1B, 0x72, 0x00});
                if (resetAfterExecute) {
                    commandAtTheEnd.write(new byte[]{0x1B, 0x72, 0x00});
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * PUD76E only: ESC r 1 selects the second color, and resetAfterExecute queues ESC r 0 in the
     * trailer so the printer is back on the first color when the job ends.
     */
    public void setPrintInSecondaryColor(boolean resetAfterExecute) {
        if (printerModel == PrinterModel.PUD76E) {
            try {
                command.write(new byte[]{0x1B, 0x72, 0x01});
                if (resetAfterExecute) {
                    commandAtTheEnd.write(new byte[]{0x1B, 0x72, 0x00});
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Text Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void printText(String text) {
        printText(text, "");
    }

    /**
     * Encodes with the named charset and falls back to the platform default when that name is not
     * supported. No line feed is added, so call writeln to end a line.
     */
    public void printText(String text, String charset) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Fall back to the platform default charset
            bytes = text.getBytes();
        }

        // PUC28CR gets the current reverse setting repeated before each text block, using the
        // value last passed to setReversePrinting.
        if (printerModel == PrinterModel.PUC28CR) {
            setReversePrinting(isReversed);
        }

        importCommand(bytes);
    }

    /**
     * Each overload writes the alignment and/or style commands first; they stay in force for later
     * text until changed.
     */
    public void printText(String text, Align align) {
        setAlign(align);
        printText(text);
    }

    public void printText(String text, int fontStyleMask) {
        setFontStyle(fontStyleMask);
        printText(text);
    }

    public void printText(String text, Align align, int fontStyleMask) {
        setAlign(align);
        setFontStyle(fontStyleMask);
        printText(text);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Bitmap Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void printBitmap(Bitmap image, Align align, boolean reversePrintingOn) {
        // Plain bitmap print with no graphic mode or conversion listener; the returned index is
        // dropped.
        printBitmap(image, align, reversePrintingOn, GraphicMode.NONE, null);
    }

    /**
     * Returns the index of the queued BitmapInfo for use with removeBitmap. On PUD76E the image is
     * instead written straight into command as bit-image bytes, and 1 is returned with nothing
     * queued.
     */
    public int printBitmap(Bitmap original, Align align, boolean reversePrintingOn,
                           GraphicMode mode, Conversion.ConversionListener listener) {
        Bitmap image;
        switch (printerModel) {
            case PUD76E:
                printBitmap8Bit(original);
                return 1;
            default:
                // Scaling keeps the aspect ratio with integer math: 1152x800 on a 576-dot printer
                // becomes 576 x (576*800/1152) = 576x400.
                if (original.getWidth() > maxPrintableWidth) {
                    int oldWidth = original.getWidth();
                    int oldHeight = original.getHeight();
                    int newHeight = maxPrintableWidth * oldHeight / oldWidth;
                    image = Bitmap.createScaledBitmap(original, maxPrintableWidth, newHeight, false);
                } else {
                    // Narrow images are copied to a mutable ARGB_8888 bitmap instead of scaled.
                    image = original.copy(Bitmap.Config.ARGB_8888, true);
                }

                Matrix matrix = null;

                // Reverse printing is done by rotating the pixels 180 degrees; a null matrix
                // leaves them as they are.
                if (reversePrintingOn) {    //Reverse Printing
                    matrix = new Matrix();
                    matrix.setRotate(180);
                }

                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);

                // The current length of command is stored with the image, marking the position in
                // the byte stream at which it was queued.
                BitmapInfo bitmapInfo = new BitmapInfo(image, command.size(), mode);
                bitmapInfo.setAlign(align);
                bitmapInfo.setConversionListener(listener);

                image.recycle();

                return addBitmap(bitmapInfo);
        }
    }

    /**
     * Out-of-range indexes are ignored. The list entry itself is not removed here, so indexes
     * returned by later printBitmap calls keep pointing at their own images.
     */
    public void removeBitmap(int index) {
        if (index >= 0 && index < mBitmapInfoList.size()) {
            mBitmapInfoList.get(index).remove();
        }
    }

    /**
     * Forces the printable width to 210 dots, which stays in effect after the call, then turns the
     * image into 1-bit rows and writes them as 8-dot bands.
     */
    private void printBitmap8Bit(Bitmap image) {
        setPrintableArea(210);
        Bitmap imageBuffer;
        if (image.getWidth() > maxPrintableWidth) {
            int oldWidth = image.getWidth();
            int oldHeight = image.getHeight();
            int newHeight = maxPrintableWidth * oldHeight / oldWidth;
            imageBuffer = Bitmap.createScaledBitmap(image, maxPrintableWidth, newHeight, false);
        } else {
            imageBuffer = image;
        }
        int width = imageBuffer.getWidth();
        int height = imageBuffer.getHeight();

        // Grayscale first, then a threshold: each channel becomes 255*c + alpha - 32640 before
        // clamping, so for an opaque pixel gray 128 gives 255 (white) and gray 127 gives 0
        // (black).
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.setSaturation(0);
        float m = 255f;
        float t = -255 * 128f;
        ColorMatrix threshold = new ColorMatrix(new float[]{
                m, 0, 0, 1, t,
                0, m, 0, 1, t,
                0, 0, m, 1, t,
                0, 0, 0, 1, 0
        });

        cMatrix.postConcat(threshold);
        // The filtered copy is drawn onto itself, replacing its pixels with the thresholded
        // colors.
        Bitmap bitmap = imageBuffer.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        int intEncodingIndex = 0;

        // One bit per pixel in row-major order at index y*width + x, set only when the pixel is
        // exactly opaque black.
        BitSet images = new BitSet(width * height);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                boolean b = bitmap.getPixel(x, y) == Color.BLACK;
                images.set(intEncodingIndex, b);
                ++intEncodingIndex;

            }
        }

        // Width split into low and high byte, e.g. 300 dots gives n1 = 44 and n2 = 1 (44 + 256).
        byte n1 = (byte) (width & 255);
        byte n2 = (byte) (width >> 8 & 255);

        try {
            // ESC 3 with 0x10 sets the line spacing before the bands, and ESC 2 at the end returns
            // to the default spacing.
            command.write(new byte[]{0x1B, 0x33, 0x10});
            // One band per 8 rows. A height of 20 gives bands at 0, 8 and 16, and rows 20 to 23 of
            // the last band come out white because their indexes reach past the bit set.
            for (int offset = 0; offset < height; offset += 8) {

                // ESC * header in mode 0 with the width bytes, followed by one data byte per
                // column.
                command.write(new byte[]{0x1B, 0x2A, 0x00, n1, n2});

                byte[] imageDataLine = new byte[width];
                for (int x = 0; x < width; ++x) {
                    byte k = 0;
                    // The band's top row goes to bit 7, so a column whose only black pixel is in
                    // the band's first row gives 0x80.
                    for (int b = 0; b < 8; ++b) {
                        int y = ((offset / 8) * 8) + b;
                        int i = (y * width) + x;
                        boolean v = false;
                        if (i < images.length()) {
                            v = images.get(i);
                        }
                        k |= (byte) ((v ? 1 : 0) << (7 - b));
                    }
                    imageDataLine[x] = k;
                }
                command.write(imageDataLine);
                // The line feed advances the paper by the spacing set above.
                command.write(0x0A);
            }

            command.write(new byte[]{0x1B, 0x32});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Barcode Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void print1DBarcode(String barcode, Align align) {
        // Skipped entirely on PUD76E. Each char keeps only its low byte, so non-ASCII text does
        // not survive.
        if (!printerModel.equals(PrinterModel.PUD76E)) {
            try {

                char[] buffer = barcode.toCharArray();
                byte[] asciiBarcode = new byte[buffer.length];
                for (int i = 0; i < asciiBarcode.length; i++) {
                    asciiBarcode[i] = (byte) buffer[i];
                }

                setAlign(align);

                // Human-readable text below the bars (GS H 2), bar height 0x50 dots (GS h) and
                // module width 2 (GS w), then GS k with type 0x49 for Code 128.
                command.write(new byte[]{0x1D, 0x48, 0x02});
                command.write(new byte[]{0x1D, 0x68, 0x50});
                command.write(new byte[]{0x1D, 0x77, 0x02});

                // PUM02UB and PUM300WB take the data as is. Other models get the code set B
                // selector {B in front, so the length byte counts two more, e.g. 10 digits sends
                // 12. The length goes out as one byte, so only its low 8 bits are sent.
                switch (printerModel) {
                    case PUM02UB:
                    case PUM300WB:
                        command.write(new byte[]{0x1D, 0x6B, 0x49, (byte) asciiBarcode.length});
                        command.write(asciiBarcode);
                        break;
                    default:
                        command.write(new byte[]{0x1D, 0x6B, 0x49, (byte) (asciiBarcode.length + 2), 0x7B, 0x42});
                        command.write(asciiBarcode);
                        break;
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** QR Code Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void printQRCode(String qrCode, Align align) {
        printQRCode(qrCode, align, 8);
    }

    public void printQRCode(String qrCode, Align align, int width) {
        // A module size outside 1..16 falls back to 8.
        width = width >= 1 && width <= 16 ? width : 8;

        if (!printerModel.equals(PrinterModel.PUD76E)) {
            try {

                char[] buffer = qrCode.toCharArray();
                byte[] asciiBarcode = new byte[buffer.length];
                for (int i = 0; i < asciiBarcode.length; i++) {
                    asciiBarcode[i] = (byte) buffer[i];
                }

                // The store command's length counts the three bytes 31 50 30 plus the data. "ABC"
                // gives 6, sent as low byte 6 and high byte 0, and 300 chars give 303, sent as 47
                // and 1.
                int length = asciiBarcode.length + 3;

                setAlign(align);

                // The order is fixed: select the model (0x41), module size (0x43), error level
                // (0x45), store data (0x50), then print the stored symbol (0x51). The data bytes
                // must directly follow the store header.
                byte[] modelQR = new byte[]{0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00};
                command.write(modelQR);
                byte[] sizeQR = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) width};
                command.write(sizeQR);
                byte[] errorQR = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31};
                command.write(errorQR);
                byte[] storeQR = new byte[]{0x1d, 0x28, 0x6b, (byte) (length % 256),
                        (byte) (length / 256), 0x31, 0x50, 0x30};
                command.write(storeQR);
                byte[] printQR = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};
                command.write(asciiBarcode);
                command.write(printQR);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Line Feed & Paper Cut Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void printHeader() {
        // FS p prints an image stored in printer memory: number 1 here and number 2 in
        // printFooter, both in mode 0.
        try {
            command.write(new byte[]{0x1C, 0x70, 0x01, 0x00});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void printFooter() {
        try {
            command.write(new byte[]{0x1C, 0x70, 0x02, 0x00});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ByteArrayOutputStream.write(int) declares no IOException, so no try is needed.
     */
    public void writeln() {
        command.write(0x0A);
    }

    /**
     * Zero or negative counts write nothing.
     */
    public void writeln(int numOfLine) {
        for (int i = 0; i < numOfLine; i++) {
            writeln();
        }
    }

    /**
     * GS V with function 0x42 and an extra feed of 0.
     */
    public void paperCut() {
        try {
            command.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ESC p pulse on drawer connector 0, with on and off times 0x19 and 0xFA.
     */
    public void openDrawer() {
        try {
            command.write(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Execution
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void executeCommand(boolean paperCut) {
        // Appends the cut and then the trailer, so the cut comes before trailer bytes such as a
        // color reset. The buffers are not cleared here; onConnectionFinished does that when the
        // job ends.
        if (paperCut) {
            paperCut();
        }

        try {
            command.write(commandAtTheEnd.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // initConnection fails when the manager is not configured or when a job is running, and
        // isIdle tells the two apart. Bytes added by a rejected call stay in command until the
        // running job's clearCommand.
        if (!initConnection()) {
            if (isIdle) {
                // Runs the normal finish path, so the buffers are cleared and the receiver hears
                // the outcome.
                onConnectionFinished(ResultReceiver.Result.ERROR_NOT_CONFIGURED);
            } else if (resultReceiver != null) {
                // a print is still running: report this call's failure and leave that print alone
                resultReceiver.onConnectionFinished(ResultReceiver.Result.ERROR);
            }
        }
    }

    /**
     * Returns true whenever the configured-and-idle check passes, even when a USB check fails at
     * once and has already been reported through onConnectionFinished. The transport tasks run on
     * the AsyncTask thread pool with a snapshot of command and report back to this object.
     */
    private boolean initConnection() {
        if (isConfigured && isIdle) {
            // Claimed before dispatching, so a second executeCommand is rejected until
            // onConnectionFinished resets it; the synchronous USB failures reset it immediately.
            isIdle = false;

            switch (connectionType) {
                case ETHERNET:
                    if (socket == null)
                        socket = new Socket();
                    Ethernet ethConn = new Ethernet(socket, printerAddress, printerPort);
                    ethConn.resultReceiver = this;
                    // In probe mode the bitmap list is not attached. When the probe reports back,
                    // onConnectionFinished calls initConnection again with probeEnabled false and
                    // the same command bytes, this time with bitmaps.
                    if (probeSupported && probeEnabled) {
                        ethConn.probePrinter(true);
                    } else {
                        ethConn.setBitmapInfoList(mBitmapInfoList);
                    }
                    ethConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            command.toByteArray());
                    break;
                case BLUETOOTH:
                    // A socket that is still connected is reused. Otherwise a task connects by
                    // address and is given this object as its BluetoothSocketInterface, whose
                    // onBluetoothSocketReceived stores a socket for later jobs.
                    if (btSocket != null && btSocket.isConnected()) {
                        Bluetooth btConn = new Bluetooth(btSocket);
                        btConn.resultReceiver = this;
                        btConn.setBitmapInfoList(mBitmapInfoList);
                        btConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                command.toByteArray());
                    } else {
                        Bluetooth btConn = new Bluetooth(printerAddress);
                        btConn.resultReceiver = this;
                        btConn.btSocketInterface = this;
                        btConn.setBitmapInfoList(mBitmapInfoList);
                        btConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                command.toByteArray());
                    }
                    break;
                case USB:
                    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    // The map is keyed by system device name, which must match the name given to
                    // setUsbConnection.
                    usbDevice = deviceList.get(deviceName);

                    if (usbDevice != null && usbDevice.getInterfaceCount() > 0) {

                        // Each early exit reports through onConnectionFinished right away, which
                        // sets isIdle back to true.
                        if (restrictRecognizedUsbDevices && !isUsbDeviceRecognized(usbDevice
                                .getVendorId(), usbDevice.getProductId())) {
                            onConnectionFinished(ResultReceiver.Result.ERROR_USB_DEVICE_NOT_RECOGNIZED);
                            break;
                        }

                        // Without permission the job ends here; requestUsbPermission can then ask
                        // for it, since usbDevice is now set.
                        if (!usbManager.hasPermission(usbDevice)) {
                            onConnectionFinished(ResultReceiver.Result.ERROR_USB_PERMISSION_NOT_GRANTED);
                            break;
                        }

                        initUsbConnection(usbDevice);
                    } else {
                        onConnectionFinished(ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_USB);
                    }
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the device only if no connection is kept from before, claims interface 0 with force
     * set, and starts the USB task. Any exception ends the job with ERROR_PRINTER_NOT_FOUND_USB, a
     * status that makes onConnectionFinished skip closeConnection.
     */
    private void initUsbConnection(UsbDevice device) {
        if (usbDeviceConnection == null) {
            usbDeviceConnection = usbManager.openDevice(device);
        }

        try {
            usbInterface = device.getInterface(0);
            usbDeviceConnection.claimInterface(usbInterface, true);
            Usb usbConn = new Usb(usbDeviceConnection, usbInterface);
            usbConn.resultReceiver = this;
            usbConn.setBitmapInfoList(mBitmapInfoList);
            usbConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    command.toByteArray());
        } catch (Exception e) {
            onConnectionFinished(ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_USB);
        }
    }

    /**
     * Does nothing unless usbDevice was set by an earlier USB job. The answer arrives as an
     * ACTION_USB_PERMISSION broadcast, after which executeCommand can be called again.
     */
    public void requestUsbPermission(Context context) {
        this.context = context;

        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new
                Intent(ACTION_USB_PERMISSION), 0);
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        if (usbDevice != null) {
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }

    /**
     * False until a USB job has looked up the device, even if permission was already granted.
     */
    public boolean hasUsbPermission() {
        return usbManager != null && usbDevice != null && usbManager.hasPermission(usbDevice);
    }

    /**
     * Closes only the first open transport it finds, checking TCP, then Bluetooth, then USB, and
     * nulls it so the next job builds a new one. A failure is reported as
     * ERROR_PRINTER_NOT_FOUND_USB, the one status for which onConnectionFinished does not call
     * back into closeConnection.
     */
    public void closeConnection() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            } else if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            } else if (usbDeviceConnection != null && usbInterface != null) {
                usbDeviceConnection.releaseInterface(usbInterface);
                usbDeviceConnection.close();
                usbDeviceConnection = null;
            }
        } catch (Exception e) {
            onConnectionFinished(ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_USB);
        }
    }

    /**
     * Also drops queued bitmaps, so indexes returned by printBitmap are no longer valid
     * afterwards.
     */
    public void clearCommand() {
        command.reset();
        commandAtTheEnd.reset();
        mBitmapInfoList.clear();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Font Style Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void setAlign(Align align) {
        // The alignment stays in effect for everything after it until set again.
        try {
            command.write(new byte[]{0x1B, 0x61, (byte) align.key});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-PUD76E models get the low byte, holding the width and height nibbles, through GS !.
     * PUD76E only has single or double size: any width nibble above 0 counts as double width and
     * any height nibble above 0 as double height, sent as an ESC ! and FS ! pair, so
     * customWidth(4) there gives the same bytes as DOUBLE_WIDTH. Underline, bold, mini and
     * highlight follow in that order.
     */
    public void setFontStyle(int fontStyleMask) {
        try {
            if (printerModel.equals(PrinterModel.PUD76E)) {
                int width = (fontStyleMask & 0xf0) >> 4;
                int height = fontStyleMask & 0xf;

                switch (width) {
                    case 0x0:
                        switch (height) {
                            case 0x0:
                                command.write(new byte[]{0x1B, 0x21, 0x00});
                                command.write(new byte[]{0x1C, 0x21, 0x00});
                                break;
                            case 0x1:
                                command.write(new byte[]{0x1B, 0x21, 0x10});
                                command.write(new byte[]{0x1C, 0x21, 0x08});
                                break;
                            default:
                                command.write(new byte[]{0x1B, 0x21, 0x10});
                                command.write(new byte[]{0x1C, 0x21, 0x08});
                                break;
                        }
                        break;
                    case 0x1:
                        switch (height) {
                            case 0x0:
                                command.write(new byte[]{0x1B, 0x21, 0x20});
                                command.write(new byte[]{0x1C, 0x21, 0x04});
                                break;
                            case 0x1:
                                command.write(new byte[]{0x1B, 0x21, 0x30});
                                command.write(new byte[]{0x1C, 0x21, 0x0C});
                                break;
                            default:
                                command.write(new byte[]{0x1B, 0x21, 0x30});
                                command.write(new byte[]{0x1C, 0x21, 0x0C});
                                break;
                        }
                        break;
                    default:
                        switch (height) {
                            case 0x0:
                                command.write(new byte[]{0x1B, 0x21, 0x20});
                                command.write(new byte[]{0x1C, 0x21, 0x04});
                                break;
                            case 0x1:
                                command.write(new byte[]{0x1B, 0x21, 0x30});
                                command.write(new byte[]{0x1C, 0x21, 0x0C});
                                break;
                            default:
                                command.write(new byte[]{0x1B, 0x21, 0x30});
                                command.write(new byte[]{0x1C, 0x21, 0x0C});
                                break;
                        }
                        break;
                }
            } else {
                command.write(new byte[]{0x1D, 0x21, (byte) (fontStyleMask & 0xFF)});
            }

            setUnderlinedFont(fontStyleMask);
            setBoldFont(fontStyleMask);
            setMiniFont(fontStyleMask);
            setHighlightFont(fontStyleMask);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Underline nibble 0 is off, 1 thin and 2 thick. PUD76E turns 2 into 1 and also gets FS -; ESC
     * - is sent for every model.
     */
    public void setUnderlinedFont(int fontStyleMask) {
        int underlineStyle = (fontStyleMask & 0xf00) >> 8;
        try {
            if (printerModel.equals(PrinterModel.PUD76E)) {
                if (underlineStyle == 2)
                    underlineStyle = 1;

                command.write(new byte[]{0x1C, 0x2D, (byte) underlineStyle});
            }

            command.write(new byte[]{0x1B, 0x2D, (byte) underlineStyle});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bits 12-15 go out as the ESC E argument, so BOLD sends 1 and a mask without it sends 0,
     * which turns bold off.
     */
    public void setBoldFont(int fontStyleMask) {
        try {
            command.write(new byte[]{0x1B, 0x45, (byte) ((fontStyleMask & 0xF000) >> 12)});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bits 16-19 select the font through ESC M; nothing is sent to PUD76E.
     */
    public void setMiniFont(int fontStyleMask) {
        if (!printerModel.equals(PrinterModel.PUD76E)) {
            try {
                command.write(new byte[]{0x1B, 0x4D, (byte) ((fontStyleMask & 0xF0000) >> 16)});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bits 20-23 go to GS B; nothing is sent to PUD76E.
     */
    public void setHighlightFont(int fontStyleMask) {
        if (!printerModel.equals(PrinterModel.PUD76E)) {
            try {
                command.write(new byte[]{0x1D, 0x42, (byte) ((fontStyleMask & 0xF00000) >> 20)});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ESC { turns upside-down printing on or off; the flag is kept so that printText on PUC28CR
     * can repeat it.
     */
    public void setReversePrinting(boolean reversePrintingOn) {
        try {
            command.write(new byte[]{0x1B, 0x7B, (byte) (reversePrintingOn ? 1 : 0)});
        } catch (IOException e) {
            e.printStackTrace();
        }

        isReversed = reversePrintingOn;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Other Commands
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * @return the status code of the last execution
     */
    public int getPrinterStatus() {
        return resultStatus;
    }

    /**
     * @param allowNotRecognizedUsbDevices set the following flag to true if you wish to allow not
     *                                     recognized usb devices
     */
    public void allowNotRecognizedUsbDevices(boolean allowNotRecognizedUsbDevices) {
        // Stored inverted in restrictRecognizedUsbDevices, which initConnection and both device
        // list methods check.
        restrictRecognizedUsbDevices = !allowNotRecognizedUsbDevices;
    }

    /**
     * Lists system device names usable with setUsbConnection, skipping devices with no interface
     * and, unless allowed, unrecognized ones. If usbManager is not yet set, it is fetched from the
     * context and the method runs once more.
     */
    public ArrayList<String> getSupportedUsbDeviceList(Context context) {
        ArrayList<String> deviceList = new ArrayList<>();
        if (usbManager != null) {
            HashMap<String, UsbDevice> fullList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = fullList.values().iterator();

            if (deviceIterator.hasNext()) {
                while (deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    if (device.getInterfaceCount() == 0) {
                        continue;
                    }

                    if (restrictRecognizedUsbDevices && !isUsbDeviceRecognized(device.getVendorId()
                            , device.getProductId())) {
                        continue;
                    }

                    deviceList.add(device.getDeviceName());
                }
            }
        } else {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return getSupportedUsbDeviceList(context);
        }
        return deviceList;
    }

    /**
     * Same filtering as getSupportedUsbDeviceList, but pairs a display label with the system
     * device name. The label comes from the vendor ID for five known vendors; otherwise the system
     * name is used.
     */
    public ArrayList<UcomUsbDevice> getUsbDeviceList(Context context) {
        ArrayList<UcomUsbDevice> deviceList = new ArrayList<>();
        if (usbManager != null) {
            HashMap<String, UsbDevice> fullList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = fullList.values().iterator();

            if (deviceIterator.hasNext()) {
                while (deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    if (device.getInterfaceCount() == 0) {
                        continue;
                    }

                    String deviceName = device.getDeviceName();
                    switch (device.getVendorId()) {
                        case 0x0483:
                            deviceName = "Sample Android Cash Register";
                            break;
                        case 0x0485:
                            deviceName = "Sample S58 Printer";
                            break;
                        case 0x04b8:
                            deviceName = "EPSON ESCPOS Printers";
                            break;
                        case 0x067b:
                            deviceName = "Sample Mobile Series";
                            break;
                        case 0x0fe6:
                            deviceName = "Sample U80 Series";
                            break;
                        default:
                            break;
                    }

                    if (restrictRecognizedUsbDevices && !isUsbDeviceRecognized(device.getVendorId()
                            , device.getProductId())) {
                        continue;
                    }

                    deviceList.add(new UcomUsbDevice(deviceName, device.getDeviceName()));
                }
            }
        } else {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return getUsbDeviceList(context);
        }
        return deviceList;
    }

    /**
     * Packs the pair into one int with the vendor ID in the upper 16 bits, e.g. vendor 0x067b and
     * product 0x2303 give 0x067b2303, and matches it against the fixed list.
     */
    private boolean isUsbDeviceRecognized(int vendorId, int productId) {
        int usbProfile = (vendorId << 16) + productId;
        int[] recognizedIdList = new int[]{
                0x04835740, 0x04b80202, 0x067b2303, 0x0fe6811e
        };

        boolean isUsbDeviceRecognized = false;
        for (int i : recognizedIdList) {
            if (usbProfile == i) {
                isUsbDeviceRecognized = true;
                break;
            }
        }

        return isUsbDeviceRecognized;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////  ***** Result Receiver
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectionFinished(int status) {
        // Called by the transport tasks, by the synchronous failure paths here and by
        // executeCommand. It closes the transport unless manual close is set or the status is
        // ERROR_PRINTER_NOT_FOUND_USB, then frees the manager for the next job.
        if (!manualSocketClose && status != ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_USB)
            closeConnection();

        isIdle = true;

        // Probe statuses start the real send and return before the buffers are cleared, and any
        // other status re-arms probing for the next job. Once probing is found unsupported and not
        // compulsory, both flags are false and this block is skipped from then on.
        if (probeSupported || probeEnabled) {
            switch (status) {
                case ResultReceiver.Result.SUCCESS_PRINTER_AVAILABLE:
                    probeEnabled = false;
                    initConnection();
                    return;
                case ResultReceiver.Result.SUCCESS_PRINTER_PROBE_NOT_SUPPORT:
                    if (!probeCompulsory)
                        probeSupported = false;
                    probeEnabled = false;
                    initConnection();
                    return;
                default:
                    probeEnabled = true;
            }
        }

        // Cleared before reporting, so the receiver's callback can start building the next job.
        clearCommand();

        resultStatus = status;
        // Four raw status values from the transport are turned into Result constants; every other
        // value is kept as is.
        switch (resultStatus) {
            case 0x1E:
                resultStatus = ResultReceiver.Result.SUCCESS_PAPER_NEAR_END;
                break;
            case 0x12:
                resultStatus = ResultReceiver.Result.SUCCESS;
                break;
            case 0x72:
                resultStatus = ResultReceiver.Result.ERROR;
                break;
            case 0x7E:
                resultStatus = ResultReceiver.Result.ERROR_PAPER_ISSUE;
                break;
        }

        if (resultReceiver != null) {
            // The receiver only learns SUCCESS or ERROR; getPrinterStatus gives the detailed code.
            switch (resultStatus & ResultReceiver.Result.MASK_RESULT_STATUS) {
                case ResultReceiver.Result.SUCCESS:
                    resultReceiver.onConnectionFinished(ResultReceiver.Result.SUCCESS);
                    break;
                default:
                    resultReceiver.onConnectionFinished(ResultReceiver.Result.ERROR);
                    break;
            }
        }

        // closeConnection nulls btSocket unless manual close is set or it closed the TCP socket
        // instead, so only in those cases can the listener get the socket here.
        if (btSocketInterface != null && btSocket != null && btSocket.isConnected()) {
            btSocketInterface.onBluetoothSocketReceived(btSocket);
        }
    }

    @Override
    public void onBluetoothSocketReceived(BluetoothSocket btSocket) {
        // Stores the socket so the next Bluetooth job in initConnection can reuse it.
        this.btSocket = btSocket;
    }

    /**
     * Returns the new entry's index, which equals the list size before adding.
     */
    private int addBitmap(BitmapInfo bitmapInfo) {
        mBitmapInfoList.add(bitmapInfo);
        return mBitmapInfoList.size() - 1;
    }

}
