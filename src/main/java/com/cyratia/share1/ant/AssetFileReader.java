/*
 * Reads the app's assets through the AssetManager taken at construction. readFile returns the
 * whole asset decoded as UTF-8 and trimmed, or "" on failure. copyAsset streams an asset into a
 * file and ignores errors. Both close their streams.
 */
package com.cyratia.share1.ant;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and copies the APK's assets. */
public class AssetFileReader {
	public AssetManager assets;

	public AssetFileReader(Context context) {
		assets = context.getAssets();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		// The loop ends when read returns 0 or -1.
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
	}

	/** The asset's text, trimmed; "" when it cannot be read. */
	public String readFile(String asset) {
		try (InputStream in = assets.open(asset)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8").trim();
		} catch (IOException e) {
			return "";
		}
	}

	public void copyAsset(File file, String asset) {
		// The asset opens first, so if it is missing the output file is never created or
		// truncated.
		try (InputStream in = assets.open(asset); OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		} catch (IOException ignored) {
		}
	}
}
