/*
 * Presents a switch on a WioPhysicalRemote as named positions, each of which the model turns into
 * a pin mask that is sent as a switch or initialize request. Models with display type 4 act as a
 * bank, where several positions are on together and are reported as a comma-separated list; other
 * models hold one position. The position is kept in a per-switch properties file. It is read in
 * the constructor to restore the switch, and written on close, on each change of the reported
 * pins, and when a virtual switch is set. Remote reports reach listeners through
 * physicalStatusChanged: each change, plus every fifth unchanged report.
 */
package com.lanlabex.wio;

import com.lanlabex.gh_everyware_server.IPServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WioSwitch implements IWioSwitch, LogicalDevice
{

	private final IWioSwitchModel model;
	private volatile int status = WioPhysicalRemote.STATUS_UNKNOWN;
	private final int address;
	private boolean lockout;
	/**
	 * Last chosen position; "UNKNOWN" until one is set or loaded, and again once an all-momentary
	 * switch's pins drop.
	 */
	private volatile String state = "UNKNOWN";
	/**
	 * Positions on in a display type 4 bank, in the order they were turned on, without duplicates.
	 */
	private volatile ArrayList<String> selectedStates;

	//TODO: Merge listeners w/ physical device interface in super class? (yes)
	protected final List<WioSwitchListener> listenerList = Collections.synchronizedList( new ArrayList<WioSwitchListener>() );
	private final String name;
	private WioPhysicalRemote physicalRemote;
	private boolean open;
	private int remoteRSSI = 0;
	private boolean[] lastState = new boolean[0];
	private int updateCounter;
	private final Properties props = new Properties();
	private final String propFilename;
	/**
	 * True when no position mask holds PIN_ON and the switch is not virtual.
	 */
	private boolean isAllMomentary;
	/**
	 * Pin indexes that any position pulses with PIN_MOMENTARY_ON; an index can appear more than
	 * once.
	 */
	private final ArrayList<Integer> momBitsUsed;

	public WioSwitch(int address,  WioPhysicalRemote wio, IWioSwitchModel model, String name) throws Exception {
		this.name = name;
		// URL-encoding the name means "Main Switch" is stored as
		// switchstateMain+Switch.properties. This must be set before loadInitialState runs.
		this.propFilename = IPServer.getUserDirectory()+"switchstate"+URLEncoder.encode(name, "UTF-8")+".properties";

		this.address=address;
		this.model = model;
		this.selectedStates = new ArrayList<String>();

		momBitsUsed = new ArrayList<Integer>();
		isAllMomentary = true;
		for (String s : model.getPositionNames()) {
			 int[] mask = model.getMask(s);
			 int cnt =0;
			 for (int i : mask) {
				 if (i == WioPhysicalRemote.PIN_ON) {
					 isAllMomentary = false;
				 }
				 if (i == WioPhysicalRemote.PIN_MOMENTARY_ON) {
					 momBitsUsed.add(cnt);
				 }
				 cnt++;
			 }
		}
		if (this.isVirtualSwitch()) {
			isAllMomentary = false;
		}
		String bankPositionString = "NONE_SELECTED";

		if(model.getDisplayType()==4){
			String loaded = loadInitialState();
			if (loaded != null) {
				bankPositionString = loaded;
			}
			System.out.println("INITIAL POSITION: " + bankPositionString);
		}
		else {
			String loaded = loadInitialState();
			if (loaded != null) {
				state = loaded;
			}
		}

		this.physicalRemote = wio;


		// The remote is assigned and registered before the initialize requests below use it.
		wio.addLogicalDevice( this );
		open = true;


		// Saved entries that are no longer position names are dropped. All kept entries go into
		// selectedStates first, so the single initializeState call for the first entry builds one
		// mask for the whole saved set; if no entry is kept, nothing is sent.
		if(model.getDisplayType()==4){
			String[] pos = bankPositionString.split(",");
		    List<String> strs = Arrays.asList(pos) ;
		    List<String> cleanStrs = new ArrayList<String>();
		    for(String s : strs){
		    	if(this.model.getPositionNames().contains(s)){
		    		cleanStrs.add(s);
		    	}
		    }
		    this.selectedStates.addAll(cleanStrs);
		    if(cleanStrs.size()>0){
		    	this.initializeState(cleanStrs.get(0), true);
		    }
		}else{
			// Sends nothing unless the state is one of the model's position names.
			this.initializeState(this.state);
		}
	}

	@Override
	public void addWioSwitchListener(WioSwitchListener listener){
	   listenerList.add(listener);
	}

	@Override
	public void removeWioSwitchListener(WioSwitchListener listener){
	    listenerList.remove(listener);
	}

	@Override
    public IWioSwitchModel getModel(){
		return this.model;
	}

    @Override
    public WioBase getWioBase(){
        return physicalRemote.getWioBase();
    }

	/**
	 * Works like setState but sends initializeSwitch; on a bank, passing a position that is
	 * already selected turns it off.
	 */
	public synchronized void initializeState(String position) throws IOException {
	    try
	    {
	    	if (model.getPositionNames().contains(position)) {
	    		if(this.model.getDisplayType()==4){
	    			System.out.println("HERE");
	    			this.initializeState(position, !selectedStates.contains(position));
	    		}else{
		    		state = position;
		    		int[] mask = model.getMask(position);
		    		physicalRemote.initializeSwitch(mask);
	    		}
	    	}
	    }
	    catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
	}

	@Override
	public synchronized void setState( String position ) throws IOException {
		 try
	        {
			 	if (model.getPositionNames().contains(position)) {
			 		// On a bank each call toggles the position: on when not yet selected, off when
			 		// it is.
			 		if(this.model.getDisplayType()==4){
			 			this.setState(position, !selectedStates.contains(position));
			 		}else{
			 			state = position;
			 			// A virtual switch has no pins, so the position is only written to the
			 			// file; physical switches are saved when the remote reports the new pins.
			 			if(!isVirtualSwitch()){
				 			int[] mask = model.getMask(position);
				 			physicalRemote.requestSwitch(mask);
			 			}else {
			 				saveInitialState();
			 			}
			 		}
			 	}
	        }
	        catch (IllegalArgumentException ex)
	        {
	            ex.printStackTrace();
	        }
	}

	/**
	 * Sends the mask the model builds from every selected position, so earlier selections stay
	 * switched. The method is not synchronized itself; the toggling setState calls it while
	 * holding the lock.
	 */
	@Override
	public void setState(String position, boolean on) {
		try {
			if (model.getPositionNames().contains(position)) {
				if(!selectedStates.contains(position)&&on){
					selectedStates.add(position);
				}else if(selectedStates.contains(position)&&!on){
					selectedStates.remove(position);
				}
				state = position;
				int[] mask = model.getMask(selectedStates, this.getPositionNames());

				System.out.println(Arrays.toString(mask));
				physicalRemote.requestSwitch(mask);
		    }
		}
		catch(IllegalArgumentException ex) {
		    ex.printStackTrace();
		}
	}

	public void initializeState(String position, boolean on) {
		try {
			if (model.getPositionNames().contains(position)) {
				if(!selectedStates.contains(position)&&on){
					selectedStates.add(position);
				}else if(selectedStates.contains(position)&&!on){
					selectedStates.remove(position);
				}
				state = position;
				int[] mask = model.getMask(selectedStates, this.getPositionNames());
				System.out.println(Arrays.toString(mask));
				physicalRemote.initializeSwitch(mask);
		    }
		}
		catch(IllegalArgumentException ex) {
		    ex.printStackTrace();
		}
	}

	@Override
	public synchronized String getState(){
		if(model.getDisplayType()==4){
			return this.getBankPositions();
		}
		else return state;
	}

	@Override
	public void close(){
	    open = false;
	    physicalRemote.removeLogicalDevice( this );
	    saveInitialState();
	}

	@Override
	public int getAddress(){
	    return address;
	}


	protected void fireUpdate() {
	    for(int i = 0; i < listenerList.size();++i)	{
	    	if(this.model.getDisplayType()==4){
	    		listenerList.get(i).wioSwitchUpdate(this,getBankPositions(),status,remoteRSSI);
	    	}
	    	else listenerList.get(i).wioSwitchUpdate(this,state,status,remoteRSSI);
	    }
	}

	/**
	 * Builds the text that is saved and sent to listeners, in the format the constructor splits:
	 * ["A", "B"] gives "A,B", and no selection gives "NONE_SELECTED".
	 */
	public String getBankPositions(){
		StringBuilder sb = new StringBuilder();
		if(this.selectedStates.size()>0){
			for(int i = 0;i<this.selectedStates.size()-1;i++){
				sb.append(this.selectedStates.get(i));
				sb.append(",");
			}
			sb.append(this.selectedStates.get(this.selectedStates.size()-1));
		}
		else{
			sb.append("NONE_SELECTED");
		}
		return sb.toString();
	}

	@Override
	public String getName(){
	   return name;
	}

	@Override
	public boolean isPortOpen(){
		return open;
	}

	@Override
	public Vector getPositionNames()
	{
		return model.getPositionNames();
	}

	@Override
	public boolean isVirtualSwitch(){
		return model.isVirtualSwitch();
	}

	@Override
	public ArrayList getVirtualSwitches() {
		return model.getVirtualSwitches();
	}

	@Override
	public void physicalStatusChanged(boolean[] currentState, int status, int remoteRSSI) {
		boolean changed = Arrays.equals(currentState, lastState) == false || this.status!=status || remoteRSSI!=this.remoteRSSI;
		// stored first, so the update that this change fires carries them
		this.status = status;
		this.remoteRSSI = remoteRSSI;
		if(changed){
			// For an all-momentary switch, when no momentary pin reads on the position is cleared
			// before listeners hear of it. currentState must cover every index in momBitsUsed.
			if (isAllMomentary) {
				boolean turnOff = true;
				for (int i : momBitsUsed) {
					if (currentState[i] == true) {
						turnOff = false;
					}
				}
				if (turnOff) {
					state = "UNKNOWN";
				}
			}
			fireUpdate();
			updateCounter = 0;
		}
		else if(updateCounter % 5 == 0){
			fireUpdate();
		}
		updateCounter++;
		// Only a change in pin states is written to the file, not a change in status or signal.
		if (Arrays.equals(this.lastState, currentState) == false) {
			this.lastState = currentState;
			this.saveInitialState();
		}
		lastState = currentState;

	}
	private void saveInitialState()
	{
		try
		{
			if(this.model.getDisplayType() == 4){
				this.props.put(this.name, ""+this.getBankPositions());
			}else {
				this.props.put(this.name, ""+this.state);
			}
			// Writes the whole props set over the file; failures are only logged.
			try (FileOutputStream out = new FileOutputStream(propFilename)) {
				this.props.store(out, "");
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(WioSwitch.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	private String loadInitialState()
	{
		try
		{
			// A missing file, as on first use, is printed and treated as nothing saved.
			try (FileInputStream in = new FileInputStream(propFilename)) {
				props.load(in);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returns null when the file has no entry under this switch's name.
		return props.getProperty(name, null);
	}
}
