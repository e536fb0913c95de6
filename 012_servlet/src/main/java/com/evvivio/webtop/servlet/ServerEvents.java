/*
 * Answers the client's poll with one JSON list of server events. The request must first carry, as
 * csrf, the same security token its WebTopSession holds, or it gets 403. Then each service of the
 * session is asked to update its events, and whatever it hands over is appended in service order.
 */
package com.evvivio.webtop.servlet;

import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.webtop.ServerEvent;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopSession;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * The client's poll of server events: each service of the session updates its events
 * (updateServerEvents), and the events queued since the last poll are returned.
 */
public class ServerEvents extends HttpServlet {
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WebTopSession wts = WebTopSession.getInstance(request);
		if(!StringUtils.equals(wts.getSecurityToken(), request.getParameter("csrf"))) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Provided security token is not valid.");
			return;
		}
		ArrayList<ServerEvent> events = new ArrayList<>();
		for(WebTopService service : wts.getServices()) {
			// The update comes before the take, so events a service queues while updating go out
			// in this same answer.
			service.updateServerEvents();
			events.addAll(service.takeServerEvents());
		}
		response.setContentType("application/json;charset=UTF-8");
		new JsonResult(events).printTo(response.getWriter());
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// POST is answered exactly like GET, csrf check included.
		doGet(request, response);
	}
}
