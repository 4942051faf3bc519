/*
 * Stores the configuration of one switch device: for each named position, an output mask of pin
 * states, plus an optional heading, beamwidth, frequency bounds and bidirectional flag, all kept
 * in maps keyed by position name. The order of the positions is kept separately in a Vector that
 * callers supply through setOrderedPositionNames. toXML walks that Vector and looks each name up
 * in the maps. Masks for one position or for a group of selected positions are built from the same
 * table, and unknown names give an all-zero mask. toXML turns the whole model into an indented XML
 * string listing pin states or, for a virtual switch, the real device positions each virtual
 * position maps to.
 */
package com.lanlabex.wio;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * WioSwitchModel holds the positions of a switch device and the output
 * masks, headings, beamwidths and frequency bounds that belong to them.
 */
public class WioSwitchModel implements IWioSwitchModel, Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized models unreadable.
     */
    static final long serialVersionUID = -6677771127325814L;
    private String name; // logical name of the device

    //state vars

    private Boolean matrixLockout = false;
    private Boolean virtualSwitch = false;
    private String initialValue = null;
    /**
     * Maps a position name to its output mask, one int per pin; the group form of getMask reads
     * eight entries from each mask.
     */
    private Map<String, int[]> positionsTable = Collections.synchronizedMap(new HashMap<>());
    /**
     * Heading and beamwidth per position name; the getters return 0 for a name with no entry.
     */
    private Map<String, Integer> heading = Collections.synchronizedMap(new HashMap<>());
    private Map<String, Integer> beamwidth = Collections.synchronizedMap(new HashMap<>());
    /**
     * isBidirectional treats a missing key as false, but toXML reads this map directly.
     */
    private Map<String, Boolean> bidir = Collections.synchronizedMap(new HashMap<>());
    /**
     * toXML names codes 1 to 4 as SWITCH, HEADING, BANDSWITCH and ON_OFF_BANK.
     */
    private int displayType = 1;


    //this list contains order, and it ideally mirrors whatever is in
    //the positions map of strings to output masks.
    protected Vector<String> positionsVector = null;

    //frequency bounds
    private Map<String, Double> lower = Collections.synchronizedMap(new HashMap<>());
    /**
     * The frequency getters return 0.0 for a position with no bound set.
     */
    private Map<String, Double> upper = Collections.synchronizedMap(new HashMap<>());

    //virtual switch memory
    private ArrayList<String[]> virtualPositionsArrayList = new ArrayList<>();

    /**
     * Creates an empty switch model with the given logical name.
     *
     * @param logicalName the logical name of the device
     */
    public WioSwitchModel(String logicalName) {
        this.name = logicalName;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setMatrixLockout(boolean state) {
        this.matrixLockout = state;
    }

    @Override
    public boolean isMatrixLockout() {
        return this.matrixLockout;
    }

    public void setVirtualSwitch(boolean state) {
        this.virtualSwitch = state;
    }

    @Override
    public boolean isVirtualSwitch() {
        return this.virtualSwitch;
    }

    public void setBidirectional(String key, boolean state) {
        this.bidir.put(key, state);
    }

    @Override
    public boolean isBidirectional(String key) {
        // A key that was never set reads as not bidirectional.
        Boolean bool = this.bidir.get(key);
        if (bool == null)
            bool = false;

        return bool;
    }

    @Override
    public void setSwitchingTable(Map<String, int[]> table) {
        // The given map replaces the table itself rather than being copied, so later changes the
        // caller makes to it show through getMask and toXML.
        this.positionsTable = table;
    }


    @Override
    public void setDisplayType(int i) {
        this.displayType = i;
    }

    public String getInitialState() {
        return this.initialValue;
    }

    /**
     * toXML writes this as the initialState attribute only when it is non-null.
     */
    public void setInitialState(String position) {
        this.initialValue = position;
    }

    /**
     * Given a position as a String, what will the mask be?
     *
     * @param in - positionName. This CAN be null
     * @return returns an all zeros mask if the value passed in is a null pointer
     * or an unknown position.
     */
    @Override
    public int[] getMask(String in) {
        // A null name returns before the map lookup, giving a fresh all-zero eight-pin array.
        if (in == null)
            return new int[8];
        final int[] mask = this.positionsTable.get(in);
        final int[] rVal;

        if (mask == null) {
            rVal = new int[8];
        } else {
            // A known position returns the stored array itself, so a caller that modifies the
            // result changes the table entry.
            rVal = mask;
        }
        return rVal;
    }

    /**
     * This code generates the mask for a GROUP of band selections.
     * For outputs that never are changed (untouched), they are preserved
     * with the -1 value (don't care). This preservation of state allows for use to
     * form a completely valid command string that results in outputs being
     * preserved that we don't set anyway!
     */
    @Override
    public int[] getMask(ArrayList<String> in, List<String> allPositionNames) {
        final int[] rVal = new int[8];
        // Every pin starts as don't-care, so pins that no listed position turns on keep that value
        // in the result.
        Arrays.fill(rVal, WioPhysicalRemote.PIN_DONT_CARE);

        allPositionNames.remove(in);

        // First pass: each pin that any listed position turns on is forced off.
        for (String pos : allPositionNames) {
            int[] mask = this.getMask(pos);
            for (int i = 0; i < rVal.length; i++) {
                if (mask[i] == WioPhysicalRemote.PIN_ON) {
                    rVal[i] = WioPhysicalRemote.PIN_OFF;
                }
            }
        }
        // This pass runs after the first so the selected positions win on shared pins. Example: A
        // turns on pin 0, B turns on pin 1, in is [A] and the names are [A, B]. The first pass
        // sets pins 0 and 1 off, and this pass sets pin 0 back on, giving on, off and six
        // don't-care pins.
        for (String pos : in) {
            int[] mask = this.getMask(pos);
            for (int i = 0; i < rVal.length; i++) {
                if (mask[i] == WioPhysicalRemote.PIN_ON) {
                    rVal[i] = WioPhysicalRemote.PIN_ON;
                }
            }
        }
        return rVal;
    }

    @Override
    public int getHeading(String s) {
        Integer i = this.heading.get(s);
        if (i == null)
            i = 0;
        return i;
    }

    @Override
    public int getBeamwidth(String s) {
        Integer i = this.beamwidth.get(s);
        if (i == null)
            i = 0;
        return i;
    }

    /**
     * toXML reads each entry as the virtual position name, the real device name and the real
     * position at indices 0, 1 and 2, so an entry needs at least three elements.
     */
    public void setVirtualSwitchEntry(String[] str) {
        virtualPositionsArrayList.add(str);
    }

    @Override
    public ArrayList getVirtualSwitches() {
        // Returns the live list, so additions made by the caller appear in the model and in toXML.
        return this.virtualPositionsArrayList;
    }

    @Override
    public void setVirtualSwitches(ArrayList<String[]> model) {
        this.virtualPositionsArrayList = model;
    }

    @Override
    public Vector getPositionNames() {
        // Null until setOrderedPositionNames is called; the same Vector object is handed out.
        return this.positionsVector;
    }

    @Override
    public int getDisplayType() {
        return this.displayType;
    }

    @Override
    public void setHeading(String name, int i) {
        this.heading.put(name, i);
    }

    @Override
    public void setBeamwidth(String name, int i) {
        this.beamwidth.put(name, i);
    }

    @Override
    public void setOrderedPositionNames(Vector<String> v) {
        // Sets the order toXML follows; a name here with no map entries is written with the
        // default values.
        this.positionsVector = v;
    }

    public double getUpperFreq(String pos) {
        Double i = this.upper.get(pos);
        if (i == null)
            i = 0.0;
        return i;
    }

    public double getLowerFreq(String pos) {
        Double i = this.lower.get(pos);
        if (i == null)
            i = 0.0;
        return i;
    }

    public void setLowerFrequency(String pos, double val) {
        this.lower.put(pos, val);
    }

    public void setUpperFrequency(String pos, double val) {
        this.upper.put(pos, val);
    }


    @SuppressWarnings("null")
    @Override
    public String toXML() {
        // Returned when the transform step fails.
        String xmlString = "error writing xml";
        Document doc = null;
        try {

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // create root element
            doc = docBuilder.newDocument();
            String root = "WioDevice";
            Element rootElement = doc.createElement(root);

            String displayType = null;
            // Only codes 1 to 4 have a name here; any other code leaves the string null.
            switch (getDisplayType()) {
                case 1: {
                    displayType = "SWITCH";
                    break;
                }
                case 2: {
                    displayType = "HEADING";
                    break;
                }
                case 3: {
                    displayType = "BANDSWITCH";
                    break;
                }
                case 4: {
                    displayType = "ON_OFF_BANK";
                    break;
                }
            }
            rootElement.setAttribute("displayType", displayType);
            doc.appendChild(rootElement);

            Element nameElement = doc.createElement("devicename");
            nameElement.appendChild(doc.createTextNode(this.getName()));
            rootElement.appendChild(nameElement);

            // set attributes
            String lockoutElement = "false";
            if (this.isMatrixLockout()) {
                lockoutElement = "true";
            }
            rootElement.setAttribute("matrixlockout", lockoutElement);

            String virtualSwitchElement = "false";
            if (this.isVirtualSwitch()) {
                virtualSwitchElement = "true";
            }
            rootElement.setAttribute("virtualSwitch", virtualSwitchElement);
            if (this.getInitialState() != null) {
                rootElement.setAttribute("initialState", this.getInitialState());
            }

            Element posElement = doc.createElement("positions");
            rootElement.appendChild(posElement);

            // Positions are written in Vector order, and the index is stored as the order
            // attribute, so the XML keeps an ordering the maps do not hold.
            for (int i = 0; i < this.positionsVector.size(); i++) {

                Element p = doc.createElement("position");

                p.setAttribute("order", "" + i);
                p.setAttribute("name", this.positionsVector.get(i));
                // Reads the map directly instead of calling isBidirectional, so a position that
                // was never set is written as the text null rather than false.
                p.setAttribute("bidirectional", "" + this.bidir.get(this.positionsVector.get(i)));
                p.setAttribute("heading", "" + this.getHeading(this.positionsVector.get(i)));
                p.setAttribute("beamwidth", "" + this.getBeamwidth(this.positionsVector.get(i)));
                p.setAttribute("lowerFreq", "" + this.getLowerFreq(this.positionsVector.get(i)));
                p.setAttribute("upperFreq", "" + this.getUpperFreq(this.positionsVector.get(i)));

                // A virtual switch writes one real element for each list entry whose first element
                // equals this position name, and no pin states.
                if (this.isVirtualSwitch()) {
                    Iterator<String[]> itr = this.virtualPositionsArrayList.iterator();
                    while (itr.hasNext()) {
                        String strArray[] = itr.next();
                        if (strArray[0].equals(this.positionsVector.get(i))) {
                            Element e = doc.createElement("real");
                            e.setAttribute("name", strArray[1]);
                            e.setAttribute("position", strArray[2]);
                            p.appendChild(e);
                        }
                    }
                } else {

                    int[] stateArray = this.getMask(this.positionsVector.get(i));
                    // Pins are written from the highest index down to 0, so element order is
                    // reversed relative to the mask and the number attribute carries the index.
                    for (int j = (stateArray.length - 1); j > -1; j--) {

                        Element e = doc.createElement("pin");
                        e.setAttribute("number", "" + j);
                        switch (stateArray[j]) {
                            case WioPhysicalRemote.PIN_DONT_CARE:
                                e.setAttribute("state", "dont-care");
                                break;
                            case WioPhysicalRemote.PIN_OFF:
                                e.setAttribute("state", "off");
                                break;
                            case WioPhysicalRemote.PIN_ON:
                                e.setAttribute("state", "on");
                                break;
                            case WioPhysicalRemote.PIN_MOMENTARY_ON:
                                e.setAttribute("state", "momentary");
                                break;
                            // Any state value not listed above is written as off.
                            default:
                                e.setAttribute("state", "off");
                                break;
                        }

                        p.appendChild(e);
                    }
                }
                posElement.appendChild(p);
            }
        } catch (ParserConfigurationException ex) {
            // A parser setup failure is only logged; control still reaches the finally block,
            // which transforms whatever doc holds.
            Logger.getLogger(WioSwitchModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // whatever went wrong above, the caller always gets a string back
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(new StringWriter());
                // Indented output makes each element start on its own line in the returned string.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(source, result);
                xmlString = result.getWriter().toString();
            } catch (TransformerException ex) {
                Logger.getLogger(WioSwitchModel.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // A return in finally discards any exception still propagating, including
                // unchecked ones from the building loop, and yields either the serialized text or
                // the fallback string.
                return xmlString;
            }
        }
    }
}
