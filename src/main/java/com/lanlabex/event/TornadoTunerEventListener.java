/*
 * Callback that receives each TornadoTunerEvent with its array of headings.
 */
package com.lanlabex.event;

import java.util.EventListener;

public interface TornadoTunerEventListener extends EventListener {
    void tornadoTunerEventOccurred(TornadoTunerEvent evt);
}
