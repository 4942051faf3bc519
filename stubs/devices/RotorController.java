/*
 * Device stand-in: plays a rotor controller at the far end of a serial line. It listens on
 * 127.0.0.1 at the port given on its command line; socat bridges a pty to it:
 *   socat pty,link=<path>,raw,echo=0 tcp:127.0.0.1:<port>
 * Commands end with ';'. It prints each command it receives and answers as the controller does.
 */
package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RotorController {

    private static final char ACK = 6;
    private static final char SOH = 1;
    private static final double TURN_STEP = 5.0;

    private double heading = 45.0;
    private double turnDirection = 0;
    private String pendingHeading;
    private final Map<Character, String> registers = new HashMap<>();
    private final StringBuilder command = new StringBuilder();

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
    }

    /**
     * Serves one controller to each connection in turn, so that a new socat finds it again.
     */
    public static void serve(ServerSocket server) throws IOException {
        RotorController controller = new RotorController();
        while (true) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    out.write(controller.receive((char) b).getBytes("ISO-8859-1"));
                    out.flush();
                }
            } catch (IOException e) {
                System.out.println("rotor controller: link lost: " + e);
            }
        }
    }

    /**
     * Takes one character of the line and gives the reply it causes, "" for none.
     */
    public synchronized String receive(char ch) {
        if (ch != ';') {
            command.append(ch);
            return "";
        }
        String cmd = command.toString();
        command.setLength(0);
        System.out.println("rotor controller: " + printable(cmd) + ";");
        if (cmd.isEmpty()) {
            turnDirection = 0;
        } else if (cmd.equals("BI2") || cmd.equals("AI2")) {
            heading = (heading + turnDirection * TURN_STEP + 360.0) % 360.0;
            return cmd.equals("BI2") ? String.format(Locale.ROOT, "%05.1f;", heading)
                    : String.format(Locale.ROOT, "%03d;", Math.round(heading) % 360);
        } else if (cmd.startsWith("AP2")) {
            pendingHeading = cmd.substring(3).trim();
            if (cmd.endsWith("\r")) {
                setHeading();
            }
        } else if (cmd.equals("AM2") && pendingHeading != null) {
            setHeading();
        } else if (cmd.equals("AA0")) {
            turnDirection = -1;
        } else if (cmd.equals("AB0")) {
            turnDirection = 1;
        } else if (cmd.charAt(0) == 'W' && cmd.length() >= 3) {
            registers.put(cmd.charAt(1), cmd.substring(3));
            return ACK + ";";
        } else if (cmd.charAt(0) == 'R' && cmd.length() >= 2) {
            return cmd.charAt(1) + "" + SOH + registers.getOrDefault(cmd.charAt(1), "0") + ";";
        }
        return "";
    }

    private void setHeading() {
        heading = Double.parseDouble(pendingHeading) % 360.0;
        pendingHeading = null;
    }

    static String printable(String s) {
        return s.replace("\r", "\\r").replace("" + ACK, "<ACK>").replace("" + SOH, "<SOH>");
    }
}
