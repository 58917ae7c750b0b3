package androidx.lifecycle;

import bytes.ImmutableBytes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import keys.KeysetEntry;

/** A keyset: its entries grouped by output prefix (the entry's identifier). */
public final class p0_2 {

    /** Output prefix to the entries that carry it. */
    public final ConcurrentMap<ImmutableBytes, List<KeysetEntry>> b = new ConcurrentHashMap<>();

    public p0_2(KeysetEntry... entries) {
        for (KeysetEntry entry : entries) {
            b.computeIfAbsent(ImmutableBytes.of(entry.identifier), prefix -> new ArrayList<>()).add(entry);
        }
    }
}
