/*
 * Provides one row of the device manager's UI where the user names a device, picks a serial port,
 * device type, subtype, bus address and PTT option, then toggles a connection. Connecting
 * dispatches on the device type to build a rotor, stack match or switch through DeviceFactory. It
 * registers this panel and the DeviceManager as listeners, and gives the device to the manager
 * only on its first rotor event or first good status. Disconnecting closes whatever device is
 * held, removes it from the manager and re-enables the controls. A failed open or a cable-pull
 * notice starts a RetryThread that polls the port each second and clicks connect again once the
 * port can be opened.
 */
package com.lanlabex.gh_everyware_server;

import Serialio.SerialPortLocal;

import com.lanlabex.event.RotorEvent;
import com.lanlabex.event.RotorEventListener;
import com.lanlabex.rotor.CablePullListener;
import com.lanlabex.rotor.DefaultSerialRotor;
import com.lanlabex.rotor.FixedRotor;
import com.lanlabex.rotor.SerialRotor;
import com.lanlabex.wio.Converter;
import com.lanlabex.wio.IWioStackMatch;
import com.lanlabex.wio.IWioSwitch;
import com.lanlabex.wio.IWioSwitchModel;
import com.lanlabex.wio.StackMatchListener;
import com.lanlabex.wio.WioPhysicalRemote;
import com.lanlabex.wio.WioRotor;
import com.lanlabex.wio.WioSwitchListener;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Handles controls for each device that's added to the device manager (serial port).
 * Ultimately, this class provides each device (rotor, switch, etc) to the DeviceManager.
 * 
 * @see DeviceManager
 */
public class SerialControlPanel extends JPanel implements RotorEventListener, StackMatchListener, WioSwitchListener, CablePullListener
{
    /**
     * Whitelist read by isValidStandardBaudRate before a serial-command device connects; only
     * these exact values pass, so 9600 is accepted and 9601 is refused.
     */
    private static final int[] STANDARD_BAUD_RATES = {110, 300, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};

    private static final String RT4800 = "RT-21";
    public static final String SERIAL_COMMAND = "Serial Command";
    private static final String DCU1 = "DCU-1";
    private static final String VIRTUAL_SWITCH = "Virtual Switch";
    private static final String WIO8 = "GHE Base";
    public static final String ROTOR_FIXED = "Fixed Antenna";
    public static final String ROTOR_CLONE = "Cloned Antenna";
    private static final String SUBTYPE_NA = "N/A";
    public static final String SUBTYPE_ROTOR_RT21 = "RT-21";
    private static final String SUBTYPE_STACKMATCH_LOW = "Stack Match (1-4)";
    private static final String SUBTYPE_STACKMATCH_HIGH = "Stack Match (5-8)";
    private static final String SUBTYPE_FOUR_STACK = "Four Stack (GHE)";
    
    private static final String SUBTYPE_LBS_STACK = "LBS Stack";
    
    private static final String SUBTYPE_OK2ZAW_LOW_SIDE = "OK2ZAW (1-4)";
    private static final String SUBTYPE_OK2ZAW_HIGH_SIDE = "OK2ZAW (5-8)";
   
    
    /**
     * Sentinel compared with == in connectFixed and saveSettings to decide whether a heading still
     * has to be asked for; doDisconnectAction puts the field back to it so the next connect
     * prompts again.
     */
    public static final double HEADING_NOT_SET = -123456.0;
    /**
     * Same role for the clone offset: connectClone prompts only while cloneOffset equals this
     * value.
     */
    public static final double OFFSET_NOT_SET = -654321.0;
    /**
     * Zero marks a baud rate that still has to be asked for; it is not in STANDARD_BAUD_RATES, so
     * it can never be accepted as a real rate.
     */
    public static final int BAUD_NOT_SET = 0;
    private DeviceManager deviceManager;
    private SerialRotor rotor;
    private IWioStackMatch stackMatch;
    private String portName;
    /**
     * These settings mirror the combo boxes: the setters below write both the field and the combo
     * selection, and doConnectAction and saveDeviceManager copy the combos back into them.
     */
    private String deviceType = RT4800;
    private String wioAddress = SUBTYPE_NA;
    private String busAddress = "0";
    private String subType = SUBTYPE_NA;
    /**
     * Heading handed to FixedRotor; while it holds HEADING_NOT_SET, connectFixed prompts for one.
     */
    private double fixedHeading = HEADING_NOT_SET;
    /**
     * Heading kept across a disconnect; it is the prompt's default and is what saveSettings writes
     * while fixedHeading is unset.
     */
    private double oldFixedHeading = 0.0;
    private double cloneOffset = OFFSET_NOT_SET;
    private double oldCloneOffset = 0.0;
    private int serialBaudRate = BAUD_NOT_SET;
    /**
     * Starts at 4800, so a first serial-command connect proposes 4800; after a disconnect it takes
     * whatever serialBaudRate held, which may be BAUD_NOT_SET, and then the prompt proposes 0.
     */
    private int oldSerialBaudRate = 4800;
    /**
     * Port list shown by the port combo; setPortOptions and setPortName replace it when the list
     * must change.
     */
    private ComboBoxModel portModel;
    /**
     * Items for the device type combo; initComponents builds the combo from this array, so any
     * change to it must happen before that call.
     */
    private String deviceTypes[] = {RT4800, VIRTUAL_SWITCH, WIO8, ROTOR_FIXED, ROTOR_CLONE, SERIAL_COMMAND};
    //Hashmap of Virtual Switch models keyed by their name
    private HashMap<String,IWioSwitchModel> customSwitches = new HashMap<String,IWioSwitchModel>();
    /*
     * Keeps track of the rotors state when they were added (was the rotor disconnected by the user)
     */
    private boolean initialState;
    /*
     * Choices for the WIO address combo box; index 0 is "N/A", then addresses 0-255
     */
    private final String[] addressStrings = new String[257];
    /*
     * The switch
     */
    private IWioSwitch wioSwitch;
    /**
     * The retry thread
     */
    private RetryThread retryThread;

