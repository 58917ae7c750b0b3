package com.example.doorpopuptv;

import callbacks.TwoArgCallback;

import kotlin.coroutines.CoroutineContext;

/** Binary functions — error callback, string join and coroutine context fold. */
public final class StringAccumulator implements TwoArgCallback {

    static final int KIND_ERROR = 0;
    static final int KIND_JOIN = 1;

    public final int kind;

    public StringAccumulator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        switch (this.kind) {
            case KIND_ERROR:
                return DoorPopOverlayService.onError((String) first, (Exception) second);

            // This is a fold step. An empty accumulator yields just the element's string, and
            // later elements append after a comma, for example "a" then "a, b".
            case KIND_JOIN: {
                String accumulated = (String) first;
                CoroutineContext.Element element = (CoroutineContext.Element) second;
                if (accumulated.length() == 0) {
                    return element.toString();
                }
                return accumulated + ", " + element;
            }

            // Adds the element to the context, replacing any element under its key.
            default:
                return ((CoroutineContext) first).plus((CoroutineContext.Element) second);
        }
    }
}
