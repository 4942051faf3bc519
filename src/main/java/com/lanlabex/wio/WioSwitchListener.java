/*
 * Callback receiving a switch's position text, link status and signal strength.
 */
package com.lanlabex.wio;

public interface WioSwitchListener
{
    public void wioSwitchUpdate( IWioSwitch sw, String state,int status,int rssi );
}
