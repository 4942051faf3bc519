/*
 * Stand-in for Serialio.SerialPortLocal of the Serialio library, which no registry serves. Only
 * getPortList, which lists the system's serial ports through jSerialComm.
 */
package Serialio;

import java.io.IOException;

public class SerialPortLocal {

    public static String[] getPortList() throws IOException {
        com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getSystemPortName();
        }
        return names;
    }
}
