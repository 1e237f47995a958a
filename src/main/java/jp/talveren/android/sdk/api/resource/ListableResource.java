package jp.talveren.android.sdk.api.resource;

import java.util.List;

/**
 * One page of a list that the platform answers, with the size of the whole list.
 */
public class ListableResource<T> {
	private int mTotalResults;
	private List<T> mList;

	/**
	 * totalResults counts the whole list, so it can exceed the size of this page. The list is kept
	 * as given, not copied.
	 */
	public ListableResource(int totalResults, List<T> list) {
		mTotalResults = totalResults;
		mList = list;
	}

	public int getTotalResults() {
		return mTotalResults;
	}

	public List<T> getList() {
		return mList;
	}
}
