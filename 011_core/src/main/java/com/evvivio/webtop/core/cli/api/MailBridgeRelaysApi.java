package com.evvivio.webtop.core.cli.api;

import com.evvivio.webtop.core.cli.ApiClient;
import com.evvivio.webtop.core.cli.ApiException;
import com.evvivio.webtop.core.cli.model.Relay;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The relays (outgoing SMTP accounts by sender) of the mail bridge.
 */
public class MailBridgeRelaysApi {
	private final ApiClient apiClient;

	public MailBridgeRelaysApi(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * GET /mailbridge/relays?domainId=: the enabled relays of the domain.
	 */
	public List<Relay> mailBridgeListRelays(String domainId) throws ApiException {
		return apiClient.invokeAPI("GET", "/mailbridge/relays", new TypeToken<List<Relay>>(){}.getType(), "domainId", domainId);
	}

	/**
	 * POST /mailbridge/relays/authstate?profileId=&matcher=&authState=: sets the auth state of the
	 * profile's relays, only of the one with that matcher when matcher is not null.
	 */
	public void mailBridgeUpdateRelayAuthState(String profileId, String matcher, String authState) throws ApiException {
		apiClient.invokeAPI("POST", "/mailbridge/relays/authstate", null, "profileId", profileId, "matcher", matcher, "authState", authState);
	}
}
