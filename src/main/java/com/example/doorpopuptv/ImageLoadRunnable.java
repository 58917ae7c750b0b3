/*
 * Carries one step of loading a snapshot into the overlay. A KIND_DECODE instance calls
 * decodeAndPostSnapshot, and a KIND_DRAWABLE instance calls applySnapshotOnMain with an already
 * decoded Bitmap. The constructor overload fixes kind from its parameter types. The flags array is
 * held by reference, so writes to its elements are seen by every holder of that array.
 */
package com.example.doorpopuptv;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

/** Runnables with mixed captures — KIND_DECODE loads a snapshot, KIND_DRAWABLE applies one on main. */
public final class ImageLoadRunnable implements Runnable {

    static final int KIND_DECODE = 0;
    static final int KIND_DRAWABLE = 1;

    public final int kind;
    public final DoorPopOverlayService service;
    /**
     * Holds a String for KIND_DECODE and a Runnable for KIND_DRAWABLE; run casts it to match kind.
     */
    public final Object task;
    /**
     * Holds the NoArgCallback source for KIND_DECODE and the decoded Bitmap for KIND_DRAWABLE.
     */
    public final Object bitmapOrSource;
    public final boolean[] flags;
    public final ImageView imageView;
    public final TextView textView;

    public ImageLoadRunnable(DoorPopOverlayService service, String task, callbacks.NoArgCallback source,
                      boolean[] flags, ImageView imageView, TextView textView) {
        this.kind = KIND_DECODE;
        this.service = service;
        this.task = task;
        this.bitmapOrSource = source;
        this.flags = flags;
        this.imageView = imageView;
        this.textView = textView;
    }

    public ImageLoadRunnable(DoorPopOverlayService service, Runnable task, boolean[] flags, ImageView imageView,
                      Bitmap bitmap, TextView textView) {
        this.kind = KIND_DRAWABLE;
        this.service = service;
        this.task = task;
        this.flags = flags;
        this.imageView = imageView;
        this.bitmapOrSource = bitmap;
        this.textView = textView;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case KIND_DECODE: {
                String task = (String) this.task;
                callbacks.NoArgCallback source = (callbacks.NoArgCallback) this.bitmapOrSource;
                DoorPopOverlayService.decodeAndPostSnapshot(this.service, task, source, this.flags, this.imageView, this.textView);
                return;
            }

            default: {
                Runnable task = (Runnable) this.task;
                Bitmap bitmap = (Bitmap) this.bitmapOrSource;
                DoorPopOverlayService.applySnapshotOnMain(this.service, task, this.flags, this.imageView, bitmap, this.textView);
                return;
            }
        }
    }
}
