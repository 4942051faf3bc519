/*
 * Main Swing window of the device server: it builds a frame with a Tools menu, creates a
 * DeviceManager for it, and keeps three thread-shared lists of connected rotors, stack matches and
 * switches that callers fill and empty through the add and remove methods. A static reference to
 * the most recently built frame lets other code reach it without passing it around.
 */
package com.lanlabex.gh_everyware_server;

import com.lanlabex.rotor.SerialRotor;
import com.lanlabex.wio.IWioStackMatch;
import com.lanlabex.wio.IWioSwitch;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The main window. It creates the Device Manager and keeps the devices that the Device Manager
 * reports as connected.
 */
public class IPServer extends JFrame
{

	public static final ImageIcon IMAGE_ICON = new ImageIcon(IPServer.class.getResource("icon.png"));

	private static IPServer ipServerReference;

	/**
	 * A new LicenseInfo has DCU-1 off, and nothing here turns it on.
	 */
	private final LicenseInfo licenseInfo = new LicenseInfo();

	/**
	 * Vector methods lock the list itself, so a single add or remove is thread-safe, but walking a
	 * list needs an explicit synchronized block on it, as isRotorConnected does.
	 */
	private final List<SerialRotor> rotors = new Vector<>();
	private final List<IWioStackMatch> stackMatches = new Vector<>();
	private final List<IWioSwitch> wioSwitches = new Vector<>();

	private DeviceManager deviceManager;

	public IPServer()
	{
		// Set before the DeviceManager is built below, so a getIPServerReference call made during
		// that construction already gets this frame.
		ipServerReference = this;
		setTitle("Antenna Device Server");
		setIconImage(IMAGE_ICON.getImage());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		JMenu toolsMenu = new JMenu("Tools");
		JMenuItem deviceManagerMenuItem = new JMenuItem("Device Manager");
		// The field is read only when the item is clicked, so it sees the DeviceManager assigned
		// at the end of the constructor.
		deviceManagerMenuItem.addActionListener(evt -> deviceManager.setVisible(true));
		toolsMenu.add(deviceManagerMenuItem);
		menuBar.add(toolsMenu);
		setJMenuBar(menuBar);
		setSize(400, 200);

		deviceManager = new DeviceManager(this);
	}

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() ->
		{
			IPServer server = new IPServer();
			server.setVisible(true);
			server.deviceManager.setVisible(true);
		});
	}

	public static IPServer getIPServerReference()
	{
		return ipServerReference;
	}

	/**
	 * The folder of the settings files: the working folder, ending with a separator.
	 */
	public static String getUserDirectory()
	{
		// For example, a working folder of /opt/server on Unix gives /opt/server/.
		return System.getProperty("user.dir") + File.separator;
	}

	public boolean allowDCU1()
	{
		return licenseInfo.isAllowDCU1();
	}

	public void addRotor(SerialRotor rotor)
	{
		rotors.add(rotor);
	}

	public void removeRotor(SerialRotor rotor)
	{
		rotors.remove(rotor);
	}

	public boolean isRotorConnected(String name)
	{
		synchronized (rotors)
		{
			for (SerialRotor rotor : rotors)
			{
				if (name.equals(rotor.getName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void addStackMatch(IWioStackMatch stackMatch)
	{
		stackMatches.add(stackMatch);
		stackMatch.initializeStack();
	}

	public void removeStackMatch(IWioStackMatch stackMatch)
	{
		stackMatches.remove(stackMatch);
	}

	public void addWioSwitch(IWioSwitch wioSwitch)
	{
		wioSwitches.add(wioSwitch);
	}

	public void removeWioSwitch(IWioSwitch wioSwitch)
	{
		wioSwitches.remove(wioSwitch);
	}
}
