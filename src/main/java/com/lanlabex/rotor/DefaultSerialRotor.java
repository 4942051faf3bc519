package com.lanlabex.rotor;

import com.lanlabex.event.EEUpdateEvent;
import com.lanlabex.event.RotorCommandEvent;
import com.lanlabex.event.RotorEvent;
import com.lanlabex.event.RotorQueryEvent;
import com.lanlabex.event.RotorStopEvent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.comm.SerialPortEvent;

/**
 * Rotor controller driven by ASCII commands, each ended by ';'. The reply format decides the
 * model: a heading with a '.' marks an RT-21, a plain whole-degree heading marks an RT-20.
 */
public class DefaultSerialRotor extends SerialRotor {

    public static final int SECURITY_USER = 0;
    public static final int SECURITY_ADMIN = 1;
    public static final int SECURITY_OVERRIDE = 2;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_MASTER_SLAVE = 1;
    public static final int MODE_MASTER_CR = 2;
    public static final int MODE_SLAVE_CR = 3;
    public static final int MODE_OFFSET = 4;
    public static final int MODE_DEBUG = 5;
    public static final int ROTORTYPE_POT = 0;
    public static final int ROTORTYPE_COUNTER = 1;
    public static final int ROTORTYPE_HAM = 2;
    public static final int ROTORTYPE_T2X = 3;
    public static final int ROTORTYPE_TIC = 4;
    public static final int ROTORTYPE_ORION = 5;
    public static final int ROTORTYPE_SPID = 6;
    public static final String ACK = "\u0006";
    public static final String SOH = "\u0001";
    public static final int MODEL_UNKNOWN = -1;
    public static final int MODEL_RT20 = 20;
    public static final int MODEL_RT21 = 21;
    /**
     * Starts unknown and is overwritten by serialEvent from each heading reply. Until a decimal
     * reply arrives, moves use the whole-degree format, and manual CW/CCW turns are ignored.
     */
    protected int modelnumber = MODEL_UNKNOWN;
    protected String dataString = "";
    protected boolean poll = false;
    protected int pollInterval = 1000;
    protected Timer t;
    protected volatile int unkCounter = 0;
    /**
     * Position queries sent since the last heading reply, decimal or whole degrees.
     */
    private int queryCount = 0;
    protected double currentHeading = 0;
    protected final Set<CablePullListener> cablePullListeners = new HashSet<CablePullListener>();

    public DefaultSerialRotor() {
        // Created here so closeConnection and enablePolling(false) can cancel without a null
        // check.
        t = new Timer();
    }

    public void setModel(int modelnumber) {
        this.modelnumber = modelnumber;
    }

    public void addCablePullListener(CablePullListener listener) {
        cablePullListeners.add(listener);
    }

    public void removeCablePullListener(CablePullListener listener) {
        cablePullListeners.remove(listener);
    }

    /**
     * Read only when polling is scheduled, so a new rate takes effect on the next
     * enablePolling(true).
     */
    public void setPollRate(int millis) {
        pollInterval = millis;
    }

