package collectionutil;

import java.util.List;

/** Lookups on lists. */
public final class ListLookups {

    private ListLookups() {}

    /** The first element, or null for an empty list. */
    public static <T> T firstOrNull(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
