/*
 * Carries only a rotor name from a source object, fixed at construction like RotorQueryEvent.
 */
package com.lanlabex.event;

import java.util.EventObject;

public class RotorStopEvent extends EventObject {
	
    private String rotor;
    
    public RotorStopEvent(Object source, String rotor) {
        super(source);
        this.rotor = rotor;
    }
    
    public String getRotor() {
        return rotor;
    }
}
