package core;

import android.os.StrictMode;

import java.util.concurrent.Executor;

/** Keeps the API 28 call apart. */
public class StrictModeHelper {
	public static void penaltyListener(StrictMode.VmPolicy.Builder builder, Executor executor, StrictMode.OnVmViolationListener listener) {
		builder.penaltyListener(executor, listener);
	}
}
