/*
 * Copies the top-level entries of a JSON object into a HashMap and reads them back with loose
 * typing, so text such as "7" or "true" serves where a number or a flag is asked for.
 */
package welrenia.welrenia.residenttrade;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A JSON object as a map from key to value; nested objects stay JSONObject.
 */
public class JsonDict extends HashMap<String, Object> {

    public static JsonDict parse(String text) throws JSONException {
        JSONObject object = new JSONObject(text);
        JsonDict dict = new JsonDict();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            dict.put(key, object.get(key));
        }
        return dict;
    }

    public int getInt(String key) {
        Object value = get(key);
        // An absent key is parsed as the text "null" and throws NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    /** Null when the key is absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        // An absent key reads as false, and Boolean.parseBoolean ignores case.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }
}
