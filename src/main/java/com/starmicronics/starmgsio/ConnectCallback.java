/*
 * Subclasses decide what each result code passed to onResult means.
 */
package com.starmicronics.starmgsio;

/**
 * Takes the result code of one BLE operation.
 */
abstract class ConnectCallback {
    abstract void onResult(int result);
}
