/*
 * Holds property key names for the site URL, the image archive temp path and the image converter
 * shell and command.
 */
package com.evvivio.webtop.ilpronto;

public class Settings {
    public static final String WEBSITE_URL="website.url";
    public static final String IMAGE_ARCHIVE_TEMP_PATH="imagearchive.temppath";
    public static final String IMAGE_CONVERTER_SHELL="imageconverter.shell";
    public static final String IMAGE_CONVERTER_SHELL_COMMAND="imageconverter.shell.command";
}
