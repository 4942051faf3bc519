/*
 * Shows eight pin-state combo boxes in a row and converts between their selections and an int
 * array of WioPhysicalRemote pin constants. setStateArray pushes codes into the boxes and
 * getStateArray reads them back, both by position, so array index i always matches the i-th box
 * from the left. Every selection change, from the user or from setStateArray, goes through
 * checkStateChanged, which recolours the box that changed and then notifies the owning
 * SwitchEntryPanel if one was given.
 */
package com.lanlabex.gh_everyware_server.switchEditor;

import com.lanlabex.wio.WioPhysicalRemote;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SwitchStatePanel extends JPanel {

    /**
     * The owner told of each change by checkStateChanged; it is null when the no-argument
     * constructor was used.
     */
    private SwitchEntryPanel entryPanel;
    /**
     * The eight combo boxes in left-to-right order; the position in this array is the pin index
     * used by both getStateArray and setStateArray.
     */
    private final JComboBox[] box;
    private static final String OFF = "OFF";
    private static final String ON = "ON";
    /**
     * The text shown for a pin left as it is; it maps to PIN_DONT_CARE in both directions.
     */
    private static final String MAINTAIN = "N/C";
    private static final String MOMENTARY = "MOM";
    private static final String DI = "DI";
    private static final String AI = "DI";
    private static final String TEMP_SENSOR = "Tmp";
    private static final ImageIcon[] icons = new ImageIcon[4];
    private final ImageIcon OFF_ICON = new ImageIcon(getClass().getResource("off.bmp"));
    private final ImageIcon ON_ICON = new ImageIcon(getClass().getResource("on.bmp"));
    private final ImageIcon NC_ICON = new ImageIcon(getClass().getResource("nc.bmp"));
    private final ImageIcon MOM_ICON = new ImageIcon(getClass().getResource("mom.bmp"));
    private JComboBox jComboBox1;
    private JComboBox jComboBox2;
    private JComboBox jComboBox3;
    private JComboBox jComboBox4;
    private JComboBox jComboBox5;
    private JComboBox jComboBox6;
    private JComboBox jComboBox7;
    private JComboBox jComboBox8;

    /**
     * This constructor leaves entryPanel unset, so selection changes tell no entry panel.
     */
    public SwitchStatePanel() {
        icons[0] = OFF_ICON;
        icons[1] = ON_ICON;
        icons[2] = NC_ICON;
        icons[3] = MOM_ICON;
        initComponents();
        box = new JComboBox[8];
        box[0] = jComboBox1;
        box[1] = jComboBox2;
        box[2] = jComboBox3;
        box[3] = jComboBox4;
        box[4] = jComboBox5;
        box[5] = jComboBox6;
        box[6] = jComboBox7;
        box[7] = jComboBox8;
    }

    /**
     * The boxes are copied into box only after initComponents has run, because the jComboBox
     * fields are created there and are null before it.
     */
    public SwitchStatePanel(SwitchEntryPanel panel) {
        entryPanel = panel;
        icons[0] = OFF_ICON;
        icons[1] = ON_ICON;
        icons[2] = NC_ICON;
        icons[3] = MOM_ICON;
        initComponents();
        box = new JComboBox[8];
        box[0] = jComboBox1;
        box[1] = jComboBox2;
        box[2] = jComboBox3;
        box[3] = jComboBox4;
        box[4] = jComboBox5;
        box[5] = jComboBox6;
        box[6] = jComboBox7;
        box[7] = jComboBox8;
    }

    /**
     * Builds one code per box, in box order, by comparing the selected text against each label in
     * turn.
     */
    public int[] getStateArray() {
        int[] stateArray = new int[box.length];
        for (int i = 0; i < box.length; i++) {
            // The constant is the receiver, so a null selection gives false here rather than
            // throwing.
            if (ON.equals(box[i].getSelectedItem())) {
                stateArray[i] = WioPhysicalRemote.PIN_ON;
            } else if (OFF.equals(box[i].getSelectedItem())) {
                stateArray[i] = WioPhysicalRemote.PIN_OFF;
            } else if (MAINTAIN.equals(box[i].getSelectedItem())) {
                stateArray[i] = WioPhysicalRemote.PIN_DONT_CARE;
            } else if (MOMENTARY.equals(box[i].getSelectedItem())) {
                stateArray[i] = WioPhysicalRemote.PIN_MOMENTARY_ON;
            } else if (DI.equals(box[i].getSelectedItem())) {
                stateArray[i] = WioPhysicalRemote.PIN_DI;
            } else if (AI.equals(box[i].getSelectedItem())) {
                stateArray[i] = WioPhysicalRemote.PIN_AI;
            } else if (TEMP_SENSOR.equals(box[i].getSelectedItem())) {
                stateArray[i] = WioPhysicalRemote.PIN_TEMP_SENSOR;
            }
        }
        // A box showing the blank entry matches no label and keeps the int default of zero, so
        // selections N/C, ON, OFF, MOM, blank give PIN_DONT_CARE, PIN_ON, PIN_OFF,
        // PIN_MOMENTARY_ON, 0.
        return stateArray;
    }

    /**
     * The array may hold at most eight entries, or box[i] throws; a shorter array leaves the
     * remaining boxes as they were.
     */
    void setStateArray(int[] array) {
        for (int i = 0; i < array.length; i++) {
            switch (array[i]) {
                case WioPhysicalRemote.PIN_DONT_CARE:
                    box[i].setSelectedItem(MAINTAIN);
                    break;
                case WioPhysicalRemote.PIN_OFF:
                    box[i].setSelectedItem(OFF);
                    break;
                case WioPhysicalRemote.PIN_ON:
                    box[i].setSelectedItem(ON);
                    break;
                case WioPhysicalRemote.PIN_MOMENTARY_ON:
                    box[i].setSelectedItem(MOMENTARY);
                    break;
                case WioPhysicalRemote.PIN_DI:
                    box[i].setSelectedItem(DI);
                    break;
                case WioPhysicalRemote.PIN_AI:
                    box[i].setSelectedItem(AI);
                    break;
                case WioPhysicalRemote.PIN_TEMP_SENSOR:
                    box[i].setSelectedItem(TEMP_SENSOR);
                    break;
                // Any code not listed above shows as N/C; for example, 99 selects "N/C", which
                // getStateArray then reads back as PIN_DONT_CARE.
                default:
                    box[i].setSelectedItem(MAINTAIN);

            }
        }
    }

    private void initComponents() {
        jComboBox1 = new JComboBox();
        jComboBox2 = new JComboBox();
        jComboBox3 = new JComboBox();
        jComboBox4 = new JComboBox();
        jComboBox5 = new JComboBox();
        jComboBox6 = new JComboBox();
        jComboBox7 = new JComboBox();
        jComboBox8 = new JComboBox();
        // LINE_AXIS places components left to right in the order they are added, so jComboBox1
        // through jComboBox8 appear in index order.
        this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        jComboBox1.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox1.setForeground(Color.GRAY);
        // A DefaultComboBoxModel selects its first item, so a new panel starts on N/C, and the
        // grey set just above matches the colour checkStateChanged gives N/C.
        jComboBox1.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        // Each box routes its action events to the same handler, which uses the event source to
        // find the box that changed.
        jComboBox1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox1);
        jComboBox2.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox2.setForeground(Color.GRAY);
        jComboBox2.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        jComboBox2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox2);
        jComboBox3.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox3.setForeground(Color.GRAY);
        jComboBox3.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        jComboBox3.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox3);
        jComboBox4.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox4.setForeground(Color.GRAY);
        jComboBox4.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        jComboBox4.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox4);
        jComboBox5.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox5.setForeground(Color.GRAY);
        jComboBox5.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        jComboBox5.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox5);
        jComboBox6.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox6.setForeground(Color.GRAY);
        jComboBox6.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        jComboBox6.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox6);
        jComboBox7.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox7.setForeground(Color.GRAY);
        jComboBox7.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        jComboBox7.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox7);
        jComboBox8.setFont(new Font("Helvetica", Font.BOLD, 10));
        jComboBox8.setForeground(Color.GRAY);
        jComboBox8.setModel(new DefaultComboBoxModel(new String[]{"N/C", "ON", "OFF", "MOM", " "}));
        jComboBox8.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkStateChanged(evt);
            }
        });

        add(jComboBox8);
    }

    /**
     * Only the eight boxes are enabled or disabled; the panel's own enabled flag is not changed,
     * because super.setEnabled is not called.
     */
    public void setEnabled(boolean enabled) {
        jComboBox1.setEnabled(enabled);
        jComboBox2.setEnabled(enabled);
        jComboBox3.setEnabled(enabled);
        jComboBox4.setEnabled(enabled);
        jComboBox5.setEnabled(enabled);
        jComboBox6.setEnabled(enabled);
        jComboBox7.setEnabled(enabled);
        jComboBox8.setEnabled(enabled);
    }

    /**
     * Recolours only the box that fired the event: OFF is black, ON is red, MOM is blue and N/C is
     * grey. The blank entry keeps the previous colour. The entry panel, when there is one, is told
     * of a change on every event, including ones set through setStateArray.
     */
    private void checkStateChanged(java.awt.event.ActionEvent evt) {
        Object source = evt.getSource();
        // Matching is by reference against box, so only the box that fired the event is
        // recoloured.
        for (JComboBox comboBox : box) {
            if (comboBox == source) {
                if (OFF.equals(comboBox.getSelectedItem())) {
                    comboBox.setForeground(Color.BLACK);
                } else if (ON.equals(comboBox.getSelectedItem())) {
                    comboBox.setForeground(Color.RED);
                } else if (MOMENTARY.equals(comboBox.getSelectedItem())) {
                    comboBox.setForeground(Color.BLUE);
                } else if (MAINTAIN.equals(comboBox.getSelectedItem())) {
                    comboBox.setForeground(Color.GRAY);
                }
                // Repainting makes the new foreground colour show at once.
                comboBox.repaint();
            }
        }
        if (entryPanel != null) {
            entryPanel.checkChanged();
        }
    }
}
