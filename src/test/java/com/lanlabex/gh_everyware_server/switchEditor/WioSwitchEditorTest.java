/*
 * Exercises the WIO switch profile editor opened from the Device Manager menu. It covers building
 * rows, saving into wioProfiles, reopening, the prompts on Open, Save and Exit, the
 * initial-position radio button and the virtual pairs dialog. The server starts once, and
 * closeWindows disposes every dialog and editor after each test so the next openEditor shows a
 * fresh editor. Clicks that raise a dialog are queued with invokeLater so the test thread stays
 * free to answer it, and helpers find fields, combos and buttons by their position within a row
 * panel. Saved profiles are checked by reading the XML back through Converter.
 */
package com.lanlabex.gh_everyware_server.switchEditor;

import static com.lanlabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlabex.gh_everyware_server.DeviceManager;
import com.lanlabex.gh_everyware_server.IPServer;
import com.lanlabex.gh_everyware_server.SerialControlPanel;
import com.lanlabex.wio.Converter;
import com.lanlabex.wio.WioSwitchModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WioSwitchEditorTest {

    /**
     * Set by each test through openEditor, and read by the row helpers field, combo and
     * pairsDialog.
     */
    private WioSwitchEditor ed;

    @BeforeAll
    static void startServer() throws Exception {
        cleanWorkingFolder();
        IPServer.main(new String[0]);
        awaitWindow(DeviceManager.class, 10000);
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                // Disposes only dialogs and editors, leaving the server and Device Manager windows
                // for the next test.
                if (w instanceof JDialog || w instanceof WioSwitchEditor) {
                    w.dispose();
                }
            }
        });
    }

    @Test
    void rowsAreSavedIntoWioProfilesAndOfferedAsSubtype() throws Exception {
        ed = openEditor();
        onEdt(() -> {
            typeField().setText("Beam");
            // In Map mode a row's heading field is enabled and its frequency fields are not.
            button(ed, "Map").doClick();
        });
        assertTrue(field(0, 1).isEnabled() && !field(0, 3).isEnabled(), "heading is for Map, frequency not");
        onEdt(() -> {
            field(0, 0).setText("North");
            field(0, 1).setText("45");
            field(0, 2).setText("60");
            // Band Switch then enables the frequency fields; combo(row, n) picks output n of that
            // row.
            button(ed, "Band Switch").doClick();
            field(0, 3).setText("14.0");
            field(0, 4).setText("14.35");
            combo(0, 0).setSelectedItem("ON");
            combo(0, 7).setSelectedItem("MOM");
            field(1, 0).setText("South");
            combo(1, 1).setSelectedItem("OFF");
            button(ed, "Matrix Lockout").doClick();
        });
        String xml = onEdt(() -> ed.getModel().toXML());
        // Band Switch was the last display button pressed, so the model is written as BANDSWITCH
        // along with the lockout flag.
        assertTrue(xml.contains("displayType=\"BANDSWITCH\"") && xml.contains("matrixlockout=\"true\""), xml);

        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Save")::doClick);
        approveSuggestedFile();
        SerialControlPanel row = find(awaitWindow(DeviceManager.class, 1000).getContentPane(),
                SerialControlPanel.class).get(0);
        // Combo index 2 of a Device Manager row is the subtype list, and it gains Beam once the
        // save lands.
        JComboBox<?> subtypes = find(row, JComboBox.class).get(2);
        await(() -> ((javax.swing.DefaultComboBoxModel<?>) subtypes.getModel()).getIndexOf("Beam") >= 0, 5000,
                "no Device Manager subtype Beam");

        WioSwitchModel m = read(profile("Beam.xml"));
        assertEquals(List.of("North", "South"), m.getPositionNames());
        // ON is stored as 1, OFF as 0 and MOM as 2, and an output left unset is -1. North has
        // output 0 ON and output 7 MOM; South has output 1 OFF.
        assertArrayEquals(new int[] {1, -1, -1, -1, -1, -1, -1, 2}, m.getMask("North"));
        assertArrayEquals(new int[] {-1, 0, -1, -1, -1, -1, -1, -1}, m.getMask("South"));
        // Heading and beamwidth compare as Integer, the frequencies as Double.
        assertEquals(List.of(45, 60, 14.0, 14.35), List.of(m.getHeading("North"), m.getBeamwidth("North"),
                m.getLowerFreq("North"), m.getUpperFreq("North")));
        // Band Switch reads back as display type 3.
        assertEquals(3, m.getDisplayType());
        assertTrue(m.isMatrixLockout());
    }

    @Test
    void headingThatIsNoIntegerWarnsOnFocusLossAndSaveKeepsTheProfile() throws Exception {
        File tri = writeProfile("Tri.xml", "A", "B", "C");
        ed = openEditor();
        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Open")::doClick);
        choose(tri);
        await(() -> ed.getTitle().endsWith("Tri.xml"), 5000, "not opened: " + ed.getTitle());
        // Focus is placed on the heading first, so moving it to the name field afterwards runs the
        // focus-loss check on 4x.
        focus(field(0, 1));
        onEdt(() -> field(0, 1).setText("4x"));
        SwingUtilities.invokeLater(() -> field(0, 0).requestFocusInWindow());
        assertEquals("Heading is not a valid integer", answerDialog(JOptionPane.OK_OPTION, 5000));
        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Save")::doClick);
        approveSuggestedFile();
        // An empty task on the event thread runs after the queued save, so the file is read once
        // the save is done.
        onEdt(() -> { });
        assertNotNull(read(tri), "Tri.xml after the save: '" + Files.readString(tri.toPath()) + "'");
        // Puts back a valid integer so the bad heading does not stay in the row.
        onEdt(() -> field(0, 1).setText("0"));
    }

    @Test
    void openFillsRowsAndClearsTheRestAndSaveYesWritesTheChange() throws Exception {
        File quad = writeProfile("Quad.xml", "A", "B", "C");
        ed = openEditor();
        onEdt(() -> {
            // Fills rows 0 to 4 with values that must not survive opening a three-position
            // profile.
            for (int i = 0; i < 5; i++) {
                ed.panels[i].setPositionNameField("old" + i);
                ed.panels[i].setHeading(7);
                ed.panels[i].setBeamwidth(7);
                ed.panels[i].setStateArray(new int[] {2, 2, 2, 2, 2, 2, 2, 2});
                ed.panels[i].setBidirectional(true);
                ed.panels[i].setLowerFreq(14.0);
                ed.panels[i].setUpperFreq(14.35);
            }
        });
        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Open")::doClick);
        // Answering No skips the save and goes on to the file chooser.
        assertEquals("Would you like to save your changes?", answerDialog(JOptionPane.NO_OPTION, 5000));
        choose(quad);
        await(() -> ed.getTitle().endsWith("Quad.xml"), 5000, "not opened: " + ed.getTitle());
        onEdt(() -> {
            assertEquals(List.of("A", "B", "C"), ed.getModel().getPositionNames());
            // writeProfile gives B, at index 1, mask [-1,1,-1,...], heading 90*1 = 90 and the only
            // bidirectional flag.
            assertArrayEquals(new int[] {-1, 1, -1, -1, -1, -1, -1, -1}, ed.panels[1].getStateArray());
            assertEquals(90, ed.panels[1].getHeading());
            assertTrue(ed.panels[1].isBidirectional());
            // Rows 3 and 4 lie beyond the three positions and must be emptied to zeros, false and
            // all -1.
            for (int i = 3; i < 5; i++) {
                SwitchEntryPanel p = ed.panels[i];
                assertEquals(List.of("", 0, 0, false, 0.0, 0.0), List.of(p.getPositionName(), p.getHeading(),
                        p.getBeamwidth(), p.isBidirectional(), p.getLowerFreq(), p.getUpperFreq()));
                assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, p.getStateArray());
            }
            // A freshly opened profile is unchanged, so Save is disabled until the MOM choice
            // below.
            assertFalse(button(ed, "Save").isEnabled());
            combo(0, 7).setSelectedItem("MOM");
        });
        SwingUtilities.invokeLater(button(ed, "Save")::doClick);
        assertEquals("Do you wish to save the change to this profile?", answerDialog(JOptionPane.YES_OPTION, 5000));
        approveSuggestedFile();
        // Save is disabled again once the changed profile has been written.
        await(() -> !button(ed, "Save").isEnabled(), 30000, "still marked as changed");
        // The MOM choice on output 7 of A is saved as 2.
        assertEquals(2, read(quad).getMask("A")[7]);
    }

    @Test
    void theMarkedInitialPositionIsSavedAndAnOpenedProfileShowsItsOwn() throws Exception {
        File three = writeProfile("Three.xml", "A", "B", "C");
        ed = openEditor();
        onEdt(() -> {
            typeField().setText("Init");
            field(0, 0).setText("North");
            field(1, 0).setText("South");
            // The radio button in row 1 marks South as the initial position.
            find(ed.panels[1], JRadioButton.class).get(0).doClick();
        });
        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Save")::doClick);
        approveSuggestedFile();
        await(() -> profile("Init.xml").exists(), 5000, "Init.xml not written");
        assertEquals("South", read(profile("Init.xml")).getInitialState());

        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Open")::doClick);
        choose(three);
        await(() -> ed.getTitle().endsWith("Three.xml"), 5000, "not opened: " + ed.getTitle());
        // writeProfile makes the last position the initial one, so only the third panel, C, is
        // marked after the open.
        onEdt(() -> assertEquals(List.of(false, false, true), List.of(ed.panels[0].isInitialSetting(),
                ed.panels[1].isInitialSetting(), ed.panels[2].isInitialSetting())));
    }

    @Test
    void aFailedWriteKeepsTheProfileMarkedAsChanged() throws Exception {
        ed = openEditor();
        onEdt(() -> {
            typeField().setText("Lost");
            combo(0, 0).setSelectedItem("ON");
        });
        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Save")::doClick);
        // The target folder does not exist, so the write fails and Save must stay enabled.
        choose(workingFolder().resolve("missing").resolve("Lost.xml").toFile());
        onEdt(() -> assertTrue(button(ed, "Save").isEnabled(), "marked as saved though nothing was written"));
    }

    @Test
    void aStatePanelOfNoRowTakesAState() throws Exception {
        // A panel built without a row still accepts a one-element state array.
        onEdt(() -> new SwitchStatePanel().setStateArray(new int[] {1}));
    }

    @Test
    void saveNoReloadsTheFileAndCancelKeepsEditing() throws Exception {
        File duo = writeProfile("Duo.xml", "A", "B");
        String before = Files.readString(duo.toPath());
        ed = openEditor();
        SwingUtilities.invokeLater(menu(ed.getJMenuBar(), "Open")::doClick);
        choose(duo);
        await(() -> ed.getTitle().endsWith("Duo.xml"), 5000, "not opened: " + ed.getTitle());
        onEdt(() -> combo(0, 0).setSelectedItem("OFF"));
        SwingUtilities.invokeLater(button(ed, "Save")::doClick);
        // Cancel keeps the edited OFF and the changed mark, and leaves the file as it was.
        answerDialog(JOptionPane.CANCEL_OPTION, 5000);
        onEdt(() -> assertEquals(List.of("OFF", true), List.of(combo(0, 0).getSelectedItem(),
                button(ed, "Save").isEnabled())));
        assertEquals(before, Files.readString(duo.toPath()));

        SwingUtilities.invokeLater(button(ed, "Save")::doClick);
        // No reloads the file, so output 0 of A returns to ON (mask[0] is 1) and Save is disabled.
        answerDialog(JOptionPane.NO_OPTION, 5000);
        onEdt(() -> assertEquals(List.of("ON", false), List.of(combo(0, 0).getSelectedItem(),
                button(ed, "Save").isEnabled())));
    }

    @Test
    void exitAsksAboutUnsavedChanges() throws Exception {
        ed = openEditor();
        onEdt(() -> {
            typeField().setText("Unsaved");
            combo(0, 0).setSelectedItem("ON");
        });
        SwingUtilities.invokeLater(button(ed, "Exit")::doClick);
        // Cancel aborts the exit and the editor stays shown.
        assertEquals("Do you wish to save this profile before exiting?",
                answerDialog(JOptionPane.CANCEL_OPTION, 5000));
        assertTrue(onEdt(() -> ed.isShowing()));
        SwingUtilities.invokeLater(button(ed, "Exit")::doClick);
        answerDialog(JOptionPane.YES_OPTION, 5000);
        // Yes opens the file chooser; cancelling it must also keep the editor open.
        JFileChooser fc = chooser();
        onEdt(fc::cancelSelection);
        assertTrue(onEdt(() -> ed.isShowing()), "closed though the save was cancelled");
        SwingUtilities.invokeLater(button(ed, "Exit")::doClick);
        answerDialog(JOptionPane.NO_OPTION, 5000);
        // No skips the save, and a closing notice starting "You will need to disconnect" is shown
        // before the editor is disposed.
        assertTrue(answerDialog(JOptionPane.OK_OPTION, 5000).startsWith("You will need to disconnect"));
        await(() -> !ed.isDisplayable(), 5000, "editor still open");
        assertFalse(profile("Unsaved.xml").exists());
    }

    @Test
    void pairsOfAVirtualPositionComeOutAsRealEntriesAndFollowARename() throws Exception {
        ed = openEditor();
        onEdt(() -> {
            typeField().setText("Virt");
            // Virtual Switch mode gives each row a button that opens its pairs dialog.
            button(ed, "Virtual Switch").doClick();
            field(0, 0).setText("North");
            field(1, 0).setText("South");
        });
        VirtualPositionsDialog d = pairsDialog(0);
        onEdt(() -> {
            addPair(d, "Tower", "Yagi");
            addPair(d, "Mast", "Dipole");
            button(d, "OK").doClick();
        });
        // Each pair becomes a real entry led by its row's position name, North.
        assertEquals(List.of(List.of("North", "Tower", "Yagi"), List.of("North", "Mast", "Dipole")), reals());

        // The rename takes effect when focus leaves the name field, and every pair of that row is
        // updated to Top.
        focus(field(0, 0));
        onEdt(() -> field(0, 0).setText("Top"));
        focus(field(1, 0));
        List<List<String>> renamed = List.of(List.of("Top", "Tower", "Yagi"), List.of("Top", "Mast", "Dipole"));
        assertEquals(renamed, reals());

        // In the reopened dialog a removal and an addition are made, then Cancel is pressed, so
        // the entries must stay as renamed.
        VirtualPositionsDialog again = pairsDialog(0);
        onEdt(() -> {
            assertEquals(2, find(again.getContentPane(), JTable.class).get(0).getRowCount());
            find(again.getContentPane(), JTable.class).get(0).setRowSelectionInterval(0, 0);
            button(again, "Remove").doClick();
            addPair(again, "Pole", "Vertical");
            button(again, "Cancel").doClick();
        });
        assertEquals(renamed, reals());
    }

    /**
     * Opens the editor through the Device Manager's menu with invokeLater, then waits up to 5000
     * ms for its window.
     */
    private WioSwitchEditor openEditor() throws Exception {
        DeviceManager dm = awaitWindow(DeviceManager.class, 1000);
        SwingUtilities.invokeLater(menu(dm.getJMenuBar(), "WIO Profile Editor")::doClick);
        return awaitWindow(WioSwitchEditor.class, 5000);
    }

    /**
     * Skips null entries, which getItem gives for non-item entries such as separators, and throws
     * AssertionError if nothing matches.
     */
    private static JMenuItem menu(JMenuBar bar, String text) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                JMenuItem item = bar.getMenu(i).getItem(j);
                if (item != null && text.equals(item.getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Returns the first button in c with exactly this text; orElseThrow fails the test with
     * NoSuchElementException if none has it.
     */
    private static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow();
    }

    /**
     * The profile name field is the first text field of the editor's content pane.
     */
    private JTextField typeField() {
        return find(ed.getContentPane(), JTextField.class).get(0);
    }

    /** Row's text field: 0 name, 1 heading, 2 beamwidth, 3 lower, 4 upper. */
    private JTextField field(int row, int i) {
        return find(ed.panels[row], JTextField.class).get(i);
    }

    /**
     * output runs 0 to 7, one combo for each switch output of the row.
     */
    private JComboBox<?> combo(int row, int output) {
        return find(ed.panels[row], JComboBox.class).get(output);
    }

    /**
     * Each poll queues a new raise and focus request and then checks focus, so a request lost
     * while the window was behind another is retried until 5000 ms pass.
     */
    private static void focus(Component c) {
        await(() -> {
            SwingUtilities.invokeLater(() -> {
                SwingUtilities.getWindowAncestor(c).toFront();
                c.requestFocus();
            });
            return c.isFocusOwner();
        }, 5000, "no focus on " + c);
    }

    /**
     * Takes the first JDialog awaitWindow returns, so a chooser must be the only dialog open when
     * this is called.
     */
    private static JFileChooser chooser() {
        JDialog d = awaitWindow(JDialog.class, 5000);
        return find(d.getContentPane(), JFileChooser.class).get(0);
    }

    /** Presses the chooser's approve button on the name it suggests. */
    private static void approveSuggestedFile() throws Exception {
        // The default button of the chooser's root pane is its approve button, so clicking it
        // accepts the suggested file name.
        JDialog d = awaitWindow(JDialog.class, 5000);
        onEdt(() -> d.getRootPane().getDefaultButton().doClick());
    }

    private VirtualPositionsDialog pairsDialog(int row) {
        // The pairs dialog opens from the row's first JButton, and the click is queued so the test
        // can wait for the dialog.
        SwingUtilities.invokeLater(find(ed.panels[row], javax.swing.JButton.class).get(0)::doClick);
        return awaitWindow(VirtualPositionsDialog.class, 5000);
    }

    private static void addPair(VirtualPositionsDialog d, String device, String position) {
        // The dialog's first text field takes the device and the second takes its position.
        List<JTextField> fields = find(d.getContentPane(), JTextField.class);
        fields.get(0).setText(device);
        fields.get(1).setText(position);
        button(d, "Add").doClick();
    }

    /** The real entries of the editor's model, each as position, device, real position. */
    private List<List<String>> reals() throws Exception {
        File f = File.createTempFile("model", ".xml");
        Files.writeString(f.toPath(), onEdt(() -> ed.getModel().toXML()));
        List<List<String>> found = new ArrayList<>();
        for (Object o : read(f).getVirtualSwitches()) {
            found.add(List.of((String[]) o));
        }
        return found;
    }

    /** A Map profile named after its file, position i switching output i on, written by toXML. */
    private static File writeProfile(String file, String... positions) throws Exception {
        WioSwitchModel m = new WioSwitchModel(file.replace(".xml", ""));
        Map<String, int[]> table = new HashMap<>();
        for (int i = 0; i < positions.length; i++) {
            int[] mask = {-1, -1, -1, -1, -1, -1, -1, -1};
            mask[i] = 1;
            table.put(positions[i], mask);
            m.setHeading(positions[i], 90 * i);
            m.setBidirectional(positions[i], i == 1);
        }
        m.setSwitchingTable(table);
        m.setOrderedPositionNames(new Vector<>(List.of(positions)));
        m.setDisplayType(2);
        m.setInitialState(positions[positions.length - 1]);
        File f = profile(file);
        Files.writeString(f.toPath(), m.toXML());
        return f;
    }

    /**
     * Sets the file in the open chooser and approves it on the event thread.
     */
    private static void choose(File f) throws Exception {
        JFileChooser fc = chooser();
        onEdt(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    /**
     * Profiles live under the working folder's wioProfiles directory.
     */
    private static File profile(String name) {
        return workingFolder().resolve("wioProfiles").resolve(name).toFile();
    }

    /**
     * Converter returns a general type, so the result is cast to WioSwitchModel.
     */
    private static WioSwitchModel read(File f) throws Exception {
        return (WioSwitchModel) Converter.getWIOSwitchModel(f);
    }
}
