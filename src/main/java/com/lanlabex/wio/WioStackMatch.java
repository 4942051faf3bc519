/*
 * Drives an antenna stack through the relays of a WioPhysicalRemote. It turns four antenna on/off
 * flags into a relay bit pattern, lays that pattern out according to stackType, and sends it as an
 * eight-entry pin request. The constructor registers the object with the remote. setName supplies
 * the comma-separated names that setAntenna(String) matches and that setAntenna(int, boolean)
 * checks against IPServer, so antennas whose rotor is not connected are dropped. Status reports
 * from the remote arrive through physicalStatusChanged, which passes them on, with the antenna
 * selection, to the registered listeners.
 */
package com.lanlabex.wio;

import com.lanlabex.gh_everyware_server.IPServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// REVIEW: these typedefs should be strong typed checked by constructor,  
// and it would probably just be easier/clearer to have a full WioStackMatchModelxxx that indicates the type.
//
// otherwise the wiostackmatch can be instantiated with IDs of other wio objects - and that's super ugly.
 
public class WioStackMatch implements IWioStackMatch, LogicalDevice
{
	/**
	 * Last link status reported by the remote; it stays STATUS_NO_RESPONSE until the first
	 * physicalStatusChanged call.
	 */
	private volatile int status = WioPhysicalRemote.STATUS_NO_RESPONSE;
	private final int address;
	/**
	 * Requested selection for antennas 1 to 4, with index 0 being antenna 1; all start selected.
	 * Relay patterns are built from this array, not from the pin states the remote reports.
	 */
	private final boolean[] ants = {true, true, true, true};
	private int remoteRSSI = 0;

	protected final List<StackMatchListener> listenerList = Collections.synchronizedList( new ArrayList<StackMatchListener>() );
	private String name;

	private WioPhysicalRemote physicalRemote;
	/**
	 * Antenna names in antenna order from setName; until then the four empty strings stand.
	 */
	private String[] antennaNames = {"", "", "", ""};
	private int antsNr = 0;
	private boolean open;
	
	/**
	 * Pin states from the previous report; starting empty makes the first non-empty report count
	 * as a change.
	 */
	private boolean[] lastState= new boolean[0] ;
	/**
	 * Counts reports since the last change, so that unchanged reports are passed on only every
	 * fifth time.
	 */
	private int updateCounter;
	/**
	 * Chooses the relay layout in calcRelayByte and calcRelayIntArray: 0 and 4 share one encoding
	 * on relays 0-3 or 4-7, 8 uses six relays, 16 uses seven, and 32 and 64 use a direct encoding
	 * on relays 0-3 or 4-7; any other value gives an array of zeros.
	 */
	private final int stackType;
	private IPServer ipServer;
    
    /**
     * Registering makes the remote deliver physicalStatusChanged calls to this object; open then
     * reports true until close.
     */
    public WioStackMatch( int address,  WioPhysicalRemote remote, int stackType) throws Exception
    {
        this.address = address;
        this.physicalRemote = remote;
        this.stackType = stackType;
        remote.addLogicalDevice( this );
        open = true;
    }

    // Stack types 32 and 64 start with their four relays switched on,
    // the other four relays are left untouched.
    @Override
    public void initializeStack() {
        int[] rVal = new int[8];
        if(stackType == 32 || stackType == 64){
            
            System.out.println("initialize this stack");
            if (stackType == 32)
            {
                rVal[0] = WioPhysicalRemote.PIN_ON;
                rVal[1] = WioPhysicalRemote.PIN_ON;
                rVal[2] = WioPhysicalRemote.PIN_ON;
                rVal[3] = WioPhysicalRemote.PIN_ON;
                rVal[4] = WioPhysicalRemote.PIN_DONT_CARE;
                rVal[5] = WioPhysicalRemote.PIN_DONT_CARE;
                rVal[6] = WioPhysicalRemote.PIN_DONT_CARE;
                rVal[7] = WioPhysicalRemote.PIN_DONT_CARE;
            }
            if (stackType == 64)
            {
                rVal[4] = WioPhysicalRemote.PIN_ON;
                rVal[5] = WioPhysicalRemote.PIN_ON;
                rVal[6] = WioPhysicalRemote.PIN_ON;
                rVal[7] = WioPhysicalRemote.PIN_ON;
                rVal[0] = WioPhysicalRemote.PIN_DONT_CARE;
                rVal[1] = WioPhysicalRemote.PIN_DONT_CARE;
                rVal[2] = WioPhysicalRemote.PIN_DONT_CARE;
                rVal[3] = WioPhysicalRemote.PIN_DONT_CARE;
            }

            // For type 32 this matches what setAntenna would send for the initial all-selected
            // flags: bits 1+2+4 plus 8 for three antennas give 15, which turns all four relays on.
            physicalRemote.requestSwitch(rVal);
            System.out.println(rVal);
        }
    }
   

    
    @Override
    public void setName( String name )
    {
        this.name = name;
        
        // Each comma-separated part names the antenna at that position: "A,B,,D" names antennas 1,
        // 2 and 4 and leaves antenna 3 unnamed. Parts beyond the fourth have no antenna, and split
        // drops trailing empty parts.
        antennaNames = name.split(",");
        antsNr = 0;
                
        for(int i = 0; i < antennaNames.length; i++){ //counts the non-empty antenna names
            if (!antennaNames[i].equals("")){
                antsNr++;                
            }
        }        
    }
    
