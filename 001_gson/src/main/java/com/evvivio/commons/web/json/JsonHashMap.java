package com.evvivio.commons.web.json;

import java.util.HashMap;

/**
 * A free-form JSON object, for rows built by hand or read back with JsonResult.gson.
 */
public class JsonHashMap extends HashMap<String, Object> {
}
