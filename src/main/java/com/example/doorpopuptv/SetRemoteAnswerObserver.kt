/*
 * Turns the asynchronous setRemoteDescription result into something a waiting thread can block on.
 * Success and failure both release the latch, and a failure first stores an exception in errorRef
 * so the waiter can tell the two apart.
 */
package com.example.doorpopuptv

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class SetRemoteAnswerObserver(
    private val latch: CountDownLatch,
    private val errorRef: AtomicReference<Exception?>
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onSetSuccess() {
        latch.countDown()
    }

    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {
        errorRef.set(IllegalStateException(error ?: "setRemote failed"))
        latch.countDown()
    }
}
