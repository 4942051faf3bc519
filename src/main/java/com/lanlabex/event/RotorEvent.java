/*
 * Reports a rotor's heading, a one-character status code and a remote signal-strength reading, all
 * fixed at construction; the STATUS_ constants are the digit characters that getStatus is compared
 * against.
 */
package com.lanlabex.event;

import java.util.EventObject;

public class RotorEvent extends EventObject {

	public static char STATUS_OK = '0';
	public static char STATUS_IN_MOTION = '9';
	public static char STATUS_ERROR = '5';
	public static char STATUS_READ_ONLY = '6';
	public static char STATUS_FIXED = '7';
	public static char STATUS_CLONE = '8';
    private double heading;
    private char status;
    private int remoteRSSI;
    
    public RotorEvent(Object source, double degrees, char status, int remoteRSSI) {
        super(source);
        heading = degrees;
        this.status = status;
        this.remoteRSSI = remoteRSSI;
    }

    public double getHeading() {
        return heading;
    }
    
    public int getRemoteRSSI() {
    	return remoteRSSI;
    }
    
    public char getStatus() {
    	return status;
    }
    
    /**
   	 * Convert a raw numeric status to the matching status char
   	 */
   	public static char intToRotorStatus(char stat){
   		// Compares the numeric char code, not the digit: (char)1 gives STATUS_IN_MOTION '9', while
   		// '1' (code 49) and every other value fall through to STATUS_OK '0'.
   		char rVal = STATUS_OK;
   		if (stat == 0) {
   			rVal = STATUS_OK;
   		} else if (stat == 1) {
   			rVal = STATUS_IN_MOTION;
   		}
   		return rVal;
   	}    
}
