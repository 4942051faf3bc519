/*
 * Builds the server's rotor, stack-match and switch devices and keeps shared connections in static
 * maps keyed by port name. Directly attached serial rotors are opened and recorded in comRotorMap.
 * WIO devices all go through getWioBase, which reuses one live WioBase per port name and otherwise
 * opens a serial port, or a TCP socket for the name "RemoteAntenna", and records it in wioMap.
 * Opening and registering happen under one static lock so that concurrent callers on one port
 * share a single connection. getClonedRotor searches both maps to wrap an existing rotor with an
 * offset.
 */
package com.lanlabex.gh_everyware_server;

import com.lanlabex.rotor.ClonedRotor;
import com.lanlabex.rotor.DCURotor;
import com.lanlabex.rotor.DefaultSerialRotor;
import com.lanlabex.rotor.SerialCommandRotor;
import com.lanlabex.rotor.SerialRotor;
import com.lanlabex.wio.IWioRotor;
import com.lanlabex.wio.IWioStackMatch;
import com.lanlabex.wio.IWioSwitch;
import com.lanlabex.wio.IWioSwitchModel;
import com.lanlabex.wio.WioBase;
import com.lanlabex.wio.WioPhysicalRemote;
import com.lanlabex.wio.WioRotor;
import com.lanlabex.wio.WioStackMatch;
import com.lanlabex.wio.WioSwitch;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class DeviceFactory {

	/**
	 * One serial rotor per port name; a later put for the same port replaces the earlier entry.
	 */
	private final static Map<String, SerialRotor> comRotorMap = Collections.synchronizedMap(new HashMap<String, SerialRotor>());
	private final static Map<String, WioBase> wioMap = Collections.synchronizedMap(new HashMap<String, WioBase>());
	/**
	 * The synchronized maps only guard single calls, so this lock keeps each lookup-open-store
	 * sequence atomic; Java monitors are reentrant, so the nested getWioBase calls can take it
	 * again.
	 */
	private final static Object lock = new Object();
	
	/**
	 * Fixed at 4800 baud; the rotor is stored only after openConnection returns, so a failed open
	 * leaves the map unchanged.
	 */
	public static SerialRotor getSerialRotor(String name, String portName) throws IOException, TooManyListenersException, UnsupportedCommOperationException, NoSuchPortException, PortInUseException{
		SerialRotor rotor = new ServerSerialRotor();
		synchronized(lock) {
			rotor.setName(name);
			rotor.setBaudRate(4800);
			rotor.openConnection(portName);
			comRotorMap.put(portName, rotor);
		}
		return rotor;
	}
	
	/**
	 * Polling is switched on before the port is opened.
	 */
	public static SerialRotor getDCURotor(String name, String portName) throws IOException, TooManyListenersException, UnsupportedCommOperationException, NoSuchPortException, PortInUseException{
		DCURotor rotor = new DCURotor();
		rotor.enablePolling(true);
		synchronized(lock) {
			rotor.setName(name);
			rotor.setBaudRate(4800);
			rotor.openConnection(portName);
			comRotorMap.put(portName, rotor);
		}
		return rotor;
	}
	
	/**
	 * Same as getDCURotor, but the caller chooses the baud rate.
	 */
	public static SerialRotor getSerialCommand(String name, String portName, int baud) throws IOException, TooManyListenersException, UnsupportedCommOperationException, NoSuchPortException, PortInUseException{
		SerialCommandRotor rotor = new SerialCommandRotor();		
		rotor.enablePolling(true);
		synchronized(lock) {
			rotor.setName(name);
			rotor.setBaudRate(baud);
			rotor.openConnection(portName);
			comRotorMap.put(portName, rotor);
		}
		return rotor;
	}

	/**
	 * Gets or opens the shared WioBase for the port, then builds an RT21-model rotor on the remote
	 * at wioAddress; the rotor is not stored in comRotorMap.
	 */
	public static SerialRotor createWIORotor(final String name, final String portName, 
			final int wioAddress, String subtype, String wioHardwareType, Boolean PTT) throws Exception {
		WioRotor rotor = null;
		
		synchronized(lock){			
			WioBase wioBase = getWioBase(portName, PTT);
			WioPhysicalRemote remote = wioBase.getPhysicalRemote(wioAddress, wioHardwareType);
			rotor = new WioRotor(wioAddress, remote, DefaultSerialRotor.MODEL_RT21);
			rotor.setName(name);
		}
		
		return rotor;
	}
	
	/**
	 * Only looks up and never creates: if getWioBase was never called for this port, wioMap
	 * returns null and the getRotor call throws NullPointerException.
	 */
	public static IWioRotor getWIORotor(String _portName, int _wioAddress, String _subType){
		WioBase wioBase = wioMap.get(_portName);
		IWioRotor rotor = wioBase.getRotor(_wioAddress);
		return rotor;
	}
	
	/**
	 * Prefers a serial rotor registered on the port whose port is still open. Failing that, unless
	 * wioAddress is "N/A", it parses the address and takes the WioBase rotor at it, but only if
	 * that rotor is a SerialRotor. For example, "COM3" with no open serial rotor and wioAddress
	 * "2" uses the rotor at address 2.
	 */
	public static SerialRotor getClonedRotor(String name, String portName, String wioAddress, String busAddress, Boolean PTT, Double offset) throws Exception{
		SerialRotor rVal = comRotorMap.get(portName);
		// A rotor that was closed since is no rotor to follow.
		if (rVal != null && ! rVal.isPortOpen()){
			rVal = null;
		}
		if (rVal == null && ! "N/A".equals(wioAddress)){
			// A non-numeric address other than "N/A" throws NumberFormatException here.
			int wioAdd = Integer.parseInt(wioAddress);			
			WioBase wioBase = getWioBase(portName, PTT);
			if (wioBase != null){
				IWioRotor rotor  = wioBase.getRotor(wioAdd);
				if (rotor instanceof SerialRotor){
					rVal = (SerialRotor)rotor;
				}
			}
		}
		
		if (rVal != null){
			return new ClonedRotor(name, rVal, offset);
		}else{
			throw new Exception("Port " + portName + " does not have a rotor connected to it.\n Did you forget to specify an address for a WIO rotor?");
		}
	}
	
	public static IWioStackMatch createWioStackMatch(final String name, final String portName, 
			final int wioAddress, String wioHardwareType, int stackType, Boolean PTT) throws Exception{
		IWioStackMatch stackMatch = null;
		
		synchronized(lock){
			WioBase wioBase = getWioBase(portName, PTT);
			WioPhysicalRemote phyRemote = wioBase.getPhysicalRemote(wioAddress, wioHardwareType);
			stackMatch = new WioStackMatch(wioAddress, phyRemote, stackType);
			stackMatch.setName(name);
		}
		
		return stackMatch;
	}
	
	public static IWioSwitch getWioSwitch(final String name, final String portName, 
			final int wioAddress, IWioSwitchModel model, String wioHardwareType, Boolean PTT) throws Exception{
		IWioSwitch wioSwitch = null;
		
		synchronized(lock){
			WioBase wioBase = getWioBase(portName, PTT);
			WioPhysicalRemote phyRemote = wioBase.getPhysicalRemote(wioAddress, wioHardwareType);
			wioSwitch = new WioSwitch(wioAddress, phyRemote, model, name);
		}
		
		return wioSwitch;
	}
	
	/**
	 * Returns the cached WioBase while isAlive reports true; a missing or dead entry is replaced
	 * by a fresh connection under the same port name.
	 */
	public static WioBase getWioBase(String portName, Boolean PTT) throws IOException, TooManyListenersException, NoSuchPortException, PortInUseException, UnsupportedCommOperationException{
		
		WioBase wioBase = null;
		
		synchronized(lock){
			//look up our WioBase.  If not, create one for the selected port.  Use the same one
			//for additional request to the same port (they can be shared.)
			wioBase = wioMap.get(portName);
			if("RemoteAntenna".equals(portName) && (wioBase == null || ! wioBase.isAlive())){
				Properties p = new Properties();
				// ports.ini is read from the user directory and closed before any connection is
				// made.
				try (FileInputStream in = new FileInputStream(IPServer.getUserDirectory() + "ports.ini")) {
					p.load(in);
				}
				// The entry must have the form host:port, for example "host:4000", which splits
				// into "host" and 4000.
				String s = (String) p.get("RemoteAntenna");
				String[] strs = s.split(":");
				Socket sock = new Socket(strs[0], Integer.parseInt(strs[1]));    

				wioBase = new WioBase(sock.getInputStream(),sock.getOutputStream());
				wioMap.put(portName, wioBase);
			}else{
			if (wioBase == null || ! wioBase.isAlive()){
				// An unknown port name throws NoSuchPortException.
				CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
				
				// Waits up to 2000 ms for another owner to release the port before throwing
				// PortInUseException.
				SerialPort serialPort = (SerialPort)portId.open(portName, 2000);
				try{
					// 9600 baud, 8 data bits, 1 stop bit, no parity, and reads time out after 3000
					// ms.
					serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8,  SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);	
					serialPort.enableReceiveTimeout(3000);
					
					// PTT is unboxed here, so a null value throws inside the try and the port is
					// closed. PTT mode sets RTS/CTS output flow control; otherwise there is none.
					if (! PTT){
						serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					}else{
						serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_OUT);
					}
				}catch(Exception e){
					// A failed setup closes the port again, so a later attempt can open it.
					serialPort.close();
					throw e;
				}
				
				// In PTT mode the CTS line must already be raised; if it is not, the port is
				// closed before throwing so a later attempt without PTT can reopen it.
				if (PTT && ! serialPort.isCTS()){
					serialPort.close();
					throw new IOException("The GH Base unit on " + portName + " does not support Base PTT Mode");
				}
				
				wioBase = new WioBase(serialPort);
								
				// Replaces any dead WioBase for this port, so later calls share the new one.
				wioMap.put(portName, wioBase);
			}
			}
		}
		
		return wioBase;
		
	}
	
}
