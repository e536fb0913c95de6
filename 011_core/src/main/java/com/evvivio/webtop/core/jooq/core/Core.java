package com.evvivio.webtop.core.jooq.core;

import org.jooq.impl.SchemaImpl;

/**
 * The schema <code>core</code>.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Core extends SchemaImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * The reference instance of <code>core</code>
	 */
	public static final Core CORE = new Core();

	private Core() {
		super("core", null);
	}
}
