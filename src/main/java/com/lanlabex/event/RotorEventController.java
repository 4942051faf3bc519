package com.lanlabex.event;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Keeps rotor and EE update listeners in one list, keyed by listener class.
 */
public class RotorEventController {
	
	protected EventListenerList listenerList = new EventListenerList();

    public void addRotorEventListener(RotorEventListener listener) {
        listenerList.add(RotorEventListener.class, listener);
    }
    
    public void removeRotorEventListener(RotorEventListener listener) {
        listenerList.remove(RotorEventListener.class, listener);
    }
    
    public void fireRotorEvent(final RotorEvent evt) {
    	// Guaranteed to return a non-null array
        final Object[] listeners = listenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event on the EDT
        for (int i = 0; i < listeners.length; i+=2) {
            // The array alternates class and listener, so each pair sits at i and i+1.
            if (listeners[i] == RotorEventListener.class) {
            	final int j = i;
                // Each rotor listener runs later on the Swing event thread as its own task; j is a
                // final copy of i for the anonymous class.
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
                		((RotorEventListener)listeners[j+1]).rotorEventOccurred(evt);
                	}
                });
               
            }
        }

    }
    
    public void addEEUpdateListener(EEUpdateListener listener) {
        listenerList.add(EEUpdateListener.class, listener);
    }
    
    public void removeEEUpdateListener(EEUpdateListener listener) {
        listenerList.remove(EEUpdateListener.class, listener);
    }
    
    /**
     * Unlike rotor events, EE updates run synchronously on the caller's thread, in registration
     * order.
     */
    public void fireEEUpdateEvent(EEUpdateEvent evt) {
    	// Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i+=2) {
            if (listeners[i] == EEUpdateListener.class) {
            	 ((EEUpdateListener)listeners[i+1]).eeUpdateOccurred(evt);
            }
        }

    }    
}
