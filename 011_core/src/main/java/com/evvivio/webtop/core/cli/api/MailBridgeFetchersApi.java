package com.evvivio.webtop.core.cli.api;

import com.evvivio.webtop.core.cli.ApiClient;
import com.evvivio.webtop.core.cli.ApiException;
import com.evvivio.webtop.core.cli.model.Fetcher;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The fetchers (mailboxes to forward) of the mail bridge.
 */
public class MailBridgeFetchersApi {
	private final ApiClient apiClient;

	public MailBridgeFetchersApi(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * GET /mailbridge/fetchers?domainId=: the enabled fetchers of the domain.
	 */
	public List<Fetcher> mailBridgeListFetchers(String domainId) throws ApiException {
		return apiClient.invokeAPI("GET", "/mailbridge/fetchers", new TypeToken<List<Fetcher>>(){}.getType(), "domainId", domainId);
	}
}
