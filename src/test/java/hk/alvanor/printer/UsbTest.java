/*
 * Exercises USB printing against Robolectric's shadow UsbManager with two plugged devices: one
 * whose vendor and product IDs the manager recognises and one it does not. It covers device
 * listing with and without allowNotRecognizedUsbDevices, and the permission check before a print.
 * It also covers sending through the device connection, read back from its shadow, a failed bulk
 * transfer, and refused device paths.
 */
package hk.alvanor.printer;

import static hk.alvanor.printer.Receiver.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import hk.alvanor.printer.UcomPrinterManager.PrinterModel;
import hk.alvanor.printer.connection.ResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {

  private static final String EPSON = "/dev/bus/usb/001/002";
  private static final String UNKNOWN = "/dev/bus/usb/001/003";
  private final Receiver receiver = new Receiver();
  private final UcomPrinterManager manager = new UcomPrinterManager(PrinterModel.PU80USE, receiver);
  private Context context;
  private ShadowUsbManager usbManager;
  private UsbDevice epson;

  /** A device with one interface: a bulk IN endpoint, then a bulk OUT one. */
  private static UsbDevice device(String name, int vendorId, int productId) {
    // The arguments are id, alternate setting, name, class, subclass and protocol; class 7 is the
    // USB printer class.
    UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
    usbInterface.setEndpoints(new Parcelable[]{
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
    configuration.setInterfaces(new Parcelable[]{usbInterface});
    return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
        new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "1";
          }
        });
  }

  @Before
  public void plugIn() {
    context = RuntimeEnvironment.getApplication();
    usbManager = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    epson = device(EPSON, 0x04b8, 0x0202);
    // The false argument plugs each device in without granting permission.
    usbManager.addOrUpdateUsbDevice(epson, false);
    usbManager.addOrUpdateUsbDevice(device(UNKNOWN, 0x1234, 0x5678), false);
  }

  @Test
  public void listsRecognisedDevices() {
    List<String> names = new ArrayList<>();
    for (UcomUsbDevice device : manager.getUsbDeviceList(context)) {
      names.add(device.getName() + "@" + device.getDeviceName());
    }
    // By default only the recognised device is listed, under its display name and path.
    assertEquals(Arrays.asList("EPSON ESCPOS Printers@" + EPSON), names);
    assertEquals(Arrays.asList(EPSON), manager.getSupportedUsbDeviceList(context));

    manager.allowNotRecognizedUsbDevices(true);
    assertEquals(2, manager.getUsbDeviceList(context).size());
    assertTrue(manager.getSupportedUsbDeviceList(context).contains(UNKNOWN));
  }

  @Test
  public void printsOnceAllowed() throws Exception {
    // plugIn granted no permission, so this first print fails before any data moves.
    manager.setUsbConnection(context, EPSON);
    manager.printText("A", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(ResultReceiver.Result.ERROR_USB_PERMISSION_NOT_GRANTED, manager.getPrinterStatus());

    manager.requestUsbPermission(context);
    // requestUsbPermission alone grants nothing in the shadow; re-adding the device with true
    // does.
    assertFalse(manager.hasUsbPermission());
    usbManager.addOrUpdateUsbDevice(epson, true);
    assertTrue(manager.hasUsbPermission());

    manager.setManualSocketClose(true);
    manager.printText("B", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(0, receiver.await());
    assertTrue(manager.isConnected());
    // The private usbDeviceConnection field is read by reflection to reach the shadow connection's
    // outgoing data.
    UsbDeviceConnection connection = ReflectionHelpers.getField(manager, "usbDeviceConnection");
    InputStream sent = shadowOf(connection).getOutgoingDataStream();
    byte[] bytes = new byte[sent.available()];
    sent.read(bytes);
    Receiver.assertInOrder(bytes, bytes('B', 0x10, 0x04, 0x04));
    // A, queued before the refused print, never reached the device.
    assertEquals(-1, Receiver.indexOf(bytes, bytes('A'), 0));

    // The next print writes through whatever this field holds, so the swapped connection makes its
    // transfer return -1.
    ReflectionHelpers.setField(manager, "usbDeviceConnection", new UsbDeviceConnection(epson) {
      @Override
      public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return -1;   // the device takes no data
      }
    });
    manager.printText("C", "US-ASCII");
    manager.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(ResultReceiver.Result.ERROR_CONNECTION_LOST, manager.getPrinterStatus());
    manager.closeConnection();
    assertFalse(manager.isConnected());
  }

  @Test
  public void unknownDevicesAreRefused() throws Exception {
    // No device is plugged at this path.
    manager.setUsbConnection(context, "/dev/bus/usb/009/009");
    manager.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(ResultReceiver.Result.ERROR_PRINTER_NOT_FOUND_USB, manager.getPrinterStatus());

    // This device is plugged, but its IDs are not recognised and allowNotRecognizedUsbDevices is
    // still off.
    manager.setUsbConnection(context, UNKNOWN);
    manager.executeCommand(false);
    assertEquals(ResultReceiver.Result.ERROR, receiver.await());
    assertEquals(ResultReceiver.Result.ERROR_USB_DEVICE_NOT_RECOGNIZED, manager.getPrinterStatus());
  }
}