    @Override
    public String getName()
    {
        return name;
    }
	
    @Override
    public void close()
    {
        open = false;
        physicalRemote.removeLogicalDevice( this );
    }
    
    @Override
    public int getAddress()
    {
        return address;
    }
    
    @Override
    public WioBase getWioBase()
    {
        return physicalRemote.getWioBase();
    }
    
    @Override
    public synchronized boolean getAntenna( int ant )
    {
        if ((ant != 1) && (ant != 2) && (ant != 3) && (ant != 4))
        {
            throw new IllegalArgumentException( "Antenna must be 1, 2, 3 or 4." );
        }
        // Reads the requested selection, not the relay state the remote last reported.
        return ants[ant - 1];
    }
    
    @Override
    public synchronized void setAntenna( String ant, boolean b) throws IOException{
        
        // Every name that matches, ignoring case, switches the antenna at its position, so a name
        // used twice switches two antennas; a match past the fourth name is rejected by the range
        // check in setAntenna(int, boolean).
        for(int i = 0; i < antennaNames.length; i++){
            if(ant.equalsIgnoreCase(antennaNames[i]) == true){
                setAntenna(i+1, b);
            }
        }    
    } 
    
    @Override
    public synchronized void setAntenna( int ant, boolean b ) throws IOException
    {
        try
        {   
            // An out-of-range number is thrown here and caught below, so the caller sees only a
            // printed stack trace and nothing is switched.
            if ((ant != 1) && (ant != 2) && (ant != 3) && (ant != 4))
            {
                throw new IllegalArgumentException( "Antenna must be 1, 2, 3 or 4." );
            }
            
            // Every named antenna whose rotor IPServer reports as not connected is deselected
            // first, up to the shorter of the name list and the four flags. The requested antenna
            // is set afterwards, so it can still be selected when its rotor is disconnected.
            for (int i = 0; i < antennaNames.length && i < ants.length; i++){
                if(IPServer.getIPServerReference().isRotorConnected(antennaNames[i]) == false){
                    System.out.println(antennaNames[i] + " defined Stack antenna is NOT connected");
                    ants [i] = false;                    
                }
            }
            ants[ant - 1] = b;            
            
            // Throws IllegalArgumentException when no antenna is left selected, for the stack
            // types that check this, so nothing reaches the remote.
            calcRelayByte( ants );
            
            int [] request = calcRelayIntArray( ants );
            
            for (int i = 0; i < 8; i++){
                System.out.println("Stack " + i + "set to " + request[i]);
            }
            
            // An IOException from requestSwitch passes to the caller; only
            // IllegalArgumentException is handled here.
            physicalRemote.requestSwitch(request);
        }
        catch (IllegalArgumentException ex)
        {
            // Undoes the request by storing the opposite of b. Example on stack type 0 with only
            // antenna 1 selected: setAntenna(1, false) leaves no antenna, calcRelayByte throws,
            // and antenna 1 is selected again. Antennas dropped for a missing rotor stay
            // deselected.
            if (ant >= 1 && ant <= 4)
            {
                ants[ant - 1] = !b;
            }
            ex.printStackTrace();
        }

    }
    
