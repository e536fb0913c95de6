/*
 * Pairs an in value with an out value, both package-visible strings.
 */
package com.evvivio.webtop.drm;

public class Timetable_IO {
	String in;
	String out;
	
	Timetable_IO(String in, String out){
		this.in=in;
		this.out=out;
	}
}
