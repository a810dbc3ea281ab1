/*
 * Rows are TocListItemView instances, reused when the list hands one back, and setCurrentIndex
 * makes the list rebind them so only the row at that index is highlighted.
 */
package com.syrovia.wtonative.folioview.toc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syrovia.wtonative.model.Article;

import java.util.List;

/**
 * The articles of a folio, in display order, with the one being read marked.
 */
public class TocListAdapter extends BaseAdapter
{
	private final List<Article> _articles;
	/**
	 * -1 matches no position, so no row is highlighted until setCurrentIndex is called.
	 */
	private int _currentIndex = -1;

	public TocListAdapter(List<Article> articles)
	{
		_articles = articles;
	}

	public void setCurrentIndex(int index)
	{
		_currentIndex = index;
		// Without this, the visible rows keep their old highlight.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return _articles.size();
	}

	@Override
	public Article getItem(int position)
	{
		return _articles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TocListItemView view = convertView instanceof TocListItemView ? (TocListItemView) convertView : new TocListItemView(parent.getContext());
		view.setArticle(getItem(position), position == _currentIndex);
		return view;
	}
}
