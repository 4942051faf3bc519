/*
 * Runs a Swing window for editing one Wio switch profile: up to NUM_PANELS rows, each naming a
 * switch position with its output states, heading, beamwidth, direction and frequency range, plus
 * a display type and matrix lockout and virtual switch flags. getModel gathers the rows into a
 * WioSwitchModel that the save handler writes as XML, and opening a file goes through Converter
 * and loadModel, which pushes the model back into the rows. The changeDetected flag is set by
 * listeners and propertyChange and cleared after a load or a completed save. It drives the Save
 * button and the "Keep Editor Open" label, and it decides whether open, save and exit ask to save
 * first. The display type radio buttons decide which row columns show and which options are
 * enabled.
 */
package com.lanlabex.gh_everyware_server.switchEditor;

import com.lanlabex.gh_everyware_server.DeviceManager;
import com.lanlabex.gh_everyware_server.IPServer;
import com.lanlabex.wio.Converter;
import com.lanlabex.wio.WioSwitchModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The frame owns the row panels, the dirty flag and the virtual switch list. Its listener methods
 * read the widgets directly rather than keeping a separate copy of the profile.
 */
public class WioSwitchEditor extends javax.swing.JFrame {
    
    /**
     * Rows in screen order, top row at index 0. getModel reads them from index 0, loadModel fills
     * them from index 0 in the model's position order, and panel 0 is the fallback initial
     * position.
     */
    SwitchEntryPanel[] panels;
    /**
     * initComponents reads this for the grid's row count. That works because field initializers
     * run before the constructor body calls initComponents.
     */
    private int NUM_PANELS = 28; //The number of Switch Entries this editor 
                            //supports.
    private DeviceManager manager;
    
    /**
     * Set only when a file is opened through the menu. ReloadCurrentForm reads it to throw away
     * edits, and a save never changes it.
     */
    private File workingFile = null; //represents the workingFile form
    /**
     * The save handler's callers test this right after calling it to learn whether the save went
     * through, since the handler itself returns nothing.
     */
    private boolean changeDetected = false; //used for checking if profile needs 
                                            //to be saved each time
    
    private FileFilter xmlFilter = new XMLfilter();
    /**
     * Raw list whose entries are cast to String[] with at least three elements.
     * replaceVirtualListElements matches element 0 against position names, and getModel hands the
     * list to the model only when the Virtual Switch checkbox is selected.
     */
    private ArrayList virtualSwitchArrayList = new ArrayList(); //this is the 
    //master list that keeps track of virtual switchs to real switch combinations
    private boolean virtualSwitch = false;
    
    /**
     * Order matters here: initComponents must create entryPanel and fc before the rows are added
     * and the chooser is set up, and pack runs last so the frame is sized with every row in place.
     */
    public WioSwitchEditor(DeviceManager manager) {
        this.manager = manager;
        initComponents();
        this.setResizable(true);
        // The window is centred over the device manager's window.
        this.setLocationRelativeTo(manager);
        //build the switch entry panels
        panels = new SwitchEntryPanel[NUM_PANELS];
        // Each row is built with a reference to this editor and added to the grid in index order,
        // so grid position and array index always match.
        for(int i=0; i< NUM_PANELS; i++){
            SwitchEntryPanel p = new SwitchEntryPanel(this);
            panels[i] = p;
            entryPanel.add(panels[i]);
        }
        // Plain string concatenation, so getUserDirectory is expected to end with a path separator
        // for the folder to resolve under it.
        fc.setCurrentDirectory(new File(IPServer.getUserDirectory()+"wioProfiles/"));
        fc.setFileFilter(xmlFilter);
        this.pack();
        // This is the same three-step clean state that loadModel and a completed save leave
        // behind, so a fresh editor exits after only the reconnect notice.
        changeDetected = false;
        this.saveButton.setEnabled(false);
        this.jLabel9.setVisible(false);
    }
    
