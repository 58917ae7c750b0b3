/*
 * Turns the result of a WebRTC offer creation into one release of a shared latch. On success it
 * applies the offer as the local description and counts down only after that set succeeds or
 * fails. On any failure it stores an exception in errorRef before counting down, so whoever waits
 * on the latch can read errorRef once it opens.
 */
package com.example.doorpopuptv

import java.util.concurrent.CountDownLatch
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateOfferObserver(
        private val errorRef: java.util.concurrent.atomic.AtomicReference<Exception?>,
        private val sdpReady: CountDownLatch,
        private val pc: PeerConnection
    ) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {
            if (desc == null) {
                errorRef.set(IllegalStateException("Null SDP offer"))
                sdpReady.countDown()
                return
            }
            // The latch opens only after setLocalDescription reports back, not when the offer is
            // created. The inner create callbacks are no-ops because a set operation reports only
            // through onSetSuccess or onSetFailure.
            pc.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(sd: SessionDescription?) {}
                override fun onSetSuccess() { sdpReady.countDown() }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    errorRef.set(IllegalStateException(error ?: "setLocal failed"))
                    sdpReady.countDown()
                }
            }, desc)
        }
        override fun onCreateFailure(error: String?) {
            errorRef.set(IllegalStateException(error ?: "createOffer failed"))
            sdpReady.countDown()
        }
        override fun onSetSuccess() {}
        override fun onSetFailure(error: String?) {}
    }
