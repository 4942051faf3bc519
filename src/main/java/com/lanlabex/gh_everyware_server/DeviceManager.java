/*
 * Builds a settings window holding a fixed column of serial control panels, one per device slot,
 * and keeps their setup in DeviceManager.xml in the user directory. The constructor fills every
 * panel's port list from the detected serial ports plus ports.ini. loadSettings then reads the
 * XML, configures each panel by its order attribute and connects the panels marked as initially
 * on. On window close, saveSettings writes the panel names to rotornames.ini and the whole layout
 * back through toXML, while rotor, stack-match and switch registrations from the panels are passed
 * on to the owning IPServer.
 */
package com.lanlabex.gh_everyware_server;

import Serialio.SerialPortLocal;

import com.lanlabex.event.RotorEvent;
import com.lanlabex.event.RotorEventListener;
import com.lanlabex.gh_everyware_server.switchEditor.WioSwitchEditor;
import com.lanlabex.rotor.SerialRotor;
import com.lanlabex.wio.IWioStackMatch;
import com.lanlabex.wio.IWioSwitch;
import com.lanlabex.wio.StackMatchListener;
import com.lanlabex.wio.WioSwitchListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeviceManager extends javax.swing.JFrame implements
		RotorEventListener, StackMatchListener, WioSwitchListener
{

	/**
	 * Resolved against IPServer.getUserDirectory() by every reader and writer below, so all of
	 * them share one file.
	 */
	private static final String settingsXMLFilename = "DeviceManager.xml";

	String[] rotorNames;

	/**
	 * The fixed number of panel rows; a panel's index in controlPanels is the "order" value saved
	 * in and read back from the XML.
	 */
	private static int NUM_PANELS = 100;

	private IPServer ipServer;

	private SerialControlPanel[] controlPanels;

	/**
	 * Set only after loadSettings returns, so saveSettings does nothing while the constructor is
	 * still building and loading the panels.
	 */
	private boolean initialized;
	/**
	 * True while refreshComPorts rebuilds the panels' port combo boxes; panels can read it through
	 * isLoading.
	 */
	private boolean loading;
	private javax.swing.JPanel centerPanel;
	private javax.swing.JMenuItem closeMenuItem;
	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenu jMenu2;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JMenuItem profileMenuItem;
	private javax.swing.JMenuItem refreshComMenuItem;
	private javax.swing.JMenuItem rescanMenuItem;

	/**
	 * Creates new form DeviceManager
	 */
	public DeviceManager(IPServer ipServer)
	{
		this.ipServer = ipServer;
		// The port list is built before any panel exists; each panel gets its own combo box model
		// made from this one vector.
		Vector<String> portVector = getAvailablePortNames(false);

		initComponents();

		centerPanel.add(new RotorManagerHeadingPanel());

		controlPanels = new SerialControlPanel[NUM_PANELS];

		for (int i = 0; i < NUM_PANELS; i++)
		{
			controlPanels[i] = new SerialControlPanel(this,
					new DefaultComboBoxModel<String>(portVector));

			centerPanel.add(controlPanels[i]);
		}

		setLocationRelativeTo(ipServer);
		pack();
		validate();
		// Must run after all panels are created, because it indexes controlPanels directly by each
		// saved order.
		loadSettings();
		initialized = true;
		loading = false;
		setSize(800, 600);
	}

	public boolean isLoading()
	{
		return loading;
	}

	/**
	 * Updates every panel whose port name equals comport, so two panels on the same port both
	 * change.
	 */
	public void updatePTTCheckboxes(String comport, Boolean value)
	{
		for (int i = 0; i < controlPanels.length; i++)
		{
			if (controlPanels[i].getPortName().equals(comport))
			{
				controlPanels[i].setPTT(value);
			}
		}
	}

	/*
	 * returns all available port names
	 */
	public Vector<String> getAvailablePortNames()
	{
		return getAvailablePortNames(false);
	}

	/**
	 * The result always starts with "N/A", followed by the detected ports, then (if useOldPorts)
	 * the ports named in the XML that are not already present, then every key of ports.ini. For
	 * example, if COM3 is detected and the XML names COM3 and COM7, the old-port step gives [N/A,
	 * COM3, COM7].
	 */
	public Vector<String> getAvailablePortNames(boolean useOldPorts)
	{
		Vector<String> rVal = new Vector<String>();
		rVal.add("N/A");

		// Stays empty when the port scan throws, so the list still holds "N/A" and the later
		// additions.
		String[] ports = new String[0];
		try
		{
			ports = SerialPortLocal.getPortList();
		} catch (IOException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		}

		for (int i = 0; i < ports.length; i++)
		{
			rVal.addElement(ports[i]);
		}

		if (useOldPorts)
		{
			Vector<String> oldPorts = getPortsInXML();
			for (String port : oldPorts)
			{
				if (!rVal.contains(port))
				{
					rVal.add(port);
				}
			}
		}

		Properties p = new Properties();
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(
				IPServer.getUserDirectory() + "ports.ini")))
		{
			p.load(reader);
			for (Object key : p.keySet())
			{
				// Only the keys of ports.ini are used, and they are appended without a duplicate
				// check.
				rVal.add((String) key);
			}
		} catch (IOException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		}

		return rVal;
	}

	/*
	 * returns any port listed in the DeviceManager.xml File
	 */
	public Vector<String> getPortsInXML()
	{
		Vector<String> rVal = new Vector<String>();

		InputStream in = null;
		File f = new File(IPServer.getUserDirectory()
				+ DeviceManager.settingsXMLFilename);

		try
		{
			// A missing file is first created from the current panels through toXML, so the parse
			// below always has a document to read.
			if (!f.exists())
			{
				f.createNewFile();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(f)));
				writer.write(toXML());
				writer.flush();
				writer.close();
			}

			URL url = f.toURI().toURL();

			in = url.openStream();

			DocumentBuilderFactory factory = DocumentBuilderFactory.
					newInstance();
			// With this feature, a file that contains a DOCTYPE declaration fails to parse, and
			// the error is caught below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);

			NodeList nameElements = doc.getElementsByTagName("panel");

			for (int i = 0; i < nameElements.getLength(); i++)
			{
				Node node = nameElements.item(i);

				if (node instanceof Element)
				{
					Element e = (Element) node;

					String port = e.getAttribute("port");

					if (port != null && !"".equals(port) && !rVal.contains(port))
					{
						rVal.add(port);
					}

				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (in != null)
					in.close();
			} catch (IOException ex)
			{
				java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
						java.util.logging.Level.SEVERE, null, ex);
			}
			return rVal;
		}

	}

	/*
	 * refreshes the port options of the first panels, keeping the port each
	 * one had selected
	 */
	public void rescanPorts()
	{
		Vector<String> portNames = getAvailablePortNames();
		for (String s : portNames)
			System.out.println("    " + s);
		// Only panels 0 through 4 are refreshed. Each keeps the port it had selected, provided
		// that port is still offered.
		for (int i = 0; i <= 4 && i < NUM_PANELS; i++)
		{
			String oldPort = controlPanels[i].getPortName();
			System.out.println("Yolo " + oldPort);
			controlPanels[i].setPortOptions(portNames);
			controlPanels[i].setPortName(oldPort);
		}

	}

	boolean allowDCU1()
	{
		return ipServer.allowDCU1();
	}

	boolean isInitialized()
	{
		return this.initialized;
	}

	/**
	 * Marks loading while every panel rebuilds its port combo box, so panels can tell a rebuild
	 * from a change the user made.
	 */
	void refreshComPorts()
	{
		loading = true;
		getAvailablePortNames();

		for (int i = 0; i < controlPanels.length; i++)
			controlPanels[i].initComPortComboBox();

		loading = false;
	}

	/**
	 * Always allows the panel's rotor to close.
	 */
	boolean rotorClosing(SerialControlPanel panel)
	{
		return true;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{

		refreshComMenuItem = new javax.swing.JMenuItem();
		jScrollPane1 = new javax.swing.JScrollPane();
		centerPanel = new javax.swing.JPanel();
		jMenuBar1 = new javax.swing.JMenuBar();
		jMenu1 = new javax.swing.JMenu();
		closeMenuItem = new javax.swing.JMenuItem();
		jMenu2 = new javax.swing.JMenu();
		profileMenuItem = new javax.swing.JMenuItem();
		rescanMenuItem = new javax.swing.JMenuItem();

		refreshComMenuItem.setText("Refresh COM ports");
		refreshComMenuItem
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						refreshComMenuItemActionPerformed(evt);
					}
				});

		setTitle("Device Manager");
		setIconImage(IPServer.IMAGE_ICON
				.getImage());
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosed(java.awt.event.WindowEvent evt)
			{
				formWindowClosed(evt);
			}
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});

		centerPanel.setLayout(new javax.swing.BoxLayout(centerPanel,
				javax.swing.BoxLayout.Y_AXIS));
		jScrollPane1.setViewportView(centerPanel);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		jMenu1.setText("File");

		closeMenuItem.setText("Close");
		closeMenuItem.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				closeMenuItemActionPerformed(evt);
			}
		});
		jMenu1.add(closeMenuItem);

		jMenuBar1.add(jMenu1);

		jMenu2.setText("Edit");

		profileMenuItem.setText("WIO Profile Editor");
		profileMenuItem
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						profileMenuItemActionPerformed(evt);
					}
				});
		jMenu2.add(profileMenuItem);

		rescanMenuItem.setText("Rescan ports...");
		rescanMenuItem.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				rescanMenuItemActionPerformed(evt);
			}
		});
		jMenu2.add(rescanMenuItem);

		jMenuBar1.add(jMenu2);

		setJMenuBar(jMenuBar1);

		pack();
	}

	private void profileMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{
		WioSwitchEditor ed = new WioSwitchEditor(this);
		ed.setVisible(true);
	}

	/**
	 * Only hides the frame. Hiding does not fire windowClosing or windowClosed, so this path does
	 * not call saveSettings.
	 */
	private void closeMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{
		this.setVisible(false);
	}

	private void refreshComMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{
		refreshComPorts();
	}

	private void rescanMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{
		rescanPorts();
	}


	/**
	 * Both the closing and the closed events save. One close of the window can therefore write the
	 * files twice, and each write produces the same content.
	 */
	private void formWindowClosed(java.awt.event.WindowEvent evt)
	{
		try
		{
			saveSettings();
		} catch (FileNotFoundException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} catch (IOException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		}
	}

	private void formWindowClosing(java.awt.event.WindowEvent evt)
	{
		try
		{
			saveSettings();
		} catch (FileNotFoundException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} catch (IOException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		}
	}

	/**
	 * Matches on the component name that loadSettings sets from the "name" attribute. Each
	 * matching panel with a rotor is queried, and an IOException on one does not stop the loop.
	 */
	public void getHeading(String rotorName)
	{
		for (int i = 0; i < controlPanels.length; i++)
		{
			try
			{
				if (controlPanels[i].getRotor() != null
						&& controlPanels[i].getName().equals(rotorName))
				{
					controlPanels[i].getRotor().queryPosition();
				}
			} catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Queries every panel that has a rotor. One failure does not stop the rest.
	 */
	public void getAllHeadings()
	{
		for (int i = 0; i < controlPanels.length; i++)
		{
			try
			{
				if (controlPanels[i].getRotor() != null)
					controlPanels[i].getRotor().queryPosition();
			} catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Registrations from the panels are forwarded to the IPServer, which holds the live devices.
	 */
	public void addRotor(SerialRotor rotor)
	{
		ipServer.addRotor(rotor);
	}

	public void removeRotor(SerialRotor rotor)
	{
		ipServer.removeRotor(rotor);
	}

	//calls ip server Wio system
	public void addStackMatch(IWioStackMatch sm)
	{
		ipServer.addStackMatch(sm);
	}

	public void removeStackMatch(IWioStackMatch sm)
	{
		ipServer.removeStackMatch(sm);
	}

	public void addWioSwitch(IWioSwitch sw)
	{
		ipServer.addWioSwitch(sw);
	}

	public void removeWioSwitch(IWioSwitch sw)
	{
		ipServer.removeWioSwitch(sw);
	}

	@Override
	public void rotorEventOccurred(RotorEvent evt)
	{
	}

	@Override
	public void stackMatchUpdate(IWioStackMatch stackMatch, boolean[] ants,
								 int status, int remoteRSSI)
	{
	}

	@Override
	public void wioSwitchUpdate(IWioSwitch wioSwitch, String state, int status,
								int remoteRSSI)
	{
	}

	/**
	 * Reads each panel element and applies its attributes to controlPanels[order]. The DOM returns
	 * "" for an absent attribute, so every optional numeric field is applied only when it is
	 * non-empty. A panel whose initialState is "true" is connected right away.
	 */
	private void loadSettings()
	{
		InputStream in = null;
		// Called with true so the XML's own ports are offered as well. The value is not used
		// afterwards in this method.
		Vector<String> availablePorts = getAvailablePortNames(true);

		File f = new File(IPServer.getUserDirectory()
				+ DeviceManager.settingsXMLFilename);
		try
		{
			if (!f.exists())
			{
				f.createNewFile();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(f)));
				writer.write(toXML());
				writer.flush();
				writer.close();
			}

			URL url = f.toURI().toURL();

			in = url.openStream();

			DocumentBuilderFactory factory = DocumentBuilderFactory.
					newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);

			NodeList nameElements = doc.getElementsByTagName("panel");

			for (int i = 0; i < nameElements.getLength(); i++)
			{
				Node node = nameElements.item(i);

				if (node instanceof Element)
				{
					Element e = (Element) node;

					String deviceType = e.getAttribute("deviceType");
					String name = e.getAttribute("name");
					String orderStr = e.getAttribute("order");
					String port = e.getAttribute("port");
					String subType = e.getAttribute("subType");
					String wioAddress = e.getAttribute("wioAddress");
					String busAddress = e.getAttribute("busAddress");
					String fixedHeadingStr = e.getAttribute("fixedHeading");
					String cloneOffsetStr = e.getAttribute("cloneOffset");
					String initialState = e.getAttribute("initialState");
					String serialBaudStr = e.getAttribute("serialBaudRate");
					// Only the exact string "true" turns PTT on. A missing attribute reads as ""
					// and gives false.
					Boolean basePTT = e.getAttribute("basePTT").equals("true");

					// Falls back to the element's position when order is absent. Either way the
					// value must lie in 0..NUM_PANELS-1, because it indexes controlPanels
					// directly.
					int order = i; //incase order is not set, make up a good number
					if (!"".equals(orderStr))
						order = Integer.parseInt(orderStr);

					controlPanels[order].setName(name);

					//handle rename of wio
					if (deviceType.equals("WIO 8"))
						controlPanels[order].setDeviceType("GHE Base");
					else if (deviceType.equals("WIO 6"))
						controlPanels[order].setDeviceType("GHE Base");
					else
						controlPanels[order].setDeviceType(deviceType);

					controlPanels[order].setPortName(port);

					controlPanels[order].setSubType(subType);

					controlPanels[order].setWioAddress(wioAddress);

					controlPanels[order].setName(name);

					controlPanels[order].setPTT(basePTT);

					if (!"".equals(fixedHeadingStr))
						controlPanels[order].setFixedHeading(Double.
								parseDouble(fixedHeadingStr));

					if (!"".equals(cloneOffsetStr))
						controlPanels[order].setCloneOffset(Double.parseDouble(
								cloneOffsetStr));

					if (!"".equals(serialBaudStr))
						controlPanels[order].setSerialBaudRate(Integer.parseInt(
								serialBaudStr));

					if ("true".equals(initialState))
					{
						controlPanels[order].connect();
					}
				}
			}
		} catch (ParserConfigurationException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} catch (SAXException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} catch (IOException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} finally
		{
			try
			{
				in.close();
			} catch (Exception ex)
			{
				java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
						java.util.logging.Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Re-centers the window on the IPServer frame every time it is shown or hidden.
	 */
	@Override
	public void setVisible(boolean b)
	{
		this.setLocationRelativeTo(ipServer);
		super.setVisible(b);
	}

	/**
	 * Runs in two steps. It first rewrites rotornames.ini, keeping any other keys it already
	 * holds, and then overwrites DeviceManager.xml with toXML().
	 */
	public void saveSettings() throws FileNotFoundException, IOException
	{
		if (!initialized)
			return;

		Properties prop = new Properties();
		File file = new File(IPServer.getUserDirectory() + "rotornames.ini");
		if (!file.exists())
		{
			file.createNewFile();
		}

		try (FileInputStream in = new FileInputStream(file))
		{
			prop.load(in);
		}

		// Joined with a trailing colon. For example, names "A" and "B" give "A:B:", and all
		// NUM_PANELS panels contribute an entry, even an empty one.
		String names = "";
		try
		{
			for (int i = 0; i < controlPanels.length; i++)
			{
				names += controlPanels[i].getNameField() + ":";
			}
		} catch (NullPointerException np)
		{
			// A null panel or field aborts the whole save, so the XML below is not written either.
			return;
		}
		prop.put("rotorNames", names);

		try (FileOutputStream out = new FileOutputStream(file))
		{
			prop.store(out, "");
		}

		File xmlFile = new File(IPServer.getUserDirectory()
				+ DeviceManager.settingsXMLFilename);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(xmlFile)));
		writer.write(toXML());
		writer.flush();
		writer.close();
	}

	/**
	 * Asks every panel to reload its WIO subtype list.
	 */
	public void updateWioTypes()
	{
		for (int i = 0; i < controlPanels.length; i++)
		{
			controlPanels[i].loadWioSubtypes();
		}
	}

	/**
	 * @return a String containing the way the rotor manager is set up
	 */

	public String toXML()
	{
		String xmlString = "error writing xml";

		Document document = null;
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.
					newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.
					newDocumentBuilder();
			document = documentBuilder.newDocument();
			String root = "DeviceManager";
			Element rootElement = document.createElement(root);

			document.appendChild(rootElement);
			for (int i = 0; i < controlPanels.length; i++)
			{

				String panelname = controlPanels[i].getNameField();
				// The array index is stored as the order, so loadSettings puts each panel back
				// into the same slot.
				String order = "" + i;
				String port = controlPanels[i].getCurrentComPort();
				String deviceType = controlPanels[i].getDeviceType();
				String wioAddress = controlPanels[i].getWioAddress();
				String subType = controlPanels[i].getSubType();
				String fixedHeading = "" + controlPanels[i].getFixedHeading();
				String cloneOffset = "" + controlPanels[i].getCloneOffset();
				String serialBaudRate = "" + controlPanels[i].getSerialBaudRate();
				String basePTT = controlPanels[i].getPTT() ? "true" : "false";

				Element panelElement = document.createElement("panel");
				panelElement.setAttribute("name", panelname);
				panelElement.setAttribute("order", order);
				panelElement.setAttribute("port", port);
				panelElement.setAttribute("deviceType", deviceType);
				panelElement.setAttribute("wioAddress", wioAddress);
				panelElement.setAttribute("subType", subType);
				panelElement.setAttribute("basePTT", basePTT);

				// Type-specific values are written only for their matching device type. Other
				// panels leave the attribute out, and loadSettings keeps their defaults.
				if (SerialControlPanel.ROTOR_FIXED.equals(deviceType))
					panelElement.setAttribute("fixedHeading", fixedHeading);

				if (SerialControlPanel.ROTOR_CLONE.equals(deviceType))
					panelElement.setAttribute("cloneOffset", cloneOffset);

				if (SerialControlPanel.SERIAL_COMMAND.equals(deviceType))
					panelElement.setAttribute("serialBaudRate", serialBaudRate);

				panelElement.setAttribute("initialState", ""
						+ controlPanels[i].isInitialState());

				rootElement.appendChild(panelElement);
			}
		} catch (ParserConfigurationException ex)
		{
			java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} finally
		{
			try
			{
				TransformerFactory transformerFactory = TransformerFactory.
						newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(document);
				StreamResult result = new StreamResult(new StringWriter());
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(source, result);
				xmlString = result.getWriter().toString();
			} catch (TransformerException ex)
			{
				java.util.logging.Logger.getLogger(DeviceManager.class.getName()).log(
						java.util.logging.Level.SEVERE, null, ex);
			}
			// Returns the placeholder text "error writing xml" when the transform fails, and the
			// indented XML text otherwise.
			return xmlString;
		}

	}
}
