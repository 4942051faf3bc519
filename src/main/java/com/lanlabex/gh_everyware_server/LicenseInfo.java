/*
 * Holds a serializable licence flag that allows DCU1 and starts as false.
 */
package com.lanlabex.gh_everyware_server;

import java.io.Serializable;

public class LicenseInfo implements Serializable
{

	private boolean allowDCU1;

	public LicenseInfo()
	{
		allowDCU1 = false;
	}

	public boolean isAllowDCU1()
	{
		return allowDCU1;
	}

	public void setAllowDCU1(boolean allowDCU1)
	{
		this.allowDCU1 = allowDCU1;
	}

}
