package com.starmicronics.starmgsio;

public interface ScaleCommand2 {
    ScaleCommand withSetting(ScaleSetting setting);
    ScaleCommand withOutputCondition(ScaleOutputConditionSetting setting);
    ScaleCommand reset();
    byte[] build();
    boolean isReady();
}
