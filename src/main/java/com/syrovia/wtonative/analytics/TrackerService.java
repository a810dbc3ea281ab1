package com.syrovia.wtonative.analytics;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the viewer's analytics events. The analytics backend is an outside service that is not
 * part of this project, so the events are written to the log.
 */
@Singleton
public class TrackerService {

	@Inject
	public TrackerService() {
	}

	/**
	 * Reports one event about a folio, with the error that caused it, if any.
	 *
	 * @param event the event name, e.g. "download_paused"
	 * @param folioName the folio, as shown to the user
	 * @param error the failure behind the event, or null
	 */
	public void trackFolioEvent(String event, String folioName, Throwable error) {
		if (error == null) {
			DpsLog.d(DpsLogCategory.OPERATIONS, "[Analytics] %s: %s", event, folioName);
		} else {
			DpsLog.d(DpsLogCategory.OPERATIONS, "[Analytics] %s: %s (%s)", event, folioName, error);
		}
	}
}
