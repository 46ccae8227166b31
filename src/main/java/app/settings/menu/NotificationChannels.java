/*
 * Registers the two notification channels the app posts to: one at default importance for acoustic
 * signals and one at low importance for the recording service.
 */
package app.settings.menu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

// Channels for the acoustic signals and for the data service's notification.
public final class NotificationChannels {
	public static final String SIGNALS = "signals", SERVICE = "service";

	public static void create(Context c) {
		// Notification channels exist only from API 26 on, so older versions need no setup.
		if (Build.VERSION.SDK_INT < 26) return;
		NotificationManager nm = c.getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel(SIGNALS, "Acoustic signals", NotificationManager.IMPORTANCE_DEFAULT));
		nm.createNotificationChannel(new NotificationChannel(SERVICE, "Recording", NotificationManager.IMPORTANCE_LOW));
	}
}
