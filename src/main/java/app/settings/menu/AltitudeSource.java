/*
 * Holds what an altitude request needs. The context, owner, folder and correction factor are fixed
 * at construction. The host and user strings start empty and can be replaced afterwards through
 * their setters. The preferences handle is assigned from outside.
 */
package app.settings.menu;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;

// Client settings for altitude requests to the app's server (host and user by build type).
public class AltitudeSource {
	public final Context context;
	public final sTracksActivity owner;
	public final File folder;
	/**
	 * This is copied once in the constructor and cannot change for this object afterwards.
	 */
	public final float correction;
	public String host = "", user = "", versionName = "";
	public SharedPreferences prefs;

	public AltitudeSource(sTracksActivity context, sTracksActivity owner, File folder, float correction) {
		this.context = context;
		this.owner = owner;
		this.folder = folder;
		this.correction = correction;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
