package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The USB operations, as a caller runs them, against an MGS scale stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbScaleStandIn.ConnectionShadow.class)
public class UsbScaleTest {
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty
     * recorder.
     */
    private final CallbackRecorder callback = new CallbackRecorder();

    private Scale createScale(String deviceName) {
        return ScaleConnector.create(application, new ConnectionInfo.Builder().setUsbInfo(deviceName).build());
    }

    private Scale connect() {
        Scale scale = createScale(DEVICE_NAME);
        scale.connect(callback);
        // Consuming the connect callback here means every later next() in a test starts with what
        // follows the connection.
        assertEquals("onConnect 0", callback.next());
        return scale;
    }

    @Test
    public void connectThenWeightsArriveInOrder() {
        UsbScaleStandIn standIn = new UsbScaleStandIn(application, DEVICE_NAME, true);
        connect();
        standIn.sendWeight(1.25, 3, ScaleData.Unit.KG, true);
        standIn.sendWeight(1.5, 3, ScaleData.Unit.KG, false);
        // With one decimal, -0.5 formats under %+08.1f as -00000.5, eight characters with the
        // sign, which is the raw string asserted below.
        standIn.sendWeight(-0.5, 1, ScaleData.Unit.OZ, true);
        assertEquals("onReadScaleData 1.25 3 KG STABLE GROSS ST,GS:+001.250kg", callback.next());
        assertEquals("onReadScaleData 1.5 3 KG UNSTABLE GROSS US,GS:+001.500kg", callback.next());
        assertEquals("onReadScaleData -0.5 1 OZ STABLE GROSS ST,GS:-00000.5oz", callback.next());
    }

    @Test
    public void deviceWithoutPermissionReports107() {
        // The device is listed without permission, so the connect reports 107 and is followed by a
        // disconnect with 0.
        new UsbScaleStandIn(application, DEVICE_NAME, false);
        createScale(DEVICE_NAME).connect(callback);
        assertEquals("onConnect 107", callback.next());
        assertEquals("onDisconnect 0", callback.next());
    }

    @Test
    public void connectWhileConnectedReports108AndDisconnects() {
        new UsbScaleStandIn(application, DEVICE_NAME, true);
        Scale scale = connect();
        scale.connect(callback);
        assertEquals(Arrays.asList("onConnect 108", "onDisconnect 0"), Arrays.asList(callback.next(), callback.next()));
    }

    @Test
    public void unknownDeviceReports105() {
        new UsbScaleStandIn(application, DEVICE_NAME, true);
        createScale("/dev/bus/usb/009/009").connect(callback);
        assertEquals("onConnect 105", callback.next());
    }

    @Test
    public void zeroPointAppliesIsRefusedOrIsBusy() {
        UsbScaleStandIn standIn = new UsbScaleStandIn(application, DEVICE_NAME, true);
        Scale scale = connect();
        callback.checkZeroPoint(scale, standIn);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        // The second request goes out before the first reply is read; the two codes are asserted
        // in the order their callbacks arrive.
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("onUpdateSetting ZeroPointAdjustment 110", callback.next());
        assertEquals("onUpdateSetting ZeroPointAdjustment 103", callback.next());
    }

    @Test
    public void outputConditionIsSetOrRefused() {
        UsbScaleStandIn standIn = new UsbScaleStandIn(application, DEVICE_NAME, true);
        Scale scale = connect();
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtStableTimes);
        assertEquals("onUpdateOutputConditionSetting ContinuousOutputAtStableTimes 0", callback.next());
        standIn.setRefusing(true);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.AutoOutput);
        assertEquals("onUpdateOutputConditionSetting AutoOutput 103", callback.next());
    }

    @Test
    public void disconnectHaltsReadingAndClosesTheDevice() {
        UsbScaleStandIn standIn = new UsbScaleStandIn(application, DEVICE_NAME, true);
        Scale scale = connect();
        scale.disconnect();
        assertEquals("onDisconnect 0", callback.next());
        standIn.sendWeight(1.25, 3, ScaleData.Unit.KG, true);
        assertEquals(Collections.emptyList(), callback.rest(700));
        // All five packets of the line are still there.
        assertEquals(5, standIn.unreadPackets());
        // A setting request after disconnect still gets a callback, with 102.
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("onUpdateSetting ZeroPointAdjustment 102", callback.next());
    }
}
