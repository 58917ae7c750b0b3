/*
 * IOException that names the storage bucket whose cleanup failed, keeps the cause and exposes the
 * bucket through getBucket.
 */
package com.example.doorpopuptv;

import java.io.IOException;

public final class LocalResetStorageFailure extends IOException {

    private final String bucket;

    public LocalResetStorageFailure(String bucket, Exception cause) {
        super("Local cleanup failed in " + bucket, cause);
        this.bucket = bucket;
    }

    public final String getBucket() {
        return bucket;
    }
}
