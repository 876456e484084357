/*
 * Declares no methods, so any class can implement it without code.
 */
package com.starmicronics.starmgsio;

public interface StarDeviceManagerCallback {
}
