package enumlist;

import java.util.AbstractList;

/**
 * An immutable list of an enum's entries, in declaration order.
 */
public final class EnumEntryList<E extends Enum<E>> extends AbstractList<E> {

    private final E[] entries;

    public EnumEntryList(E[] entries) {
        this.entries = entries.clone();
    }

    @Override
    public E get(int index) {
        return entries[index];
    }

    @Override
    public int size() {
        return entries.length;
    }
}
