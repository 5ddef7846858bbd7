package com.brivitra.patientengagement.core.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that query and transform lists without changing them. A null list counts as an empty one.
 */
public class ListUtil {

    private ListUtil() {
    }

    /**
     * A condition an item of a list meets or not.
     * @param <T> The type of the items.
     */
    public interface IConditionalPredicate<T> {
        boolean test(T item);
    }

    /**
     * A mapping from an item of a list to another value.
     * @param <T> The type of the items.
     * @param <R> The type of the values the items are mapped to.
     */
    public interface IMapping<T, R> {
        R apply(T item);
    }

    /**
     * Tells whether a candidate item duplicates an item already kept.
     * @param <T> The type of the items.
     */
    public interface IDuplicateDetector<T> {
        boolean isDuplicate(T candidate, T addedItem);
    }

    /**
     * @return A new list of the items that meet the condition, in their order.
     */
    public static <T> List<T> filter(List<T> items, IConditionalPredicate<T> predicate) {
        // A new list is always returned, even for a null input, so callers may change it freely.
        List<T> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * @return A new list of the values the items map to, in the items' order.
     */
    public static <T, R> List<R> map(List<T> items, IMapping<T, R> mapping) {
        List<R> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (T item : items) {
            // Whatever the mapping returns is kept, nulls included, so the result is always the
            // same size as the input.
            result.add(mapping.apply(item));
        }
        return result;
    }

    /**
     * @return The first item that meets the condition, or null when none does.
     */
    public static <T> T findFirst(List<T> items, IConditionalPredicate<T> predicate) {
        if (items == null) {
            return null;
        }
        for (T item : items) {
            // A null item that meets the condition also returns null, which looks the same as no
            // match.
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return true if any item meets the condition.
     */
    public static <T> boolean anyMatch(List<T> items, IConditionalPredicate<T> predicate) {
        if (items == null) {
            return false;
        }
        for (T item : items) {
            if (predicate.test(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if any item meets the condition.
     */
    public static <T> boolean any(List<T> items, IConditionalPredicate<T> predicate) {
        return anyMatch(items, predicate);
    }

    /**
     * @return true if any item meets the condition.
     */
    public static <T> boolean exists(List<T> items, IConditionalPredicate<T> predicate) {
        return anyMatch(items, predicate);
    }

    /**
     * @return A new list of the items, in their order, without those that duplicate an item kept before them.
     */
    public static <T> List<T> removeDuplicates(List<T> items, IDuplicateDetector<T> detector) {
        List<T> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        // For [a1, b, a2], where a2 duplicates a1, the result is [a1, b]. The first occurrence
        // always wins. Each candidate is checked against every item kept so far, so n items can
        // take up to n(n-1)/2 detector calls.
        for (T candidate : items) {
            boolean duplicate = false;
            for (T added : result) {
                // The candidate is passed first and the kept item second. A detector that isn't
                // symmetric depends on this order.
                if (detector.isDuplicate(candidate, added)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(candidate);
            }
        }
        return result;
    }
}
