package com.cyratia.share1.ant;

import android.content.Context;

/**
 * Stand-in for the ANT+ sensor search: ANT+ is a radio in the device, and without one (as on
 * the host) the search finds no sensors, so nothing is kept here.
 */
public class AntSensorSearch {
	/**
	 * Both constructors ignore their argument and keep nothing.
	 */
	public AntSensorSearch(Context context) {
	}

	public AntSensorSearch(Object owner) {
	}
}
