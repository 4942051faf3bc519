package com.lanlabex.wio;

/**
 * A rotor behind a WIO remote.
 */
public interface IWioRotor {

    void turn(double heading);

    void stop();

    double getHeading();

    void processData(byte[] wioPacket);
}
