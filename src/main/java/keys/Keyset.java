package keys;

import bytes.ImmutableBytes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A keyset: its entries grouped by output prefix (the entry's identifier). */
public final class Keyset {

    /** Output prefix to the entries that carry it. */
    public final ConcurrentMap<ImmutableBytes, List<KeysetEntry>> entriesByPrefix = new ConcurrentHashMap<>();

    public Keyset(KeysetEntry... entries) {
        for (KeysetEntry entry : entries) {
            entriesByPrefix.computeIfAbsent(ImmutableBytes.of(entry.identifier), prefix -> new ArrayList<>()).add(entry);
        }
    }
}
