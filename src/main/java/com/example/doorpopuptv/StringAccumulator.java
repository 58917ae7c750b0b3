package com.example.doorpopuptv;

import t2.d_2;
import t2.g_2;

/** Binary functions — error callback, string join and coroutine context fold. */
public final class StringAccumulator implements c3.p {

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
                t2.e_2 element = (t2.e_2) second;
                if (accumulated.length() == 0) {
                    return element.toString();
                }
                return accumulated + ", " + element;
            }

            // Removes the element's key from the context. If the empty marker remains, the element
            // alone is the result.
            default: {
                g_2 context = (g_2) first;
                t2.e_2 element = (t2.e_2) second;
                g_2 result = element;
                g_2 minusKey = context.d(element.getKey());
                t2.h_2 emptyMarker = t2.h_2.c;
                if (minusKey == emptyMarker) {
                    return result;
                }
                // When an entry exists under this key, it is pulled out and placed outermost,
                // after the remaining context and the element.
                d_2 key = d_2.c;
                k3.s_2 nextInKey = (k3.s_2) minusKey.h(key);
                if (nextInKey == null) {
                    result = new t2.b_2(minusKey, element);
                } else {
                    g_2 afterKey = minusKey.d(key);
                    if (afterKey == emptyMarker) {
                        result = new t2.b_2(result, nextInKey);
                    } else {
                        result = new t2.b_2(new t2.b_2(afterKey, element), nextInKey);
                    }
                }
                return result;
            }
        }
    }
}
