package com.lanlabex.rotor;

/**
 * A DCU-1 rotor controller. It speaks the protocol of DefaultSerialRotor; DeviceFactory.getDCURotor
 * polls it.
 */
public class DCURotor extends DefaultSerialRotor {
}
