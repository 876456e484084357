package com.starmicronics.starmgsio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every operation of the library, run as a caller's app runs it, against the stand-in scales: one BLE
 * MGTS, one BLE MGS and one USB scale. It prints each callback with its code and asserts nothing.
 * Run it with: mvn -B test -Dtest=ScaleExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbScaleStandIn.ConnectionShadow.class)
public class ScaleExample {
    @Test
    public void runEveryOperation() {
        // The host's part: the permission, the adapter, and the scales themselves.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScaleStandIn mgts = new BleScaleStandIn("00:11:22:33:44:01", ScaleType.MGTS);
        ScaleStandIn mgs = new BleScaleStandIn("00:11:22:33:44:02", ScaleType.MGS);
        // The last argument true lists the device in UsbManager with permission granted; with
        // false the connect reports 107 and then a disconnect, as UsbScaleTest shows.
        ScaleStandIn usb = new UsbScaleStandIn(application, "/dev/bus/usb/001/002", true);

        run("BLE MGTS scale", new ConnectionInfo.Builder().setBleInfo("00:11:22:33:44:01").build(), mgts);
        run("BLE MGS scale", new ConnectionInfo.Builder().setBleInfo("00:11:22:33:44:02").build(), mgs);
        run("USB scale", new ConnectionInfo.Builder().setUsbInfo("/dev/bus/usb/001/002").build(), usb);
    }

    private static void run(String name, ConnectionInfo info, ScaleStandIn standIn) {
        System.out.println(name + ":");
        CallbackRecorder callback = new CallbackRecorder();
        Scale scale = ScaleConnector.create(RuntimeEnvironment.getApplication(), info);
        scale.connect(callback);
        print(callback);
        standIn.sendWeight(1.25, 3, ScaleData.Unit.KG, true);
        print(callback);
        standIn.sendWeight(1.5, 3, ScaleData.Unit.KG, false);
        print(callback);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        print(callback);
        // If the scale applied the zero point, its zero became 1.5, the last load sent, so this
        // 1.75 is reported relative to it as 0.25, formatted as +000.250.
        standIn.sendWeight(1.75, 3, ScaleData.Unit.KG, true);
        print(callback);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtStableTimes);
        print(callback);
        scale.disconnect();
        print(callback);
    }

    private static void print(CallbackRecorder callback) {
        System.out.println("  " + callback.next());
    }
}