    /**
     * Builds a fresh model on each call, so the result reflects the widgets at that moment. Only
     * rows with a non-blank name count. For example, rows named "North", blank and " South " with
     * South marked initial give the order North, South and initial state South.
     */
    public WioSwitchModel getModel(){
        WioSwitchModel model = new WioSwitchModel(typeTextField.getText());
        Map<String, int[]> switchingTable =
                Collections.synchronizedMap(new HashMap<String, int[]>());
        boolean init = false;
        String initialValue = null;
        // The hash map keeps no order, so this vector carries the screen order of the positions
        // into the model.
        Vector<String> order = new Vector<>(); 
        for(int i=0; i<panels.length; i++){
            // The trim means leading and trailing spaces never reach the model, so " South " is
            // stored as "South".
            String posName = panels[i].getPositionName().trim();
            if(posName != null && !"".equals(posName)){
                order.add(posName);
                // When more than one row is marked initial, the last marked row further down the
                // list wins.
                if( panels[i].isInitialSetting() ) {
                    initialValue = posName;
                    init = true;
                }
                int[] stateArray = panels[i].getStateArray();
                // With two rows of the same name, the table keeps the later row's states while the
                // order vector lists the name twice.
                switchingTable.put(posName, stateArray);
                model.setHeading(posName, panels[i].getHeading());
                model.setBeamwidth(posName, panels[i].getBeamwidth());
                model.setBidirectional(posName, panels[i].isBidirectional());
                model.setLowerFrequency(posName, panels[i].getLowerFreq());
                model.setUpperFrequency(posName, panels[i].getUpperFreq());
            }
        }
        // With no row marked, the initial state falls back to panel 0's untrimmed name, which is
        // empty when the top row is blank.
        if(!init) initialValue = panels[0].getPositionName();
        model.setInitialState(initialValue);
        model.setSwitchingTable(switchingTable);
        model.setOrderedPositionNames(order);
        // Display type codes are Buttons 1, Map 2, Band Switch 3 and On/Off Bank 4. loadModel uses
        // the same mapping in reverse.
        if(mapRadioButton.isSelected()){
            model.setDisplayType(2);
        } else if(buttonsRadioButton.isSelected()){
            model.setDisplayType(1);
        } else if(bandSwitchRadioButton.isSelected()){
            model.setDisplayType(3);
        } else if(onOffBankRadioButton.isSelected()){
            model.setDisplayType(4);
        }
        // The flag is only ever set to true here, so an unchecked box leaves the model's default
        // in place.
        if(matrixLockoutCheckbox.isSelected()){
            model.setMatrixLockout(true);
        }
        // The current list object is handed over, so it holds whatever the rows and
        // replaceVirtualListElements have put in it.
        if(virtualSwitchCheckbox.isSelected()){
            model.setVirtualSwitch(true);
            model.setVirtualSwitches(virtualSwitchArrayList);
        }
        model.toXML();
        
        return model;
    }
    
