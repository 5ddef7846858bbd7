package com.brivitra.patientengagement.core.utilities;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers that query and transform maps. Transforming helpers return a new map and leave the given one
 * unchanged; a null map counts as an empty one.
 */
public class MapUtil {

    private MapUtil() {
    }

    /**
     * A condition an entry of a map meets or not.
     * @param <K> The type of the keys.
     * @param <V> The type of the values.
     */
    public interface IConditionalPredicate<K, V> {
        boolean test(K key, V value);
    }

    /**
     * Turns an entry of a map into the entry that takes its place; null drops the entry.
     * @param <K> The type of the keys.
     * @param <V> The type of the values.
     */
    public interface ITransformPredicate<K, V> {
        AbstractMap.SimpleEntry<K, V> transform(K key, V value);
    }

    /**
     * @return A new map of the entries that do not meet the condition.
     */
    public static <K, V> HashMap<K, V> removeMatching(Map<K, V> map, IConditionalPredicate<K, V> predicate) {
        // The result is a HashMap, so the order of the given map isn't kept.
        HashMap<K, V> result = new HashMap<>();
        if (map == null) {
            return result;
        }
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (!predicate.test(entry.getKey(), entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * @return A new map of the entries the transform turns each entry into, without those it drops.
     */
    public static <K, V> HashMap<K, V> transform(Map<K, V> map, ITransformPredicate<K, V> transform) {
        HashMap<K, V> result = new HashMap<>();
        if (map == null) {
            return result;
        }
        for (Map.Entry<K, V> entry : map.entrySet()) {
            AbstractMap.SimpleEntry<K, V> transformed = transform.transform(entry.getKey(), entry.getValue());
            if (transformed != null) {
                // If two entries transform to the same key, whichever is iterated later wins.
                result.put(transformed.getKey(), transformed.getValue());
            }
        }
        return result;
    }

    /**
     * @return true if any entry meets the condition.
     */
    public static <K, V> boolean anyMatch(Map<K, V> map, IConditionalPredicate<K, V> predicate) {
        if (map == null) {
            return false;
        }
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (predicate.test(entry.getKey(), entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The value of the first entry that meets the condition, or null when none does.
     */
    public static <K, V> V findValue(Map<K, V> map, IConditionalPredicate<K, V> predicate) {
        if (map == null) {
            return null;
        }
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (predicate.test(entry.getKey(), entry.getValue())) {
                // "First" follows the given map's iteration order, which a HashMap doesn't define.
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * @return A new map in which the entries that meet the condition are replaced by a single entry of the
     * key and value given; the other entries are kept.
     */
    public static <K, V> HashMap<K, V> replaceMatching(Map<K, V> map, K key, V value, IConditionalPredicate<K, V> predicate) {
        HashMap<K, V> result = removeMatching(map, predicate);
        // removeMatching only drops entries, so a smaller result means something matched. Example:
        // {a:1, b:2, c:3} with the condition value > 1 gives {a:1, key:value}. If nothing matches,
        // the key isn't added. A key equal to a kept key overwrites that key's value.
        if (map != null && result.size() < map.size()) {
            result.put(key, value);
        }
        return result;
    }
}
