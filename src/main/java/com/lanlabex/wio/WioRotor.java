package com.lanlabex.wio;

import com.lanlabex.event.EEUpdateEvent;
import com.lanlabex.event.RotorCommandEvent;
import com.lanlabex.event.RotorEvent;
import com.lanlabex.event.RotorQueryEvent;
import com.lanlabex.event.RotorStopEvent;
import com.lanlabex.rotor.DefaultSerialRotor;
import com.lanlabex.rotor.SerialRotor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import javax.comm.SerialPortEvent;

public class WioRotor extends SerialRotor implements IWioRotor,LogicalDevice {
    private final int address;

    private byte id = 0;
    public static final String ACK = "\u0006";
    public static final String SOH = "\u0001";
    
    private final PollThread pollThread;
    private volatile double currentHeading = 0.0;
    private WioPhysicalRemote phyRemote;
    private boolean open = false;
    private int model = DefaultSerialRotor.MODEL_UNKNOWN;
    private static DecimalFormat df_rt21 = new DecimalFormat("000.0", DecimalFormatSymbols.getInstance(Locale.ROOT)),
            df_rt20 = new DecimalFormat("000", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public WioRotor(int address,WioPhysicalRemote physicalRemote,int model) throws Exception {

        this.address = address;
        this.phyRemote = physicalRemote;
        physicalRemote.addRotor(this);

        this.model = model;
        pollThread = new PollThread(this);
        pollThread.start();
        open = true;
    }

    @Override
    public boolean isPortOpen() {
        return open;
    }

    @Override
    public void closeConnection() throws IOException {
        System.out.println("+WioRotor:closeConnection()");
        pollThread.kill();
        phyRemote.removeRotor(this);
        open = false;
    }

    @Override
    public synchronized void sendToRotor(String s) throws IOException {
        byte fmt[] = createPDU(s);
        this.phyRemote.sendData(fmt);
    }

    @Override
    public void turn(double heading) {
        try {
            if (heading == RotorCommandEvent.TURN_CCW) {
                if (model == DefaultSerialRotor.MODEL_RT21) {// only runs for RT-21
                    sendToRotor("AA0;");
                }
            } else if (heading == RotorCommandEvent.TURN_CW) {
                if (model == DefaultSerialRotor.MODEL_RT21) {// only runs for RT-21
                    sendToRotor("AB0;");
                }
            } else {
                String mHeading;
                if (model == DefaultSerialRotor.MODEL_RT21) {
                    mHeading = df_rt21.format(heading);
                    mHeading = "AP2" + mHeading + '\r' + ";";
                } else {
                    mHeading = df_rt20.format(heading);
                    mHeading = "AP2" + mHeading + '\r' + ";";
                }
                try {
                    sendToRotor(mHeading);
                    
                    Thread.sleep(500);
                    sendToRotor(mHeading);
                    Thread.sleep(500);
                    sendToRotor(mHeading);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } 

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            sendToRotor(";");
            Thread.sleep(500);
            sendToRotor(";");
            Thread.sleep(500);
            sendToRotor(";");
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * This method is to access the current heading of the rotor.
     */
    @Override
    public double getHeading() {
        // return the current position of the rotor

        return currentHeading;
    }

    // Wraps a rotor command string in a WIO frame addressed to the remote
    private byte[] createPDU(String command) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte pre[] = new byte[]{(byte) 0x7E, (byte) 0, (byte) 0, (byte) 1, id, (byte) 0x10, (byte) address, (byte) 0x0};
        bos.write(pre);
        byte cmd[] = command.getBytes();
        bos.write(cmd);
        bos.write((byte) 0x0);
        byte formatted[] = bos.toByteArray();
        byte rVal[] = check(formatted);
       lastSentID=id;
        id = (byte) ((id+1)%10);
        return rVal;
    }

    static byte[] check(byte b[]) {
        int sum = 0;
        byte check;
        for (int i = 3; i < b.length - 1; i++) {
            sum += b[i];
        }
        check = (byte) (0xFF - sum);
        b[b.length - 1] = check;
        b[2] = (byte) (b.length - 4);
        return b;
    }
    private byte lastSentID=0;

    private boolean bit7 = true;

    private void processDataString(String dataString) {

        if (dataString.contains(ACK)) {

            // ack received
            if (dataString.charAt(dataString.length() - 2) == ACK.charAt(0)) {//ack found
                dataString = "";
            } else if (dataString.charAt(dataString.length() - 3) == ACK.charAt(0)) {// ack found character proceeding heading info for RT-21                       
                dataString = "";
            }
        } else if (dataString.contains(SOH)) {//EE data received
            //SOH found

            char register = dataString.charAt(dataString.indexOf(SOH) - 1);
            String eeValue = dataString.substring(dataString.indexOf(SOH) + 1, (dataString.length() - 1));
            this.fireEEUpdateEvent(new EEUpdateEvent(this, register, eeValue));

        }
        // else valid data is transmitted from the modem in the format XXXX;\n ( 999.0;\n  for RT-21)
        else if (dataString.contains(".")) {// (RT-21) 
            if (dataString.length() > 1) {
                String[] strs = dataString.split(";");

                if (strs.length <= 0 || strs[strs.length - 1].length() <= 0) {
                    return;
                }
                double d = Double.parseDouble(strs[strs.length - 1].substring(0, strs[strs.length - 1].length()));
                currentHeading = d;
                responseReceived=true;

                fireRotorEvent(new RotorEvent(this, d, RotorEvent.STATUS_OK, remoteRSSI));
            }

        } else if (dataString.length() > 3) {

            dataString = dataString.replaceAll(";", " ");
            dataString = dataString.substring(dataString.length() - 4);
            responseReceived=true;
            currentHeading = Double.parseDouble(dataString);
            fireRotorEvent(new RotorEvent(this, Double.parseDouble(dataString), RotorEvent.STATUS_OK, remoteRSSI));
        }

    }

    public void serialEvent(SerialPortEvent event) {
    }

    /**
     * This method is used to query the RT21,RT20 heading
     * @throws IOException
     */
    @Override
    public void queryPosition() throws IOException {
        this.getHeading();
    }

    /**
     * When a RotorCommandEvent occurs this method is called
     * @param evt
     */
    @Override
    public void rotorCommandOccurred(RotorCommandEvent evt) {
        // check if the event pertains to the rotor associated with this listener
        if (getName().equals(evt.getRotor())) {
            this.turn(evt.getHeading());
        }
    }

    /**
     * When a RotorQueryEvent occurs this method is called
     * @param evt
     */
    @Override
    public void rotorQueryOccurred(RotorQueryEvent evt) {
        // check if the event pertains to the rotor associated with this listener
        if (getName().equals(evt.getRotor())) {
            this.getHeading();
        }
    }

    /**
     * When a RotorStopEvent occurs this method is called
     * @param evt
     */
    @Override
    public void rotorStopEventOccurred(RotorStopEvent evt) {
        // check if the event pertains to the rotor associated with this listener
        if (getName().equals(evt.getRotor())) {
            this.stop();
        }
    }
private volatile int remoteRSSI;
    @Override
    public void processData(byte[] wioPacket) {
        byte data[] = Arrays.copyOfRange(wioPacket, 8, wioPacket.length - 1);
        String dataString = new String(data);
        remoteRSSI=-wioPacket[6];
        processDataString(dataString);
    }

class PollThread extends Thread {

        private volatile boolean kill = false;
        private final WioRotor owner;
        PollThread(WioRotor owner) {
            this.owner = owner;
        }

        public void kill() {
            kill = true;
        }
        private int failedResponseCounter=0;

        @Override
        public void run() {
            while (!kill) {
                try {
                    if(!responseReceived) {
                        failedResponseCounter++;
                    } else {
                        failedResponseCounter=0;
                    }
                    if(failedResponseCounter>5) {
                        owner.fireRotorEvent(new RotorEvent(owner,owner.currentHeading,RotorEvent.STATUS_ERROR,0));
                    }
                    responseReceived=false;
                    synchronized (owner) {
                        if (model == DefaultSerialRotor.MODEL_RT21) {
                            owner.sendToRotor("BI2;");
                        } else {
                            owner.sendToRotor("AI2;");
                        }
                    }
                    Thread.sleep(400);
                    Thread.sleep(400);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    kill();
                }
            }
        }
    }

    static void printArray(byte b[]) {
        String s = "";
        for (int i = 0; i < b.length; i++) {
            s += Integer.toHexString(b[i]) + " ";
        }
    }

    

    @Override
    public void physicalStatusChanged(boolean[] currentState, int status, int remoteRSSI) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public WioBase getWioBase() {
        return phyRemote.getWioBase();
    }

    private volatile boolean responseReceived=true;

}
