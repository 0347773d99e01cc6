package com.zaltavio.util.adapters.util;

/**
 * A callback for infinite scrolling purposes.
 */
public interface IInfiniteScrollListener {
	/**
	 * Arguments are item counts: first visible index, visible count, total.
	 */
	void onScrollCalled(int firstVisibleItem, int visibleItemCount, int totalItemCount);

	void endIsNear();
}
