// Stand-in for the loader of the native PDF engine (libAdobeReader.so), which this project does
// not have. The stand-in engine is plain Java, so there is nothing to load.
package com.adobe.reader;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

public class JNIInitializer {
	/**
	 * The native engine loads its library here. The stand-in has none to load and always
	 * succeeds.
	 */
	public static boolean ensureInit(String soPath) {
		DpsLog.d(DpsLogCategory.PDF, "JNIInitializer: stand-in PDF engine, %s is not loaded", soPath);
		return true;
	}
}