    /**
     * Writes a model into the widgets and then clears the dirty flag. It does not touch
     * workingFile, the title or the virtual list; its callers handle those.
     */
    private void loadModel(WioSwitchModel model){
        this.typeTextField.setText(model.getName());
        // A code outside 1 to 4 matches no case and leaves the current radio selection as it was.
        switch(model.getDisplayType()){
            case 1 -> this.buttonsRadioButton.setSelected(true);
            case 2 -> this.mapRadioButton.setSelected(true);
            case 3 -> this.bandSwitchRadioButton.setSelected(true);
            case 4 -> this.onOffBankRadioButton.setSelected(true);
        }
        // setSelected fires the checkbox's item listener when the state actually changes, which
        // marks the profile as changed. The reset at the end of this method undoes that.
        if(model.isMatrixLockout()){
            this.matrixLockoutCheckbox.setSelected(true);
        } else {
            this.matrixLockoutCheckbox.setSelected(false);
        }
        // virtualSwitch mirrors the checkbox, here for the loaded profile and in the checkbox's
        // listener for a user click.
        if(model.isVirtualSwitch()){//for virtual antenna switch profiles
            this.virtualSwitchCheckbox.setSelected(true);
            virtualSwitch = true;
        } else {
            this.virtualSwitchCheckbox.setSelected(false);
            virtualSwitch = false;
        }
        // Positions fill the rows from the top in the model's order. The rows below the last
        // position are blanked by the next loop.
        List<String> v = model.getPositionNames();
        Iterator<String> itr = v.iterator();
        int c=0;
        // setInitialSetting(false) can't clear a radio button of a group, so the old mark goes here.
        initailButtonGroup.clearSelection();
        while(itr.hasNext()){
            String pos = itr.next();
            int[] stateArray = model.getMask(pos);
            int heading = model.getHeading(pos);
            int beamwidth = model.getBeamwidth(pos);
            boolean bidirectional = model.isBidirectional(pos);
            panels[c].setPositionNameField(pos);
            panels[c].setHeading(heading);
            panels[c].setBeamwidth(beamwidth);
            panels[c].setStateArray(stateArray);
            panels[c].setBidirectional(bidirectional);
            // Exactly one row gets the initial mark, the one whose name equals the model's initial
            // state, because initailButtonGroup was cleared just before this loop.
            panels[c].setInitialSetting(pos.equals(model.getInitialState()));
            panels[c].setLowerFreq(model.getLowerFreq(pos));
            panels[c].setUpperFreq(model.getUpperFreq(pos));
            c++;
        }
        // Unused rows get an empty name, zero heading, beamwidth and frequencies, and eight -1
        // state entries, one for each output column numbered 1 to 8 in the header.
        for(int i=c; i<panels.length; i++){
            panels[i].setInitialSetting(false);
            panels[i].setPositionNameField(null);
            panels[i].setHeading(0);
            panels[i].setBeamwidth(0);
            panels[i].setStateArray(new int[]{-1,-1,-1,-1,-1,-1,-1,-1});
            panels[i].setBidirectional(false);
            panels[i].setLowerFreq(0);
            panels[i].setUpperFreq(0);
        }
        //there may have been changes in layout because of type change.
        this.displayTypeActionPerformed(new ActionEvent(this, 2342, "blah"));
        
        // The reset comes after everything else because the setSelected calls above fire the radio
        // and checkbox item listeners, and those mark the profile as changed.
        changeDetected = false;
        this.saveButton.setEnabled(false);
        this.jLabel9.setVisible(false);
    }
    
