/*
 * Controls one WIO relay remote by building checksummed frames, sending them through the shared
 * WioBase, and reading replies in processData. A PollThread starts when the first logical device
 * or rotor is added. After a two second delay it resends the relay byte from currentState about
 * every 800 ms. For a nonzero address with good status, every fifth cycle also sends an RSSI
 * query. Replies update status and RSSI and are passed on to logical devices, and 0x81 packets go
 * to the rotor. currentState is swapped under stateLock. Removing the last device or rotor stops
 * polling and closes the remote.
 */
package com.lanlabex.wio;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a physical WIO remote
 */
public class WioPhysicalRemote implements WioDataListener {

    /**
     * Pin codes for requestSwitch and initializeSwitch; only OFF, ON and MOMENTARY_ON change a
     * pin, so any other code leaves that pin as it is.
     */
    public static final int PIN_DONT_CARE = -1;
    public static final int PIN_OFF = 0;
    public static final int PIN_ON = 1;
    public static final int PIN_MOMENTARY_ON = 2;
    public static final int PIN_DI = 3;
    public static final int PIN_AI = 4;
    public static final int PIN_TEMP_SENSOR = 5;
    
    public static final byte API_REMOTE_COMMAND = 0x17;
    public static final byte API_AT_RESPONSE = (byte) 0x97;
    
    /**
     * Compared against the status byte read from replies; STATUS_NO_RESPONSE is the value counted
     * before listeners are told.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_GOOD = 0;
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_INVALID_COMMAND = 2;
    public static final int STATUS_INVALD_PARAMETER=3;
    public static final int STATUS_NO_RESPONSE=4;
    
    /**
     * Starts as NO_RESPONSE, so the poll thread sends no RSSI queries until a reply reports
     * STATUS_GOOD.
     */
    private volatile int status = STATUS_NO_RESPONSE;
    
    public final int address;
    private final WioBase wioBase;
    /**
     * Element i drives bit i of the relay byte; the array is replaced as a whole rather than
     * edited in place.
     */
    private volatile boolean[] currentState = new boolean[8];
    private IWioRotor rotor=null;
    private boolean bit7;
    
    class PollThread extends Thread {

        private volatile boolean kill = false;
        private final Object owner;

        PollThread(Object owner) {
            this.owner = owner;
        }

