/*
 * Subclass loops poll stopRequested; halt sets it and interrupts.
 */
package com.starmicronics.starmgsio;

/**
 * A thread whose loop ends once halt is called.
 */
abstract class StoppableThread extends Thread {
    volatile boolean stopRequested = false;

    void halt() {
        // The volatile write is seen by the loop, and interrupt wakes it from sleep or wait so it
        // can check the flag.
        stopRequested = true;
        interrupt();
    }
}
