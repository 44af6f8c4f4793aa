/*
 * Callback interface and shared status codes for connection tasks. Each task calls
 * onConnectionFinished once, from onPostExecute, with its final status. Result maps the known
 * codes to user-facing messages.
 */
package hk.alvanor.printer.connection;

public interface ResultReceiver {

  /**
   * Receives either a Result constant or a raw reply byte from the printer.
   */
  void onConnectionFinished(int status);

  /**
   * Masking with MASK_RESULT_STATUS gives 0x10 for every error code listed here and 0 for every
   * success code. Ethernet's probe check relies on this numeric order.
   */
  class Result {

    public static final int ERROR = 0x10;
    public static final int ERROR_PAPER_ISSUE = 0x11;
    /**
     * Initial status of every connection task, reported if it never reaches the printer.
     */
    public static final int ERROR_CONNECTION_TIMEOUT = 0x13;
    public static final int ERROR_NOT_CONFIGURED = 0x14;
    public static final int ERROR_USB_PERMISSION_NOT_GRANTED = 0x15;
    public static final int ERROR_PRINTER_IS_CONNECTED = 0x16;
    public static final int ERROR_PRINTER_NOT_FOUND_USB = 0x17;
    public static final int ERROR_CONNECTION_LOST = 0x18;
    public static final int ERROR_PRINTER_NOT_FOUND_BT = 0x19;
    public static final int ERROR_USB_DEVICE_NOT_RECOGNIZED = 0x1A;
    public static final int MASK_RESULT_STATUS = 0xF0;
    public static final int SUCCESS = 0x00;
    public static final int SUCCESS_NO_RESULT_RETURNED = 0x01;
    public static final int SUCCESS_PAPER_NEAR_END = 0x02;
    public static final int SUCCESS_PRINTER_AVAILABLE = 0x03;
    public static final int SUCCESS_PRINTER_PROBE_NOT_SUPPORT = 0x04;

    /**
     * Returns an empty string for any code not matched. That includes SUCCESS_PRINTER_AVAILABLE,
     * SUCCESS_PRINTER_PROBE_NOT_SUPPORT and raw reply bytes such as 0x12.
     */
    public static String getMessage(int status) {
      String message = "";
      switch (status) {
        case SUCCESS:
          message = "SUCCESS";
          break;
        case SUCCESS_NO_RESULT_RETURNED:
          message = "SUCCESS: Connected to the printer, no result returned";
          break;
        case SUCCESS_PAPER_NEAR_END:
          message = "SUCCESS: Connected to the printer, paper near end";
          break;
        case ERROR:
          message = "ERROR: Please check the printer status";
          break;
        case ERROR_PAPER_ISSUE:
          message = "ERROR: Please check the printer and paper status";
          break;
        case ERROR_CONNECTION_TIMEOUT:
          message = "ERROR: Connection timeout, please check the configuration";
          break;
        case ERROR_NOT_CONFIGURED:
          message = "ERROR: Printer connection not configured yet";
          break;
        case ERROR_USB_PERMISSION_NOT_GRANTED:
          message = "ERROR: No permission is granted for the printer";
          break;
        case ERROR_PRINTER_IS_CONNECTED:
          message = "ERROR: Printer connection is occupied by others";
          break;
        case ERROR_PRINTER_NOT_FOUND_USB:
          message = "ERROR: Printer not found, maybe USB profile has been switched";
          break;
        case ERROR_CONNECTION_LOST:
          message = "ERROR: Printer connection lost";
          break;
        case ERROR_PRINTER_NOT_FOUND_BT:
          message = "ERROR: Printer not found, maybe Bluetooth pairing is lost";
          break;
        case ERROR_USB_DEVICE_NOT_RECOGNIZED:
          message = "ERROR: USB device not recognized as supported printer";
          break;
        default:
          break;
      }
      return message;
    }
  }
}
