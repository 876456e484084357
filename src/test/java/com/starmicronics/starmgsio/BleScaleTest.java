/*
 * Drives the public Scale API over BLE under Robolectric, with a BleScaleStandIn set up at the
 * address for the protocol under test. Each test connects through createScale and the
 * CallbackRecorder, then asserts the exact callback lines in order, and rest(100) checks that no
 * extra callback follows. The codes the tests pin down are 0 for success, 100 for no permission or
 * adapter, 101 for already connected, 102 for no connection, 103 for refused, 104 for a dropped
 * link, 105 when nothing answers, 106 for not supported and 200 for a refused initialization.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The BLE operations, as a caller runs them, against a scale stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScaleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit creates a new test instance per test, so each test gets an empty recorder and no
     * events carry over.
     */
    private final CallbackRecorder callback = new CallbackRecorder();
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Meets both conditions of BluetoothPermissions.hasConnectPermission, so every test starts
        // able to connect unless it changes them.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private Scale createScale(String address) {
        // The ConnectionInfo carries only the BLE address, so its scale type stays INVALID as
        // built.
        return ScaleConnector.create(application, new ConnectionInfo.Builder().setBleInfo(address).build());
    }

    private Scale connect() {
        Scale scale = createScale(ADDRESS);
        scale.connect(callback);
        // The later assertions in each test rely on this first result being success, so they run
        // against a connected scale.
        assertEquals("onConnect 0", callback.next());
        return scale;
    }

    @Test
    public void mgtsConnectsOnceItAcceptsTheInitialization() {
        // ScaleType marks MGTS as needing initialization, and the test name ties onConnect 0 to
        // the scale accepting it. No further callback may follow within 100 ms.
        new BleScaleStandIn(ADDRESS, ScaleType.MGTS);
        connect();
        assertEquals(Collections.emptyList(), callback.rest(100));
    }

    @Test
    public void mgtsRefusingTheInitializationReports200() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGTS);
        // Refusing before connect makes the MGTS initialization fail, which onConnect reports as
        // 200 instead of 0.
        standIn.setRefusing(true);
        createScale(ADDRESS).connect(callback);
        assertEquals("onConnect 200", callback.next());
    }

    @Test
    public void mgsConnectsWithNoInitializationWrite() {
        new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        connect();
        // An initialization frame would have been answered as an unknown command.
        assertEquals(Collections.emptyList(), callback.rest(100));
    }

    @Test
    public void mgtsWeightSplitAcrossNotificationsArrivesOnce() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGTS);
        connect();
        // Per the test name, 1.25 with 3 decimals reaches the scale split across notifications as
        // the raw text +001.250; it must still arrive as exactly one reading.
        standIn.sendWeight(1.25, 3, ScaleData.Unit.KG, true);
        assertEquals("onReadScaleData 1.25 3 KG STABLE GROSS ST,GS:+001.250kg", callback.next());
        assertEquals(Collections.emptyList(), callback.rest(100));
    }

    @Test
    public void mgsWeightArrives() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        connect();
        // 2.5 lb with 2 decimals, sent unstable, must come back with the raw text
        // "US,GS:+0002.50lb" and the status UNSTABLE.
        standIn.sendWeight(2.5, 2, ScaleData.Unit.LB, false);
        assertEquals("onReadScaleData 2.5 2 LB UNSTABLE GROSS US,GS:+0002.50lb", callback.next());
    }

    @Test
    public void mgtsZeroPointAppliesOrIsRefused() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGTS);
        // Both protocols run the same zero-point sequence, from CallbackRecorder.checkZeroPoint.
        callback.checkZeroPoint(connect(), standIn);
    }

    @Test
    public void mgsZeroPointAppliesOrIsRefused() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        callback.checkZeroPoint(connect(), standIn);
    }

    @Test
    public void mgtsOutputConditionIsSetRefusedOrNotSupported() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGTS);
        Scale scale = connect();
        // Both continuous modes are accepted with 0, while AutoOutput gets 106 and nothing is
        // written for it.
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtAllTimes);
        assertEquals("onUpdateOutputConditionSetting ContinuousOutputAtAllTimes 0", callback.next());
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtStableTimes);
        assertEquals("onUpdateOutputConditionSetting ContinuousOutputAtStableTimes 0", callback.next());
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.AutoOutput);
        assertEquals("onUpdateOutputConditionSetting AutoOutput 106", callback.next());
        // Nothing was written, so the scale sent no answer.
        assertEquals(Collections.emptyList(), callback.rest(100));

        // From here the scale refuses, so a condition accepted earlier now reports 103.
        standIn.setRefusing(true);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtAllTimes);
        assertEquals("onUpdateOutputConditionSetting ContinuousOutputAtAllTimes 103", callback.next());
    }

    @Test
    public void mgsOutputConditionAnswerComesBackAsTheZeroPointAnswer() {
        // MGS replies do not name the command they answer, and ResponseParser reads every reply
        // as a zero point answer: that is how the BLE path reports it.
        new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        Scale scale = connect();
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.StopOutput);
        // The answer arrives on onUpdateSetting, not on onUpdateOutputConditionSetting, and
        // nothing else follows it.
        assertEquals("onUpdateSetting ZeroPointAdjustment 0", callback.next());
        assertEquals(Collections.emptyList(), callback.rest(100));
    }

    @Test
    public void disconnectReports0() {
        new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        Scale scale = connect();
        // A requested disconnect reports 0, unlike the dropped link in the next test.
        scale.disconnect();
        assertEquals("onDisconnect 0", callback.next());
    }

    @Test
    public void droppedLinkReports104() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGTS);
        connect();
        // dropLink ends the link from the scale's side with no disconnect call, and this is
        // reported as 104.
        standIn.dropLink();
        assertEquals("onDisconnect 104", callback.next());
    }

    @Test
    public void aFailedLinkAttemptIsRetriedAndTheNextLinkStaysUp() {
        BleScaleStandIn standIn = new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        // failNextLink makes the first link attempt fail. connect must still report 0 exactly
        // once, and no later callback such as a disconnect may follow.
        standIn.failNextLink();
        connect();
        assertEquals(Collections.emptyList(), callback.rest(100));
    }

    @Test
    public void connectWhileConnectedReports101() {
        new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        Scale scale = connect();
        // A second connect on the same Scale while it is connected is rejected with 101.
        scale.connect(callback);
        assertEquals("onConnect 101", callback.next());
    }

    @Test
    public void withoutConnectPermissionOrAdapterConnectReports100() {
        new BleScaleStandIn(ADDRESS, ScaleType.MGS);
        // Two ways to fail the same check, each reported as 100: permission denied with the
        // adapter on, then permission granted with the adapter off.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        createScale(ADDRESS).connect(callback);
        assertEquals("onConnect 100", callback.next());

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        createScale(ADDRESS).connect(callback);
        assertEquals("onConnect 100", callback.next());
    }

    @Test
    public void withNoConnectionEveryCallReports102() {
        // With the adapter off, connect fails, and every later call on that Scale, including
        // disconnect, finds no connection and reports 102.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Scale scale = createScale(ADDRESS);
        scale.connect(callback);
        assertEquals("onConnect 100", callback.next());
        scale.disconnect();
        assertEquals("onDisconnect 102", callback.next());
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("onUpdateSetting ZeroPointAdjustment 102", callback.next());
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.StopOutput);
        assertEquals("onUpdateOutputConditionSetting StopOutput 102", callback.next());
    }

    @Test
    public void noScaleAnsweringReports105WhenTheBudgetRunsOut() {
        // No BleScaleStandIn exists at this address, so nothing answers, and connect reports 105
        // once its time runs out; next allows up to 15 s for it.
        createScale("66:55:44:33:22:11").connect(callback);
        assertEquals("onConnect 105", callback.next());
    }
}
