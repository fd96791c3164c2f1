/*
 * Stand-in for MuPDF's MuPDFPageAdapter, which no package registry serves: one plain view per
 * page, showing the page's number instead of its rendering.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {
	private final Context context;
	private final MuPDFCore core;

	public MuPDFPageAdapter(Context context, MuPDFCore core) {
		this.context = context;
		this.core = core;
	}

	public int getCount() {
		return core.countPages();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView page = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
		page.setGravity(Gravity.CENTER);
		page.setTextSize(48);
		page.setText(String.valueOf(position + 1));
		return page;
	}
}
