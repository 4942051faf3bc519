package com.lanlabex.wio;

import java.io.IOException;

/**
 * A stack match behind a WIO remote, switching up to four antennas named by its name.
 */
public interface IWioStackMatch {

    void initializeStack();

    void setName(String name);

    String getName();

    void close();

    int getAddress();

    WioBase getWioBase();

    boolean getAntenna(int ant);

    void setAntenna(String ant, boolean b) throws IOException;

    void setAntenna(int ant, boolean b) throws IOException;

    void addStackMatchListener(StackMatchListener listener);

    void removeStackMatchListener(StackMatchListener listener);

    boolean isPortOpen();
}
