/*
 * Groups an id, hour and check_tariff string set once by its package-private constructor.
 */
package com.evvivio.webtop.drm;

public class DetailReport {
    String id;
    String hour;
    String check_tariff;

    DetailReport(String id, String hour, String check_tariff) {
        this.id = id;
        this.hour = hour;
        this.check_tariff = check_tariff;
    }
}
