package core;

import android.location.GnssStatus;
import android.location.LocationManager;

/** Keeps the API 24 call apart. */
public class GnssCallbackRegistrar {
	public static void registerGnssStatusCallback(LocationManager lm, GnssStatus.Callback callback) {
		lm.registerGnssStatusCallback(callback);
	}
}
