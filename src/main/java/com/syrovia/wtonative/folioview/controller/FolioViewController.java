package com.syrovia.wtonative.folioview.controller;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.content.ContentFactory;
import com.syrovia.wtonative.content.IContent;
import com.syrovia.wtonative.content.overlays.IOverlayDataStore;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.Tile;
import com.syrovia.wtonative.folioview.gesture.FolioViewGestureListener;
import com.syrovia.wtonative.folioview.gesture.OnGestureListener;
import com.syrovia.wtonative.folioview.toc.TocListAdapter;
import com.syrovia.wtonative.folioview.toc.TocListView;
import com.syrovia.wtonative.folioview.view.FolioDrawerLayout;
import com.syrovia.wtonative.folioview.view.ScrollView2D;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.model.ScrollPosition;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The folio view of one folio activity: one article at a time, its tiles from top to bottom
 * scrolled by dragging, the next or previous article reached by a horizontal swipe, and the table
 * of contents in the left drawer. An article that is not parsed yet shows a loading text until
 * the lazy parse has read it.
 */
public class FolioViewController
{
	private static final long PARSE_CHECK_MILLIS = 200;

	@Inject NavigationController _navigationController;
	@Inject FolioViewGestureListener _gestureListener;
	@Inject ContentFactory _contentFactory;

	private final Activity _activity;
	private final Folio _folio;
	private final FolioDrawerLayout _drawerLayout;
	private final ScrollView2D _pageView;
	private final TocListAdapter _tocAdapter;
	private final IOverlayDataStore _overlayDataStore;

	private int _currentIndex = -1;
	private Orientation _shownOrientation = null;
	private final List<IContent> _shownContent = new ArrayList<IContent>();
	private boolean _destroyed = false;

	private final Runnable _showAgain = new Runnable() {
		@Override
		public void run() {
			if (!_destroyed && _shownOrientation == null) {
				showArticle();
			}
		}
	};

	private final OnGestureListener _pageGestureListener = new OnGestureListener.SimpleOnGestureListener() {
		private float _downX;
		private float _downY;
		private boolean _swiped;

		@Override
		public boolean onDown(MotionEvent e) {
			_downX = e.getRawX();
			_downY = e.getRawY();
			_swiped = false;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return _pageView.scrollByClamped(0, Math.round(distanceY));
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(velocityX) <= Math.abs(velocityY)) {
				return false;
			}
			_swiped = true;
			swipe(velocityX < 0);
			return true;
		}

