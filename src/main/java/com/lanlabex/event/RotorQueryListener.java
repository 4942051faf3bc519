/*
 * Callback that receives each RotorQueryEvent, which holds just a rotor name.
 */
package com.lanlabex.event;

import java.util.EventListener;

public interface RotorQueryListener extends EventListener {
    void rotorQueryOccurred(RotorQueryEvent evt);
}
