package com.syrovia.wtonative.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syrovia.wtonative.LibraryActivity;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Moves the folio view between articles and keeps the stack of reading positions saved by navto
 * links, for the current folio only.
 */
@Singleton
public class NavigationController
{
	public static final String NAVTO_SCHEME = "navto";

	private final SignalFactory _signalFactory;
	private SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private SignalFactory.SignalImpl<Void> _navigatedBackSignal;

	private Folio _folio = null;
	private FolioViewController _folioViewController = null;
	private final Deque<Integer> _savedPositions = new ArrayDeque<Integer>();

	@Inject
	public NavigationController(SignalFactory signalFactory)
	{
		_signalFactory = signalFactory;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
	}

	/**
	 * Called by each new folio activity before it adds its handlers. The signals are made anew, so
	 * the handlers of an earlier activity no longer run. The saved positions stay only while the
	 * folio stays the same.
	 */
	public synchronized void setCurrentFolio(Folio folio)
	{
		if (folio != _folio) {
			_savedPositions.clear();
		}
		_folio = folio;
		_newPositionSavedSignal = _signalFactory.createSignal();
		_navigatedBackSignal = _signalFactory.createSignal();
	}

	synchronized void setFolioViewController(FolioViewController controller)
	{
		_folioViewController = controller;
	}

	synchronized void clearFolioViewController(FolioViewController controller)
	{
		if (_folioViewController == controller) {
			_folioViewController = null;
		}
	}

	public Signal<Void> getNewPositionSavedSignal()
	{
		return _newPositionSavedSignal;
	}

	public Signal<Void> getNavigatedBackSignal()
	{
		return _navigatedBackSignal;
	}

	public synchronized boolean canGoToPreviousReadingPosition()
	{
		return !_savedPositions.isEmpty();
	}

	/**
	 * Shows the article of a "navto://articleId" link, after saving the current reading position.
	 * Returns false when the uri is not a navto link or names no article of the folio.
	 */
	public boolean navigateTo(Uri uri)
	{
		FolioViewController controller;
		int index;
		synchronized (this) {
			controller = _folioViewController;
			if (uri == null || !NAVTO_SCHEME.equalsIgnoreCase(uri.getScheme()) || controller == null || _folio == null) {
				return false;
			}
			index = indexOfArticle(uri.getHost());
			if (index < 0) {
				DpsLog.w(DpsLogCategory.FOLIO_CONTROLLER, "No article for link %s", uri);
				return false;
			}
			_savedPositions.push(controller.getCurrentArticleIndex());
		}
		controller.goToArticle(index);
		_newPositionSavedSignal.dispatch(null);
		return true;
	}

	private int indexOfArticle(String articleId)
	{
		List<Article> articles = _folio.getArticles();
		for (int i = 0; i < articles.size(); i++) {
			if (TextUtils.equals(articles.get(i).getId(), articleId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns to the last saved reading position and dispatches the navigated-back signal.
	 */
	public void goToLastSavedPosition()
	{
		FolioViewController controller;
		int index;
		synchronized (this) {
			controller = _folioViewController;
			if (controller == null || _savedPositions.isEmpty()) {
				return;
			}
			index = _savedPositions.pop();
		}
		controller.goToArticle(index);
		_navigatedBackSignal.dispatch(null);
	}

	/**
	 * Leaves the folio for the library, which is brought back instead of being stacked again.
	 */
	public void gotoLibrary()
	{
		FolioViewController controller = _folioViewController;
		// While a rotation is pending no folio view exists yet.
		Activity activity = controller != null ? controller.getActivity() : MainApplication.getCurrentActivity();
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, LibraryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
