/*
 * The output modes a caller can ask for through Scale.updateOutputConditionSetting; the same
 * constant comes back on onUpdateOutputConditionSetting.
 */
package com.starmicronics.starmgsio;

public enum ScaleOutputConditionSetting {
    StopOutput,
    ContinuousOutputAtAllTimes,
    ContinuousOutputAtStableTimes,
    PushDownKeyForOneTimeInstantOutput,
    AutoOutput,
    OneTimeOutputAtStableTimes,
    OneTimeOutputAtStableTimesAndContinuousOutputAtUnstableTimes,
    PushDownKeyForOneTimeOutputAtStableTimes
}
