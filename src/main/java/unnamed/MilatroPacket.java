/*
 * Holds one protocol packet: a service type code, a body of length bytes and the JSON object
 * parsed from that body. Incoming packets call parseBody to fill data before any field is read,
 * while outgoing packets build data with put. The get-prefixed typed readers throw JSONException
 * for missing or mistyped keys, whereas the opt-prefixed and OrDefault readers return a fallback.
 * Each typed reader returns its null, false, 0, empty or default value when data was never set.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MilatroPacket {
    public static final byte[] HEADER = "ST".getBytes();
    public short serviceType = 0;
    public int length = 0;
    public byte[] body = new byte[0];
    public JSONObject data = null;

    public MilatroPacket() {
    }

    public MilatroPacket(short serviceType) {
        this.serviceType = serviceType;
    }

    public MilatroPacket(EventType eventType) {
        this.serviceType = eventType.getCode();
    }

    /**
     * Creates data on first use, so a packet built from a service type needs no separate setup
     * before put.
     */
    public final void put(String key, Object value) {
        if (this.data == null) {
            this.data = new JSONObject();
        }
        try {
            this.data.put(key, value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public final Object get(String key) {
        try {
            return this.data.get(key);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a boxed Integer so that it can return null when data is unset.
     */
    public final Integer getInt(String key) throws JSONException {
        if (this.data != null) {
            return this.data.getInt(key);
        }
        return null;
    }

    public final boolean getBoolean(String key) throws JSONException {
        if (this.data != null) {
            return this.data.getBoolean(key);
        }
        return false;
    }

    public final String getString(String key) throws JSONException {
        if (this.data != null) {
            return this.data.getString(key);
        }
        return null;
    }

    /**
     * Example: with data {"a":"x"}, getIntOrDefault("a", 5) returns 5, because optInt falls back
     * when the value cannot be read as a number.
     */
    public final Integer getIntOrDefault(String key, Integer defaultValue) {
        if (this.data != null) {
            return this.data.optInt(key, defaultValue);
        }
        return defaultValue;
    }

    public final String getStringOrDefault(String key, String defaultValue) {
        if (this.data != null) {
            return this.data.optString(key, defaultValue);
        }
        return defaultValue;
    }

    public final boolean optBooleanOrFalse(String key) {
        if (this.data != null) {
            return this.data.optBoolean(key, false);
        }
        return false;
    }

    public final boolean optBoolean(String key) {
        if (this.data != null) {
            return this.data.optBoolean(key);
        }
        return false;
    }

    public final Integer optIntValue(String key) {
        if (this.data != null) {
            return this.data.optInt(key);
        }
        return 0;
    }

    public final String optString(String key) {
        if (this.data != null) {
            return this.data.optString(key);
        }
        return "";
    }

    public final JSONArray optJsonArray(String key) {
        if (this.data != null) {
            return this.data.optJSONArray(key);
        }
        return null;
    }

    /**
     * Falls back to the raw body when data is unset; unknown service codes are shown as numbers
     * with the UNKNOW_PACKET marker.
     */
    @Override
    public final String toString() {
        String jsonString;
        if (this.data == null) {
            jsonString = new String(this.body);
        } else {
            jsonString = this.data.toString();
        }

        EventType eventType = EventType.byCode.get((int) this.serviceType);
        if (eventType != null) {
            return "Service=" + EventType.byCode.get((int) this.serviceType) + " | DATA=" + jsonString;
        } else {
            return "Service=" + this.serviceType + " (UNKNOW_PACKET) | DATA=" + jsonString;
        }
    }

    /**
     * Parses only when length is positive, so a zero length leaves data untouched even if body
     * holds bytes. Invalid JSON is logged and also leaves data as it was. The retry with the
     * default charset runs only if UTF-8 is unsupported.
     */
    public final void parseBody() {
        if (this.length > 0) {
            try {
                this.data = new JSONObject(new String(this.body, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                try {
                    this.data = new JSONObject(new String(this.body));
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                ex.printStackTrace();
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

        }
    }
}