    /**
     * A cancelled Timer cannot be rescheduled, so enabling always replaces it. With the default
     * 1000 ms, the first query runs after 2000 ms and then every 1000 ms.
     */
    public void enablePolling(boolean b) {
        if (b) {

            if (t != null) {
                t.cancel();
            }

            t = new Timer();
            t.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    try {
                        queryPosition();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A failed query stops this timer for good; polling resumes only when
                        // enabled again.
                        t.cancel();
                    }
                }
            }, 2 * pollInterval, pollInterval);
        } else {
            t.cancel();
        }
    }

    @Override
    public synchronized void rotorCommandOccurred(RotorCommandEvent evt) {

        if (evt.getRotor().equals(getName())) {
            if (evt.getHeading() == RotorCommandEvent.TURN_CCW) {
                if (modelnumber == MODEL_RT21) {
                    turnCCW();
                }
            } else if (evt.getHeading() == RotorCommandEvent.TURN_CW) {
                if (modelnumber == MODEL_RT21) {
                    turnCW();
                }
            } else {
                // The RT-21 takes one decimal place, e.g. 45.26 becomes "045.3" and the command
                // "AP2045.3\r;".
                if (modelnumber == MODEL_RT21) {
                    //degree format is 000.0
                    DecimalFormat df = new DecimalFormat("000.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                    String headingString = df.format(evt.getHeading());
                    String commandString =
                            "AP2" + headingString + '\r' + ";";
                    try {
                        sendToRotor(commandString);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    //round heading to a whole number
                    //degree format is 000
                    long heading = Math.round(evt.getHeading());

                    String headingString;

                    if (heading < 10) {
                        headingString = "00" + heading;
                    } else if (heading < 100) {
                        headingString = "0" + heading;
                    } else {
                        headingString = "" + heading;
                    }

                    //position command followed by AM2
                    String commandString =
                            "AP2" + headingString + ";" + "AM2" + ";";
                    try {
                        sendToRotor(commandString);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    //parse incoming data, one message per ';'
    public synchronized void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    //loop while data available
                    int r;
                    while ((r = inputStream.read()) != -1) {
                        //append ALL data
                        char ch = (char) r;
                        dataString += ch;

                        if (ch == ';') {
                            //acknowledgement received, discard it
                            if ((dataString.contains(ACK))) {
                                //if ACK is right before the ';', throw away and continue reading
                                if (dataString.charAt(dataString.length() - 2) == '\006') {
                                    dataString = "";
                                }
                                //if ACK is one character earlier, throw away as well
                                else if (dataString.charAt(dataString.length() - 3) == '\006') {
                                    dataString = "";
                                }
                            } else if (dataString.contains(SOH)) {
                                //EE register value: register character precedes SOH, value follows it
                                char eeRegister = dataString.charAt(dataString.indexOf(SOH) - 1);
                                String value = dataString.substring(dataString.indexOf(SOH) + 1, dataString.length() - 1);

                                EEUpdateEvent eeue = new EEUpdateEvent(this, eeRegister, value);
                                fireEEUpdateEvent(eeue);
                                dataString = "";
                            } else if (dataString.contains(".")) {
                                //decimal heading, reported by the RT-21
                                if (dataString.length() > 1) {
                                    String[] strs = dataString.split(";");
                                    if (strs.length > 0 && strs[strs.length - 1].length() > 0) {
                                        String val = strs[strs.length - 1].substring(0, strs[strs.length - 1].length());
                                        double d = Double.parseDouble(val);
                                        RotorEvent re = new RotorEvent(this, d, RotorEvent.STATUS_OK, 0);
                                        fireRotorEvent(re);
                                        currentHeading = d;
                                        queryCount = 0;
                                        dataString = "";
                                        // A decimal reply switches rotorCommandOccurred to the
                                        // RT-21 format for later moves.
                                        modelnumber = MODEL_RT21;
                                    }
                                }

                            } else if (dataString.length() > 3) {
                                //clean up control characters
                                dataString = dataString.replaceAll(";", " ");
                                dataString = dataString.substring(dataString.length() - 4);
                                RotorEvent re = new RotorEvent(this, Double.parseDouble(dataString), RotorEvent.STATUS_OK, 0);
                                fireRotorEvent(re);
                                currentHeading = re.getHeading();
                                queryCount = 0;
                                dataString = "";
                                modelnumber = MODEL_RT20;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    dataString = "";
                    System.out.println("calling cable pull listeners");
                    for (CablePullListener l : cablePullListeners) {
                        l.cablePulled();
                    }

                    System.out.println("removing cable pull listeners");
                    cablePullListeners.clear();
                    System.out.println("cable pull listeners removed");
                    System.out.println("closedall");
                }
                break;
        }
    }

    @Override
    public void queryPosition() throws IOException {
        try {
            sendToRotor("BI2;");
        } catch (IOException e) {
            e.printStackTrace();
            dataString = "";
            System.out.println("calling cable pull listeners");
            for (CablePullListener l : cablePullListeners) {
                l.cablePulled();
            }

            System.out.println("removing cable pull listeners");
            cablePullListeners.clear();
            System.out.println("cable pull listeners removed");
            // a dead port is polled no more
            t.cancel();
        }

        queryCount++;

        //report an error once several queries went unanswered
        if (queryCount > 5) {
            fireRotorEvent(new RotorEvent(this, currentHeading, RotorEvent.STATUS_ERROR, 0));
        }
    }

    @Override
    public void rotorQueryOccurred(RotorQueryEvent evt) {
        if (evt.getRotor().equals(getName())) {
            try {
                queryPosition();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void rotorStopEventOccurred(RotorStopEvent evt) {
        if (evt.getRotor().equals(getName())) {
            try {
                stopRotor();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void stopRotor() throws IOException {
        sendToRotor(";");
    }

    public void turnCCW() {
        try {
            sendToRotor("AA0;");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void turnCW() {
        try {
            sendToRotor("AB0;");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //*********EE Commands**************
    public void setCCWCalValue(int value) {
        try {
            sendToRotor("WA0" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setCWCalValue(int value) {
        try {
            sendToRotor("WB0" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setSecurity(int value) {
        try {
            sendToRotor("WQ0" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setBrightness(int value) {
        try {
            sendToRotor("WO2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setCCWLimit(int value) {
        try {
            sendToRotor("WH2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setCalRange(int degrees) {
        //must be valid degrees to set
        if ((degrees == 90) || (degrees == 180) || (degrees == 270) || (degrees == 360)) {
            try {
                sendToRotor("WL2" + degrees + ";");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setCWLimit(int value) {
        try {
            sendToRotor("WI2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setMaxSpeed(int value) {
        try {
            sendToRotor("WG2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setMinSpeed(int value) {
        try {
            sendToRotor("WF2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setRampDelay(int value) {
        try {
            sendToRotor("WN2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setReverseDelay(int value) {
        try {
            sendToRotor("WE2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setPulseDivider(int value) {
        try {
            sendToRotor("WK2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setRotorType(int value) {
        try {
            sendToRotor("WJ2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setMode(int value) {
        try {
            sendToRotor("WM2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setTimeout(int value) {
        try {
            sendToRotor("WP2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setVanity(String vanity) {
        try {
            sendToRotor("W02" + vanity + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setOffset(int value) {
        try {
            sendToRotor("WD2" + value + ";");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formatted to one decimal, e.g. 90 becomes "AW1090.0;". Unlike the RT-21 move command, no
     * '\r' is sent.
     */
    public void calibrate(double heading) {
        //double format 000.0
        DecimalFormat df = new DecimalFormat("000.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String headingString = df.format(heading);

        String commandString = "AW1" + headingString + ";";

        try {
            sendToRotor(commandString);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void resetEE() {
        try {
            sendToRotor("W00;");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void doCCWCalibration() throws IOException {
        sendToRotor("C00;");
    }

    public void doCWCalibration() throws IOException {
        sendToRotor("C10;");
    }

    //**********Query commands**********
    //0
    public void queryAD_Value() throws IOException {
        sendToRotor("R00;");
    }

    //A
    public void queryCCWCal() throws IOException {
        sendToRotor("RA0;");
    }

    //B
    public void queryCWCal() throws IOException {
        sendToRotor("RB0;");
    }

    //C
    public void queryPulseCount() throws IOException {
        sendToRotor("RC0;");
    }

    //D
    public void queryCalOffset() throws IOException {
        sendToRotor("RD0;");
    }

    //E
    public void queryReverseDelay() throws IOException {
        sendToRotor("RE0;");
    }

    //F
    public void queryMinSpeed() throws IOException {
        sendToRotor("RF0;");
    }

    //G
    public void queryMaxSpeed() throws IOException {
        sendToRotor("RG0;");
    }

    //H
    public void queryCCWLimit() throws IOException {
        sendToRotor("RH0;");
    }

    //I
    public void queryCWLimit() throws IOException {
        sendToRotor("RI0;");
    }

    //J
    public void queryRotorType() throws IOException {
        sendToRotor("RJ0;");
    }

    //K
    public void queryPulseDivider() throws IOException {
        sendToRotor("RK0;");
    }

    //L
    public void queryCalRange() throws IOException {
        sendToRotor("RL0;");
    }

    //M
    public void queryMode() throws IOException {
        sendToRotor("RM0;");
    }

    //N
    public void queryRampDelay() throws IOException {
        sendToRotor("RN0;");
    }

    //O
    public void queryBrightness() throws IOException {
        sendToRotor("RO0;");
    }

    //P
    public void queryMotorTimeout() throws IOException {
        sendToRotor("RP0;");
    }

    //Q
    public void querySecurity() throws IOException {
        sendToRotor("RQ0;");
    }

    //1
    public void queryVersion() throws IOException {
        sendToRotor("R10;");
    }

    @Override
    public void closeConnection() throws IOException {
        // Stops the polling timer before the port closes, so no further queries are issued on it.
        // A closed port has no cable to pull, so its listeners go too.
        t.cancel();
        cablePullListeners.clear();
        super.closeConnection();
    }
}