		/**
		 * A slow drag that covered a third of the width also turns the page.
		 */
		@Override
		public boolean onUp(MotionEvent e) {
			float dx = e.getRawX() - _downX;
			float dy = e.getRawY() - _downY;
			if (_swiped || Math.abs(dx) < _pageView.getWidth() / 3f || Math.abs(dx) <= Math.abs(dy)) {
				return false;
			}
			swipe(dx < 0);
			return true;
		}
	};

	FolioViewController(Activity activity, Folio folio)
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_activity = activity;
		_folio = folio;
		_overlayDataStore = _contentFactory.createOverlayDataStore();

		_pageView = new ScrollView2D(activity);
		_pageView.setBackgroundColor(Color.WHITE);

		_tocAdapter = new TocListAdapter(folio.getArticles());
		TocListView tocListView = new TocListView(activity, _tocAdapter);
		tocListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_drawerLayout.closeDrawer(Gravity.LEFT);
				goToArticle(position);
			}
		});
		int drawerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, activity.getResources().getDisplayMetrics());
		_drawerLayout = new FolioDrawerLayout(activity, _pageView, tocListView, drawerWidth);

		// A rotation of a folio shown in both orientations keeps the activity, so the article is
		// built again for the new orientation once the view has its new size.
		_drawerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				if (_shownOrientation != null && _shownOrientation != FolioViewUtils.getCurrentOrientation()) {
					_pageView.post(_showAgain);
					_shownOrientation = null;
				}
			}
		});

		_navigationController.setFolioViewController(this);
		_gestureListener.setUnhandledOnGestureListener(_pageGestureListener);

		// Reading continues at the saved position; at the beginning a right-bound folio shows its
		// last article in display order, which is its first in reading order.
		int count = folio.getArticles().size();
		ScrollPosition position = folio.getScrollPosition();
		int start;
		if (position.equals(ScrollPosition.BEGINNING))
			start = folio.isRightBinding() ? count - 1 : 0;
		else
			start = position.getFocusIndex();
		goToArticle(Math.max(0, Math.min(start, count - 1)));
	}

	public View getView()
	{
		return _drawerLayout;
	}

	public Activity getActivity()
	{
		return _activity;
	}

	public int getCurrentArticleIndex()
	{
		return _currentIndex;
	}

	/**
	 * Swiping left shows the next article in display order, swiping right the previous one.
	 */
	private void swipe(boolean towardsLeft)
	{
		int index = _currentIndex + (towardsLeft ? 1 : -1);
		if (index >= 0 && index < _folio.getArticles().size()) {
			goToArticle(index);
		}
	}

	/**
	 * Shows the article at the index (in display order) from its top, and keeps it as the folio's
	 * reading position.
	 */
	public void goToArticle(int index)
	{
		if (_destroyed || index < 0 || index >= _folio.getArticles().size()) {
			return;
		}
		if (index == _currentIndex && _shownOrientation != null) {
			return;
		}
		_currentIndex = index;
		_folio.setScrollPosition(new ScrollPosition(index));
		_tocAdapter.setCurrentIndex(index);
		showArticle();
	}

	private void showArticle()
	{
		leaveArticle();
		_pageView.scrollTo(0, 0);

		Article article = _folio.getArticles().get(_currentIndex);
		if (!article.isArticleManifestLoaded()) {
			TextView loading = new TextView(_activity);
			loading.setText(R.string.folio_loading);
			loading.setTextColor(Color.DKGRAY);
			loading.setGravity(Gravity.CENTER);
			_pageView.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			_pageView.postDelayed(_showAgain, PARSE_CHECK_MILLIS);
			return;
		}

		Orientation orientation = FolioViewUtils.getCurrentOrientation();
		List<Tile> tiles = orientation == Orientation.PORTRAIT ? article.getPortraitTiles() : article.getLandscapeTiles();
		if (tiles == null || tiles.isEmpty()) {
			// An article made for the other orientation only is shown with those tiles.
			tiles = orientation == Orientation.PORTRAIT ? article.getLandscapeTiles() : article.getPortraitTiles();
		}
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Showing article %s (%d)", article.getId(), _currentIndex);

		LinearLayout page = new LinearLayout(_activity);
		page.setOrientation(LinearLayout.VERTICAL);
		_pageView.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (tiles != null) {
			for (Tile tile : tiles) {
				IContent content = _contentFactory.contentForTile(_activity, article, tile, _overlayDataStore, orientation);
				page.addView(content.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				_shownContent.add(content);
			}
		}
		for (IContent content : _shownContent) {
			content.getLifecycleDelegate().onInView();
			content.getLifecycleDelegate().onFocus();
		}
		_shownOrientation = orientation;
	}

	/**
	 * Takes focus from the shown article's content and unloads it.
	 */
	private void leaveArticle()
	{
		_pageView.removeCallbacks(_showAgain);
		for (IContent content : _shownContent) {
			content.getLifecycleDelegate().onUnfocus();
			content.getLifecycleDelegate().onExitFar();
		}
		_shownContent.clear();
		_pageView.removeAllViews();
		_shownOrientation = null;
	}

	/**
	 * Called once, when the folio activity finishes.
	 */
	public void onDestroy()
	{
		leaveArticle();
		_destroyed = true;
		_navigationController.clearFolioViewController(this);
		_gestureListener.clearUnhandledOnGestureListener(_pageGestureListener);
		_gestureListener.clearRoot(_drawerLayout);
	}
}
