/*
 * Each with... or initialize call yields a ScaleCommand, whose bytes build returns once isReady is
 * true.
 */
package com.starmicronics.starmgsio;

public interface ScaleCommandBuilder {
    ScaleCommand withSetting(ScaleSetting setting);
    ScaleCommand withOutputCondition(ScaleOutputConditionSetting setting);
    ScaleCommand initialize();
    byte[] build();
    boolean isReady();
}
