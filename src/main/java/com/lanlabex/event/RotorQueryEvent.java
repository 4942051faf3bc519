/*
 * Carries only a rotor name from a source object, fixed at construction with no setter.
 */
package com.lanlabex.event;

import java.util.EventObject;

public class RotorQueryEvent extends EventObject {
	
    private String rotor;
    
    public RotorQueryEvent(Object source, String rotor) {
        super(source);
        this.rotor = rotor;
    }
    
    public String getRotor() {
        return rotor;
    }
}
