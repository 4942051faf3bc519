/*
 * Reports several headings at once, with a status character and a remote signal strength; its
 * status constants use RotorEvent's digits but have no in-motion value. The headings array is
 * stored and returned by reference, so later changes to it show through.
 */
package com.lanlabex.event;

import java.util.EventObject;

public class TornadoTunerEvent extends EventObject {

	public static char STATUS_OK = '0';
	public static char STATUS_ERROR = '5';
	public static char STATUS_READ_ONLY = '6';
	public static char STATUS_FIXED = '7';
	public static char STATUS_CLONE = '8';
	
    private double[] headings;
    private char status;
    private int remoteRSSI;
    
    public TornadoTunerEvent(Object source, double[] degrees, char status, int remoteRSSI) {
        super(source);
        headings = degrees;
        this.status = status;
        this.remoteRSSI = remoteRSSI;
    }

    public double[] getHeadings() {
        return headings;
    }
    
    public int getRemoteRSSI() {
    	return remoteRSSI;
    }
    
    public char getStatus() {
    	return status;
    }

}