    /**
     * Spreads the pattern from calcRelayByte over the eight pins. Bit n, masked and divided by its
     * value, gives 0 or 1 for one relay, and relays the layout does not use get PIN_DONT_CARE. For
     * type 8, pattern 28 (011100) yields 0,0,1,1,1,0 on relays 0-5.
     */
    private int[] calcRelayIntArray(boolean[] antStates){
        //TODO: verify 8 is enough antennas
        byte b = calcRelayByte( antStates );
        int[] rVal = new int[8];
        // split the byte into single relay states, -1 leaves a relay untouched
        
        // standard stack type
        if (stackType == 0){
            rVal[0] = b & 0x01;
            rVal[1] = (b & 0x02) / 2;
            rVal[2] = (b & 0x04) / 4;
            rVal[3] = (b & 0x08) / 8;
            rVal[4] = WioPhysicalRemote.PIN_DONT_CARE; // only 4 antenna states available for Stack
            rVal[5] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[6] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[7] = WioPhysicalRemote.PIN_DONT_CARE;
        }
        // standard stack type on the upper relays
        else if (stackType == 4){
            rVal[4] = b & 0x01;
            rVal[5] = (b & 0x02) / 2;
            rVal[6] = (b & 0x04) / 4;
            rVal[7] = (b & 0x08) / 8;
            rVal[0] = WioPhysicalRemote.PIN_DONT_CARE; // only 4 antenna states available for Stack
            rVal[1] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[2] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[3] = WioPhysicalRemote.PIN_DONT_CARE;
        }
        
        // stacks using six or seven relays
        else if (stackType == 8){
            rVal[0] = b & 0x01;
            rVal[1] = (b & 0x02) / 2;
            rVal[2] = (b & 0x04) / 4;
            rVal[3] = (b & 0x08) / 8;
            rVal[4] = (b & 0x10) / 16;
            rVal[5] = (b & 0x20) / 32;
            rVal[6] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[7] = WioPhysicalRemote.PIN_DONT_CARE;
        }
        else if (stackType == 16){
            rVal[0] = b & 0x01;
            rVal[1] = (b & 0x02) / 2;
            rVal[2] = (b & 0x04) / 4;
            rVal[3] = (b & 0x08) / 8;
            rVal[4] = (b & 0x10) / 16;
            rVal[5] = (b & 0x20) / 32;
            rVal[6] = (b & 0x40) / 64;
            rVal[7] = WioPhysicalRemote.PIN_DONT_CARE;
        }
        
        // custom mast stacks
        
        else if (stackType == 32){
            rVal[0] = b & 0x01;  
            rVal[1] = (b & 0x02) / 2; 
            rVal[2] = (b & 0x04) / 4; 
            rVal[3] = (b & 0x08) / 8; 
            rVal[4] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[5] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[6] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[7] = WioPhysicalRemote.PIN_DONT_CARE;
        }
        else if (stackType == 64){
            rVal[4] = b & 0x01; 
            rVal[5] = (b & 0x02) / 2; 
            rVal[6] = (b & 0x04) / 4; 
            rVal[7] = (b & 0x08) / 8; 
            rVal[0] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[1] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[2] = WioPhysicalRemote.PIN_DONT_CARE;
            rVal[3] = WioPhysicalRemote.PIN_DONT_CARE;
        }
        // For a stackType outside the six handled values every entry is still 0.
        return rVal;
    }

