// Stand-in for the application state of the native PDF engine (libAdobeReader.so), which this
// project does not have. It holds the application context and the shared bitmap pool.
package com.adobe.reader;

import android.content.Context;

import com.syrovia.wtonative.image.BitmapPool;

import javax.inject.Inject;

public class ARApp {
	@Inject static BitmapPool s_bitmapPool;

	private static Context s_appContext;

	public static synchronized void init(Context context) {
		s_appContext = context;
	}

	public static synchronized void close() {
		s_appContext = null;
	}

	public static synchronized Context getAppContext() {
		return s_appContext;
	}

	public static BitmapPool getBitmapPool() {
		return s_bitmapPool;
	}
}
