/*
 * Pairs a service string with a class name, and wraps lists of such pairs in a type that reads and
 * writes JSON through the shared JsonResult gson instance.
 */
package com.evvivio.webtop.calendar.bol.js;

import com.evvivio.commons.web.json.JsonResult;

import java.util.ArrayList;

public class EventCustomPanelClass {

    public String service;
    public String className;
    
    /**
     * Gson can use this no-argument constructor and then set both public fields by name.
     */
    public EventCustomPanelClass() {
    
    }
    
    public EventCustomPanelClass(String service, String className) {
        this.service = service;
        this.className = className;
    }
    
    public static class EventCustomPanelClassList extends ArrayList<EventCustomPanelClass> {
        
        public static EventCustomPanelClassList fromJson(String value) {
            // A null string yields null, not an empty list.
            if (value == null) return null;
            return JsonResult.gson.fromJson(value, EventCustomPanelClassList.class);
        }
        
        public static String toJson(EventCustomPanelClassList obj) {
            return JsonResult.gson.toJson(obj);
        }
    }
}