    /**
     * Creates new form SerialControlPanel
     * @param rotorManager
     */
    public SerialControlPanel(DeviceManager rotorManager, ComboBoxModel model)
    {
        super();
        // Index 0 holds the placeholder and index i holds the text of i-1, so index 1 is "0" and
        // index 256 is "255": the combo offers addresses 0 to 255.
        addressStrings[0] = SUBTYPE_NA;//Set the 'none' address
        for(int i=1;i<257;i++)
        {
            addressStrings[i] = Integer.toString(i-1);
        }
        this.deviceManager = rotorManager;

        // Must be stored before initComponents, which builds the port combo from this model.
        this.portModel = model;
        
     
        
        //If DCU is enabled add it.
        if(deviceManager.allowDCU1())
        {
            // Swapped in before initComponents reads the array; DCU1 sits second, so item
            // positions differ from the default list.
            deviceTypes = new String[]{RT4800, DCU1, VIRTUAL_SWITCH, WIO8, ROTOR_FIXED, ROTOR_CLONE, SERIAL_COMMAND};
        }

        // Widget creation comes first because loadWioSubtypes and the selections below all touch
        // combos created here.
        initComponents();
        // Fills the subtype combo before the stored subtype is selected below; a custom switch
        // name could not be selected otherwise.
        loadWioSubtypes();
        // At construction portName is still null, so no entry matches and the shared model keeps
        // its current selection.
        initComPortComboBox();
        deviceTypeComboBox.setSelectedItem(this.deviceType);
        wioAddressCombBox.setSelectedItem(this.wioAddress);
        subTypeComboBox.setSelectedItem(this.subType);
        // With the default RT4800 type the last branch runs; the other branches prepare the
        // address and subtype combos for the types that use them.
        if (deviceType.equals(VIRTUAL_SWITCH)||deviceType.equals(WIO8))
        {
            wioAddressCombBox.setEnabled(true);
            subTypeComboBox.setEnabled(true);
            if(deviceType.equals(VIRTUAL_SWITCH))
            {
                // A virtual switch always uses address 0, so the combo is forced to it and locked.
                wioAddressCombBox.setSelectedItem("0");
                wioAddressCombBox.setEnabled(false);
            }
        }
        else if(deviceType.equals(ROTOR_CLONE))
        {
            wioAddressCombBox.setEnabled(true);
            // A cloned antenna is shown with the SUBTYPE_ROTOR_RT21 subtype, locked.
            subTypeComboBox.setSelectedItem(SUBTYPE_ROTOR_RT21);
            subTypeComboBox.setEnabled(false);
        }
        else
        {
            wioAddressCombBox.setEnabled(false);
            subTypeComboBox.setEnabled(false);
            wioAddressCombBox.setSelectedItem(SUBTYPE_NA);
            subTypeComboBox.setSelectedItem(SUBTYPE_NA);
        }
       
    }
    /**
     * Only replaces the field; the port combo keeps its current model until setPortOptions or
     * setPortName installs a new one.
     */
    public void setPortModel(ComboBoxModel model)
    {
        this.portModel = model;
    }

