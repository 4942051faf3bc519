/*
 * Callback that RotorEventController.fireEEUpdateEvent calls directly on the firing thread.
 */
package com.lanlabex.event;

import java.util.EventListener;

public interface EEUpdateListener extends EventListener {
    void eeUpdateOccurred(EEUpdateEvent evt);
}