    private byte calcRelayByte( boolean[] antStates )
    {
        // Convert an array of 4 booleans into a byte of switch info for the
        // antenna stack.

        byte b = 0; //set byte to zeros
        int numAnts = 0;
        
        // standard stack type
        if (stackType == 0 || stackType == 4)
        {
            // Antennas 1 to 3 set bits 1 to 3; this layout does not read antenna 4.
            if(antStates[0])
            {
                b += 2;
                numAnts++;
            }
            if(antStates[1])
            {
                b += 4;
                numAnts++;
            }
            if(antStates[2])
            {
                b += 8;
                numAnts++;
            }
            if(numAnts == 0)
            {
                throw new IllegalArgumentException( "You must have at least one antenna selected." );
            }
            else if(numAnts == 1)
            {
                // Antenna 1 alone gives 2+1 = 3, so relays 0 and 1 are on.
                b += 1;
            }
            else
            {
                b += 1; 
                // With two or more antennas the pattern is inverted and cut to four bits. Antennas
                // 1 and 2 give 2+4+1 = 7 (0111), which inverted and masked is 8 (1000), so only
                // relay 3 is on. All three give 15, which becomes 0, with all relays off.
                b ^= 0xFFFFFFFF;
                b &= 0x0F; 
            }
        }
        
        // stacks using six or seven relays
        else if (stackType == 8)
        {
            // In this layout antennas 1 to 4 set bits 0 to 3.
            if (antStates[0])
            {
                b += 1;
                numAnts++;
            }
            if (antStates[1])
            {
                b += 2;
                numAnts++;
            }
            if (antStates[2])
            {
                b += 4;
                numAnts++;
            }
            if (antStates[3])
            {
                b += 8;
                numAnts++;
            }
            if (numAnts == 0)
            {
                throw new IllegalArgumentException( "You must have at least one antenna selected." );
            }
            else if (numAnts == 1)
            {
                // Antenna 3 alone gives 4+32 = 36 (100100), so relays 2 and 5 are on.
                b += 32; // 100000
            }
            else if ((numAnts == 2) || (numAnts == 3))
            {
                // Antennas 1 and 2 give 1+2+32 = 35 (100011). Inverting and masking with 101111
                // leaves 001100 = 12, and adding bit 4 gives 28 (011100).
                b += 32; 
                b ^= 0xFFFFFFFF;
                b &= 0x2F; // 101111
                b += 16; // 010000
            }
            else
            {
                // Selecting all four clears every relay.
                b = 0;
            }
        }
        else if (stackType == 16)
        {
            // Starts with bits 0-3 set and clears the bit of each selected antenna; bits 4-6 then
            // encode how many antennas are selected.
            b = 15;
            if (antStates[0])
            {
                b -= 1;
                numAnts++;
            }
            if (antStates[1])
            {
                b -= 2;
                numAnts++;
            }
            if (antStates[2])
            {
                b -= 4;
                numAnts++;
            }
            if (antStates[3])
            {
                b -= 8;
                numAnts++;
            }
            if (numAnts == 0)
            {
                throw new IllegalArgumentException( "You must have at least one antenna selected." );
            }
            else if (numAnts == 1)
            {
                // Antenna 1 alone gives 15-1 = 14, plus 64 = 78 (1001110).
                b += 64; // 1000000
            }
            else if (numAnts == 2)
            {
                b += 48; // 0110000
            }
            else if (numAnts == 3) 
            {
                b += 16; // 0010000
            }
            else
            {
                b = 0;
            }
        }
        
        // custom towers or unique built stacks
        if (stackType == 32 || stackType == 64)
        {
            // This is a separate if, but b is still 0 on entry because no earlier branch handles
            // types 32 and 64. Antennas 1 to 3 map straight to bits 0 to 2, and antenna 4 is not
            // read.
            if(antStates[0])
            {
                b += 1;  // 0 0 0 1
                numAnts++;
            }
            if(antStates[1])
            {
                b += 2; // 0 0 1 0
                numAnts++;
            }
            if(antStates[2])
            {
                b += 4; // 0 1 0 0
                numAnts++;
            }

            // One antenna adds nothing, while two or three add bit 3. Antennas 1 and 3 give 1+4+8
            // = 13: relays 0, 2 and 3 on for type 32, or 4, 6 and 7 for type 64.
            if(numAnts == 0)
            {
                throw new IllegalArgumentException( "You must have at least one antenna selected." );
            }
            else if(numAnts == 2 || numAnts == 3)
            {
                b += 8; // 1 0 0 0  only when two or three antennas are selected
            }
        }
        // Any other stackType returns 0 without the empty-selection check.
        return b;
    }
    
    @Override
    public void addStackMatchListener( StackMatchListener listener )
    {
       listenerList.add(listener); 
    }
    
    @Override
    public void removeStackMatchListener( StackMatchListener listener )
    {
        listenerList.remove(listener);
    }

    /**
     * Passes the ants array itself, not a copy, with the last status and signal strength; each
     * listener is looked up by index in the synchronized list.
     */
    protected void fireUpdate(){
        for(int i = 0; i < listenerList.size();++i){
            listenerList.get(i).stackMatchUpdate(this, ants,status,this.remoteRSSI);
        }
    }
    
    @Override
    public boolean isPortOpen(){
        return open;
    }
    
    @Override
	public void physicalStatusChanged(boolean[] currentState, int status, int remoteRSSI) {
		// A report counts as a change when the pin states, the status or the signal strength
		// differ from the previous report.
		boolean changed = Arrays.equals(currentState, lastState) == false || this.status!=status || remoteRSSI!=this.remoteRSSI;
		// stored first, so the update that this change fires carries them
		this.status = status;
		this.remoteRSSI = remoteRSSI;
		// Changes are passed on at once and reset the count; unchanged reports are passed on when
		// the count is a multiple of five. After a change the count is 1, so four quiet reports
		// pass silently and the fifth goes out again.
		if(changed){
			fireUpdate();
			updateCounter = 0;
		}
		else if(updateCounter % 5 == 0){
			fireUpdate();
		}
		updateCounter++;
		// The array is kept by reference for the next comparison.
		lastState = currentState;
	}
    


}
