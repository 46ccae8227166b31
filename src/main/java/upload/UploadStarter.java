package upload;

import android.content.Context;

import core.CrashReportUpload;

/** Runs the crash report upload off the UI thread. */
public class UploadStarter extends Thread {
	final CrashReportUpload upload;

	/**
	 * context and code are not kept.
	 */
	public UploadStarter(Context context, CrashReportUpload upload, int code) {
		this.upload = upload;
	}

	@Override
	public void run() {
		// Runs on this thread only when started with start(); calling run() directly would block
		// the caller.
		upload.send();
	}
}
