/*
 * Contract the server uses for an antenna switch on a WIO remote: listener registration, its
 * profile model, base unit and address, choosing a position by name, and its virtual switch
 * entries.
 */
package com.lanlabex.wio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * An antenna switch behind a WIO remote, with the positions of its profile.
 */
public interface IWioSwitch {

    void addWioSwitchListener(WioSwitchListener listener);

    void removeWioSwitchListener(WioSwitchListener listener);

    IWioSwitchModel getModel();

    WioBase getWioBase();

    void setState(String position) throws IOException;

    void setState(String position, boolean on);

    String getState();

    void close();

    int getAddress();

    String getName();

    boolean isPortOpen();

    Vector<String> getPositionNames();

    boolean isVirtualSwitch();

    ArrayList<String[]> getVirtualSwitches();
}
