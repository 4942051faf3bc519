/*
 * Starts the server once over a prepared DeviceManager.xml, whose only row is a Fixed Antenna at
 * order 5 saved as connected, and over a ports.ini naming two extra ports. It checks the reconnect
 * of that row, the saving of row changes, the Device Manager window and its menus, the port list
 * and its rescan, and the PTT box. All tests share the server, window and rows set in start. The
 * helpers reread the files the program writes, DeviceManager.xml looked up by order attribute and
 * rotornames.ini, so each assertion sees the latest save.
 */
package com.lanlabex.gh_everyware_server;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import Serialio.SerialPortLocal;

import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start with saved settings (a Fixed Antenna saved as connected), the Device Manager window,
 * the port list, the PTT box.
 */
class ServerStartTest {

    private static IPServer server;
    private static DeviceManager dm;
    private static List<SerialControlPanel> rows;

    @BeforeAll
    static void start() throws Exception {
        cleanWorkingFolder();
        // the only saved row sits at order 5, so reconnecting by element position would hit row 0
        Files.writeString(workingFolder().resolve("DeviceManager.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<DeviceManager><panel name=\"Mast\" order=\"5\" port=\"N/A\" deviceType=\"Fixed Antenna\""
                + " wioAddress=\"N/A\" subType=\"N/A\" basePTT=\"false\" fixedHeading=\"120.0\" initialState=\"true\"/>"
                + "</DeviceManager>\n");
        // ports.ini entries with empty values add port names, and
        // portListThenRescanKeepsTheFirstRowsChoices expects them after the system's ports.
        Files.writeString(workingFolder().resolve("ports.ini"), "/tmp/ttyRotor=\n/tmp/ttyBase=\n");
        IPServer.main(new String[0]);
        // The window found here is compared with getIPServerReference in the first test.
        server = awaitWindow(IPServer.class, 10000);
        dm = awaitWindow(DeviceManager.class, 10000);
        rows = find(dm.getContentPane(), SerialControlPanel.class);
    }

    @Test
    void startReconnectsSavedRowAndWindowSavesEveryChange() throws Exception {
        assertSame(server, IPServer.getIPServerReference());
        assertEquals(100, rows.size());
        // The first component of the rows' container is the heading panel, and the rows come after
        // it.
        assertTrue(rows.get(0).getParent().getComponent(0) instanceof RotorManagerHeadingPanel);
        // the licence does not allow DCU-1, so no row offers it
        JComboBox<?> types = find(rows.get(0), JComboBox.class).get(1);
        assertEquals("RT-21", types.getItemAt(0));
        assertTrue(IntStream.range(0, types.getItemCount()).noneMatch(i -> "DCU-1".equals(types.getItemAt(i))));
        // Row 5, not row 0, must come back Connected, which proves the reconnect went by the order
        // attribute.
        awaitText(rows.get(5), "Connected");
        assertEquals("Disconnected", connectButton(rows.get(0)).getText());
        await(() -> server.isRotorConnected("Mast"), 5000, "the server has no rotor Mast");
        // the saved heading is reported again every two seconds
        List<Double> headings = new CopyOnWriteArrayList<>();
        rows.get(5).getRotor().addRotorEventListener(e -> headings.add(e.getHeading()));
        await(() -> headings.size() >= 2, 6000, "the fixed antenna reported " + headings);
        assertEquals(List.of(120.0, 120.0), headings.subList(0, 2));

        // a row change saves DeviceManager.xml; disconnecting saves the row's state and name
        onEdt(() -> port(rows.get(1)).setSelectedItem("/tmp/ttyBase"));
        assertEquals("/tmp/ttyBase", panel(1).getAttribute("port"));
        onEdt(() -> {
            rows.get(1).setDeviceType("GHE Base");
            // Combo index 3 holds the WIO address, saved as the wioAddress attribute.
            find(rows.get(1), JComboBox.class).get(3).setSelectedItem("12");
        });
        assertEquals("12", panel(1).getAttribute("wioAddress"));
        onEdt(() -> rows.get(5).connect());
        assertEquals("Disconnected", connectButton(rows.get(5)).getText());
        assertFalse(server.isRotorConnected("Mast"));
        // the PTT box stays off for a Fixed Antenna
        assertFalse(find(rows.get(5), JCheckBox.class).get(0).isEnabled());
        assertEquals("false", panel(5).getAttribute("initialState"));
        // Entries in rotornames.ini are in row order, so index 5 is row 5.
        assertEquals("Mast", rotorNames()[5]);

        // closing the window saves what was typed without Enter, and hides it; the menus show and hide it
        onEdt(() -> find(rows.get(20), JTextField.class).get(0).setText("Beam"));
        onEdt(() -> dm.dispatchEvent(new WindowEvent(dm, WindowEvent.WINDOW_CLOSING)));
        assertEquals("Beam", rotorNames()[20]);
        assertFalse(dm.isShowing());
        onEdt(() -> item(server.getJMenuBar(), "Device Manager").doClick());
        assertTrue(dm.isShowing());
        onEdt(() -> item(dm.getJMenuBar(), "Close").doClick());
        assertFalse(dm.isShowing());
        onEdt(() -> item(server.getJMenuBar(), "Device Manager").doClick());
        assertTrue(dm.isShowing());
    }

    @Test
    void portListThenRescanKeepsTheFirstRowsChoices() throws Exception {
        // The expected order is N/A, then the system's ports, then the ports.ini names; the ini
        // names are compared as a set because their order is not checked.
        List<String> expected = new ArrayList<>(List.of("N/A"));
        expected.addAll(Arrays.asList(SerialPortLocal.getPortList()));
        List<String> items = items(rows.get(0));
        assertEquals(expected, items.subList(0, expected.size()));
        assertEquals(new HashSet<>(List.of("/tmp/ttyRotor", "/tmp/ttyBase")),
                new HashSet<>(items.subList(expected.size(), items.size())));

        onEdt(() -> {
            port(rows.get(0)).setSelectedItem("/tmp/ttyRotor");
            port(rows.get(2)).setSelectedItem("/tmp/ttyBase");
        });
        // The rewritten ports.ini drops /tmp/ttyBase and adds /tmp/ttyNew before the rescan.
        Files.writeString(workingFolder().resolve("ports.ini"), "/tmp/ttyRotor=\n/tmp/ttyNew=\n");
        onEdt(() -> item(dm.getJMenuBar(), "Rescan ports...").doClick());
        items = items(rows.get(0));
        assertEquals(new HashSet<>(List.of("/tmp/ttyRotor", "/tmp/ttyNew")),
                new HashSet<>(items.subList(expected.size(), items.size())));
        assertEquals("/tmp/ttyRotor", port(rows.get(0)).getSelectedItem());
        // a choice that left the list is kept too
        assertEquals("/tmp/ttyBase", port(rows.get(2)).getSelectedItem());
        onEdt(() -> {
            port(rows.get(3)).setSelectedItem("/tmp/ttyRotor");
            // Replacing the options with an empty list still leaves row 3's selection in place.
            rows.get(3).setPortOptions(new Vector<>());
        });
        assertEquals("/tmp/ttyRotor", port(rows.get(3)).getSelectedItem());
    }

    @Test
    void pttBoxTicksEveryRowOfTheSamePortAndSaves() throws Exception {
        // Rows 10 and 11 share /tmp/ttyBase and row 12 is on another port, so ticking row 10's box
        // must tick row 11 and leave row 12 alone.
        onEdt(() -> {
            rows.get(10).setPortName("/tmp/ttyBase");
            rows.get(10).setDeviceType("GHE Base");
            rows.get(11).setPortName("/tmp/ttyBase");
            rows.get(12).setPortName("/tmp/ttyRotor");
            find(rows.get(10), JCheckBox.class).get(0).doClick();
        });
        assertTrue(rows.get(11).getPTT());
        assertFalse(rows.get(12).getPTT());
        assertEquals("true", panel(10).getAttribute("basePTT"));
        assertEquals("true", panel(11).getAttribute("basePTT"));
        assertEquals("false", panel(12).getAttribute("basePTT"));
    }

    /**
     * The port list is the row's first combo; the cast is unchecked because find returns raw
     * JComboBox.
     */
    @SuppressWarnings("unchecked")
    private static JComboBox<String> port(SerialControlPanel row) {
        return find(row, JComboBox.class).get(0);
    }

    /**
     * Reads every item of row's port combo inside one onEdt call and returns the list it builds.
     */
    private static List<String> items(SerialControlPanel row) throws Exception {
        return onEdt(() -> {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < port(row).getItemCount(); i++) {
                list.add(port(row).getItemAt(i));
            }
            return list;
        });
    }

    /**
     * Searches every menu of bar in order and returns the first item whose text equals text;
     * throws AssertionError if none matches.
     */
    private static JMenuItem item(JMenuBar bar, String text) {
        for (int m = 0; m < bar.getMenuCount(); m++) {
            for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
                if (text.equals(bar.getMenu(m).getItem(i).getText())) {
                    return bar.getMenu(m).getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Parses DeviceManager.xml afresh on each call and matches the order attribute, not element
     * position, because saved panels need not be in row order.
     */
    private static Element panel(int order) throws Exception {
        NodeList panels = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(workingFolder().resolve("DeviceManager.xml").toFile()).getElementsByTagName("panel");
        for (int i = 0; i < panels.getLength(); i++) {
            Element e = (Element) panels.item(i);
            if (e.getAttribute("order").equals("" + order)) {
                return e;
            }
        }
        throw new AssertionError("no saved panel " + order);
    }

    /**
     * rotornames.ini holds one rotorNames property, colon-separated; limit -1 keeps empty trailing
     * names, so index i stays row i.
     */
    private static String[] rotorNames() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(workingFolder().resolve("rotornames.ini").toFile())) {
            p.load(in);
        }
        return p.getProperty("rotorNames").split(":", -1);
    }
}
