/*
 * Device stand-in: plays the radio base unit ("GHE Base") and the remotes behind it. It listens on
 * 127.0.0.1 at the port given on its command line; the program reaches it as "RemoteAntenna"
 * (ports.ini: RemoteAntenna=127.0.0.1:<port>), or through a pty that socat bridges to it.
 * It reads API frames (0x7E, two length bytes, frame data, checksum), prints what each asks and
 * answers: relay bytes are kept, and data for a remote goes to a rotor controller at its address.
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class BaseUnit {

    private int baseRelays;
    private final Map<Integer, Integer> remoteRelays = new HashMap<>();
    private final Map<Integer, RotorController> rotors = new HashMap<>();

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
    }

    public static void serve(ServerSocket server) throws IOException {
        BaseUnit base = new BaseUnit();
        while (true) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    if (in.readUnsignedByte() != 0x7E) {
                        continue;
                    }
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    in.readUnsignedByte();
                    out.write(base.answer(data));
                    out.flush();
                }
            } catch (IOException e) {
                System.out.println("base unit: link lost: " + e);
            }
        }
    }

    /**
     * Answers the frame data of one frame with whole frames, none where nothing is owed.
     */
    synchronized byte[] answer(byte[] data) throws IOException {
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int type = data[0] & 0xFF;
        if (type == 0x08 && data.length >= 5) {
            baseRelays = data[4] & 0xFF;
            System.out.println("base unit: local " + (char) data[2] + (char) data[3] + " relays " + baseRelays);
            answers.write(frame(0x88, data[1], data[2], data[3], 0));
        } else if (type == 0x17 && data.length >= 15) {
            int address = data[11] & 0xFF;
            String command = "" + (char) data[13] + (char) data[14];
            byte[] head = {(byte) 0x97, data[1], 0, 0, 0, 0, 0, 0, 0, 0, data[10], data[11], data[13], data[14], 0};
            if (command.equals("IO") && data.length >= 16) {
                remoteRelays.put(address, data[15] & 0xFF);
                System.out.println("base unit: remote " + address + " IO relays " + (data[15] & 0xFF));
                answers.write(frame(head));
            } else if (command.equals("DB")) {
                System.out.println("base unit: remote " + address + " DB");
                answers.write(frame(concat(head, new byte[]{0x40})));
            }
        } else if (type == 0x01 && data.length >= 5) {
            int address = data[3] & 0xFF;
            RotorController rotor = rotors.computeIfAbsent(address, a -> new RotorController());
            for (int i = 5; i < data.length; i++) {
                String reply = rotor.receive((char) (data[i] & 0xFF));
                if (!reply.isEmpty()) {
                    byte[] head = {(byte) 0x81, data[2], data[3], 0x40, 0};
                    answers.write(frame(concat(head, reply.getBytes("ISO-8859-1"))));
                }
            }
        } else {
            System.out.println("base unit: frame type " + Integer.toHexString(type) + " dropped");
        }
        return answers.toByteArray();
    }

    private static byte[] frame(int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            b[i] = (byte) data[i];
        }
        return frame(b);
    }

    private static byte[] frame(byte[] data) {
        byte[] f = new byte[data.length + 4];
        f[0] = 0x7E;
        f[1] = (byte) (data.length >> 8);
        f[2] = (byte) data.length;
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            f[i + 3] = data[i];
            sum += data[i];
        }
        f[f.length - 1] = (byte) (0xFF - sum);
        return f;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
