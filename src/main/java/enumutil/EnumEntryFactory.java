package enumutil;

import enumlist.EnumEntryList;

/** Makes an enum's entry list. */
public final class EnumEntryFactory {

    private EnumEntryFactory() {}

    /** The entries of values(), copied. */
    public static <E extends Enum<E>> EnumEntryList<E> create(E[] values) {
        return new EnumEntryList<>(values);
    }
}
