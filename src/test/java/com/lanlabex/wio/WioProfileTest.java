/*
 * Round-trips WioSwitchModel profiles through toXML, a file in a JUnit temp folder and
 * Converter.getWIOSwitchModel, comparing each field read back, and checks that input that is no
 * profile gives null instead of an exception.
 */
package com.lanlabex.wio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A profile that toXML wrote reads back through Converter. */
class WioProfileTest {

    @TempDir
    Path dir;

    private IWioSwitchModel readBack(WioSwitchModel model) throws Exception {
        // Each call overwrites the same profile.xml in the per-test temp folder.
        File file = dir.resolve("profile.xml").toFile();
        Files.writeString(file.toPath(), model.toXML());
        return Converter.getWIOSwitchModel(file);
    }

    @Test
    void switchProfileReadsBack() throws Exception {
        WioSwitchModel model = new WioSwitchModel("Tower");
        Map<String, int[]> table = new HashMap<>();
        Vector<String> order = new Vector<>();
        for (int i = 0; i < 12; i++) {
            // Names run from Pos 11 down to Pos 0, unlike alphabetical order; the HashMap table
            // keeps no order, so only the order vector can restore it.
            String name = "Pos " + (11 - i);
            order.add(name);
            int[] mask = new int[8];
            for (int pin = 0; pin < 8; pin++) {
                // The value stays in −1..2, e.g. i = 3, pin = 2 gives 5 % 4 − 1 = 0, and each row
                // shifts the pattern by one pin.
                mask[pin] = (i + pin) % 4 - 1; // dont-care, off, on, momentary
            }
            table.put(name, mask);
            model.setHeading(name, 30 * i);
            model.setBeamwidth(name, 10 + i);
            // Fractional values such as 2.8 check that decimals survive the text form.
            model.setLowerFrequency(name, 1.8 + i);
            model.setUpperFrequency(name, 2.5 + i);
            model.setBidirectional(name, i % 2 == 0);
        }
        model.setSwitchingTable(table);
        model.setOrderedPositionNames(order);
        model.setDisplayType(4);
        model.setMatrixLockout(true);

        WioSwitchModel back = (WioSwitchModel) readBack(model);
        assertEquals("Tower", back.getName());
        assertEquals(order, back.getPositionNames());
        assertEquals(4, back.getDisplayType());
        assertTrue(back.isMatrixLockout());
        // This model never sets the virtual flag, so it must read back as false.
        assertFalse(back.isVirtualSwitch());
        for (String name : order) {
            assertArrayEquals(model.getMask(name), back.getMask(name), name);
            assertEquals(model.getHeading(name), back.getHeading(name), name);
            assertEquals(model.getBeamwidth(name), back.getBeamwidth(name), name);
            assertEquals(model.getLowerFreq(name), back.getLowerFreq(name), name);
            assertEquals(model.getUpperFreq(name), back.getUpperFreq(name), name);
            assertEquals(model.isBidirectional(name), back.isBidirectional(name), name);
        }
    }

    @Test
    void virtualProfileReadsBackItsPairs() throws Exception {
        WioSwitchModel model = new WioSwitchModel("Virtual");
        model.setSwitchingTable(new HashMap<>());
        model.setOrderedPositionNames(new Vector<>(List.of("V2", "V1")));
        model.setVirtualSwitch(true);
        // Each entry is a position name and two more strings, and V2 appears twice.
        ArrayList<String[]> pairs = new ArrayList<>(List.of(new String[]{"V2", "Mast", "Dipole"},
                new String[]{"V2", "Tower", "Yagi"}, new String[]{"V1", "Mast", "Beam"}));
        model.setVirtualSwitches(pairs);

        IWioSwitchModel back = readBack(model);
        assertTrue(back.isVirtualSwitch());
        // Arrays have identity equals, so each becomes a list to compare contents and order.
        assertEquals(pairs.stream().map(Arrays::asList).toList(),
                back.getVirtualSwitches().stream().map(Arrays::asList).toList());
    }

    @Test
    void fileThatIsNoProfileGivesNull() throws Exception {
        File garbage = dir.resolve("garbage.xml").toFile();
        Files.writeString(garbage.toPath(), "no xml at all");
        // Plain text and XML with another root element both give null.
        assertNull(Converter.getWIOSwitchModel(garbage));
        File other = dir.resolve("other.xml").toFile();
        Files.writeString(other.toPath(), "<DeviceManager><devicename>x</devicename></DeviceManager>");
        assertNull(Converter.getWIOSwitchModel(other));
    }
}
