package com.evvivio.webtop;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Cleans up the services of the WebTopSession when its HTTP session ends.
 */
public class WebTopSessionListener implements HttpSessionListener {
	
	@Override
	public void sessionCreated(HttpSessionEvent se) {
	}
	
	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		Object obj = se.getSession().getAttribute(WebTopSession.ATTRIBUTE);
		if(obj instanceof WebTopSession) ((WebTopSession)obj).cleanup();
	}
}
