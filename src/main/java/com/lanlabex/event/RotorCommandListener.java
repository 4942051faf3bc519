/*
 * Callback that receives each RotorCommandEvent sent to a registered handler.
 */
package com.lanlabex.event;

import java.util.EventListener;

public interface RotorCommandListener extends EventListener {
    void rotorCommandOccurred(RotorCommandEvent evt);
}
