/*
 * Turns each ScaleCallback method into a text line appended to events and lets a test consume
 * those lines in order: next takes one, waiting if needed, and rest takes everything still unread.
 * Waiting means draining the main looper over and over with idle, since callbacks posted there run
 * only when the test thread does so. That keeps all access to events on the test thread.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A caller's ScaleCallback that writes each callback down as one line. It is called on the main
 * looper, which the caller (the test thread) idles while it waits.
 */
class CallbackRecorder extends ScaleCallback {
    private final List<String> events = new ArrayList<>();
    /**
     * The index of the line next will return. Lines before it are consumed, and the list itself is
     * never trimmed.
     */
    private int taken = 0;

    @Override
    public void onConnect(Scale scale, int status) {
        events.add("onConnect " + status);
    }

    @Override
    public void onDisconnect(Scale scale, int status) {
        events.add("onDisconnect " + status);
    }

    @Override
    public void onReadScaleData(Scale scale, ScaleData data) {
        // The root locale keeps %d digits fixed across device locales, and %s prints a double as
        // Double.toString does, so 1.25 appears as "1.25".
        events.add(String.format(Locale.ROOT, "onReadScaleData %s %d %s %s %s %s", data.getWeight(),
                data.getNumberOfDecimalPlaces(), data.getUnit(), data.getStatus(), data.getDataType(),
                data.getRawString()));
    }

    @Override
    public void onUpdateSetting(Scale scale, ScaleSetting setting, int status) {
        events.add("onUpdateSetting " + setting + " " + status);
    }

    @Override
    public void onUpdateOutputConditionSetting(Scale scale, ScaleOutputConditionSetting setting, int status) {
        events.add("onUpdateOutputConditionSetting " + setting + " " + status);
    }

    /**
     * @return the next callback, waiting for it at most 15 s.
     */
    String next() {
        long deadline = System.currentTimeMillis() + 15000;
        // The deadline is checked before each 10 ms idle, so a slow final idle can run slightly
        // past 15 s.
        while (taken >= events.size()) {
            if (deadline < System.currentTimeMillis()) {
                throw new AssertionError("no callback within 15 s; all so far: " + events);
            }
            idle(10);
        }
        return events.get(taken++);
    }

    /**
     * @return the callbacks not taken yet, after waiting millis for more.
     */
    List<String> rest(long millis) {
        idle(millis);
        // Copying the sublist detaches it from events, so later additions cannot change or
        // invalidate the returned list.
        List<String> rest = new ArrayList<>(events.subList(taken, events.size()));
        taken = events.size();
        return rest;
    }

    /**
     * Zero point adjustment on a connected scale: the next weight reads relative to the weight at
     * that moment; then the scale refuses it (and goes on refusing).
     */
    void checkZeroPoint(Scale scale, ScaleStandIn standIn) {
        // The first reading, 1.25 kg, is consumed without checking; it is the weight the zero
        // point is taken from.
        standIn.sendWeight(1.25, 3, ScaleData.Unit.KG, true);
        next();
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("onUpdateSetting ZeroPointAdjustment 0", next());
        standIn.sendWeight(1.5, 3, ScaleData.Unit.KG, true);
        // 1.5 minus the zeroed 1.25 gives 0.25, still with 3 decimals, so the raw text is
        // +000.250.
        assertEquals("onReadScaleData 0.25 3 KG STABLE GROSS ST,GS:+000.250kg", next());

        // Once the scale refuses, the same request reports 103 instead of 0.
        standIn.setRefusing(true);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("onUpdateSetting ZeroPointAdjustment 103", next());
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while drains the looper at least once even when millis is 0, and the 5 ms sleep
        // gives background threads time to post.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // One last drain after the deadline runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
