package com.starmicronics.starmgsio;

public class DefaultScaleCommand extends ScaleCommand {
    @Override
    public ScaleCommand withSetting(ScaleSetting setting) {
        switch (setting) {
            case ZeroPointAdjustment:
                this.setBytes(new byte[]{});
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
                this.setBytes(new byte[]{});
                break;
            case ContinuousOutputAtAllTimes:
            this.setBytes(new byte[]{});
                break;
            case ContinuousOutputAtStableTimes:
            this.setBytes(new byte[]{});
                break;
            case PushDownKeyForOneTimeInstantOutput:
            this.setBytes(new byte[]{});
                break;
            case AutoOutput:
            this.setBytes(new byte[]{});
                break;
            case OneTimeOutputAtStableTimes:
            this.setBytes(new byte[]{});
                break;
            case OneTimeOutputAtStableTimesAndContinuousOutputAtUnstableTimes:
            this.setBytes(new byte[]{});
                break;
            case PushDownKeyForOneTimeOutputAtStableTimes:
            this.setBytes(new byte[]{});
                break;
            default:
                break;
        }
        return this;
    }
    @Override
    public ScaleCommand reset() {
        return this;
    }
}
