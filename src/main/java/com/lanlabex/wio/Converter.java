/*
 * Parses a switch profile XML file into a WioSwitchModel: the root WioDevice element gives the
 * name, display type and flags, and each position element, taken in ascending order attribute,
 * adds its settings, its pin mask to a switching table and its virtual entries. The table and the
 * ordered names are set on the model only after every position is read. An unreadable file or one
 * that is no profile gives null, but bad numbers inside a profile throw.
 */
package com.lanlabex.wio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a switch profile that WioSwitchModel.toXML wrote back into a model.
 */
public class Converter {

    /**
     * Index plus one is the display type stored, so HEADING gives 2; an unknown or missing
     * displayType leaves setDisplayType uncalled.
     */
    private static final String[] DISPLAY_TYPES = {"SWITCH", "HEADING", "BANDSWITCH", "ON_OFF_BANK"};

    /**
     * @return the model, or null for a file that is no profile
     */
    public static IWioSwitchModel getWIOSwitchModel(File file) throws MalformedURLException, ParserConfigurationException {
        Document doc;
        try (InputStream in = file.toURI().toURL().openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes parse fail with a SAXException, which yields null below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(in);
        } catch (SAXException | IOException ex) {
            return null;
        }
        Element root = doc.getDocumentElement();
        NodeList names = root.getElementsByTagName("devicename");
        // devicename may sit anywhere under the root; the first one found names the model.
        if (!"WioDevice".equals(root.getTagName()) || names.getLength() == 0) {
            return null;
        }
        WioSwitchModel model = new WioSwitchModel(names.item(0).getTextContent());
        for (int i = 0; i < DISPLAY_TYPES.length; i++) {
            if (DISPLAY_TYPES[i].equals(root.getAttribute("displayType"))) {
                model.setDisplayType(i + 1);
            }
        }
        // parseBoolean gives true only for true in any case; a missing attribute reads as an empty
        // string, so false.
        model.setMatrixLockout(Boolean.parseBoolean(root.getAttribute("matrixlockout")));
        model.setVirtualSwitch(Boolean.parseBoolean(root.getAttribute("virtualSwitch")));
        if (root.hasAttribute("initialState")) {
            model.setInitialState(root.getAttribute("initialState"));
        }

        // Positions are sorted numerically by order, so order values 10, 2, 1 come out as 1, 2,
        // 10; two positions with the same order keep only the later one, and a missing or
        // non-numeric order throws NumberFormatException.
        Map<Integer, Element> ordered = new TreeMap<>();
        NodeList positions = root.getElementsByTagName("position");
        for (int i = 0; i < positions.getLength(); i++) {
            Element p = (Element) positions.item(i);
            ordered.put(Integer.parseInt(p.getAttribute("order")), p);
        }
        Map<String, int[]> table = new HashMap<>();
        Vector<String> order = new Vector<>();
        for (Element p : ordered.values()) {
            String name = p.getAttribute("name");
            order.add(name);
            model.setBidirectional(name, Boolean.parseBoolean(p.getAttribute("bidirectional")));
            model.setHeading(name, Integer.parseInt(p.getAttribute("heading")));
            model.setBeamwidth(name, Integer.parseInt(p.getAttribute("beamwidth")));
            model.setLowerFrequency(name, Double.parseDouble(p.getAttribute("lowerFreq")));
            model.setUpperFrequency(name, Double.parseDouble(p.getAttribute("upperFreq")));

            NodeList pins = p.getElementsByTagName("pin");
            if (pins.getLength() > 0) {
                // The mask has one slot per pin element and each pin's number picks its slot, so
                // three pins must be numbered 0 to 2; a larger number throws
                // ArrayIndexOutOfBoundsException.
                int[] mask = new int[pins.getLength()];
                for (int j = 0; j < pins.getLength(); j++) {
                    Element pin = (Element) pins.item(j);
                    mask[Integer.parseInt(pin.getAttribute("number"))] = pinState(pin.getAttribute("state"));
                }
                table.put(name, mask);
            } else {
                // A position without pins gets eight don't-care slots.
                int[] mask = new int[8];
                Arrays.fill(mask, WioPhysicalRemote.PIN_DONT_CARE);
                table.put(name, mask);
            }
            NodeList reals = p.getElementsByTagName("real");
            for (int j = 0; j < reals.getLength(); j++) {
                Element real = (Element) reals.item(j);
                model.setVirtualSwitchEntry(new String[]{name, real.getAttribute("name"), real.getAttribute("position")});
            }
        }
        model.setSwitchingTable(table);
        model.setOrderedPositionNames(order);
        return model;
    }

    /**
     * Any state other than the three named, including off and a missing attribute, maps to
     * PIN_OFF.
     */
    private static int pinState(String state) {
        switch (state) {
            case "dont-care":
                return WioPhysicalRemote.PIN_DONT_CARE;
            case "on":
                return WioPhysicalRemote.PIN_ON;
            case "momentary":
                return WioPhysicalRemote.PIN_MOMENTARY_ON;
            default:
                return WioPhysicalRemote.PIN_OFF;
        }
    }
}
