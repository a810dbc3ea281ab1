package com.syrovia.wtonative.folioview.toc;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.syrovia.wtonative.model.Article;

/**
 * One row of the table of contents: the article's title, or its id when it has none.
 */
public class TocListItemView extends TextView
{
	public TocListItemView(Context context)
	{
		super(context);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		setPadding(padding, padding, padding, padding);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	}

	public void setArticle(Article article, boolean current)
	{
		String title = article.getTitle();
		setText(title != null && title.length() > 0 ? title : article.getId());
		setBackgroundColor(current ? Color.DKGRAY : Color.TRANSPARENT);
	}
}
