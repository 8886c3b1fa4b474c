package com.cydenia.utils;

import java.util.Hashtable;
import java.util.Map;

public class BL_Events {

    /**
     * Sends a Runtime event whose name is the given one and whose other fields are the map's.
     * Null entries are left out, as lua_listener.add_event_param does, since Hashtable refuses them.
     */
    public static void sendRuntimeEvent(String name, Map<String, String> fields) {
        Hashtable<Object, Object> event = new Hashtable<>();
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey() != null && field.getValue() != null) event.put(field.getKey(), field.getValue());
            }
        }
        event.put("name", name);
        lua_utils.sendRuntimeEvent(event);
    }
}
