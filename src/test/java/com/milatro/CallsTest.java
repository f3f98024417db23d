/*
 * Runs 1:1 calls between SDK clients connected to an in-process StandIn server under Robolectric.
 * It checks signalling states, media, in-call controls, answering on a second device and
 * snapshots. Call events become strings through listen and are matched by expect, which skips
 * unrelated events but stops at the first error, so a failure shows the error code. Since call
 * work runs on SDK threads, many checks poll shared state every 20 ms for up to 5 s before
 * asserting.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;

import com.milatro.call.CallMediaSession;
import com.milatro.call.MilatroCall;
import com.milatro.stubgles.ShadowGLES20;
import com.milatro.stubserver.Calls;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 7: 1:1 calls between two clients through the server stand-in and the WebRTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private StandIn standIn;
    private StandIn.Client alice;
    private StandIn.Client bob;
    /**
     * One sink for every StandIn.status callback; each result is awaited right after its request,
     * so results never interleave.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Granted before any client connects, so the calls can open the microphone and camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        standIn = new StandIn();
        alice = standIn.connected("alice");
        bob = standIn.connected("bob");
    }

    @After
    public void tearDown() throws Exception {
        alice.sdk.disconnect();
        bob.sdk.disconnect();
        standIn.server.stop();
    }

    /** Records a call's events as "state STATE", "media STATE", "other STATE", "info JSON", "remote", "error CODE". */
    static BlockingQueue<String> listen(MilatroCall call) {
        // Each call gets its own queue; onLocalStream is not recorded.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        call.setCallListener(new MilatroCall.MilatroCallListener() {
            public void onError(MilatroCall c, int code, String desc) {
                events.add("error " + code);
            }

            public void onHandledOnAnotherDevice(MilatroCall c, MilatroCall.SignalingState state, String desc) {
                events.add("other " + state);
            }

            public void onSignalingStateChange(MilatroCall c, MilatroCall.SignalingState state, String reason, int code, String sipReason) {
                events.add("state " + state);
            }

            public void onMediaStateChange(MilatroCall c, MilatroCall.MediaState state) {
                events.add("media " + state);
            }

            public void onLocalStream(MilatroCall c) {
            }

            public void onRemoteStream(MilatroCall c) {
                events.add("remote");
            }

            public void onCallInfo(MilatroCall c, JSONObject info) {
                events.add("info " + info);
            }
        });
        return events;
    }

    /**
     * For example, waiting for "media CONNECTED" discards a queued "state ANSWERED", but an "error
     * 480" ends the loop and the assertEquals fails showing that error.
     */
    static void expect(BlockingQueue<String> events, String event) throws InterruptedException {
        String got;
        do {
            got = StandIn.await(events);
        } while (!got.equals(event) && !got.startsWith("error"));
        assertEquals(event, got);
    }

    /** A calls B and B answers; both calls end up answered with their media connected. */
    private MilatroCall[] connectedCall(boolean video) throws Exception {
        // The caller's SDK creates the call with from and to user ids; the callee's client then
        // receives it on bob.calls.
        MilatroCall outgoing = new MilatroCall(alice.sdk, "alice", "bob");
        outgoing.setVideoCall(video);
        BlockingQueue<String> aliceEvents = listen(outgoing);
        outgoing.makeCall(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        MilatroCall incoming = StandIn.await(bob.calls);
        BlockingQueue<String> bobEvents = listen(incoming);
        // The callee reports ringing first, which the caller must see as RINGING before the
        // answer.
        incoming.ringing(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(aliceEvents, "state RINGING");
        // CallResponseHandler reports makeCall's success before it keeps the call id
        assertEquals(outgoing.getCallId(), incoming.getCallId());
        incoming.answer(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Both sides must reach media CONNECTED before the pair is returned, so every test starts
        // from an established call.
        expect(aliceEvents, "state ANSWERED");
        expect(aliceEvents, "media CONNECTED");
        expect(bobEvents, "media CONNECTED");
        return new MilatroCall[]{outgoing, incoming};
    }

    @Test
    public void anAnsweredCallConnectsItsMediaThroughTheStandIn() throws Exception {
        MilatroCall[] call = connectedCall(false);
        // Both sides must report the same status, 1000, once answered.
        assertEquals(1000, call[0].getCallStatus());
        assertEquals(1000, call[1].getCallStatus());
        assertNotNull(call[0].remoteStream);
        Calls.Call onServer = standIn.server.calls.calls.get(call[0].getCallId());
        // The server's log for this call must hold an ICE candidate sent by the callee, so
        // candidates pass through the server.
        assertTrue(onServer.log.stream().anyMatch(p -> p.optString("type").equals("CALL_SDP_CANDIDATE") && p.optString("from").equals("bob")));
    }

    @Test
    public void rejectAndHangupEndBothSidesAndAnAbsentUserCannotBeCalled() throws Exception {
        MilatroCall outgoing = new MilatroCall(alice.sdk, "alice", "bob");
        BlockingQueue<String> aliceEvents = listen(outgoing);
        outgoing.makeCall(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        MilatroCall incoming = StandIn.await(bob.calls);
        incoming.reject(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // A reject reaches the caller as BUSY, after which the caller's client drops the call from
        // callsByStringId within 5 s.
        expect(aliceEvents, "state BUSY");
        long end = System.currentTimeMillis() + 5000;
        while (alice.sdk.callsByStringId.containsKey(outgoing.getCallId()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(!alice.sdk.callsByStringId.containsKey(outgoing.getCallId()));

        MilatroCall[] call = connectedCall(false);
        // Listens again on the answered side so that its ENDED after the caller's hangup is seen.
        BlockingQueue<String> bobEvents = listen(call[1]);
        call[0].hangup(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(bobEvents, "state ENDED");
        assertEquals(MilatroCall.SignalingState.ENDED, call[1].getState());

        MilatroCall nobody = new MilatroCall(alice.sdk, "alice", "zed");
        BlockingQueue<String> nobodyEvents = listen(nobody);
        nobody.makeCall(StandIn.status(results));
        // A user id with no connected client fails with 480, both in makeCall's status and on the
        // call listener.
        assertEquals("error 480", StandIn.await(results));
        assertEquals("error 480", StandIn.await(nobodyEvents));
    }

    @Test
    public void duringACallTheControlsWork() throws Exception {
        MilatroCall[] call = connectedCall(false);
        MilatroCall a = call[0];
        BlockingQueue<String> bobEvents = listen(call[1]);

        // mute takes effect on another thread, so the local audio track's enabled flag is polled
        // until it turns false.
        a.mute(true);
        long end = System.currentTimeMillis() + 5000;
        while (a.rtcSession.audioTrack.enabled() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(!a.rtcSession.audioTrack.enabled());
        a.hold(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        a.unHold(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        a.sendDTMF("12#", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        a.sendCallInfo(new JSONObject().put("note", "hi"), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // The info object must arrive at the other side's onCallInfo as the same JSON text.
        expect(bobEvents, "info {\"note\":\"hi\"}");
        // Only the server's ok is checked for the transfers, not any effect on the other side.
        a.transferToUserId("carol", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        a.transferToPhone("+100", "+200", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));

        // An audio call upgraded to video renegotiates, and the other side becomes a video call
        // that holds its renegotiated local stream, not the disposed one
        MediaStream before = call[1].localStream;
        // Waits until the answering side holds a new localStream object, then requires a video
        // call with exactly one audio track.
        a.enableVideo(true);
        end = System.currentTimeMillis() + 5000;
        while (call[1].localStream == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(call[1].isVideoCall());
        assertEquals(1, call[1].localStream.audioTracks.size());
        // Resuming video on a video call releases the capture it replaces
        end = System.currentTimeMillis() + 5000;
        // Waits for a capture helper to exist so the helper and the static
        // CallMediaSession.videoSource that resumeVideo replaces can be kept.
        while (a.rtcSession.surfaceTextureHelper == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        SurfaceTextureHelper replaced = a.rtcSession.surfaceTextureHelper;
        VideoSource replacedSource = CallMediaSession.videoSource;
        a.resumeVideo();
        end = System.currentTimeMillis() + 5000;
        while (a.rtcSession.surfaceTextureHelper == replaced && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The replaced helper's looper thread must end and its video source must reach ENDED.
        assertStops(replaced);
        assertEquals(MediaSource.State.ENDED, replacedSource.state());
        a.switchCamera(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        a.switchCamera(StandIn.status(results), "front");
        assertEquals("ok", StandIn.await(results));

        BlockingQueue<MilatroCall.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        // A short pause before getStats, so the receiving side has counted some bytes.
        Thread.sleep(100);
        call[1].getStats(stats::add);
        assertTrue(StandIn.await(stats).callBytesReceived > 0);

        a.renderLocalView(true);
        assertNotNull(a.getLocalView());
        call[1].renderRemoteView2();
        assertNotNull(call[1].getRemoteView2());

        // The answering side hangs up: its samples are reported once, its Volley queues stop, and
        // the far end releases its capture
        end = System.currentTimeMillis() + 5000;
        // Waits for stats samples before the hangup; exactly one report with the caller's call id
        // must then reach the server.
        while (call[1].statsBuffer.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        SurfaceTextureHelper capture = a.rtcSession.surfaceTextureHelper;
        call[1].hangup(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // An empty task on the callee's executor returns only after the work queued before it,
        // such as the hangup handling.
        bob.sdk.getExecutor().submit(() -> { }).get();
        end = System.currentTimeMillis() + 5000;
        while (ConnectTest.volleyThreads() > 0 && System.currentTimeMillis() < end) {
            // The main looper is idled on each poll, so work posted to it can run while the count
            // of Volley threads drops to zero.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, ConnectTest.volleyThreads());
        assertEquals(1, standIn.server.callStats.stream().filter(r -> r.optString("call_id").equals(a.getCallId())).count());
        assertStops(capture);
    }

    /**
     * Joins the helper's looper thread for up to 5 s and fails if it is still alive.
     */
    static void assertStops(SurfaceTextureHelper helper) throws InterruptedException {
        Thread thread = helper.getHandler().getLooper().getThread();
        thread.join(5000);
        assertTrue(!thread.isAlive());
    }

    @Test
    public void answeringOnOneDeviceStopsTheOtherRinging() throws Exception {
        // A second client with the same user id, so the incoming call reaches two devices.
        StandIn.Client bobsPhone = standIn.connected("bob");
        MilatroCall outgoing = new MilatroCall(alice.sdk, "alice", "bob");
        outgoing.makeCall(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        MilatroCall onTablet = StandIn.await(bob.calls);
        MilatroCall onPhone = StandIn.await(bobsPhone.calls);
        BlockingQueue<String> phoneEvents = listen(onPhone);
        onTablet.answer(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // The phone hears ANSWERED through onHandledOnAnotherDevice and sets answeredElsewhere.
        expect(phoneEvents, "other ANSWERED");
        assertTrue(onPhone.answeredElsewhere);
        bobsPhone.sdk.disconnect();
    }

    @Test
    @Config(shadows = ShadowGLES20.class)
    public void aSnapshotIsMadeFromTheNextCameraFrame() throws Exception {
        // A video call, so the sessions capture camera frames.
        MilatroCall[] call = connectedCall(true);
        // The camera is shared by the sessions of this process; the answering side's is the live one
        MilatroCall b = call[1];
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // snapShot is requested before switchCamera, so the snapshot is taken from a frame
        // delivered after the request.
        b.snapShot(ConversationsTest.into(got));
        b.switchCamera(StandIn.status(results));
        Bitmap snapshot = (Bitmap) StandIn.await(got);
        // The snapshot has the generated frame's 800 px width; one non-zero colour at two distant
        // points shows it was read back whole.
        assertEquals(800, snapshot.getWidth());
        // the generated frame is one solid colour
        assertTrue(snapshot.getPixel(10, 10) != 0);
        assertEquals(snapshot.getPixel(10, 10), snapshot.getPixel(790, 470));
        // the snapshot's texture and framebuffer are deleted
        assertTrue(ShadowGLES20.liveNames.isEmpty());
    }
}
