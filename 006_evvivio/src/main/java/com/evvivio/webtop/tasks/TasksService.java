package com.evvivio.webtop.tasks;

import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopService;

import org.slf4j.Logger;

/**
 * The tasks service, as the catalogue (serviceclasses "tasks") reaches it: a service of the
 * session; its application-wide background part is TasksServiceGeneral (the workflow mails), which
 * logs through its logger.
 */
public class TasksService extends WebTopService {
	
	public static final Logger logger = WebTopService.getLogger(TasksService.class);
	
	public void initialize(Environment env) {
	}
	
	public void cleanup() {
	}
	
	public void updateServerEvents() {
	}
}
