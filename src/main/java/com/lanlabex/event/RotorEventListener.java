/*
 * Callback that RotorEventController.fireRotorEvent queues onto the Swing event dispatch thread.
 */
package com.lanlabex.event;

import java.util.EventListener;

public interface RotorEventListener extends EventListener {
    void rotorEventOccurred(RotorEvent evt);
}
