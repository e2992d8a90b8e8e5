package com.ralderia.wms.common.model;

import java.util.List;
import java.util.Objects;

/**
 * Compares two lists of rows element by element, in order, by the rows' own equals. A screen uses
 * it to replace its table rows only when a reload brought something different.
 */
public class ListEqualsUtils<T> {

    /**
     * Two null lists are equal; a null and a non-null list are not.
     */
    public boolean listEquals(List<T> list1, List<T> list2) {
        return Objects.equals(list1, list2);
    }

    /**
     * Hashes a list's rows without regard to their order, a null list as an empty one, for the
     * models whose equals matches rows in any order.
     */
    public static int unorderedHash(List<?> list) {
        int h = 0;
        if (list != null)
            for (Object row : list)
                h += Objects.hashCode(row);
        return h;
    }
}
