package com.lanlabex.rotor;

import com.lanlabex.event.RotorCommandListener;
import com.lanlabex.event.RotorEventController;
import com.lanlabex.event.RotorQueryListener;
import com.lanlabex.event.RotorStopListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 *
 * The SerialRotor class provides the basic functionality that a serial rotor
 * needs.
 *
 */
public abstract class SerialRotor extends RotorEventController implements RotorCommandListener, RotorQueryListener, RotorStopListener, SerialPortEventListener {

    private Enumeration portList;
    private CommPortIdentifier portId;
    protected SerialPort serialPort;
    protected OutputStream outputStream;
    protected InputStream inputStream;
    private boolean portOpen = false;
    private boolean portBusy = false;
    private String name;
    private int baudrate = 4800;
    private int flowControl = SerialPort.FLOWCONTROL_NONE;
    protected int dataBits = SerialPort.DATABITS_8;
    private int parity = SerialPort.PARITY_NONE;
    private int stopBits = SerialPort.STOPBITS_1;

    /**
     * Open connection to the serial port
     *
     * @param port The name of the serial port to open
     * @exception IOException
     * @exception NoSuchPortException
     * @exception PortInUseException
     * @exception UnsupportedCommOperationException
     * @exception TooManyListenersException
     *
     */
    public void openConnection(String port) throws IOException, TooManyListenersException,
            UnsupportedCommOperationException, NoSuchPortException, PortInUseException {

        portId = CommPortIdentifier.getPortIdentifier(port);
        // Waits up to 2000 ms for another owner to release the port before PortInUseException is
        // thrown.
        serialPort = (SerialPort) portId.open(port, 2000);
        portOpen = true;

        outputStream = serialPort.getOutputStream();
        inputStream = serialPort.getInputStream();
        // The baud rate, data bits, stop bits, parity and flow control fields are read only here, so
        // setters called after opening take effect at the next openConnection.
        serialPort.setSerialPortParams(baudrate , dataBits, stopBits, parity);
        serialPort.setFlowControlMode(flowControl);
        serialPort.addEventListener(this);
        serialPort.notifyOnDataAvailable(true);
        // read() waits at most 1000 ms for a byte instead of blocking indefinitely.
        serialPort.enableReceiveTimeout(1000);

    } // openConnection()

    /**
     * Close connection to the serial port
     *
     * @exception IOException
     *
     */
    public void closeConnection() throws IOException {

        // Returns early if the port was never opened or is already closed, so repeat calls do
        // nothing.
        if (portOpen == false) {
            return;
        }

        outputStream.close();
        inputStream.close();
        portOpen = false;
        if (serialPort != null) {
            serialPort.close();
        }

    } // closeConnection()

    /**
     * Returns the state of the port.
     *
     * @return boolean value indicating whether or not the serial port is open
     */
    public boolean isPortOpen() {
        return portOpen;
    }

    /**
     * Sends a character array to the rotor
     *
     * @param chars The character array to send to the rotor
     * @throws java.io.IOException
     */
    private synchronized void sendToRotor(char chars[]) throws IOException {

        // Synchronized so that commands sent from different threads do not interleave their bytes
        // on the line.
        for (int i = 0; i < chars.length; i++) {
            // Only the low 8 bits of each char are sent, so characters above U+00FF are truncated.
            outputStream.write((byte) chars[i]);
        }

        // Flushes so the command goes out now rather than waiting in a buffer.
        outputStream.flush();

    } // sendToRotor()

    /**
     * Sends a string to the rotator
     *
     * @param str The string to send to the rotator
     * @throws IOException
     */
    public void sendToRotor(String str) throws IOException {
        sendToRotor(str.toCharArray());
    }

    public abstract void queryPosition() throws IOException;

    /**
     * Set the baud rate value for the port
     *
     * @param baudrate The baud rate to set for the port
     */
    public void setBaudRate(int baudrate) {
        // Applied only when the port is next opened.
        this.baudrate = baudrate;
    }

    /**
     * Set the flow control value for the port
     *
     * @param flowControl
     */
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    /**
     * Set the parity value for the port
     *
     * @param parity
     */
    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getPortName() {
        // Throws NullPointerException if openConnection has never succeeded.
        return serialPort.getName();
    }
}