    /**
     * Creates every widget, attaches the listeners that forward to the handler methods below, and
     * lays out the frame. NUM_PANELS must already be set because the entry grid is sized from it.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // typeButtonGroup makes the four display type options exclusive. initailButtonGroup is
        // public and is cleared by loadModel before any row is re-marked.
        typeButtonGroup = new javax.swing.ButtonGroup();
        initailButtonGroup = new ButtonGroup();
        fc = new javax.swing.JFileChooser();
        typeTextField = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        entryPanel = new javax.swing.JPanel();
        saveButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        buttonsRadioButton = new javax.swing.JRadioButton();
        mapRadioButton = new javax.swing.JRadioButton();
        bandSwitchRadioButton = new javax.swing.JRadioButton();
        onOffBankRadioButton = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        virtualLabel = new javax.swing.JLabel();
        matrixLockoutCheckbox = new javax.swing.JCheckBox();
        virtualSwitchCheckbox = new javax.swing.JCheckBox();
        jLabel9 = new javax.swing.JLabel();
        exitButton = new javax.swing.JButton();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        openMenuItem = new javax.swing.JMenuItem();
        saveMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        exitMenuItem = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();

        // This directory is replaced in the constructor after initComponents returns, so the
        // profile folder under the user directory is what the chooser actually opens in.
        fc.setCurrentDirectory(new java.io.File("C:\\Program Files\\NetBeans 8.2\\.\\..\\wioProfiles"));

        // Closing the window does nothing by itself. windowClosing sends it through exitEditor,
        // which decides whether and when to dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Wio Profile Editor");
        setIconImage(IPServer.IMAGE_ICON.getImage());
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        typeTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                typeTextFieldActionPerformed(evt);
            }
        });
        // Every typed character marks the profile as changed, even one that leaves the name as it
        // was.
        typeTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                typeTextFieldKeyTyped(evt);
            }
        });

        jLabel1.setText("Device Type:");

        // One column with one row per panel and a one-pixel gap between rows.
        entryPanel.setLayout(new java.awt.GridLayout(NUM_PANELS, 1, 0, 1));

        saveButton.setText("Save");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Display Type"));
        jPanel1.setMinimumSize(new java.awt.Dimension(350, 56));
        jPanel1.setPreferredSize(new java.awt.Dimension(350, 56));
        jPanel1.setVerifyInputWhenFocusTarget(false);

        typeButtonGroup.add(buttonsRadioButton);
        // Buttons is selected before its item listener is attached, so the startup default marks
        // no change.
        buttonsRadioButton.setSelected(true);
        buttonsRadioButton.setText("Buttons");
        // Only Buttons and Map have item listeners. A move between Band Switch and On/Off Bank
        // fires neither, because neither button has an item listener to react to the change.
        buttonsRadioButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                radioButtonStateChange(evt);
            }
        });
        // Action events fire on user clicks but not on setSelected, which is why loadModel calls
        // the display type handler itself.
        buttonsRadioButton.addActionListener(new ActionListener(){ 
                    public void actionPerformed(ActionEvent e) {
                        displayTypeActionPerformed(e);
                    }
                });
        jPanel1.add(buttonsRadioButton);

        typeButtonGroup.add(mapRadioButton);
        mapRadioButton.setText("Map");
        mapRadioButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                radioButtonStateChange(evt);
            }
        });
        mapRadioButton.addActionListener(new ActionListener(){ 
                    public void actionPerformed(ActionEvent e) {
                        displayTypeActionPerformed(e);
                    }
                });
        jPanel1.add(mapRadioButton);

        typeButtonGroup.add(bandSwitchRadioButton);
        bandSwitchRadioButton.setText("Band Switch");
        bandSwitchRadioButton.addActionListener(new ActionListener(){ 
                    public void actionPerformed(ActionEvent e) {
                        displayTypeActionPerformed(e);
                    }
                });
        jPanel1.add(bandSwitchRadioButton);

        typeButtonGroup.add(onOffBankRadioButton);
        onOffBankRadioButton.setText("On/Off Bank");
        onOffBankRadioButton.addActionListener(new ActionListener(){ 
                    public void actionPerformed(ActionEvent e) {
                        displayTypeActionPerformed(e);
                    }
                });
        jPanel1.add(onOffBankRadioButton);

        jLabel4.setText("Name of Setting");

        jLabel8.setText("Bidirectional");

        jLabel6.setText("Degrees");

        jLabel7.setText("Beamwidth");

        // Column numbers for the eight output positions of each row, lined up with spaces over the
        // rows' state controls.
        jLabel2.setText("     1               2               3               4               5               6              7               8");

        jLabel3.setText("Lower");

        jLabel10.setText("Upper");

        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel5.setText("Freq. (MHz)");

        jLabel11.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel11.setText("Outputs");

        // Header row above the entry grid, with one label for each row column. virtualLabel sits
        // over the leftmost column.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(virtualLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel8, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel6, GroupLayout.DEFAULT_SIZE, 54, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel7, GroupLayout.DEFAULT_SIZE, 61, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(66, 66, 66)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 48, Short.MAX_VALUE)
                        .addGap(26, 26, 26)
                        .addComponent(jLabel10, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(21, 21, 21))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel5, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE)
                        .addGap(33, 33, 33)))
                )
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGap(0, 9, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel4)
                            .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel6)
                            .addComponent(jLabel7)
                            .addComponent(jLabel2)
                            .addComponent(jLabel10)
                            .addComponent(jLabel3)
                            .addComponent(virtualLabel)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel11)
                            .addComponent(jLabel5))
                        .addContainerGap(25, Short.MAX_VALUE)))
                )
        );

        matrixLockoutCheckbox.setText("Matrix Lockout");
        // Any change to the lockout box, including one made by loadModel, marks the profile as
        // changed.
        matrixLockoutCheckbox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                matrixLockoutCheckboxItemStateChanged(evt);
            }
        });

        virtualSwitchCheckbox.setText("Virtual Switch");
        // This listener does more than mark a change: it also switches every row between its
        // virtual and ordinary switch options.
        virtualSwitchCheckbox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                virtualSwitchCheckboxItemStateChanged(evt);
            }
        });

        // Shown only while there are unsaved changes, and hidden again after a load or a completed
        // save.
        jLabel9.setText("Keep Editor Open");

        exitButton.setText("Exit");
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });

        jMenu1.setText("File");

        openMenuItem.setText("Open");
        openMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(openMenuItem);

        saveMenuItem.setText("Save");
        saveMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(saveMenuItem);
        jMenu1.add(jSeparator1);

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        // The Edit menu is added to the bar but holds no items.
        jMenu2.setText("Edit");
        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        // Top to bottom: the name, checkboxes and display type, then the column headers, then the
        // entry grid at a preferred height of 587 pixels, then the Save, label and Exit row.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(62, 62, 62)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(matrixLockoutCheckbox)
                                .addGap(129, 129, 129))
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(virtualSwitchCheckbox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(typeTextField, GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE)))
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(entryPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(266, 266, 266)
                .addComponent(saveButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel9)
                .addGap(152, 152, 152)
                .addComponent(exitButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(typeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(6, 6, 6)
                        .addComponent(matrixLockoutCheckbox)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(virtualSwitchCheckbox)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(entryPanel, GroupLayout.PREFERRED_SIZE, 587, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveButton)
                    .addComponent(jLabel9)
                    .addComponent(exitButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Saves through a file chooser and returns nothing. On cancel or failure changeDetected stays
     * true, and open and exit test that after calling this.
     */
    private void saveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveMenuItemActionPerformed
        String s = this.typeTextField.getText();
        FileOutputStream fos = null;
        try {
            // The suggested file name is the device type plus ".xml", so "Rotator" is offered as
            // "Rotator.xml" in the chooser's current folder.
            fc.setSelectedFile(new File(s+".xml"));
            int option = fc.showSaveDialog(this);
            // A cancelled dialog returns before the reset below, so the profile stays marked as
            // changed.
            if(option != JFileChooser.APPROVE_OPTION){
                return;
            }
            // The model is built before the file is opened, so a row it can't read leaves the file
            // as it was.
            byte[] xml = getModel().toXML().getBytes();
            // FileOutputStream replaces the contents of an existing file. The bytes come from
            // String.getBytes, so they use the platform's default charset.
            fos = new FileOutputStream(fc.getSelectedFile());
            fos.write(xml);
            // The device manager is refreshed only after the bytes are written. A failed write
            // skips this refresh, goes to the log and leaves the profile marked as changed.
            manager.updateWioTypes();
        } catch (IOException ex) {
            // Returning here skips the reset below, which is how callers see that the save failed.
            Logger.getLogger(WioSwitchEditor.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } finally {
            // The stream is closed on every path, including after a failed write. A failure to
            // close is only logged.
            if (fos != null){
                try {
                    fos.close();
                }catch (IOException ex) {
                    Logger.getLogger(WioSwitchEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Reached only when the dialog was approved and the write and refresh went through.
        changeDetected = false;
        this.saveButton.setEnabled(false);
        this.jLabel9.setVisible(false);
    }//GEN-LAST:event_saveMenuItemActionPerformed

    /**
     * Before showing the chooser, asks whether to save unsaved changes. Dismissing that question
     * with the window's close button returns neither Yes nor Cancel, so it behaves like No and the
     * edits are dropped.
     */
    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openMenuItemActionPerformed
        if(changeDetected){
            int option = JOptionPane.showConfirmDialog(this,
                    "Would you like to save your changes?",
                    "Open", JOptionPane.YES_NO_CANCEL_OPTION);
            if(option == JOptionPane.YES_OPTION){
                // The save handler does not read the event it is given. A cancelled or failed
                // save keeps the current profile open.
                saveMenuItemActionPerformed(new ActionEvent(this, 2342343, "Open"));
                if(changeDetected){
                    return;
                }
            } else if(option == JOptionPane.CANCEL_OPTION){ //keep the current
                return;                                     //profile open.
            }
        }
        // The chooser keeps the folder it was last in, so open and save start from the same place.
        int option = fc.showOpenDialog(this);
        if(option == JFileChooser.APPROVE_OPTION){
            try {
                // Only these two checked exceptions are caught. On either of them nothing is
                // loaded, and the title and workingFile keep their old values.
                WioSwitchModel model = (WioSwitchModel) Converter.getWIOSwitchModel(fc.getSelectedFile());
                loadModel(model);
                if(model.isVirtualSwitch()){//for virtual antenna switch profiles
                    // The list is replaced only for virtual profiles. Opening an ordinary profile
                    // keeps whatever list was already held.
                    virtualSwitchArrayList = model.getVirtualSwitches();
                }
                // The title shows the open file's name. A later save under another name does not
                // change it.
                setTitle("Wio Profile Editor -- "+fc.getSelectedFile().getName());
                workingFile = fc.getSelectedFile();
            } catch (MalformedURLException ex) {
                Logger.getLogger(WioSwitchEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(WioSwitchEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_openMenuItemActionPerformed

    /**
     * Reports the Virtual Switch checkbox's state as last set by loadModel or by a user click.
     */
    public boolean isVirtualSwitch(){
        return virtualSwitch;
    }

    /**
     * Returns the list object itself, so a caller's changes reach what getModel later saves.
     */
    public ArrayList getVirtualList(){
        return virtualSwitchArrayList;
    }
    
    /**
     * Swaps in the given list without marking the profile as changed.
     */
    public void setVirtualList(ArrayList vs){
        virtualSwitchArrayList = vs;
    }
    
    /**
     * Builds a new list instead of editing entries in place, so the old String[] entries are never
     * modified. For example, renaming "A" to "C" turns ["A","x","y"] into a new ["C","x","y"] and
     * keeps ["B","x","z"] as the same object.
     */
    public void replaceVirtualListElements(String oldName, String newName){
        //iterate through list && replace "oldName" with "newName" from all virtual switches
        ArrayList tempSwitchArrayList = new ArrayList();
        Iterator itr = virtualSwitchArrayList.iterator();
        while(itr.hasNext()){
            String[] strArrayOld = (String[])itr.next();
            String[] strArrayNew = new String[3];
            // Only element 0 is compared, and every matching entry is replaced, not just the first
            // one.
            if(strArrayOld[0].equals(oldName)){
                strArrayNew[0] = newName;
                strArrayNew[1] = strArrayOld[1];
                strArrayNew[2] = strArrayOld[2];
                tempSwitchArrayList.add(strArrayNew);
            } else {
                tempSwitchArrayList.add(strArrayOld);
            }
        }
        // The new list replaces the old one without marking a change, so callers that need one
        // call propertyChange themselves.
        setVirtualList(tempSwitchArrayList);
    }
    
    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        exitEditor();
    }//GEN-LAST:event_exitMenuItemActionPerformed

    /**
     * Acts only when there are unsaved changes, which is also the only time the button is enabled.
     * Yes saves through the chooser, No reloads workingFile and so throws away the edits, and
     * Cancel does nothing.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        if(changeDetected){
            int option = JOptionPane.showConfirmDialog(this, 
                    "Do you wish to save the change to this profile?", 
                    "Done", JOptionPane.YES_NO_CANCEL_OPTION);
            if(option == JOptionPane.YES_OPTION){
                saveMenuItemActionPerformed(new ActionEvent(this, 1283721, "EXIT_SAVE"));
            } else if(option == JOptionPane.CANCEL_OPTION){
                return;
            } else if(option == JOptionPane.NO_OPTION){
                //reload the working file
                ReloadCurrentForm();
            }
        }
    }//GEN-LAST:event_saveButtonActionPerformed

    /**
     * ItemEvents fire for the button that gains the selection and for the one that loses it, so
     * one click can mark the change twice, which is harmless.
     */
    private void radioButtonStateChange(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_radioButtonStateChange
        propertyChange();
    }//GEN-LAST:event_radioButtonStateChange

    private void typeTextFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_typeTextFieldKeyTyped
        propertyChange();
    }//GEN-LAST:event_typeTextFieldKeyTyped

    /**
     * Reads workingFile again and loads it, catching the same two exceptions as the open handler.
     * The title and workingFile stay as they are, and the virtual list is replaced only for
     * virtual profiles.
     */
    private void ReloadCurrentForm(){
        try {
            WioSwitchModel model = (WioSwitchModel) Converter.getWIOSwitchModel(workingFile);
            loadModel(model);
            if(model.isVirtualSwitch()){//for virtual antenna switch profiles
                virtualSwitchArrayList = model.getVirtualSwitches();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(WioSwitchEditor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(WioSwitchEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Routes the window's close button through the same checks as the Exit menu item and the Exit
     * button.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        exitEditor();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Reads only the radio buttons, never the event, so loadModel can call it with any event. Map
     * shows headings and beamwidth on every row, Band Switch shows frequency ranges, and any other
     * type hides both.
     */
    private void displayTypeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayTypeActionPerformed
        if(mapRadioButton.isSelected()){
            //all SwitchEntryPanels must be showing the heading and beamwidth
            for(int i=0; i<panels.length; i++){
                panels[i].allowHeadings(true);
            }
        } else {
            //headings and beamwidth options in the switch panels must be gone.
            for(int i=0; i<panels.length; i++){
                panels[i].allowHeadings(false);
            }
        }
        if(bandSwitchRadioButton.isSelected()){
            //all SwitchEntryPanels must be showing the frequency range
            for(int i=0; i<panels.length; i++){
                panels[i].allowFrequency(true);
            }
        } else {
            //frequency options in the switch panels must be gone.
            for(int i=0; i<panels.length; i++){
                panels[i].allowFrequency(false);
            }
        }
        
        // Matrix lockout can be changed only for Buttons and Band Switch. Disabling the box leaves
        // it ticked, and getModel reads whether it is selected, not whether it is enabled.
        if(!mapRadioButton.isSelected() && !onOffBankRadioButton.isSelected()){
            matrixLockoutCheckbox.setEnabled(true);
        } else {
            matrixLockoutCheckbox.setEnabled(false);
        }
        // virtual switch not supported with On/Off Bank
        if(onOffBankRadioButton.isSelected()){
            // Together with the virtual checkbox listener, which disables On/Off Bank, this keeps
            // a user from choosing On/Off Bank and Virtual Switch together.
            virtualSwitchCheckbox.setEnabled(false);
        }
        else {
            virtualSwitchCheckbox.setEnabled(true);
        }
        
    }//GEN-LAST:event_displayTypeActionPerformed

    private void matrixLockoutCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_matrixLockoutCheckboxItemStateChanged
        // Any flip of the lockout box marks the profile as changed, including the flips made by
        // loadModel before its final reset.
        changeDetected = true;
        this.saveButton.setEnabled(true);
        this.jLabel9.setVisible(true);

    }//GEN-LAST:event_matrixLockoutCheckboxItemStateChanged

    private void virtualSwitchCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_virtualSwitchCheckboxItemStateChanged
        // Updated before the rows are switched, so isVirtualSwitch already gives the new state
        // while the rows change.
        virtualSwitch = virtualSwitchCheckbox.isSelected();
        changeDetected = true;
        this.saveButton.setEnabled(true);
        this.jLabel9.setVisible(true);
        // Each row trades its ordinary switch check panel for virtual position options. The radio
        // button and the column header are set once per row, which ends in the same state as
        // setting them once.
        if(virtualSwitchCheckbox.isSelected()){
            for(int i=0; i<panels.length; i++){
                //all SwitchEntryPanels must be showing the isVirtual switch options
                panels[i].allowVirtualPositions(true);
                panels[i].allowSwitchCheckPanel(false);
                onOffBankRadioButton.setEnabled(false);
                virtualLabel.setText("Virtual");
            }
        } else {
            //Virtual options in the switch panels must be gone.
            for(int i=0; i<panels.length; i++){
                // Clearing the box brings back each row's switch check panel, enables On/Off Bank
                // again and blanks the virtual column header.
                panels[i].allowVirtualPositions(false);
                panels[i].allowSwitchCheckPanel(true);
                onOffBankRadioButton.setEnabled(true);
                virtualLabel.setText("  ");
            }
        }
        
    }//GEN-LAST:event_virtualSwitchCheckboxItemStateChanged

    private void typeTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_typeTextFieldActionPerformed
    }//GEN-LAST:event_typeTextFieldActionPerformed

    /**
     * Same path as the File menu's Exit item and the window's close button.
     */
    private void exitButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitButtonActionPerformed
        exitEditor();
    }//GEN-LAST:event_exitButtonActionPerformed

    /**
     * With unsaved changes, Yes disposes only after a completed save, No disposes with a reminder,
     * and Cancel or closing the dialog keeps the editor open. Without changes, it shows the
     * reminder and disposes.
     */
    private void exitEditor(){
        if(changeDetected){
            int option = JOptionPane.showConfirmDialog(this, 
                    "Do you wish to save this profile before exiting?", 
                    "Close editor", JOptionPane.YES_NO_CANCEL_OPTION);
            if(option == JOptionPane.YES_OPTION){
                // The editor closes only once the profile is saved. A cancelled or failed save
                // keeps it open.
                saveMenuItemActionPerformed(new ActionEvent(this, 1283721, "EXIT_SAVE"));
                if(!changeDetected){
                    dispose();
                }
            } else if(option == JOptionPane.CANCEL_OPTION){
                return;
            } else if(option == JOptionPane.NO_OPTION){
                // Changes already saved during the session may have reached devices, so the
                // reminder is shown even when the latest edits are dropped.
                JOptionPane.showMessageDialog(this, 
                        "You will need to disconnect and reconnect any \n" +
                        "devices you have changed during this editing session.");
                dispose();
            }
        } else {
            // The reminder is shown here too, because profiles saved earlier in the session may
            // have changed devices that are still connected.
            JOptionPane.showMessageDialog(this, 
                    "You will need to disconnect and reconnect any \n" +
                    "devices that you have changed during this editing session.");
            dispose();
        }
    }
    
    /**
     * Public, so that any code holding the editor can mark the profile as changed. It has the same
     * effect as the checkbox listeners: sets the flag, enables Save and shows the label.
     */
    public void propertyChange(){
        changeDetected = true;
        this.saveButton.setEnabled(true);
        this.jLabel9.setVisible(true);
    }
     
    /**
     * Used for both opening and saving profiles in the chooser.
     */
    class XMLfilter extends javax.swing.filechooser.FileFilter{
        
        public boolean accept(File f) {
            // Directories pass so the user can move between folders. The lowercase check also
            // accepts names such as "A.XML".
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
        }
        public String getDescription() {
            return "XML Files";
        }
        
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JRadioButton bandSwitchRadioButton;
    private javax.swing.JRadioButton buttonsRadioButton;
    private javax.swing.JPanel entryPanel;
    private javax.swing.JButton exitButton;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JFileChooser fc;
    /**
     * Public, unlike the other widgets. loadModel clears its selection before it marks the initial
     * row.
     */
    public javax.swing.ButtonGroup initailButtonGroup;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JRadioButton mapRadioButton;
    private javax.swing.JCheckBox matrixLockoutCheckbox;
    private javax.swing.JRadioButton onOffBankRadioButton;
    private javax.swing.JMenuItem openMenuItem;
    private javax.swing.JButton saveButton;
    private javax.swing.JMenuItem saveMenuItem;
    private javax.swing.ButtonGroup typeButtonGroup;
    private javax.swing.JTextField typeTextField;
    private javax.swing.JLabel virtualLabel;
    private javax.swing.JCheckBox virtualSwitchCheckbox;
    // End of variables declaration//GEN-END:variables
    
}
