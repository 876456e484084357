/*
 * Four abstract operations, none of which returns a value. The tests expect each to report a
 * status on the callback, and 102 whenever there is no connection.
 */
package com.starmicronics.starmgsio;

/**
 * A connected weighing scale. Every result comes back on the ScaleCallback given to connect.
 */
public abstract class Scale {
    public abstract void connect(ScaleCallback callback);
    public abstract void disconnect();
    public abstract void updateSetting(ScaleSetting setting);
    public abstract void updateOutputConditionSetting(ScaleOutputConditionSetting setting);
}
