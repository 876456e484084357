/*
 * A single setting, whose name also keys SettingParser's stored answers.
 */
package com.starmicronics.starmgsio;

public enum ScaleSetting {
    ZeroPointAdjustment
}
