package com.symebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * This custom layout is used to allow SwipeRefreshLayout to detect scrollability of ListView which may not be its direct child.
 */
public class RelativeLayoutForSwipeRefresh extends RelativeLayout {
	public RelativeLayoutForSwipeRefresh(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Recursively find if any child is able to scroll.
	 * @param direction Negative to check scrolling up, positive to check scrolling down
	 * @param parent View to scan for scrollable children
	 * @return true if a ListView among the children can scroll in the given direction
	 */
	boolean canScrollChildren(int direction, ViewGroup parent) {
		// Depth-first over all descendants. Only ListViews are asked whether they can scroll; any
		// other ViewGroup, including a ScrollView, is only searched for ListViews inside it.
		for (int i = 0; i < parent.getChildCount(); ++i) {
			if (parent.getChildAt(i) instanceof ListView) {
				if (((ListView) parent.getChildAt(i)).canScrollVertically(direction)) {
					return true;
				}
			} else if (parent.getChildAt(i) instanceof ViewGroup) {
				if (canScrollChildren(direction, (ViewGroup) parent.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scan listviews in children for scrollability.
	 * 
	 */
	@Override
	public boolean canScrollVertically(int direction) {
		// The layout's own scrollability is checked first.
		if (super.canScrollVertically(direction)) {
			return true;
		} else {
			return canScrollChildren(direction, this);
		}
	}
}
