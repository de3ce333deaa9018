/*
 * Holds string settings in one HashMap. Entries come either from a comma-separated "key=value"
 * list via parse or one at a time via put, and typed getters read them back with a caller default.
 * toString writes the same comma-separated form in HashMap iteration order.
 */
package com.iflytek.autoupdate.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ParamMap {

    HashMap<String, String> params = new HashMap<String, String>();

    public void parse(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }

        String[] arr = str.split(",");
        for (String s : arr) {
            // Splits at the first "=", so "a=b=c" stores a→"b=c". Parts with no "=" or starting
            // with one are skipped, and "k=" stores an empty value, which put would refuse.
            int n = s.indexOf("=");
            if (n > 0 && n < s.length()) {
                String key = s.substring(0, n);
                String value = s.substring(n + 1);
                params.put(key, value);
            }
        }
    }

    public ParamMap copy() {
        ParamMap obj = new ParamMap();
        // A shallow clone is enough because keys and values are immutable strings, so later puts
        // on either copy don't affect the other.
        obj.params = (HashMap) this.params.clone();
        return obj;
    }

    public void put(String k, String v) {
        putConditional(k, v, true);
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void putConditional(String k, String v, boolean overwrite) {
        // Null or empty keys and values are ignored, so put never removes or blanks an existing
        // entry.
        if (TextUtils.isEmpty(k) || TextUtils.isEmpty(v)) {
            return;
        }

        if (overwrite || !params.containsKey(k)) {
            params.put(k, v);
        }
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();

        for (Map.Entry<String, String> e : params.entrySet()) {
            s.append(e.getKey());
            s.append("=");
            s.append(e.getValue());
            s.append(",");
        }

        if (s.length() > 0) {
            s.deleteCharAt(s.length() - 1);
        }

        return s.toString();
    }

    public String get(String key) {
        return params.get(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        String value = params.get(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        String s = params.get(key);
        if (s != null) {
            try {
                defaultValue = Integer.parseInt(s);
            } catch (Exception e) {

            }
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String s = params.get(key);
        if (s != null) {
            // Only the exact strings "true", "1", "false" and "0" are recognised; anything else,
            // such as "TRUE", returns the default.
            if (s.equals("true") || s.equals("1")) {
                defaultValue = true;
            } else if (s.equals("false") || s.equals("0")) {
                defaultValue = false;
            }
        }
        return defaultValue;
    }

    public boolean isEmpty() {
        return params.isEmpty();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
