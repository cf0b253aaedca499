/*
 * A map kept in insertion order, so written-back JSON keeps member order.
 */
package app.model.info;

import java.util.LinkedHashMap;

/**
 * An activation code: a JSON object with activeType among its members. It keeps every member, so
 * the code written back to JSON for the server is the one given.
 */
public class ActiveCode extends LinkedHashMap<String, Object> {

    public String getActiveType() {
        // Returns null when activeType is absent, and throws ClassCastException when it is not a
        // string.
        return (String) get("activeType");
    }
}
