/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API, which no registry
 * serves. Only the members that this program calls; jSerialComm does the real work.
 */
package javax.comm;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    private static final Set<String> addedNames = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> ownedNames = Collections.synchronizedSet(new HashSet<String>());

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * A port is one that the system lists, one added with addPortName, or the path of a serial
     * device that exists.
     */
    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        if (addedNames.contains(name) || new File(name).exists()) {
            return new CommPortIdentifier(name);
        }
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            if (port.getSystemPortName().equals(name)) {
                return new CommPortIdentifier(name);
            }
        }
        throw new NoSuchPortException();
    }

    public static void addPortName(String name, int portType, Object driver) {
        addedNames.add(name);
    }

    public boolean isCurrentlyOwned() {
        return ownedNames.contains(name);
    }

    public SerialPort open(String owner, int timeout) throws PortInUseException {
        if (!ownedNames.add(name)) {
            throw new PortInUseException();
        }
        com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        // read() blocks until a byte comes, as javax.comm does before enableReceiveTimeout
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort()) {
            ownedNames.remove(name);
            throw new PortInUseException();
        }
        return new SerialPort(name, port);
    }

    static void release(String name) {
        ownedNames.remove(name);
    }
}
