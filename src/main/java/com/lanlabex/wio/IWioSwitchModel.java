package com.lanlabex.wio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A switch profile: its positions in order, the output mask of each, and what a display shows of
 * them.
 */
public interface IWioSwitchModel {

    String getName();

    boolean isMatrixLockout();

    boolean isVirtualSwitch();

    boolean isBidirectional(String key);

    void setSwitchingTable(Map<String, int[]> table);

    void setDisplayType(int i);

    int getDisplayType();

    int[] getMask(String in);

    int[] getMask(ArrayList<String> in, List<String> allPositionNames);

    int getHeading(String s);

    void setHeading(String name, int i);

    int getBeamwidth(String s);

    void setBeamwidth(String name, int i);

    ArrayList<String[]> getVirtualSwitches();

    void setVirtualSwitches(ArrayList<String[]> model);

    Vector<String> getPositionNames();

    void setOrderedPositionNames(Vector<String> v);

    String toXML();
}
