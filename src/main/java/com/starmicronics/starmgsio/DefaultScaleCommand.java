package com.starmicronics.starmgsio;

/**
 * MGS commands: one ASCII line each, ending CR LF.
 * <pre>
 *   Z    zero point adjustment
 *   C0   StopOutput
 *   C1   ContinuousOutputAtAllTimes
 *   C2   ContinuousOutputAtStableTimes
 *   C3   PushDownKeyForOneTimeInstantOutput
 *   C4   AutoOutput
 *   C5   OneTimeOutputAtStableTimes
 *   C6   OneTimeOutputAtStableTimesAndContinuousOutputAtUnstableTimes
 *   C7   PushDownKeyForOneTimeOutputAtStableTimes
 * </pre>
 * The scale answers "A00" CR LF (or ACK) when it applies one, "E01" CR LF (or NAK) when it refuses.
 */
public class DefaultScaleCommand extends ScaleCommand {
    @Override
    public ScaleCommand withSetting(ScaleSetting setting) {
        switch (setting) {
            case ZeroPointAdjustment:
                this.setBytes(new byte[]{'Z', '\r', '\n'});
                break;
            default:
                break;
        }
        return this;
    }
    @Override
    public ScaleCommand withOutputCondition(ScaleOutputConditionSetting outputCondition) {
        switch (outputCondition) {
            case StopOutput:
                this.setBytes(new byte[]{'C', '0', '\r', '\n'});
                break;
            case ContinuousOutputAtAllTimes:
            this.setBytes(new byte[]{'C', '1', '\r', '\n'});
                break;
            case ContinuousOutputAtStableTimes:
            this.setBytes(new byte[]{'C', '2', '\r', '\n'});
                break;
            case PushDownKeyForOneTimeInstantOutput:
            this.setBytes(new byte[]{'C', '3', '\r', '\n'});
                break;
            case AutoOutput:
            this.setBytes(new byte[]{'C', '4', '\r', '\n'});
                break;
            case OneTimeOutputAtStableTimes:
            this.setBytes(new byte[]{'C', '5', '\r', '\n'});
                break;
            case OneTimeOutputAtStableTimesAndContinuousOutputAtUnstableTimes:
            this.setBytes(new byte[]{'C', '6', '\r', '\n'});
                break;
            case PushDownKeyForOneTimeOutputAtStableTimes:
            this.setBytes(new byte[]{'C', '7', '\r', '\n'});
                break;
            default:
                break;
        }
        return this;
    }
    @Override
    public ScaleCommand initialize() {
        return this;
    }
}
