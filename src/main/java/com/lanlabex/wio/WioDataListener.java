package com.lanlabex.wio;

/**
 * Takes the frames that the base unit hands on for one remote.
 */
public interface WioDataListener {

    void processData(byte[] wioPacket);

    void close();
}
