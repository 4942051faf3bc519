package com.lanlabex.wio;

/**
 * A device that a physical WIO remote drives; it hears each change of the remote's relays and
 * status.
 */
public interface LogicalDevice {

    void physicalStatusChanged(boolean[] currentState, int status, int remoteRSSI);
}
