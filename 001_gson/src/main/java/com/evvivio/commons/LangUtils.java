package com.evvivio.commons;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LangUtils {
	private static final Gson GSON = new Gson();
	
	/**
	 * Setting values are stored as text: a null or blank value, or one that is not a boolean
	 * word (true/false, yes/no, on/off...), gives the default.
	 */
	public static boolean value(String value, boolean defaultValue) {
		if(StringUtils.isBlank(value)) return defaultValue;
		Boolean b = BooleanUtils.toBooleanObject(value.trim());
		return (b == null) ? defaultValue : b;
	}
	
	/**
	 * A null, blank or non numeric value gives the default.
	 */
	public static int value(String value, int defaultValue) {
		if(StringUtils.isBlank(value)) return defaultValue;
		return NumberUtils.toInt(value.trim(), defaultValue);
	}
	
	/**
	 * Only null gives the default; an empty string is returned as it is.
	 */
	public static String value(String value, String defaultValue) {
		return (value == null) ? defaultValue : value;
	}
	
	public static <T> String serialize(T obj, Class<T> clazz) {
		return GSON.toJson(obj, clazz);
	}
	
	/**
	 * A null or blank value gives null.
	 */
	public static <T> T deserialize(String value, Class<T> clazz) {
		if(StringUtils.isBlank(value)) return null;
		return GSON.fromJson(value, clazz);
	}
	
	/**
	 * A null, blank or unparsable value gives the default.
	 */
	public static <T> T deserialize(String value, T defaultValue, Class<T> clazz) {
		if(StringUtils.isBlank(value)) return defaultValue;
		try {
			T obj = GSON.fromJson(value, clazz);
			return (obj == null) ? defaultValue : obj;
		} catch(JsonParseException ex) {
			return defaultValue;
		}
	}
}
