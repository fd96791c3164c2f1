/*
 * Stand-in for MuPDF's MuPDFReaderView, which no package registry serves: shows the adapter's
 * view for the displayed page, moves within the document's bounds and reports taps.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {
	private Adapter adapter;
	private int current;

	public MuPDFReaderView(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onTapMainDocArea();
			}
		});
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		showPage(current);
	}

	public void setDisplayedViewIndex(int i) {
		if (adapter != null && i >= 0 && i < adapter.getCount()) {
			current = i;
			showPage(i);
			onMoveToChild(i);
		}
	}

	public void moveToNext() {
		setDisplayedViewIndex(current + 1);
	}

	public void moveToPrevious() {
		setDisplayedViewIndex(current - 1);
	}

	protected void onMoveToChild(int i) {
	}

	protected void onTapMainDocArea() {
	}

	private void showPage(int i) {
		removeAllViews();
		if (i < adapter.getCount())
			addView(adapter.getView(i, null, this));
	}
}
