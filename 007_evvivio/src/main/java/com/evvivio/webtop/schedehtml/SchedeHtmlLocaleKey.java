package com.evvivio.webtop.schedehtml;

/**
 * List of SchedeHtml locale keys.
 */
public class SchedeHtmlLocaleKey {
	/**
	 * Each value is a locale lookup key, not display text. All share the "schedehtml." prefix.
	 */
	public static final String ADMINUSER = "schedehtml.adminuser";
	public static final String AGENT = "schedehtml.agent";
	public static final String SUPERVISOR = "schedehtml.supervisor";
	public static final String HEADAREA = "schedehtml.headarea";
	public static final String CUSTOMERSAREA = "schedehtml.customersarea";
	public static final String SUPPLIERSAREA = "schedehtml.suppliersarea";
	public static final String AGENTS = "schedehtml.agents";
	public static final String ZONE = "schedehtml.zone";
	public static final String CATEGORY = "schedehtml.category";
	public static final String ALL = "schedehtml.all";
}