    /**
     * Programmatically connect the rotor by click the connect button
     * Used to reconnect after plug-in
     */
    public void connect()
    {
        // doClick flips the toggle and fires connectButtonActionPerformed, so the button must be
        // unselected beforehand for this to connect rather than disconnect.
        connectButton.doClick();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        // Every widget is created before any listener is attached or the layout is built; the port
        // combo shares portModel and the type combo is built from deviceTypes.
        nameField = new JTextField();
        portComboBox = new JComboBox<>(portModel);
        deviceTypeComboBox = new JComboBox<>(deviceTypes);
        connectButton = new JToggleButton();
        wioAddressCombBox = new JComboBox<>();
        subTypeComboBox = new JComboBox<>();
        PTTCheckbox = new JCheckBox();
        
        nameField.setPreferredSize(new Dimension(90, 20));
        // Pressing Enter in the name field only saves the manager's settings; the typed text
        // becomes the panel name only when a connect helper calls setName.
        nameField.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent evt)
            {
                nameFieldActionPerformed(evt);
            }
        });
        
         portComboBox.setPreferredSize(new Dimension(90, 22));
        portComboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                portComboBoxActionPerformed(evt);
            }
        });
        
        deviceTypeComboBox.setPreferredSize(new Dimension(90, 22));
        deviceTypeComboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                deviceTypeComboBoxActionPerformed(evt);
            }
        });
        
        connectButton.setText("Disconnected");
        connectButton.setMaximumSize(new Dimension(120, 23));
        connectButton.setMinimumSize(new Dimension(120, 23));
        connectButton.setPreferredSize(new Dimension(120, 23));
        connectButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                connectButtonActionPerformed(evt);
            }
        });
        
        // Address choices come from addressStrings, which the constructor fills before this method
        // runs.
        wioAddressCombBox.setModel(new DefaultComboBoxModel<>(addressStrings));
        wioAddressCombBox.addActionListener(new ActionListener()
        {
           @Override
           public void actionPerformed(ActionEvent evt)
           {
               wioAddressCombBoxActionPerformed(evt);
           }
        });
        
        // The subtype combo starts empty; loadWioSubtypes installs its model afterwards.
        subTypeComboBox.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                subTypeComboBoxActionPerformed(evt);
            }
        });

        PTTCheckbox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                PTTCheckboxActionPerformed(evt);
            }
        });

        // Places all seven controls in one baseline-aligned row with a 25-pixel trailing gap; the
        // name, port and subtype fields may stretch while the type and address combos keep fixed
        // widths of 143 and 86.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .add(nameField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(portComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(PTTCheckbox)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(deviceTypeComboBox, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(subTypeComboBox, 0, 134, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.UNRELATED)
                    .add(wioAddressCombBox, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.UNRELATED)
                    .add(connectButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(25, 25, 25))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(portComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(deviceTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(wioAddressCombBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(connectButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(subTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(PTTCheckbox))
        );
    }

    /**
     * Linear search of the shared model for the entry equal to getPortName, which has asterisks
     * stripped; the first match is selected and the search stops, and with no match the selection
     * stays as it was. Entries must be Strings because of the cast.
     */
    public void initComPortComboBox()
    {
        for(int i=0;i<portModel.getSize();i++)
        {
            String str = (String)portModel.getElementAt(i);
            if(str.equals(getPortName()))
            {
                portModel.setSelectedItem(portModel.getElementAt(i));
                return;
            }
        }
    }
    /**
     * Installs a fresh port list while keeping the user's choice: the old selection goes back
     * through setPortName, which appends it if the new vector lacks it, so a selected COM3 stays
     * selected even when the new list omits it.
     */
    public void setPortOptions(Vector<String> portVector)
    {
        DefaultComboBoxModel old = (DefaultComboBoxModel)portComboBox.getModel();
        String prevSelection = (String)old.getSelectedItem();
        portModel = new DefaultComboBoxModel(portVector);
        portComboBox.setModel(portModel);
        setPortName(prevSelection);
    }

    /**
     * Open a connection to the currently selected port
     *
     */
    void doConnectAction() throws Exception
    {
        // An empty name stops here: the toggle is released and no device is built.
        if (nameField.getText().length() < 1)
        {
            JOptionPane.showMessageDialog(this, "You must supply a name for this device.");
            connectButton.setSelected(false);
        }
        else
        {
            // Copies each combo's current choice into the fields that the connect helpers read.
            setPortName((String)portComboBox.getSelectedItem());
            setDeviceType((String)deviceTypeComboBox.getSelectedItem());
            setWioAddress((String) wioAddressCombBox.getSelectedItem());
            setSubType((String) subTypeComboBox.getSelectedItem());
            // Every type except a fixed antenna needs a real port; "NONE" in any letter case is
            // refused.
            if (((String) portComboBox.getSelectedItem()).equalsIgnoreCase("NONE") && !ROTOR_FIXED.equals(deviceType))
            {
                JOptionPane.showMessageDialog(this, "You must supply a port for this device.");
                connectButton.setSelected(false);
                return;
            }
            // One helper is chosen by device type; an unrecognised type runs none of them.
            if (ROTOR_FIXED.equals(getDeviceType()))
            {
                connectFixed();
            }
            else if (RT4800.equals(getDeviceType()))
            {
                connectRotor();
            }
            else if (DCU1.equals(getDeviceType()))
            {
                connectDCURotor();
            }
            else if (VIRTUAL_SWITCH.equals(getDeviceType()))
            {
                connectVirtual("wio8");
            }
            else if (WIO8.equals(getDeviceType()))
            {
                connectWIO("wio8");
            }

            else if (ROTOR_CLONE.equals(getDeviceType()))
            {
                connectClone();
            }
            else if(SERIAL_COMMAND.equals(getDeviceType()))
            {
                connectSerialCommand();
            }
            // Set whenever a helper returns without throwing; loadSettings and RetryThread set the
            // same flag too.
            initialState = true;
            // A helper leaves the label at "Disconnected" only when it built nothing, such as
            // connectWIO with no subtype or a refused heading, so the controls are locked only
            // while an attempt is under way.
            if (!connectButton.getText().equals("Disconnected"))
            {
                disableControls();
            }
        }
    }

    /**
     * Closes whatever device the panel holds and, unless the manager refuses, removes it from the
     * manager and resets the panel; close errors are printed and do not stop the cleanup in the
     * finally block.
     */
    private void doDisconnectAction()
    {
        boolean close = true;
        try
        {
            if (rotor != null)
            {
                if (rotor instanceof ServerSerialRotor || rotor instanceof WioRotor)
                {
                   // Only these two rotor kinds ask the manager first; a false answer means the
                   // rotor stays open.
                   close = deviceManager.rotorClosing(this);
                }
                // On a refusal the toggle is put back to selected and the method returns; close is
                // false, so the finally block changes nothing.
                if(close == false)
                {
                    connectButton.setSelected(true);
                    return;
                }
                try
                {
                    // A failing closeConnection is only printed, so the stack match and switch
                    // steps still run.
                    rotor.closeConnection();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (stackMatch != null)
            {
                stackMatch.close();
            }
            if (wioSwitch != null)
            {
                wioSwitch.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (close)
            {
                connectButton.setText("Disconnected");
                // Live values move to the old* fields and the live ones go back to their
                // sentinels, so the next connect prompts again with these as defaults: a heading
                // of 90.0 becomes oldFixedHeading and the next heading prompt proposes 90.0.
                oldFixedHeading = getFixedHeading();
                setFixedHeading(HEADING_NOT_SET);
                oldCloneOffset = getCloneOffset();
                setCloneOffset(OFFSET_NOT_SET);
                oldSerialBaudRate = getSerialBaudRate();
                setSerialBaudRate(BAUD_NOT_SET);
                enableControls();
                // The manager drops each device before the references are nulled, after which
                // getRotor and getStackMatch return null.
                if (rotor != null)
                {
                    deviceManager.removeRotor(rotor);
                }
                if (stackMatch != null)
                {
                    deviceManager.removeStackMatch(stackMatch);
                }
                if (wioSwitch != null)
                {
                    deviceManager.removeWioSwitch(wioSwitch);
                }
                rotor = null;
                stackMatch = null;
                wioSwitch = null;
                initialState = false;
            }
        }
    }

    /**
     * Does nothing while the manager reports it is loading; otherwise the combo choices are copied
     * into the fields before the manager saves.
     */
    private void saveDeviceManager()
    {
        if (!deviceManager.isLoading())
        {
            setPortName((String) portComboBox.getSelectedItem());
            setDeviceType((String) deviceTypeComboBox.getSelectedItem());
            setWioAddress((String) wioAddressCombBox.getSelectedItem());
            setSubType((String) subTypeComboBox.getSelectedItem());
            try
            {
                deviceManager.saveSettings();
            }
            catch (IOException e)
            {
                System.out.println("Failed to save rotor settings...");
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs whenever the toggle changes, whether by a user click, by doClick in connect, or by
     * RetryThread's reconnect. Settings are saved first, a running RetryThread is told to stop,
     * then the toggle's new state picks connect or disconnect.
     */
    private void connectButtonActionPerformed(ActionEvent evt)
    {
        try
        {
            deviceManager.saveSettings();
        }
        catch (IOException e)
        {
            System.out.println("Failed to save rotor settings...");
            e.printStackTrace();
        }
        // kill only sets a flag; the retry loop ends at its next check.
        if (retryThread!= null)
        {
            retryThread.kill();
        }
        if (connectButton.isSelected())
        {
            try
            {
                doConnectAction();
            }
            catch (Exception e)
            {
                // Any exception while opening, such as a port that cannot be opened, is handled
                // like a pulled cable: cablePulled shows "Error" and starts a RetryThread.
                e.printStackTrace();
                System.out.println("Exception when opening port..waiting....");
                cablePulled();
                
            }
        }
        else if (!connectButton.isSelected())
        {
            doDisconnectAction();
        }
        // A second save records the state after the action, but only once the manager reports it
        // is initialized.
        if(deviceManager.isInitialized())
        {
            try
            {
                deviceManager.saveSettings();
            }
            catch (FileNotFoundException ex)
            {
                Logger.getLogger(SerialControlPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (IOException ex)
            {
                Logger.getLogger(SerialControlPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Builds a FixedRotor at a user-given heading; no port is needed. The prompt appears only
     * while the heading is unset and proposes the previous heading, or 0.0 the first time.
     */
    private void connectFixed() throws IOException
    {
        try
        {
            if (getFixedHeading() == HEADING_NOT_SET)
            {
                String str;
                if (oldFixedHeading == HEADING_NOT_SET)
                {
                    str = JOptionPane.showInputDialog("Enter heading for this fixed antenna:", 0.0);
                }
                else
                {
                    str = JOptionPane.showInputDialog("Enter heading for this fixed antenna:", oldFixedHeading);
                }
                // Cancelling the dialog returns null, which is sent down the same error path as
                // unparsable text.
                if(str == null)
                {
                    throw new NumberFormatException();
                }
                setFixedHeading(Double.parseDouble(str));
            }
            rotor = new FixedRotor(getFixedHeading());
            setName(nameField.getText());
            // The rotor gets the URL-decoded name.
            rotor.setName((URLDecoder.decode(getName(), "UTF-8")));
            // This panel listens for the first rotor event to mark the row connected; the manager
            // is registered as well.
            rotor.addRotorEventListener(this);
            rotor.addRotorEventListener(deviceManager);
            connectButton.setText("Connecting...");
            disableControls();
        }
        catch (NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(this, "You must enter a valid heading.", "Invalid Heading", JOptionPane.ERROR_MESSAGE);
            connectButton.setSelected(false);
        }
    }

    /**
     * Creates a switch from a custom model matched by subtype name; when the subtype is not a
     * loaded model nothing is created, the label stays "Disconnected" and doConnectAction leaves
     * the controls enabled.
     */
    private void connectVirtual(String wioHardwareType) throws Exception
    {
        // setName keeps the URL-encoded text as the component name and puts the decoded text back
        // into the field, so typed "Tower A" becomes the name "Tower+A" while the field still
        // shows "Tower A".
        setName(URLEncoder.encode(nameField.getText(), "UTF-8"));
        if (this.customSwitches.containsKey(getSubType()))
        {
            connectButton.setText("Connecting...");
            IWioSwitchModel model = customSwitches.get(getSubType());
            // The address is parsed as an int; for a virtual switch the combo is held at "0".
            wioSwitch = DeviceFactory.getWioSwitch(nameField.getText(), getPortName(), Integer.parseInt(getWioAddress()), model, wioHardwareType, this.getPTT());
            // Registers for cable-pull notices from the underlying base so that a lost port starts
            // the retry path.
            wioSwitch.getWioBase().addCablePullListener(this);
            wioSwitch.addWioSwitchListener(this);
            wioSwitch.addWioSwitchListener(deviceManager);
        }
    }

    /**
     * Builds a cloned rotor through DeviceFactory with an offset in degrees that must lie in
     * -180.0 to 180.0 inclusive: 200 is refused and -180 is accepted. As with the heading, the
     * prompt appears only while the offset is unset.
     */
    private void connectClone() throws Exception
    {
        try
        {
            if (getCloneOffset() == OFFSET_NOT_SET)
            {
                String str;
                if (oldCloneOffset == OFFSET_NOT_SET)
                {
                    str = JOptionPane.showInputDialog("Enter offset for this Cloned antenna (+/- 180.0):", 0.0);
                }
                else
                {
                    str = JOptionPane.showInputDialog("Enter offset for this Cloned antenna (+/- 180):", oldCloneOffset);
                }
                if(str == null)
                {
                    throw new NumberFormatException();
                }
                double d = Double.parseDouble(str);
                if (d < -180.0 || d > 180.0)
                {
                    throw new NumberFormatException();
                }
                setCloneOffset(d);
            }
            setName(nameField.getText());
            
            // busAddress is passed as it stands, and in this class it always holds "0".
            rotor = DeviceFactory.getClonedRotor(nameField.getText(), getPortName(), getWioAddress(), getBusAddress(),this.getPTT(), getCloneOffset());
            rotor.addRotorEventListener(this);
            rotor.addRotorEventListener(deviceManager);
            connectButton.setText("Connecting...");
            // The position query goes out right away; rotorEventOccurred switches the label to
            // "Connected" on the first rotor event.
            rotor.queryPosition();
            disableControls();
        }
        catch (NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(this, "You must enter a valid OFFSET.", "Invalid OFFSET", JOptionPane.ERROR_MESSAGE);
            connectButton.setSelected(false);
        }

    }

    /**
     * Opens a serial rotor on the chosen port. The later cast needs DeviceFactory.getSerialRotor
     * to return a DefaultSerialRotor to register the cable-pull listener; any other class throws
     * ClassCastException, which connectButtonActionPerformed handles as a failed open.
     */
    private void connectRotor() throws Exception
    {
        setName(nameField.getText());
        rotor = DeviceFactory.getSerialRotor(nameField.getText(), getPortName());
        rotor.addRotorEventListener(this);
        ((DefaultSerialRotor) rotor).addCablePullListener(this);
        rotor.addRotorEventListener(deviceManager);
        connectButton.setText("Connecting...");
        rotor.queryPosition();
        disableControls();
    }

    /**
     * Same steps as connectRotor for the DCU1 type, but no cable-pull listener is registered on
     * this rotor.
     */
    private void connectDCURotor() throws Exception
    {
        setName(nameField.getText());

        rotor = DeviceFactory.getDCURotor(nameField.getText(), getPortName());
        rotor.addRotorEventListener(this);
        rotor.addRotorEventListener(deviceManager);
        connectButton.setText("Connecting...");
        rotor.queryPosition();
        disableControls();
    }
    
    /**
     * Linear scan of STANDARD_BAUD_RATES; true only on an exact match.
     */
    public static boolean isValidStandardBaudRate(int baudRate)
    {
        for (int standardRate : STANDARD_BAUD_RATES)
        {
            if (standardRate == baudRate)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a serial-command device at a user-chosen baud rate; the prompt appears only while the
     * rate is unset.
     */
    private void connectSerialCommand() throws Exception
    {
        try
        {
            if (getSerialBaudRate() == BAUD_NOT_SET)
            {
                String str;
                if (oldSerialBaudRate == BAUD_NOT_SET)
                {
                    // The proposed default is 0 only when the remembered rate is itself unset.
                    str = JOptionPane.showInputDialog("Enter Baud Rate for this Device:", 0);
                }
                else
                {
                    str = JOptionPane.showInputDialog("Enter Baud Rate for this Device:", oldSerialBaudRate);
                }
                // A cancelled dialog gives null, and Integer.parseInt(null) throws
                // NumberFormatException, so cancel, text such as "fast" and a nonstandard rate
                // like 9601 all end in the same error dialog.
                int rate=Integer.parseInt(str);
                if (!isValidStandardBaudRate(rate))
                {
                    throw new NumberFormatException();
                }
                setSerialBaudRate(rate);
            }
            setName(nameField.getText());
            
            rotor = DeviceFactory.getSerialCommand(nameField.getText(), getPortName(), getSerialBaudRate());
            rotor.addRotorEventListener(this);
            rotor.addRotorEventListener(deviceManager);
            connectButton.setText("Connecting...");
            disableControls();
        }
        catch (NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(this, "You must enter a valid Baud Rate.", "Invalid Baud Rate", JOptionPane.ERROR_MESSAGE);
            connectButton.setSelected(false);
        }

    }

    /**
     * Connects one device behind a base unit, chosen by subtype: stack-match variants, a rotor, or
     * a custom switch model. Each path parses the address combo as an int, so a "N/A" address
     * makes parseInt throw and the exception leaves this method.
     */
    private void connectWIO(String wioHardwareType) throws IOException, Exception
    {
        // "Validating" shows only until the subtype check; the early return restores
        // "Disconnected" so doConnectAction keeps the controls enabled.
        connectButton.setText("Validating");
        if (SUBTYPE_NA.equals(getSubType()))
        {
            JOptionPane.showMessageDialog(this, "You must select a WIO subtype.", "Error opening Port", JOptionPane.ERROR_MESSAGE);
            connectButton.setSelected(false);
            connectButton.setText("Disconnected");
            return;
        }
        else if (SUBTYPE_STACKMATCH_HIGH.equals(getSubType()) || SUBTYPE_STACKMATCH_LOW.equals(getSubType()))
        {
            // The name is normalised by trimming each comma-separated part: " 1 , 2 ,3" becomes
            // "1,2,3"; String.split also drops trailing empty parts, so "A,B," becomes "A,B".
            String str = nameField.getText();
            String[] strs = str.split(",");
            String fixedName = "";
            for (int i = 0; i < strs.length; i++)
            {
                strs[i] = strs[i].trim();
                fixedName += strs[i];
                if (i < strs.length - 1)
                {
                    fixedName += ",";
                }
            }
            // The encoded normalised name becomes the panel name, and through setName the field
            // then shows the normalised text.
            setName(URLEncoder.encode(fixedName, "UTF-8"));
            // stackType is 0 for the low subtype and 4 for the high one, passed unchanged to
            // DeviceFactory.
            int stackType = 0;
            if (SUBTYPE_STACKMATCH_HIGH.equals(getSubType()))
            {
                stackType = 4;
            }
            stackMatch = DeviceFactory.createWioStackMatch(fixedName, getPortName(), Integer.parseInt(getWioAddress()), wioHardwareType, stackType, this.getPTT());
            stackMatch.getWioBase().addCablePullListener(this);
            stackMatch.addStackMatchListener(this);
            stackMatch.addStackMatchListener(deviceManager);
        }
        else if(SUBTYPE_OK2ZAW_HIGH_SIDE.equals(getSubType()) || SUBTYPE_OK2ZAW_LOW_SIDE.equals(getSubType()))
        {
            String str = nameField.getText();
            String[] strs = str.split(",");
            String fixedName = "";
            for (int i = 0; i < strs.length; i++)
            {
                strs[i] = strs[i].trim();
                fixedName += strs[i];
                if (i < strs.length - 1)
                {
                    fixedName += ",";
                }
            }
            setName(URLEncoder.encode(fixedName, "UTF-8"));
            // This pair passes 32 for the low side and 64 for the high side.
            int stackType = 32;
            
            if (SUBTYPE_OK2ZAW_HIGH_SIDE.equals(getSubType()))
            {
                stackType = 64;
            }
            stackMatch = DeviceFactory.createWioStackMatch(fixedName, getPortName(), Integer.parseInt(getWioAddress()), wioHardwareType, stackType, this.getPTT());
            stackMatch.getWioBase().addCablePullListener(this);
            stackMatch.addStackMatchListener(this);
            stackMatch.addStackMatchListener(deviceManager);
        }
        else if (SUBTYPE_FOUR_STACK.equals(getSubType()))
        {
            String str = nameField.getText();
            String[] strs = str.split(",");
            String fixedName = "";
            for (int i = 0; i < strs.length; i++)
            {
                strs[i] = strs[i].trim();
                fixedName += strs[i];
                if (i < strs.length - 1)
                {
                    fixedName += ",";
                }
            }
            setName(URLEncoder.encode(fixedName, "UTF-8"));
            // This subtype passes 8; the steps otherwise match the stack-match branches.
            int stackType = 8;
            stackMatch = DeviceFactory.createWioStackMatch(fixedName, getPortName(), Integer.parseInt(getWioAddress()), wioHardwareType, stackType, this.getPTT());
            stackMatch.getWioBase().addCablePullListener(this);
            stackMatch.addStackMatchListener(this);
            stackMatch.addStackMatchListener(deviceManager);
        }
        else if (SUBTYPE_LBS_STACK.equals(getSubType()))
        {
            String str = nameField.getText();
            String[] strs = str.split(",");
            String fixedName = "";
            for (int i = 0; i < strs.length; i++)
            {
                strs[i] = strs[i].trim();
                fixedName += strs[i];
                if (i < strs.length - 1)
                {
                    fixedName += ",";
                }
            }
            setName(URLEncoder.encode(fixedName, "UTF-8"));
            // This subtype passes 16.
            int stackType = 16;
            stackMatch = DeviceFactory.createWioStackMatch(fixedName, getPortName(), Integer.parseInt(getWioAddress()), wioHardwareType, stackType, this.getPTT());
            stackMatch.getWioBase().addCablePullListener(this);
            stackMatch.addStackMatchListener(this);
            stackMatch.addStackMatchListener(deviceManager);
        }
        else if (RT4800.equals(getSubType()))
        {
            // The rotor subtype yields a base-attached rotor; the cast needs the factory to return
            // a WioRotor so its base can report cable pulls.
            setName(URLEncoder.encode(nameField.getText(), "UTF-8"));
            SerialRotor r = DeviceFactory.createWIORotor(nameField.getText(), getPortName(), Integer.parseInt(getWioAddress()), getSubType(), wioHardwareType, getPTT());
            ((WioRotor) r).getWioBase().addCablePullListener(this);
            rotor = r;
            rotor.addRotorEventListener(this);
            rotor.addRotorEventListener(deviceManager);
            rotor.queryPosition();
            disableControls();
        }
        else
        {
            // Any other subtype is looked up among the loaded custom models; an unknown name
            // creates no switch.
            setName(URLEncoder.encode(nameField.getText(), "UTF-8"));
            if (this.customSwitches.containsKey(getSubType()))
            {
                IWioSwitchModel model = customSwitches.get(getSubType());
                wioSwitch = DeviceFactory.getWioSwitch(nameField.getText(), getPortName(), Integer.parseInt(getWioAddress()), model, wioHardwareType, this.getPTT());
                wioSwitch.getWioBase().addCablePullListener(this);
                wioSwitch.addWioSwitchListener(this);
                wioSwitch.addWioSwitchListener(deviceManager);
            }
        }
        // Reached by every path except the missing-subtype return.
        connectButton.setText("Connecting...");
        disableControls();
    }

  /**
   * Keeps the address and subtype combos usable only for types that read them, resets them to the
   * placeholder for the rest, then saves.
   */
  private void deviceTypeComboBoxActionPerformed(ActionEvent evt)
    {
        // The PTT box is only enabled for a GHE Base and a Virtual Switch.
        if (!deviceTypeComboBox.getSelectedItem().equals(WIO8)&&!deviceTypeComboBox.getSelectedItem().equals(VIRTUAL_SWITCH))
        {
            this.PTTCheckbox.setEnabled(false);
        }
        else
        {
            this.PTTCheckbox.setEnabled(true);
        }
        if (deviceTypeComboBox.getSelectedItem().equals(WIO8))
        {
            wioAddressCombBox.setEnabled(true);
            subTypeComboBox.setEnabled(true);
        }
        else if(deviceTypeComboBox.getSelectedItem().equals(VIRTUAL_SWITCH))
        {
            wioAddressCombBox.setSelectedItem("0");
            wioAddressCombBox.setEnabled(false);
            subTypeComboBox.setEnabled(true);
        }
        else if(deviceTypeComboBox.getSelectedItem().equals(ROTOR_CLONE))
        {
            wioAddressCombBox.setEnabled(true);
            subTypeComboBox.setEnabled(true);
        }
        else
        {
            wioAddressCombBox.setEnabled(false);
            subTypeComboBox.setEnabled(false);
            // Resetting to the placeholder means saveDeviceManager below stores "N/A" for types
            // without an address or subtype.
            wioAddressCombBox.setSelectedItem(SUBTYPE_NA);
            subTypeComboBox.setSelectedItem(SUBTYPE_NA);
        }
        this.saveDeviceManager();
    }
    
    private void subTypeComboBoxActionPerformed(ActionEvent evt)
    {
        saveDeviceManager();
    }

    private void portComboBoxActionPerformed(ActionEvent evt)
    {
        // Stores the raw selection, which may carry asterisks; getPortName strips them when
        // reading.
        portName = (String) portComboBox.getSelectedItem();
        try
        {
            deviceManager.saveSettings();
        }
        catch (IOException e)
        {
            System.out.println("Couldn't save settings!");
            e.printStackTrace();
        }
    }
    private void PTTCheckboxActionPerformed(ActionEvent evt)
    {
        // Passes this row's port and PTT state to the manager before saving.
        deviceManager.updatePTTCheckboxes(this.getPortName(), this.getPTT());
        try
        {
            deviceManager.saveSettings();
        }
        catch(IOException e)
        {
            System.out.println("Couldn't save settings!");
            e.printStackTrace();
        }
    }
     private void wioAddressCombBoxActionPerformed(ActionEvent evt)
    {
        // Stored as the combo text: either the placeholder or a decimal number from 0 to 255.
        wioAddress = (String) wioAddressCombBox.getSelectedItem();
        try
        {
            deviceManager.saveSettings();
        }
        catch(IOException e)
        {
            System.out.println("Couldn't save settings!");
            e.printStackTrace();
        }
    }
     private void nameFieldActionPerformed(ActionEvent evt)
    {
        System.out.println("Get fuckeeee");
        try
        {
            deviceManager.saveSettings();
        }
        catch(IOException e)
        {
            System.out.println("Couldn't save settings!");
            e.printStackTrace();
        }
    }    

    /**
     * Sets 4800 baud for the RT4800 type and 9600 for every other type; rotor must already be
     * non-null.
     */
    private void configurePort()
    {
        String device = (String) deviceTypeComboBox.getSelectedItem();
        if (RT4800.equals(device))
        {
            rotor.setBaudRate(4800);
        }
        else
        {
            rotor.setBaudRate(9600);
        }
    }

    /**
     * Disable control fields while connected
     */
    private void disableControls()
    {
        // All inputs are locked together, PTT included, so the settings cannot change under an
        // open device.
        nameField.setEnabled(false);
        portComboBox.setEnabled(false);
        deviceTypeComboBox.setEnabled(false);
        wioAddressCombBox.setEnabled(false);
        subTypeComboBox.setEnabled(false);
        PTTCheckbox.setEnabled(false);
    }

    /**
     * Enable control fields when disconnected
     */
    private void enableControls()
    {
        nameField.setEnabled(true);
        portComboBox.setEnabled(true);
        deviceTypeComboBox.setEnabled(true);
        // PTT is re-enabled only for the two types that use it.
        PTTCheckbox.setEnabled(deviceTypeComboBox.getSelectedItem().equals(WIO8)||deviceTypeComboBox.getSelectedItem().equals(VIRTUAL_SWITCH));
        // For other types the address and subtype combos stay disabled as disableControls left
        // them; a cloned antenna gets back only its address combo.
        if(deviceTypeComboBox.getSelectedItem().equals(WIO8))
        {
            wioAddressCombBox.setEnabled(true);
            subTypeComboBox.setEnabled(true);
        }
        else if (deviceTypeComboBox.getSelectedItem().equals(VIRTUAL_SWITCH))
        {
            wioAddressCombBox.setSelectedItem("0");
            wioAddressCombBox.setEnabled(false);
            subTypeComboBox.setEnabled(true);
        }
        else if(deviceTypeComboBox.getSelectedItem().equals(ROTOR_CLONE))
        {
            wioAddressCombBox.setEnabled(true);
        }
    }

    /**
     * Resets only the button and the controls; any device the panel holds is not closed or removed
     * here.
     */
    public void setDisconnected()
    {
        connectButton.setSelected(false);
        connectButton.setText("Disconnected");
        enableControls();
    }

    public SerialRotor getRotor()
    {
        return rotor;
    }

    public IWioStackMatch getStackMatch()
    {
        return stackMatch;
    }

    public String getNameField()
    {
        return nameField.getText();
    }

    /**
     * Merges this panel's settings into rotor_<encoded name>.ini in the user directory: existing
     * keys are loaded first so unrelated keys survive, then the keys below overwrite theirs.
     * createNewFile makes an empty file on the first save so the load does not fail.
     */
    public void saveSettings() throws IOException
    {
        Properties prop = new Properties();
        // Only makes sure a "rotors" directory exists under the working directory; the file itself
        // is written to the user directory.
        File rotordir = new File("rotors");
        if (!rotordir.exists())
        {
            rotordir.mkdir();
        }
        String dir = IPServer.getUserDirectory();
        // getName is URL-encoded again here, so a panel name "Tower+A" gives the file name part
        // "Tower%2BA".
        File file = new File(dir + File.separator + "rotor_" + URLEncoder.encode(getName(), "UTF-8") + ".ini");
        file.createNewFile();
        try (FileInputStream in = new FileInputStream(file))
        {
            prop.load(in);
        }
        prop.setProperty("deviceType", "" + this.getDeviceType());
        prop.setProperty("portName", "" + this.getPortName());
        prop.setProperty("wioAddress", "" + this.getWioAddress());
        prop.setProperty("subType", "" + this.getSubType());
        prop.setProperty("busAddress", "" + this.getBusAddress());
        // initialState records whether the held device's port is open now, checking the rotor,
        // then the stack match, then the switch; with no device it is false.
        boolean init = false;
        if(rotor != null)
        {
            init = getRotor().isPortOpen();
        }
        else if(stackMatch != null)
        {
            init = getStackMatch().isPortOpen();
        }
        else if (wioSwitch != null)
        {
            init = wioSwitch.isPortOpen();
        }
        prop.setProperty("initialState", "" + init);
        // While a value is unset the remembered old value is written instead, so a disconnected
        // panel still saves its last heading, offset and baud rate.
        if (getFixedHeading() == HEADING_NOT_SET)
        {
            prop.setProperty("fixedHeading", Double.toString(oldFixedHeading));
        }
        else
        {
            prop.setProperty("fixedHeading", Double.toString(getFixedHeading()));
        }
        if (getCloneOffset() == OFFSET_NOT_SET)
        {
            prop.setProperty("cloneOffset", Double.toString(oldCloneOffset));
        }
        else
        {
            prop.setProperty("cloneOffset", Double.toString(getCloneOffset()));
        }
        if (getSerialBaudRate()== BAUD_NOT_SET)
        {
            prop.setProperty("serialBaudRate", Integer.toString(oldSerialBaudRate));
        }
        else
        {
            prop.setProperty("serialBaudRate", Integer.toString(getSerialBaudRate()));
        }
        try (FileOutputStream out = new FileOutputStream(file))
        {
            prop.store(out, "");
        }
    }

    /**
     * Reads the keys back from rotor_<decoded name>.ini under the "rotors" directory in the
     * working directory; missing keys fall back to the RT4800 type, "N/A" address and subtype, the
     * "NONE" port and a false initial state. Each setter also selects the value in its combo.
     */
    private void loadSettings() throws IOException
    {
        Properties prop = new Properties();
        File rotordir = new File("rotors");
        if (!rotordir.exists())
        {
            rotordir.mkdir();
        }
        String dir = rotordir.getAbsolutePath();
        File file = new File(dir + File.separator + "rotor_" + URLDecoder.decode(getName(), "UTF-8") + ".ini");
        if (!file.exists())
        {
            file.createNewFile();
        }
        prop.load(new FileInputStream(file));
        this.setDeviceType(prop.getProperty("deviceType", RT4800));
        this.setWioAddress(prop.getProperty("wioAddress", SUBTYPE_NA));
        setSubType(prop.getProperty("subType", SUBTYPE_NA));
        System.out.println("WSD: " + prop.getProperty("portName", "NONE"));
        // setPortName appends the stored port if the combo list lacks it, so a port absent at load
        // time still shows as selected.
        setPortName(prop.getProperty("portName", "NONE"));
        this.setInitialState(Boolean.parseBoolean(prop.getProperty("initialState", "false")));
        // Only a device recorded as open gets its heading and offset restored, which lets its next
        // connect skip the prompts; otherwise only the old offset is restored as the prompt
        // default, with the unset sentinel turned into 0.0.
        if (isInitialState())
        {
            this.setFixedHeading(Double.parseDouble(prop.getProperty("fixedHeading", "0.0")));
            this.setCloneOffset(Double.parseDouble(prop.getProperty("cloneOffset", "0.0")));
        }
        else
        {
            oldCloneOffset = Double.parseDouble(prop.getProperty("cloneOffset", "0.0"));
            if (oldCloneOffset == OFFSET_NOT_SET)
            {
                oldCloneOffset = 0.0;
            }
        }
    }

    /**
     * Builds the subtype list from the fixed built-in entries, then adds the name of each model
     * that Converter reads from the wioProfiles directory and stores it in customSwitches for
     * connecting. Files for which Converter returns null are skipped.
     */
    public void loadWioSubtypes()
    {
        Vector v = new Vector();
        v.add(SUBTYPE_NA);
        v.add(SUBTYPE_ROTOR_RT21);
        v.add(SUBTYPE_STACKMATCH_LOW);
        v.add(SUBTYPE_STACKMATCH_HIGH);
        v.add(SUBTYPE_FOUR_STACK);
        v.add(SUBTYPE_LBS_STACK);
        v.add(SUBTYPE_OK2ZAW_LOW_SIDE);
        v.add(SUBTYPE_OK2ZAW_HIGH_SIDE);
        try
        {
            //Load GHE switches from the "wioProfiles" directory
            File wioDir = new File(IPServer.getUserDirectory() + "wioProfiles");
            // Created if missing so listFiles has a directory to list; the path is the user
            // directory string with "wioProfiles" appended directly.
            if (!wioDir.exists())
            {
                wioDir.mkdir();
            }
            File[] wioFiles = wioDir.listFiles();
            // listFiles returns null when the path is not a readable directory; the exception that
            // follows is caught below and only the built-in entries are installed.
            for (int i = 0; i < wioFiles.length; i++)
            {
                IWioSwitchModel model = Converter.getWIOSwitchModel(wioFiles[i]);
                if (model != null)
                {
                    v.add(model.getName());
                    // A second file with the same model name replaces the earlier map entry, while
                    // the list gets the name twice.
                    customSwitches.put(model.getName(), model);
                }
            }
            //Make sure the composites directory exists
            File ttDir = new File("./CompositeDevices");
            if(!ttDir.exists())
            {
                ttDir.mkdir();
            }
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            // The finally block installs the list even after an error and tries to reselect the
            // subtype that was selected before the model swap.
            Object obj = subTypeComboBox.getSelectedItem();
            subTypeComboBox.setModel(new DefaultComboBoxModel(v));
            subTypeComboBox.setSelectedItem(obj);
        }
    }

    /**
     * The first rotor event marks the row connected, gives the rotor to the manager and
     * unregisters this panel, so later events do not add the rotor again. Unlike the two handlers
     * below, it sets the label on the calling thread.
     */
    @Override
    public synchronized void rotorEventOccurred(RotorEvent evt)
    {
        connectButton.setText("Connected");
        rotor.removeRotorEventListener(this);
        deviceManager.addRotor(rotor);
    }

    @Override
    public synchronized void stackMatchUpdate(IWioStackMatch sm, boolean[] ants, int status, int remoteRSSI)
    {
        // Only a good status counts; any other status leaves the label at "Connecting..." and this
        // listener registered, so a later good update can still complete the connection.
        if (status == WioPhysicalRemote.STATUS_GOOD)
        {
            // The label change is posted to the Swing event thread, while the manager registration
            // runs on the caller's thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    connectButton.setText("Connected");
                }
            });
            deviceManager.addStackMatch(stackMatch);
            stackMatch.removeStackMatchListener(this);
        }
    }

    /**
     * Same pattern for switches: the first good status shows "Connected", gives the switch to the
     * manager and unregisters this panel.
     */
    @Override
    public void wioSwitchUpdate(IWioSwitch sw, String state, int status, int remoteRSSI)
    {
        if (status == WioPhysicalRemote.STATUS_GOOD)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    connectButton.setText("Connected");
                }
            });
            deviceManager.addWioSwitch(wioSwitch);
            wioSwitch.removeWioSwitchListener(this);
        }
    }
    
    /**
     * Returns the combo selection as text without stripping asterisks, or null when nothing is
     * selected.
     */
    public String getCurrentComPort()
    {
        String rVal = null;
        if(portComboBox.getSelectedItem() != null)
        {
            rVal = portComboBox.getSelectedItem().toString();
        }
        return rVal;
    }

    /**
     * Strips every "*" from the stored name, so "COM3*" gives "COM3"; the argument is a regular
     * expression, hence the escaped asterisk.
     */
    public String getPortName()
    {
        if(portName != null)
        {
            return portName.replaceAll("\\*", "");
        }
        return null;
    }

    public void setPortName(String portName)
    {
        this.portName = portName;
        // A null name selects nothing, and because Objects.equals(null, null) is true the list is
        // left unchanged.
        portComboBox.setSelectedItem(portName);
        /*
         * If the requested port isn't among the combo box entries,
         * rebuild the model so that it includes that port
         */
        if (!Objects.equals(portComboBox.getSelectedItem(), portName))
        {
              // Copies the current entries as text and appends the port: [COM1, COM2] plus COM5
              // gives [COM1, COM2, COM5] with COM5 selected.
              Vector<String> ports = new Vector();
              for (int i = 0; i < portModel.getSize(); i++)
              {
                  ports.add(portModel.getElementAt(i).toString());
              }
              ports.add(portName);
              portModel = new DefaultComboBoxModel(ports);
              portComboBox.setModel(portModel);
              portComboBox.setSelectedItem(portName);
        }
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
        deviceTypeComboBox.setSelectedItem(deviceType);
    }
    /**
     * PTT state lives only in the checkbox; no field backs it.
     */
    public Boolean getPTT()
    {
        return PTTCheckbox.isSelected();
    }
    public void setPTT(Boolean value)
    {
        this.PTTCheckbox.setSelected(value);
    }

    public String getWioAddress()
    {
        return wioAddress;
    }
    /**
     * busAddress is only initialised, never changed in this class; it reaches getClonedRotor and
     * the settings file as "0".
     */
    public String getBusAddress()
    {
        return busAddress;
    }
    public void setWioAddress(String wioAddress)
    {
        this.wioAddress = wioAddress;
        wioAddressCombBox.setSelectedItem(wioAddress);
    }
    public String getSubType()
    {
        return subType;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
        subTypeComboBox.setSelectedItem(subType);
    }

    public double getFixedHeading()
    {
        return fixedHeading;
    }

    public void setFixedHeading(double fixedHeading)
    {
        this.fixedHeading = fixedHeading;
    }

    public double getCloneOffset()
    {
        return cloneOffset;
    }

    public void setCloneOffset(double cloneOffset)
    {
        this.cloneOffset = cloneOffset;
    }
    public int getSerialBaudRate()
    {
        return serialBaudRate;
    }

    public void setSerialBaudRate(int baud)
    {
        this.serialBaudRate = baud;
    }

    public boolean isInitialState()
    {
        return initialState;
    }

    public void setInitialState(boolean initialState)
    {
        this.initialState = initialState;
    }

    /**
     * Keeps the given text as the component name and shows its URL-decoded form in the field, so
     * "Tower+A" shows as "Tower A". Callers pass either raw field text or URLEncoder output, so
     * whether the panel name is encoded depends on the device type.
     */
    @Override
    public void setName(String name)
    {
        try
        {
            super.setName(name);
            this.nameField.setText((URLDecoder.decode(name, "UTF-8")));
        }
        catch (UnsupportedEncodingException ex)
        {
            Logger.getLogger(SerialControlPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Shows "Error", waits one second on the calling thread, then starts a new RetryThread and
     * replaces the reference in retryThread.
     */
    @Override
    public void cablePulled()
    {
        try
        {
            connectButton.setText("Error");
            Thread.sleep(1000);
            retryThread = new RetryThread();
            retryThread.start();
        }
        catch (InterruptedException ex)
        {
            Logger.getLogger(SerialControlPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
        /**
         * Background loop that first tears the connection down, then checks once a second whether
         * the selected port is back and can be opened; on success it schedules one fresh connect
         * and ends. kill() stops it from another thread.
         */
        class RetryThread extends Thread
        {
            /**
             * volatile so that a kill set on the Swing thread is seen by the loop.
             */
            volatile boolean kill = false;

            /**
             * Determines if a port is availabe with the OS
             * @param retryPort
             * @return PortState
             */
            private Boolean isPortAvailable(String retryPort)
            {
                // An empty list is the fallback when the OS query fails, which makes the method
                // return false.
                String[] ports = new String[0];
                try
                {
                    ports = SerialPortLocal.getPortList();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(DeviceManager.class.getName()).log(Level.SEVERE, null, ex);
                }
                for (int i = 0; i < ports.length; i++)
                {
                    if(ports[i].equals(retryPort))
                    {
                        try
                        {
                            // A listed port that javax.comm does not know is registered as a
                            // serial port so that getPortIdentifier in run can find it; either way
                            // the method reports the port as available.
                            CommPortIdentifier.getPortIdentifier(retryPort);
                        }
                        catch (NoSuchPortException e)
                        {
                             System.out.println("Add port " + retryPort + " to available ports" + e);
                            //Add port names so we'll know about them
                            CommPortIdentifier.addPortName(retryPort, CommPortIdentifier.PORT_SERIAL, null);
                        }
                        return true;
                    }
                }
                return false;
            }

            public void kill()
            {
                kill = true;
            }

            @Override
            public void run()
            {
                // Runs the full disconnect off the Swing thread, clearing the device and resetting
                // the panel before polling; initialState is then set again.
                doDisconnectAction();
                initialState = true;
                connectButton.setText("Retrying");
                // Each pass sleeps one second first, so the earliest check comes one second after
                // start.
                while (!kill)
                {
                    try
                    {
                        Thread.sleep(1000);
                        // Reads the combo selection as it stands, asterisks included.
                        String p = (String) portComboBox.getSelectedItem();
                        boolean success = false;
                        // A port counts as recovered only if it is listed, not owned by another
                        // program and opens within 2000 ms; it is closed at once and given 2 s
                        // before use.
                        if (isPortAvailable(p))
                        {
                            try
                            {
                                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(p);
                                // An owned port leaves success false, and the loop tries again on
                                // the next pass.
                                if (!portId.isCurrentlyOwned())
                                {
                                    System.out.println("port " + p + " is not owned.  Opening...");
                                    SerialPort serialPort = (SerialPort) portId.open(p, 2000);
                                    System.out.println("opened " + p);
                                    serialPort.close();
                                    // give it a little time to settle down, then allow normal operation
                                    Thread.sleep(2000);
                                    success = true;
                                }
                            }
                            catch (Exception e)
                            {
                                System.out.println("could not open " + p + " because of " + e);
                                e.printStackTrace();
                                success = false;
                            }
                        }
                        if (success)
                        {
                            System.out.println("recovered missing serial port " + p);
                            // reset down, then bring it back up for re-configuration of devices
                            Thread.sleep(1000);
                            // The toggle is unselected so that the later doClick in connect()
                            // flips it to selected and runs the connect path.
                            connectButton.setSelected(false);
                            {
                                // A separate thread waits about 5.1 s (100 ms plus 5000 ms) and
                                // then runs the reconnect on the Swing thread, letting this loop
                                // end right away.
                                Thread t2 = new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            Thread.sleep(100);
                                            Thread.sleep(5000);
                                            SwingUtilities.invokeLater(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // connect() clicks the button, which runs
                                                    // connectButtonActionPerformed and, with the toggle
                                                    // now selected, doConnectAction; setSelected(true)
                                                    // afterwards keeps the toggle down.
                                                    connect();
                                                    connectButton.setSelected(true);
                                                }
                                            });
                                        }
                                        catch (Exception ex)
                                        {
                                            Logger.getLogger(SerialControlPanel.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                };
                                t2.start();
                            }
                            // Ends the loop after scheduling one reconnect; an exception in any
                            // pass is logged and the loop tries again.
                            kill = true;
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.getLogger(SerialControlPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        /**
         * These controls are created in initComponents; every method that reads them relies on the
         * constructor having run it first.
         */
        private JCheckBox PTTCheckbox;
        private JToggleButton connectButton;
        private JComboBox deviceTypeComboBox;
        private JTextField nameField;
        private JComboBox portComboBox;
        private JComboBox subTypeComboBox;
        private JComboBox wioAddressCombBox;
}
