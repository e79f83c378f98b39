/*
 * Builds small insertion-ordered LinkedHashMaps from one or two key-value pairs.
 */
package kd.sdk.sihc.soehrr.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 初始化小 Map（可序列化，保持键的顺序）
 */
public final class MapInitHelper {

    private MapInitHelper() {
    }

    public static <K, V> Map<K, V> ofMap(K key, V value) {
        Map<K, V> map = new LinkedHashMap<>(2);
        map.put(key, value);
        return map;
    }

    /**
     * When both keys are equal, the second value replaces the first and one entry remains.
     */
    public static <K, V> Map<K, V> ofMap(K key1, V value1, K key2, V value2) {
        Map<K, V> map = ofMap(key1, value1);
        map.put(key2, value2);
        return map;
    }
}
