package listutil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Makes lists. */
public final class ListFactory {

    private ListFactory() {}

    /** An unmodifiable list of the given elements, copied. */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return Collections.unmodifiableList(Arrays.asList(elements.clone()));
    }
}
