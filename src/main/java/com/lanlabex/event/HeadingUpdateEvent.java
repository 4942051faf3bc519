/*
 * Carries one heading from a source; the field is public, so holders can change it after
 * construction.
 */
package com.lanlabex.event;

import java.util.EventObject;

public class HeadingUpdateEvent  extends EventObject {

	public double heading;	
	
	public HeadingUpdateEvent(Object source, double heading) {
		super(source);
		this.heading = heading;
	}

	public double getHeading() {
		return heading;
	}

}
