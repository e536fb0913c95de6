/*
 * Holds a theme's values, set once in the constructor and read only through getters: its name,
 * description, default color, color list and maximum count of service buttons. Nothing is checked,
 * so null or negative values are kept as given.
 */
package com.evvivio.webtop;

public class WebTopTheme {
	
	private String name;
	private String description;
	private String defaultColor;
	private String[] colors;
	private int maxServiceButtons;
	
	public WebTopTheme(String name, String description, String defaultColor, String[] colors, int maxServiceButtons) {
		this.name = name;
		this.description = description;
		this.defaultColor = defaultColor;
		this.colors = colors;
		this.maxServiceButtons = maxServiceButtons;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getDefaultColor() {
		return defaultColor;
	}
	
	public String[] getColors() {
		return colors;
	}
	
	public int getMaxServiceButtons() {
		return maxServiceButtons;
	}
}
