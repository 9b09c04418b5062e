/*
 * Network request that fetches one page of users matching a search text, at high priority. It
 * returns the result array paired with the search text it answered.
 */
package com.prinolix.cmx.android.sharing;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.network.models.SearchUsersResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class SearchUsersRequest extends SpringAndroidSpiceRequest<ObjectPair> {
	
	public static final String SORT_BY_FIRST_NAME = "firstname";
	public static final String SORT_BY_LAST_NAME = "lastname";
	public static final String SORT_BY_LOGIN_NAME = "loginname";
	private final int limit;
	private final int skip;
	private final String searchText;
	
	/**
	 * Defaults to first-name order; setSortBy must be called before the request runs to take
	 * effect.
	 */
	private String sortBy = SORT_BY_FIRST_NAME;
	
	public SearchUsersRequest(String searchText, int limit, int skip) {
		super(ObjectPair.class);

		this.searchText = searchText;
		this.limit = limit;
		this.skip = skip;
		
		setRetryPolicy(new AuthRequestRetryPolicy());
		setPriority(PRIORITY_HIGH);
	}
	
	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	@Override
	public ObjectPair loadDataFromNetwork() throws Exception {
		String url = RequestConstants.getSearchUsers();

		// Template variables are filled in order: limit, search, skip, sort. For the text ann with
		// limit 20, skip 0 and the default sort, they are 20, {search:ann}, 0 and {firstname}.
		SearchUsersResponse[] response = getRestTemplate().getForObject(url, SearchUsersResponse[].class, limit,
					"{search:" + searchText + "}", skip, "{" + sortBy + "}");
	
		return new ObjectPair(searchText, response);
	}
}
