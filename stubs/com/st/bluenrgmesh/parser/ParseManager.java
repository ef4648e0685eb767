// Stand-in for the vendor app's JSON parser: toJSON writes an object's bean properties (getX/isX)
// as a JSON object, named as the getters name them ("getUUID" -> "UUID", "getRssi" -> "rssi").
package com.st.bluenrgmesh.parser;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ParseManager {
    private static final ParseManager instance = new ParseManager();

    public static ParseManager getInstance() {
        return instance;
    }

    public String toJSON(Object object) {
        JSONObject json = new JSONObject();
        for (Method m : object.getClass().getMethods()) {
            String name = m.getName();
            int at = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (at == 0 || name.length() == at || m.getParameterCount() != 0
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
            String property = name.substring(at);
            if (property.length() == 1 || !Character.isUpperCase(property.charAt(1))) {
                property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            }
            try {
                json.put(property, m.invoke(object));
            } catch (ReflectiveOperationException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return json.toString();
    }
}
