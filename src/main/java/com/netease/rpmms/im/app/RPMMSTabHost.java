/*
 * Keeps its own list of specs in step with TabHost's tabs. The plain addTab and clearAllTabs
 * update both, while the positional add and the remove by tag build a new list and pass it to
 * rebuild.
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A TabHost whose tabs can be put at a position and removed by tag. TabHost can only append, so
 * both rebuild the tabs in their new order and keep the current tab selected.
 */
public class RPMMSTabHost extends TabHost {
	/**
	 * In the same order as the tabs shown, so an index here is a tab index.
	 */
	private final List<TabSpec> mSpecs = new ArrayList<TabSpec>();

	public RPMMSTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addTab(TabSpec tabSpec) {
		super.addTab(tabSpec);
		mSpecs.add(tabSpec);
	}

	public void addTab(TabSpec tabSpec, int index) {
		List<TabSpec> specs = new ArrayList<TabSpec>(mSpecs);
		// An index past the end appends, e.g. with three tabs, index 10 puts the new tab fourth.
		specs.add(Math.min(index, specs.size()), tabSpec);
		rebuild(specs);
	}

	public void removeTabByTag(String tag) {
		// A copy is needed because rebuild's clearAllTabs empties mSpecs and its addTab calls
		// refill it. An unknown tag leaves the tabs as they are.
		List<TabSpec> specs = new ArrayList<TabSpec>(mSpecs);
		for (int i = 0; i < specs.size(); i++) {
			if (specs.get(i).getTag().equals(tag)) {
				specs.remove(i);
				rebuild(specs);
				return;
			}
		}
	}

	/**
	 * Selects the tab of that tag; with fallBackToLast, a tag that names no tab selects the last
	 * one.
	 */
	public void setCurrentTabByTag(String tag, boolean fallBackToLast) {
		for (int i = 0; i < mSpecs.size(); i++) {
			if (mSpecs.get(i).getTag().equals(tag)) {
				setCurrentTab(i);
				return;
			}
		}
		if (fallBackToLast) {
			setCurrentTab(mSpecs.size() - 1);
		}
	}

	@Override
	public void clearAllTabs() {
		super.clearAllTabs();
		mSpecs.clear();
	}

	private void rebuild(List<TabSpec> specs) {
		String current = getCurrentTabTag();
		clearAllTabs();
		for (TabSpec spec : specs) {
			addTab(spec);
		}
		// Passes false, so when the current tab was the one removed, no fallback to the last tab
		// is made.
		setCurrentTabByTag(current, false);
	}
}
