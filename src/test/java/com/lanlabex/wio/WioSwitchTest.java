package com.lanlabex.wio;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.TestSupport.PlayedDevice;
import com.lanlabex.gh_everyware_server.DeviceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Switches from a profile on a played base. Each test's remote is new, so its first poll (2 s)
 * comes after the relays the test checks.
 */
class WioSwitchTest {

    private static final int[] ALL_ON = {1, 1, 1, 1, 1, 1, 1, 1};
    private static PlayedDevice device;
    private final List<IWioSwitch> opened = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        cleanWorkingFolder();
        device = new PlayedDevice();
        Files.writeString(workingFolder().resolve("ports.ini"), "RemoteAntenna=127.0.0.1:" + device.port + "\n");
        // keeps the link up while the tests close their switches
        DeviceFactory.getWioSwitch("Keeper", "RemoteAntenna", 99, model(1, "On", ALL_ON), "wio8", false);
    }

    @AfterEach
    void closeSwitches() {
        opened.forEach(IWioSwitch::close);
    }

    private static WioSwitchModel model(int displayType, Object... namesAndMasks) {
        WioSwitchModel model = new WioSwitchModel("profile");
        Map<String, int[]> table = new HashMap<>();
        Vector<String> order = new Vector<>();
        for (int i = 0; i < namesAndMasks.length; i += 2) {
            order.add((String) namesAndMasks[i]);
            table.put((String) namesAndMasks[i], (int[]) namesAndMasks[i + 1]);
        }
        model.setSwitchingTable(table);
        model.setOrderedPositionNames(order);
        model.setDisplayType(displayType);
        return model;
    }

    private IWioSwitch open(String name, int address, IWioSwitchModel model) throws Exception {
        IWioSwitch sw = DeviceFactory.getWioSwitch(name, "RemoteAntenna", address, model, "wio8", false);
        opened.add(sw);
        return sw;
    }

    /** Relay bytes the played base got for that address: local 0x08 frames for 0, else 0x17 'IO'. */
    private static List<Integer> relays(int address) {
        byte[] head = {0, 0, 0, 0, 0, 0, 0, 0, 0x10, (byte) address, 2, 'I', 'O'};
        List<Integer> out = new ArrayList<>();
        for (byte[] f : device.frames()) {
            if (address == 0 && f[3] == 0x08 && f.length == 9 && f[5] == 'I' && f[6] == 'O') {
                out.add(f[7] & 0xFF);
            } else if (f[3] == 0x17 && f.length == 20 && Arrays.equals(head, Arrays.copyOfRange(f, 5, 18))) {
                out.add(f[18] & 0xFF);
            }
        }
        return out;
    }

    /** Waits for the relay bytes after the first skip ones (earlier tests' at that address). */
    private static void awaitRelays(int address, int skip, Integer... expected) {
        await(() -> relays(address).size() >= skip + expected.length, 3000, "too few relay frames for " + address);
        assertEquals(List.of(expected), relays(address).subList(skip, relays(address).size()));
    }

    @Test
    void setStateSendsTheMaskOfThatPosition() throws Exception {
        int skip = relays(0).size();
        IWioSwitch sw = open("Base relays", 0, model(1, "Yagi", new int[]{1, 0, 0, 0, 0, 0, 0, 1},
                "Dipole", new int[]{0, 1, 0, 0, 0, 0, 0, -1}));
        assertEquals("UNKNOWN", sw.getState(), "a switch with no saved state");
        sw.setState("Yagi");
        sw.setState("Nowhere");
        sw.setState("Dipole");
        awaitRelays(0, skip, 0x81, 0x82);
        assertEquals("Dipole", sw.getState());
    }

    @Test
    void momentaryOutputDropsAfterHalfASecond() throws Exception {
        IWioSwitch sw = open("Tuner", 1, model(1, "Tune", new int[]{1, 0, 2, 0, 0, 0, 0, 0}));
        long start = System.currentTimeMillis();
        sw.setState("Tune");
        assertTrue(System.currentTimeMillis() - start >= 500, "dropped before half a second");
        awaitRelays(1, 0, 0x05, 0x01);
    }

    @Test
    void onOffBankTogglesPositionsAndRestoresThem() throws Exception {
        WioSwitchModel model = model(4, "P1", new int[]{1, 0, 0, 0, 0, 0, 0, 0}, "P2", new int[]{0, 1, 0, 0, 0, 0, 0, 0},
                "P3", new int[]{0, 0, 1, 0, 0, 0, 0, 0});
        IWioSwitch sw = open("Bank", 2, model);
        for (String position : new String[]{"P1", "P3", "P2", "P1"}) {
            sw.setState(position);
        }
        awaitRelays(2, 0, 0x01, 0x05, 0x07, 0x06);
        assertEquals("P3,P2", sw.getState());
        sw.close();
        opened.remove(sw);
        assertEquals("P3,P2", open("Bank", 2, model).getState());
    }

    @Test
    void stateIsRestoredByTheNextSwitchOfThatName() throws Exception {
        WioSwitchModel model = model(1, "Yagi", new int[]{1, 0, 0, 0, 0, 0, 0, 0}, "Dipole", new int[]{0, 1, 0, 0, 0, 0, 1, 0});
        IWioSwitch sw = open("Mast", 3, model);
        sw.setState("Dipole");
        awaitRelays(3, 0, 0x42);
        sw.close();
        opened.remove(sw);
        IWioSwitch again = open("Mast", 3, model);
        assertEquals("Dipole", again.getState());
        // the new remote's first poll drives the restored relays
        awaitRelays(3, 0, 0x42, 0x42);
    }

    @Test
    void virtualSwitchKeepsAndSavesItsStateWithoutRelays() throws Exception {
        WioSwitchModel model = model(1, "V1", ALL_ON, "V2", ALL_ON);
        model.setVirtualSwitch(true);
        model.setVirtualSwitchEntry(new String[]{"V1", "Mast", "Dipole"});
        int skip = relays(0).size();
        IWioSwitch sw = open("Virtual", 0, model);
        sw.setState("V1");
        assertEquals("V1", sw.getState());
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(workingFolder().resolve("switchstateVirtual.properties").toFile())) {
            saved.load(in);
        }
        assertEquals("V1", saved.getProperty("Virtual"));
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(0, fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (IOException e) {
                    return "";
                }
            }).filter(link -> link.endsWith("switchstateVirtual.properties")).count(), "the state file is left open");
        }
        assertArrayEquals(new String[]{"V1", "Mast", "Dipole"}, sw.getVirtualSwitches().get(0));
        // the first frame for the base's relays is the poll, and it still sends them all off
        await(() -> relays(0).size() > skip, 4000, "no poll");
        assertEquals(0, relays(0).get(skip));
    }

    @Test
    void virtualProfileFromItsFileLeavesTheBaseRelaysAsTheyAre() throws Exception {
        open("Main Switch", 0, model(1, "Beam", new int[]{1, 0, 0, 0, 0, 0, 0, 0})).setState("Beam");
        WioSwitchModel written = model(1, "Left", ALL_ON, "Right", ALL_ON);
        written.setVirtualSwitch(true);
        written.setVirtualSwitchEntry(new String[]{"Left", "Main Switch", "Beam"});
        File file = workingFolder().resolve("Beams.xml").toFile();
        Files.writeString(file.toPath(), written.toXML());
        IWioSwitchModel profile = Converter.getWIOSwitchModel(file);
        IWioSwitch beams = open("Beams", 0, profile);
        beams.setState("Left");
        beams.close();
        opened.remove(beams);
        // the next connect restores "Left", and the polls keep relay 1 on
        assertEquals("Left", open("Beams", 0, profile).getState());
        int skip = relays(0).size();
        await(() -> relays(0).size() > skip, 4000, "no poll");
        assertEquals(0x01, relays(0).get(skip));
    }

    @Test
    void goodStatusReachesSwitchListeners() throws Exception {
        IWioSwitch sw = open("Relay", 0, model(1, "On", ALL_ON));
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        sw.addWioSwitchListener((s, state, status, rssi) -> statuses.add(status));
        device.send(frame("\u0088\u0001IO\u0000"));
        await(() -> !statuses.isEmpty(), 3000, "no update reached the listener");
        assertEquals(0, statuses.get(0), "the status of the update that the good answer made");
    }
}
