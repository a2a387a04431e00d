/*
 * Small array helpers: a linear search by equals, used for membership tests, and a joiner that
 * puts a separator between strings.
 */
package com.rallevex.mymedical;

public final class ArrayUtils {

    public static int indexOf(Object[] array, Object object) {
        int count = array.length;
        for (int i = 0; i < count; i++) {
            // equals is called on each element in turn, so a null element met before the match
            // throws.
            if (array[i].equals(object))
                return i;
        }
        return -1;
    }

    public static boolean contains(Object[] array, Object object) {
        return indexOf(array, object) >= 0;
    }

    public static String join(String[] values, String separator) {
        int count = values.length;
        // An empty array yields null rather than an empty string.
        if (count == 0)
            return null;

        StringBuilder joinString = new StringBuilder(values[0]);
        for (int i = 1; i < count; i++) {
            joinString.append(separator).append(values[i]);
        }
        return joinString.toString();
    }

}
