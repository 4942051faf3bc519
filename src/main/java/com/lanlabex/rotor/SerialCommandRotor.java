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

public class SerialCommandRotor extends SerialRotor {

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
    protected int modelnumber = MODEL_UNKNOWN;
    protected String dataString = "";
    protected boolean poll = false;
    protected int pollInterval = 1000;
    protected Timer t;
    protected volatile int unkCounter = 0;
    private int queryCount = 0;
    protected double currentHeading = 0.0;
    protected final Set<CablePullListener> cablePullListeners = new HashSet<>();

    public SerialCommandRotor() {

        t = new Timer();

    }

    public void setModel(int modelnumber) {
        this.modelnumber = modelnumber;
    }

    public void addCablePullListener(CablePullListener l) {
        cablePullListeners.add(l);
    }

    public void removeCablePullListener(CablePullListener l) {
        cablePullListeners.remove(l);
    }

    public void setPollRate(int millis) {
        pollInterval = millis;
    }

    public void enablePolling(boolean b) {

        if (b == true) {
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
                        t.cancel();
                    }
                }

            }, pollInterval * 2, pollInterval);
        } else {
            t.cancel();
        }
    }

    @Override
    public synchronized void rotorCommandOccurred(RotorCommandEvent evt) {
        if (evt.getRotor().equals(getName())) {
            String extCommandString = evt.getExtCommand();
            if (extCommandString.charAt(0) == '$') {
                String commandString = extCommandString.substring(1, extCommandString.length());
                try {
                    sendToRotor(commandString);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public synchronized void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    int r;
                    while ((r = inputStream.read()) != -1) {
                        char ch = (char) r;
                        dataString += ch;
                        if (ch == ';') {
                            if (dataString.contains(ACK)) { // Ack
                                if (dataString.charAt(dataString.length() - 2) == 6) {
                                    dataString = "";
                                } else if (dataString.charAt(dataString.length() - 3) == 6) {
                                    dataString = "";
                                }

                            } else if (dataString.contains(SOH)) {
                                char eeRegister = dataString.charAt(dataString.indexOf(SOH) - 1);

                                String value = dataString.substring(dataString.indexOf(SOH) + 1, dataString.length() - 1);
                                fireEEUpdateEvent(new EEUpdateEvent(this, eeRegister, value));
                                dataString = "";

                            } else if (dataString.contains(".")) {

                                if (dataString.length() > 1) {

                                    String[] strs = dataString.split(";");
                                    if ((strs.length > 0) && (strs[strs.length - 1].length() > 0)) {
                                        double d = Double.parseDouble(strs[strs.length - 1].substring(0, strs[strs.length - 1].length()));
                                        fireRotorEvent(new RotorEvent(this, d, RotorEvent.STATUS_OK, 0));

                                        currentHeading = d;
                                        queryCount = 0;
                                        dataString = "";
                                        modelnumber = MODEL_RT21;
                                    }
                                }

                            } else if (dataString.length() > 3) {// not a period. Rt20
                                dataString = dataString.replaceAll(";", " ");
                                dataString = dataString.substring(dataString.length() - 4);

                                fireRotorEvent(new RotorEvent(this, Double.parseDouble(dataString), RotorEvent.STATUS_OK, 0));
                                dataString = "";
                                modelnumber = MODEL_RT20;
                            }
                        }
                    } // while (inputStream.read)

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
        } // switch(event.getEventType())
    } // serialEvent()

    public void stopRotor() throws IOException {
        sendToRotor(";");
    }

    @Override
    public void queryPosition() throws IOException {
        double heading = 999.9;
        SerialRotor rotor = this;
        // Report an undefined heading (999.9) to listeners after a short delay.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    fireRotorEvent(new RotorEvent(rotor, heading, RotorEvent.STATUS_FIXED, 0));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    public void rotorQueryOccurred(RotorQueryEvent evt) {
        if (evt.getRotor().equals(getName())) {
            try {
                queryPosition();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void rotorStopEventOccurred(RotorStopEvent evt) {
        if (evt.getRotor().equals(getName())) {
            try {
                stopRotor();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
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
        if (degrees == 90 || degrees == 180 || degrees == 270 || degrees == 360) {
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

    public void setVanity(String string) {
        try {
            sendToRotor("W02" + string + ";");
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

    public void calibrate(double heading) {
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

    public void queryAD_Value() throws IOException {
        sendToRotor("R00;");
    }

    public void queryCCWCal() throws IOException {
        sendToRotor("RA0;");
    }

    public void queryCWCal() throws IOException {
        sendToRotor("RB0;");
    }

    public void queryPulseCount() throws IOException {
        sendToRotor("RC0;");
    }

    public void queryCalOffset() throws IOException {
        sendToRotor("RD0;");
    }

    public void queryReverseDelay() throws IOException {
        sendToRotor("RE0;");
    }

    public void queryMinSpeed() throws IOException {
        sendToRotor("RF0;");
    }

    public void queryMaxSpeed() throws IOException {
        sendToRotor("RG0;");
    }

    public void queryCCWLimit() throws IOException {
        sendToRotor("RH0;");
    }

    public void queryCWLimit() throws IOException {
        sendToRotor("RI0;");
    }

    public void queryRotorType() throws IOException {
        sendToRotor("RJ0;");
    }

    public void queryPulseDivider() throws IOException {
        sendToRotor("RK0;");
    }

    public void queryCalRange() throws IOException {
        sendToRotor("RL0;");
    }

    public void queryMode() throws IOException {
        sendToRotor("RM0;");
    }

    public void queryRampDelay() throws IOException {
        sendToRotor("RN0;");
    }

    public void queryBrightness() throws IOException {
        sendToRotor("RO0;");
    }

    public void queryMotorTimeout() throws IOException {
        sendToRotor("RP0;");
    }

    public void querySecurity() throws IOException {
        sendToRotor("RQ0;");
    }

    public void queryVersion() throws IOException {
        sendToRotor("R10;");
    }

    public void closeConnection() throws IOException {
        t.cancel();
        super.closeConnection();
    }
}
