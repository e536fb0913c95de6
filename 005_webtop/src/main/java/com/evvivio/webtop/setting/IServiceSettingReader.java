/*
 * Lookups of a setting value by service and key, optionally scoped to a domain, with ByPriority
 * variants whose resolution order implementations define.
 */
package com.evvivio.webtop.setting;

public interface IServiceSettingReader {
        
	public String getServiceSetting(String service, String key);
	public String getServiceSettingByPriority(String service, String key);
	public String getServiceSetting(String domain, String service, String key);
	public String getServiceSettingByPriority(String domain, String service, String key);
}
