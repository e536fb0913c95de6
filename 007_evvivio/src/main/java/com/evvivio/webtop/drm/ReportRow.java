/*
 * Holds one report row as four strings set by the package-private constructor.
 */
package com.evvivio.webtop.drm;

public class ReportRow {
		String tariff_id;
		String cl;
		String hour;
		String perc;
		
	ReportRow(String tariff_id,String cl,String hour,String perc) {
			this.tariff_id=tariff_id;
			this.cl=cl;
			this.hour=hour;
			this.perc=perc;
	}
		 	
			

}
