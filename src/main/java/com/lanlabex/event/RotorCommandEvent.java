/*
 * Carries a command for a named rotor, either a target heading or an extended command string,
 * chosen by the constructor used. The other field keeps its default, so getHeading returns 0.0
 * after the string constructor and getExtCommand returns null after the numeric one.
 */
package com.lanlabex.event;

import java.util.EventObject;

public class RotorCommandEvent extends EventObject {
	
	public static double TURN_CCW = -10000000;
	public static double TURN_CW  = -20000000;
	public static double CAL_TORNADO_TUNER = -30000000;
	private double heading;
    private String rotor;
    private String extCommand;
    
    public RotorCommandEvent(Object source, String rotor, double heading) {
        super(source);
        this.rotor = rotor;
        this.heading = heading;
    }
    
    public RotorCommandEvent(Object source, String rotor, String extCommand) {
        super(source);
        this.rotor = rotor;
        this.extCommand = extCommand;
    }
    
    public double getHeading() {
        return heading;
    }

    public String getExtCommand() {
        return extCommand;
    }    
    
    public String getRotor() {
        return rotor;
    }
}
