package com.evvivio.webtop;

/**
 * A service that is an outside web page: a serviceclasses row with a url. When auth is set, the
 * desktop passes the user's domain, login and password to the url.
 */
public class UrlService extends WebTopService {
	
	private String url = null;
	private boolean auth = false;
	
	public UrlService(String url, boolean auth) {
		this.url = url;
		this.auth = auth;
	}
	
	@Override
	public void initialize(Environment env) {
	}
	
	@Override
	public void cleanup() {
	}
	
	@Override
	public void updateServerEvents() {
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean isAuth() {
		return auth;
	}
}
