/*
 * Carries a register character and a string value from a source object to EEUpdateListener
 * handlers; both are fixed at construction and have no setters.
 */
package com.lanlabex.event;

import java.util.EventObject;

public class EEUpdateEvent extends EventObject {

    private String value;	
    private char register;
    
    public EEUpdateEvent(Object source, char register, String value) {
        super(source);
        this.value = value;
        this.register = register;
    }

    public String getValue() {
        return value;
    }    
    
    public char getRegister() {
        return register;
    }
}
