package com.syrovia.wtonative.folioview.toc;

import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;

/**
 * The table of contents in the folio view's left drawer.
 */
public class TocListView extends ListView
{
	public TocListView(Context context, TocListAdapter adapter)
	{
		super(context);
		setBackgroundColor(Color.argb(0xE6, 0x20, 0x20, 0x20));
		setAdapter(adapter);
	}
}
