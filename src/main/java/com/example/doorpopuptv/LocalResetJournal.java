/*
 * Records an in-progress local reset as a marker file: begin creates it, pending reports whether
 * it exists, and complete deletes it, so a marker left behind after a crash shows an unfinished
 * reset.
 */
package com.example.doorpopuptv;

import errors.Failures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import support.StreamCloser;

/** Durable local reset marker. */
public final class LocalResetJournal {

    private final File marker;

    public LocalResetJournal(File file) {
        this.marker = file;
    }

    public final boolean pending() {
        return marker.exists();
    }

    public final void begin() throws IOException {
        marker.getParentFile().mkdirs();
        var out = new FileOutputStream(marker);
        try {
            out.write(1);
            // Syncs the file descriptor so the marker is on storage before begin returns.
            out.getFD().sync();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                StreamCloser.closeWithCause(out, th);
            }
        }
        out.close();
    }

    public final void complete() {
        if (!marker.delete()) {
            Failures.report("Could not complete local reset");
        }
    }
}
