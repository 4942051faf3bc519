package com.lanlabex.gh_everyware_server;

import com.lanlabex.rotor.DefaultSerialRotor;

/**
 * The rotor that DeviceFactory.getSerialRotor opens for a Device Manager row.
 */
public class ServerSerialRotor extends DefaultSerialRotor {
}
