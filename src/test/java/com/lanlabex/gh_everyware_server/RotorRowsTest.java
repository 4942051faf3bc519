package com.lanlabex.gh_everyware_server;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.TestSupport.PlayedDevice;
import com.lanlabex.TestSupport.Pty;
import com.lanlabex.wio.WioSwitchModel;

import devices.BaseUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Device rows on serial ports and a base, their refusals, and headings on demand. */
class RotorRowsTest {

    /**
     * Shared by all tests: the played device and its pty stand for a rotor on a serial port, and
     * rows holds every SerialControlPanel found in the window, in window order.
     */
    private static PlayedDevice device;
    private static Pty pty;
    private static IPServer server;
    private static DeviceManager dm;
    private static List<SerialControlPanel> rows;

    @BeforeAll
    static void start() throws Exception {
        cleanWorkingFolder();
        device = new PlayedDevice();
        pty = new Pty(device.port);
        Files.writeString(workingFolder().resolve("ports.ini"), "RemoteAntenna=127.0.0.1:" + startStandIn(BaseUnit::serve) + "\n");
        IPServer.main(new String[0]);
        dm = awaitWindow(DeviceManager.class, 10000);
        server = IPServer.getIPServerReference();
        rows = find(dm.getContentPane(), SerialControlPanel.class);
        // the first start writes the settings file, one panel a row
        String xml = Files.readString(workingFolder().resolve("DeviceManager.xml"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "<panel " occurrences: 100 panels give 101 pieces.
        assertEquals(100, xml.split("<panel ", -1).length - 1);
    }

    @AfterAll
    static void stop() throws Exception {
        pty.close();
        device.close();
    }

    @Test
    void rt21RowConnectsAnswersHeadingQueriesAndIsCloned() throws Exception {
        SerialControlPanel rt21 = rows.get(0);
        onEdt(() -> {
            rt21.setName("Yagi");
            rt21.setPortName(pty.path);
            rt21.connect();
        });
        // connect returns before the device answers, so the button reads Connecting... until the
        // device gets BI2; and replies 045.0;.
        assertEquals("Connecting...", connectButton(rt21).getText());
        device.awaitReceived("BI2;", 5000);
        device.send("045.0;");
        awaitText(rt21, "Connected");
        await(() -> server.isRotorConnected("Yagi"), 5000, "the server has no rotor Yagi");

        // headings on demand pass over the rows without a rotor and query the connected one
        device.clear();
        assertDoesNotThrow(() -> onEdt(() -> dm.getAllHeadings()));
        device.awaitReceived("BI2;", 5000);
        device.clear();
        assertDoesNotThrow(() -> onEdt(() -> dm.getHeading("Yagi")));
        device.awaitReceived("BI2;", 5000);

        // a cloned row on the same port follows that rotor with its offset added, wrapped into 0-360
        SerialControlPanel clone = rows.get(1);
        List<Double> headings = new CopyOnWriteArrayList<>();
        device.clear();
        onEdt(() -> {
            clone.setName("Clone");
            clone.setPortName(pty.path);
            clone.setDeviceType("Cloned Antenna");
            clone.setCloneOffset(-50.0);
            clone.connect();
            clone.getRotor().addRotorEventListener(e -> headings.add(e.getHeading()));
        });
        device.awaitReceived("BI2;", 5000);
        device.send("045.0;");
        awaitText(clone, "Connected");
        await(() -> !headings.isEmpty(), 5000, "the clone reported no heading");
        // 45.0 plus the offset -50.0 is -5.0, which wraps into 0-360 as 355.0.
        assertEquals(355.0, headings.get(0), 0.001);
        await(() -> server.isRotorConnected("Clone"), 5000, "the server has no rotor Clone");

        // Calling connect on a connected row toggles it off.
        onEdt(() -> rt21.connect());
        assertEquals("Disconnected", connectButton(rt21).getText());
        assertFalse(server.isRotorConnected("Yagi"));

        // a rotor the user disconnected is neither queried on demand nor cloned
        onEdt(() -> dm.getAllHeadings());
        assertEquals("Disconnected", connectButton(rt21).getText());
        SerialControlPanel late = rows.get(6);
        onEdt(() -> {
            late.setName("Late");
            late.setPortName(pty.path);
            late.setDeviceType("Cloned Antenna");
            late.setCloneOffset(0.0);
        });
        // Queued with invokeLater so the test thread stays free while the row connects. Yagi was
        // disconnected by the user, so the clone finds no rotor on the port and shows Error, and
        // rt21 still reads Disconnected.
        SwingUtilities.invokeLater(late::connect);
        awaitText(late, "Error");
        assertEquals("Disconnected", connectButton(rt21).getText());
    }

    @Test
    void serialCommandRowConnects() throws Exception {
        // The second device and its pty belong to this test alone, and try-with-resources closes
        // them after the row is toggled off at the end.
        try (PlayedDevice other = new PlayedDevice(); Pty otherPty = new Pty(other.port)) {
            SerialControlPanel row = rows.get(2);
            onEdt(() -> {
                row.setName("Command");
                row.setPortName(otherPty.path);
                row.setDeviceType("Serial Command");
                row.setSerialBaudRate(9600);
                row.connect();
            });
            awaitText(row, "Connected");
            await(() -> server.isRotorConnected("Command"), 5000, "the server has no rotor Command");
            onEdt(() -> row.connect());
        }
    }

    @Test
    void badInputGivesAMessageAndNoConnection() throws Exception {
        SerialControlPanel row = rows.get(3);
        onEdt(() -> row.setPortName(pty.path));
        // connect raises a message dialog, so it is queued with invokeLater and answerDialog
        // answers it from the test thread, returning its text.
        SwingUtilities.invokeLater(row::connect);
        assertEquals("You must supply a name for this device.", answerDialog(JOptionPane.OK_OPTION, 5000));
        // The row has no name, so the server is checked under the empty name.
        assertNotConnected(row, "");

        onEdt(() -> {
            row.setName("Nameless");
            // NONE counts as no port, as the refusal message below shows.
            row.setPortName("NONE");
        });
        SwingUtilities.invokeLater(row::connect);
        assertEquals("You must supply a port for this device.", answerDialog(JOptionPane.OK_OPTION, 5000));
        assertNotConnected(row, "Nameless");

        SerialControlPanel fixed = rows.get(4);
        onEdt(() -> {
            fixed.setName("Fixed");
            fixed.setDeviceType("Fixed Antenna");
        });
        SwingUtilities.invokeLater(fixed::connect);
        // A Fixed Antenna asks for its heading in an input dialog; north is not a number, so the
        // heading is refused.
        answerInput("north", 5000);
        assertEquals("You must enter a valid heading.", answerDialog(JOptionPane.OK_OPTION, 5000));
        assertNotConnected(fixed, "Fixed");

        // a cloned row on a port with no rotor
        SerialControlPanel clone = rows.get(5);
        onEdt(() -> {
            clone.setName("Orphan");
            clone.setDeviceType("Cloned Antenna");
            clone.setCloneOffset(10.0);
        });
        SwingUtilities.invokeLater(clone::connect);
        awaitText(clone, "Error");
        assertFalse(server.isRotorConnected("Orphan"));
    }

    @Test
    void connectedVirtualSwitchRowIsLockedAndItsNextDeviceLeavesTheSwitchAlone() throws Exception {
        // All eight outputs are set to 1 for both positions.
        int[] allOn = {1, 1, 1, 1, 1, 1, 1, 1};
        WioSwitchModel profile = new WioSwitchModel("Beams");
        profile.setSwitchingTable(new HashMap<>(Map.of("Left", allOn, "Right", allOn)));
        profile.setOrderedPositionNames(new Vector<>(List.of("Left", "Right")));
        profile.setDisplayType(1);
        profile.setVirtualSwitch(true);
        profile.setVirtualSwitchEntry(new String[] {"Left", "Main", "Beam"});
        // Profiles are written under wioProfiles, and updateWioTypes runs afterwards so Beams can
        // be chosen as the row's subtype.
        Files.createDirectories(workingFolder().resolve("wioProfiles"));
        Files.writeString(workingFolder().resolve("wioProfiles").resolve("Beams.xml"), profile.toXML());
        SerialControlPanel row = rows.get(7);
        onEdt(() -> {
            dm.updateWioTypes();
            row.setName("Beams");
            row.setPortName("RemoteAntenna");
            row.setDeviceType("Virtual Switch");
            row.setWioAddress("0");
            row.setSubType("Beams");
            row.connect();
        });
        awaitText(row, "Connected");
        // While the row is connected, its first text field is disabled.
        assertFalse(find(row, JTextField.class).get(0).isEnabled(), "settings editable while connected");
        onEdt(row::connect);

        // a Fixed Antenna on the same row closes no switch of the row's past
        Path state = workingFolder().resolve("switchstateBeams.properties");
        Files.writeString(state, "Beams=Right\n");
        onEdt(() -> {
            row.setDeviceType("Fixed Antenna");
            row.setFixedHeading(90);
            row.connect();
        });
        awaitText(row, "Connected");
        onEdt(row::connect);
        assertEquals("Beams=Right\n", Files.readString(state));
    }

    /**
     * A row counts as not connected only when its button reads Disconnected, the button is
     * unselected, and the server has no rotor under that name.
     */
    private static void assertNotConnected(SerialControlPanel row, String name) throws Exception {
        onEdt(() -> {
            assertEquals("Disconnected", connectButton(row).getText());
            assertFalse(connectButton(row).isSelected());
        });
        assertFalse(server.isRotorConnected(name));
    }
}
