/*
 * Callback that receives each RotorStopEvent through rotorStopEventOccurred.
 */
package com.lanlabex.event;

import java.util.EventListener;

public interface RotorStopListener extends EventListener {
    void rotorStopEventOccurred(RotorStopEvent evt);
}
