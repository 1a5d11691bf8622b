/*
 * Keeps up to five custom key/value pairs in memory, oldest at the head, and merges them into a
 * JSON array of {"name","value"} objects. put validates a pair, replaces any entry with the same
 * key and evicts when over the limit; mergeIntoJson folds each stored pair into the given string
 * in list order. Both methods lock the instance.
 */
package com.tapsdk.tapad;

import android.text.TextUtils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轻量级内存存储，保存自定义键值对数据，并可合并到 JSON 数组字符串中。
 * <p>
 * 数据仅存于内存。上限：5条记录
 *
 */
public final class SettingsStore {
    /**
     * LinkedList 实现，最新条目在尾部；超出上限时优先淘汰最早的非 personal_ads_type 条目。
     */
    public final LinkedList<KeyValue> entries = new LinkedList<>();

    public static final class KeyValue {
        public final String key;
        public final String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * 添加键值对，同一个 key 会替换旧值；成功返回 true。
     */
    public synchronized boolean put(String key, String value) {
        // Null or empty keys and values are rejected, and so are keys over 32 or values over 64
        // UTF-16 chars; nothing changes on rejection.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }
        // 校验键值对数据长度，key不得超过32，value不得超过64
        if (key.length() > 32 || value.length() > 64) {
            return false;
        }
        KeyValue existing = null;
        for (KeyValue kv : entries) {
            if (kv.key.equals(key)) {
                existing = kv;
                break;
            }
        }
        if (existing != null) {
            // A repeated key loses its old position, so the new value is appended as the newest
            // entry.
            entries.remove(existing);
        }
        entries.addLast(new KeyValue(key, value));
        // Eviction removes the first entry from the head whose key is not personal_ads_type; since
        // keys are unique, this is the oldest other entry, e.g. [personal_ads_type,a,b,c,d] plus e
        // drops a.
        if (entries.size() > 5) {
            for (int i = 0; i < entries.size(); i++) {
                if (!"personal_ads_type".equals(entries.get(i).key)) {
                    entries.remove(i);
                    return true;
                }
            }
            entries.removeFirst();
        }
        return true;
    }

    /**
     * 将所有已存储的键值对合并到传入的 JSON 数组字符串中，
     * 并返回更新后的 JSON 数组字符串。
     * 若某个 key 已存在，则覆盖其 value。
     *
     * @param existingJson JSON 数组字符串
     * @return 更新后的 JSON 数组字符串
     */
    public synchronized String mergeIntoJson(String existingJson) {
        // Each pass parses the string again, drops array items whose name equals the key, and
        // appends the new pair; non-object items are dropped, and if parsing fails the result
        // starts empty. Example: [{"name":"a","value":"1"},{"name":"b","value":"2"}] with a=3
        // gives [{"name":"b","value":"2"},{"name":"a","value":"3"}]. With no entries, the input is
        // returned unchanged, even if it is null.
        for (KeyValue kv : entries) {
            String key = kv.key;
            String value = kv.value;
            if (TextUtils.isEmpty(key) || value == null) continue;
            // 重新组装 JSON，排除已存在的相同 key
            JSONArray newArr = new JSONArray();
            if (!TextUtils.isEmpty(existingJson)) {
                try {
                    JSONArray arr = new JSONArray(existingJson);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null && !key.equals(obj.optString("name"))) {
                            newArr.put(obj);
                        }
                    }
                } catch (Exception e) {
                    // 解析失败，忽略
                }
            }

            try {
                JSONObject obj = new JSONObject();
                obj.put("name", key);
                obj.put("value", value);
                newArr.put(obj);
            } catch (Exception e) {
                // 构造失败，忽略
            }
            // The output of this pass becomes the input of the next, so every stored pair ends up
            // in the result.
            existingJson = newArr.toString();
        }

        return existingJson;
    }

}
