package com.evvivio.webtop.core.jooq.config;

import org.jooq.impl.SchemaImpl;

/**
 * The schema <code>config</code>.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Config extends SchemaImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * The reference instance of <code>config</code>
	 */
	public static final Config CONFIG = new Config();

	private Config() {
		super("config", null);
	}
}
