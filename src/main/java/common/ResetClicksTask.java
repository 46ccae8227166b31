package common;

import app.settings.menu.InfoTapListener;

/** Clears a field's click count, so that only two clicks within the delay make a double click. */
public final class ResetClicksTask implements Runnable {
	private final InfoTapListener tap;

	/**
	 * The code is not kept; only the listener's click count is reset.
	 */
	public ResetClicksTask(int code, InfoTapListener tap) {
		this.tap = tap;
	}

	@Override
	public void run() {
		tap.clickCount = 0;
	}
}
