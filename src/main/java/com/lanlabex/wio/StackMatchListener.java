/*
 * Callback carrying a stack match's antenna states, status and remoteRSSI.
 */
package com.lanlabex.wio;

public interface StackMatchListener {

    void stackMatchUpdate(IWioStackMatch stackMatch, boolean[] ants, int status, int remoteRSSI);
}
