/*
 * Holds a display name and a device path for one USB device; both are set by the constructor and
 * only read afterwards.
 */
package hk.alvanor.printer;

public class UcomUsbDevice {

    private String name;
    private String deviceName;

    public UcomUsbDevice(String name, String deviceName) {
        this.name = name;
        this.deviceName = deviceName;
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return deviceName;
    }

}
