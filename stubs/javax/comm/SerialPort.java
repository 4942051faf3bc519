/*
 * Stand-in for javax.comm.SerialPort of the Java Communications API, which no registry serves.
 * Only the members that this program calls; it hands on to a jSerialComm port.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * Wraps one jSerialComm port behind the javax.comm calls this program makes: the identifier's
 * open() builds it and close() frees the name again, and a daemon thread polls bytesAvailable
 * every 20 ms to raise DATA_AVAILABLE events for the one listener.
 */
public class SerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
    public static final int FLOWCONTROL_NONE = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
    public static final int FLOWCONTROL_RTSCTS_OUT = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;

    private final String name;
    private final com.fazecast.jSerialComm.SerialPort port;
    private final InputStream portIn;
    private volatile boolean open = true;
    private SerialPortEventListener listener;

    SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
        this.name = name;
        this.port = port;
        portIn = port.getInputStream();
    }

    public String getName() {
        return name;
    }

    /**
     * read() gives -1 when no byte comes within the receive timeout, and IOException once the
     * device is gone.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                int r;
                try {
                    r = portIn.read();
                } catch (SerialPortTimeoutException e) {
                    return -1;
                } catch (IOException e) {
                    if (!open) {
                        return -1;
                    }
                    throw e;
                }
                if (r < 0 && open) {
                    throw new IOException("Serial port " + name + " is gone");
                }
                return r;
            }
        };
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baudrate, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException();
        }
    }

    public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
        if (!port.setFlowControl(flowcontrol)) {
            throw new UnsupportedCommOperationException();
        }
    }

    public boolean isCTS() {
        return port.getCTS();
    }

    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0)) {
            throw new UnsupportedCommOperationException();
        }
    }

    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = l;
    }

    /**
     * Sends DATA_AVAILABLE to the listener whenever bytes arrive, and once more when the device
     * goes away, so that the listener's read meets the failure.
     */
    public void notifyOnDataAvailable(boolean enable) {
        // Passing false does nothing in this stub, and a watcher that is already running keeps
        // going; javax.comm stops the notifications instead.
        if (!enable) {
            return;
        }
        Thread watcher = new Thread("SerialPort " + name) {
            @Override
            public void run() {
                while (open) {
                    int available = port.bytesAvailable();
                    if (!open) {
                        return;
                    }
                    if (available != 0) {
                        listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                    }
                    if (available < 0) {
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public void close() {
        open = false;
        port.closePort();
        CommPortIdentifier.release(name);
    }
}
