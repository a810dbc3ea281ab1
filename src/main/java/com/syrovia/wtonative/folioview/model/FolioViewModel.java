package com.syrovia.wtonative.folioview.model;

import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.foliomodel.VideoOverlay;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The state of the folio being read, shared by the folio activity and the views that show it: the
 * folio itself and the view models of its overlays, which outlive the views rebuilt for them.
 */
@Singleton
public class FolioViewModel
{
	private volatile Folio _currentFolio = null;
	private final Map<String, Object> _overlayViewModels = new HashMap<String, Object>();

	@Inject
	public FolioViewModel()
	{
	}

	/**
	 * A different folio, or none, drops the overlay view models of the previous one.
	 */
	public synchronized void setCurrentFolio(Folio folio)
	{
		if (folio != _currentFolio) {
			_overlayViewModels.clear();
		}
		_currentFolio = folio;
	}

	public Folio getCurrentFolio()
	{
		return _currentFolio;
	}

	/**
	 * The orientations the current folio may be shown in. NONE when there is no folio, when it has
	 * no articles, or when its Folio.xml allows no orientation.
	 */
	public SupportedOrientations getOrientationToRequest()
	{
		Folio folio = _currentFolio;
		if (folio == null || folio.getArticles().isEmpty()) {
			return SupportedOrientations.NONE;
		}
		SupportedOrientations orientations = folio.getSupportedOrientations();
		return orientations == null ? SupportedOrientations.BOTH : orientations;
	}

	/**
	 * The view model of an overlay of an article, made on first use: a VideoOverlayViewModel for a
	 * video overlay, null for any other overlay.
	 */
	public synchronized Object getOverlay(Overlay overlay, Article article)
	{
		if (!(overlay instanceof VideoOverlay)) {
			return null;
		}
		String key = article.getId() + "/" + overlay.id;
		Object viewModel = _overlayViewModels.get(key);
		if (viewModel == null) {
			viewModel = new VideoOverlayViewModel((VideoOverlay) overlay, article);
			_overlayViewModels.put(key, viewModel);
		}
		return viewModel;
	}
}