        public void kill() {
            kill = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.getLogger(WioPhysicalRemote.class.getName()).log(Level.SEVERE, null, ex);
            }
            while (!kill) {
                try {

                    synchronized (stateLock) {

                        byte b = getRelayByte(currentState);
                        if (wioHardwareType.equals("wio6")) {
                            // wio6 hardware: toggle bit 7 on every poll
                            if (bit7) {
                                // Adding 128 to a byte flips bit 7: 0x05 becomes 0x85, and 0x85
                                // (relay 7 on) becomes 0x05.
                                b += 128;
                                b &= 0xFF;
                            }
                            bit7 = !bit7;
                        }
                        byte[] pdu = createRelaySetPDURemote(b);
                        sendData(pdu);
                    }
                    // The two 400 ms sleeps around the query keep each cycle at about 800 ms, like
                    // the other branches.
                    if (address != 0 && status==STATUS_GOOD) {
                        if(rssiCounter%5==0) {
                        Thread.sleep(400);
                        // The owner is this remote, so the query is serialized with the
                        // synchronized requestSwitch and initializeSwitch.
                        synchronized (owner) {
                            queryRemoteRSSI();
                        }
                        Thread.sleep(400);
                        } else {
                            Thread.sleep(800);
                        }
        
                    } else {
                        Thread.sleep(800);
                    }
                    rssiCounter++;
                   
                    
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    private PollThread pollThread;

    /**
     * Holds the value set when an RSSI reply arrives, for example -40 for a reply byte 0x28; it is
     * reset to 0 on each 0x88 reply.
     */
    private int remoteRSSI = 0;
    private int rssiCounter = 0;
    /**
     * Count consecutive NO_RESPONSE statuses separately for command replies and RSSI replies;
     * listeners are told only from the eleventh in a row.
     */
    private int commandNRCounter=0;
    private int pollNRCounter=0;
    protected void notifyLogicalDevices() {
            for (LogicalDevice l : logicalDevices) {
                l.physicalStatusChanged(currentState,status,remoteRSSI);
            }   
    }

    @Override
    public void processData(byte wioPacket[]) {

        if (wioPacket[3] == (byte) 0x88) {
            status=wioPacket[7];
            
            remoteRSSI = 0;
            if(status==STATUS_NO_RESPONSE && address!=0) {
                commandNRCounter++;
                if(commandNRCounter>10) {
                  notifyLogicalDevices();
                }
            } else {
                commandNRCounter=0;
                notifyLogicalDevices();
            }
        } else if (wioPacket[3] == (byte) 0x81) {
            if (rotor!=null) {
                rotor.processData(wioPacket);
            }

        } else {
            status = wioPacket[17];
            if (wioPacket[15] == (byte) 0x44 && wioPacket[16] == (byte) 0x42) {
                // Only a positive RSSI byte is stored, as its negative; zero or negative bytes
                // keep the previous value.
                if (-wioPacket[18] < 0) {
                    remoteRSSI = (-wioPacket[18]);
                }
                if(status==STATUS_NO_RESPONSE && address!=0) {
                    pollNRCounter++;  
                    if(pollNRCounter>10) {
                       notifyLogicalDevices();
                    }
                } else {
                    pollNRCounter=0;
                    notifyLogicalDevices();
                }
                
            } else {
                // Unlike the other two branches, this one counts NO_RESPONSE for address 0 as
                // well.
                if(status==STATUS_NO_RESPONSE) {
                    commandNRCounter++;  
                    if(commandNRCounter>10) {
                       notifyLogicalDevices();
                    }
                } else {
                    commandNRCounter=0;
                    notifyLogicalDevices();
                }
            }
        } 
    }

    @Override
    public void close() {
        if(pollThread!=null) {
            pollThread.kill();
        }
        wioBase.wioPhysicalRemoteClosed(this);
    }
    private final Set<LogicalDevice> logicalDevices;

    public IWioRotor getRotor() {
        return rotor;
    }

    /**
     * Reuses a running poll thread and starts a new one only if none is alive.
     */
    public void addRotor(WioRotor rotor) {
        this.rotor=rotor;
        if (pollThread==null || !pollThread.isAlive()) {
            pollThread = new PollThread(this);
            pollThread.start();
        }
    }
    
    /**
     * Clears the rotor whatever argument is given, then closes once no logical devices remain.
     */
    public void removeRotor(WioRotor rotor) {
        this.rotor=null;
        if (logicalDevices.size() == 0 && this.rotor==null) {
            if(pollThread!=null && pollThread.isAlive()) {
                pollThread.kill();
            }
            close();
        }
    }

    void addLogicalDevice(LogicalDevice d) {
        logicalDevices.add(d);
        if (pollThread==null || !pollThread.isAlive()) {
            pollThread = new PollThread(this);
            pollThread.start();
        }
    }
    void removeLogicalDevice(LogicalDevice d) {
        logicalDevices.remove(d);
        if (logicalDevices.size() == 0 && rotor==null) {
            pollThread.kill();
            close();
        }
    }
    private final Object stateLock = new Object();

    private final String wioHardwareType;
    
    public WioPhysicalRemote(WioBase wioBase, int address, String wioHardwareType) {
        // The set is wrapped so that adds and removes coming from different threads are
        // synchronized.
        this.logicalDevices = Collections.synchronizedSet(new HashSet<>());
        this.wioBase = wioBase;
        this.address = address;
        this.wioHardwareType = wioHardwareType;
    }

    public int getAddress() {
        return address;
    }

    void sendData(byte[] pdu) throws IOException {
        wioBase.sendData(pdu);
    }

    

    /**
     * Applies the codes to a copy of the state and sends it. currentState changes only if the send
     * succeeds; on an IOException it stays as it was. With MOMENTARY_ON, the method sleeps 500 ms
     * while still holding both locks, then calls itself with those pins set to OFF. For example,
     * {2,1} sends pins 0 and 1 on, then {0,1} turns pin 0 off. states may hold at most eight
     * entries.
     */
    synchronized void requestSwitch(int states[]) {
        synchronized (stateLock) {
            boolean[] newArrayState = Arrays.copyOf(currentState, currentState.length);
            int[] fallbackStates = Arrays.copyOf(states, states.length);
            for (int i = 0; i < fallbackStates.length; i++) {
                if(fallbackStates[i] == PIN_MOMENTARY_ON) fallbackStates[i] = PIN_OFF;
            }
            boolean momentary = false;


            for (int i = 0; i < states.length; i++) {
                switch (states[i]) {
                    case PIN_OFF:
                        newArrayState[i] = false;
                        break;
                    case PIN_ON:
                        newArrayState[i] = true;
                        break;
                    case PIN_MOMENTARY_ON:
                        newArrayState[i] = true;
                        momentary = true;
                        break;
                }
            }


            byte b = getRelayByte(newArrayState);

            byte[] pdu = createRelaySetPDURemote(b);
            try {
                sendData(pdu);
                currentState = newArrayState;
                if (momentary) {
                    Thread.sleep(500);
                    requestSwitch(fallbackStates);
                }
            } catch (IOException ex) {
                Logger.getLogger(WioPhysicalRemote.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(WioPhysicalRemote.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Only sets local state without sending anything; the next poll cycle transmits it, and
     * MOMENTARY_ON has no effect here.
     */
    synchronized void initializeSwitch(int states[]) {
        synchronized(stateLock) {
        boolean[] newArrayState = Arrays.copyOf(currentState, currentState.length);
        for (int i = 0; i < states.length; i++) {
            switch (states[i]) {
                case PIN_OFF:
                    newArrayState[i] = false;
                    break;
                case PIN_ON:
                    newArrayState[i] = true;
                    break;
            }
        }
        currentState = newArrayState;
        }
    }
   
    /**
     * id advances before each relay frame, giving 2 to 9, then 0, 1 and so on. Address 0 uses the
     * shorter local frame. The remote frame puts only the low byte of address at index 14, and its
     * length byte 0x10 equals the 20 bytes minus 4.
     */
    private byte[] createRelaySetPDURemote(byte state) {
        id++;
        id %= 10;
        byte[] rVal;
        if (address == 0) {
            rVal = createRelaySetPDULocal(state);
        } else {
            byte b[] = new byte[]{(byte) 0x7E, (byte) 0, (byte) 0x10, API_REMOTE_COMMAND,
                id,
                (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x10,
                (byte) address, (byte) 0x2, (byte) 0x49, (byte) 0x4f, state, (byte) 0x0
            };
            rVal = check(b);

        }
        return rVal;
    }

    /**
     * Sets bit i for each true state: {true,false,true} gives 1+4=5, and pin 7 alone gives
     * (byte)128, which is -128 (0x80).
     */
    private static byte getRelayByte(boolean[] states) {
        byte rVal = 0;
        for (int i = 0; i < states.length; i++) {
            if (states[i]) {
                rVal += Math.pow(2, i);
            }
        }
        return rVal;
    }

    private byte[] createRelaySetPDULocal(byte state) {
        byte b[] = new byte[]{(byte) 0x7E, (byte) 0, (byte) 0x5, (byte) 0x8,
            id,
            (byte) 0x49, (byte) 0x4f, state, (byte) 0x00
        };
        return check(b);
    }

    /**
     * Sums the signed bytes from index 3 up to the one before last. The low 8 bits of 0xFF minus
     * that sum go into the last byte. For the local frame 08 02 49 4F 05 the sum is 167, so the
     * checksum is 0x58.
     */
    static byte[] check(byte b[]) {
        int sum = 0;
        byte check;
        for (int i = 3; i < b.length - 1; i++) {
            sum += b[i];
        }
        check = (byte) (0xFF - sum);
        b[b.length - 1] = check;
        return b;
    }

    /**
     * Shared by relay frames and RSSI frames; the RSSI frame reuses the current id without
     * advancing it.
     */
    private byte id = 1;

    /**
     * The length byte 0x0F matches 19 bytes minus 4. Its command bytes 0x44 0x42 are the ones
     * processData matches to recognise the reply.
     */
    private byte[] createRemoteRSSIQueryPDU() {
        byte b[] = new byte[]{(byte) 0x7E, (byte) 0, (byte) 0x0F, API_REMOTE_COMMAND, id, (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x10,
            (byte) address, (byte) 0x2, (byte) 0x44, (byte) 0x42, (byte) 0x0
        };
        return check(b);
    }

    public void queryRemoteRSSI() {
        try {
            byte pdu[] = createRemoteRSSIQueryPDU();
            sendData(pdu);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public WioBase getWioBase() {
        return wioBase;
    }
    
    
}
