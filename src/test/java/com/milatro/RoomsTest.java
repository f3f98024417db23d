/*
 * Exercises video rooms, room calls made with MilatroCall2 and screen capture end to end, against
 * the StubServer that StandIn starts in-process, with Robolectric supplying Android. setUp grants
 * microphone and camera permissions and connects alice and bob; each test then joins rooms or
 * places calls on those clients. Listener adapters turn every callback into a string or a track
 * object on a blocking queue, and tests move forward with expect, which drains a queue until the
 * wanted event arrives, so unrelated events in between are tolerated. The outgoing field is shared
 * with tearDown, which hangs that call up before both clients disconnect and the server stops.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.stubgles.ShadowGLES20;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.webrtc.SurfaceTextureHelper;

import unnamed.ConnectionManager;
import unnamed.EventType;
import unnamed.MilatroPacket;
import unnamed.RequestRegistry;

/** Issue 8: video rooms, room calls and screen share through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    private StandIn standIn;
    private StandIn.Client alice;
    private StandIn.Client bob;
    /**
     * Receives "ok" or "error CODE" from every StandIn.status listener in this class; each test
     * awaits the result of one operation before starting the next, so each result read belongs to
     * the call just made.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private MilatroRoom aliceRoom;
    private MilatroRoom bobRoom;
    private MilatroRoom carolRoom;
    /**
     * Fields rather than locals because joinThree fills them and the calling test reads them after
     * it returns; bob's room events stay local to joinThree since no test reads them.
     */
    private final Events aliceRoomEvents = new Events();
    private final Events carolRoomEvents = new Events();
    /**
     * Set by answeredCall and the camera-permission test so tearDown can reach the call; the test
     * that hangs up by itself declares locals of the same names, which tearDown never sees.
     */
    private MilatroCall2 outgoing;
    private MilatroCall2 incoming;
    private BlockingQueue<String> outgoingEvents;
    private BlockingQueue<String> incomingEvents;

    @Before
    public void setUp() throws Exception {
        // Local tracks and answered video calls need both permissions; one test later revokes
        // CAMERA to reach the error path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        standIn = new StandIn();
        alice = standIn.connected("alice");
        bob = standIn.connected("bob");
    }

    @After
    public void tearDown() throws Exception {
        // a call left up would retry its stalled media, and restart its captures, in later tests
        if (outgoing != null) {
            // A null status listener is passed because tearDown does not wait for the hangup
            // result.
            outgoing.hangup(null);
        }
        alice.sdk.disconnect();
        bob.sdk.disconnect();
        // Disconnecting the clients first, then stopping the server, so neither client is still
        // talking to a server that has gone away.
        standIn.server.stop();
    }

    /** A room listener that records "connected", "joined USER", "left USER", "added", "removed", "message JSON", "notify TYPE". */
    static final class Events implements MilatroRoomListener {
        /**
         * String events, polled through expect, kept apart from added so the two kinds never
         * interleave in one queue.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Added tracks are kept as objects because tests go on to subscribe to them, compare their
         * ids or ask isScreenCapture.
         */
        final BlockingQueue<MilatroVideoTrack> added = new LinkedBlockingQueue<>();

        public void onConnected(MilatroRoom room) {
            events.add("connected");
        }

        public void onDisconnected(MilatroRoom room) {
            events.add("disconnected");
        }

        public void onError(MilatroRoom room, MilatroError error) {
            events.add("error " + error.getCode());
        }

        public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
            events.add("joined " + participant.getId());
        }

        public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
            events.add("left " + participant.getId());
        }

        public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
            added.add(track);
        }

        public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
            events.add("removed " + track.getId());
        }

        public void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType) {
            // Records the track's audioEnabled flag as read when the notification arrives; after
            // sendAudioEnableNotification(false) this gives "notify AUDIO false".
            events.add("notify " + mediaType + " " + track.audioEnabled());
        }

        public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant) {
            events.add("message " + participant.getId() + " " + message);
        }
    }

    /**
     * Drains the queue until the event matches or an "error" event appears, then asserts equality;
     * an error therefore fails at once with its code in the message instead of waiting out
     * StandIn.await's timeout. For example, with "joined bob" then "connected" queued, expecting
     * "connected" skips the first and passes.
     */
    static void expect(BlockingQueue<String> events, String event) throws InterruptedException {
        String got;
        do {
            got = StandIn.await(events);
        } while (!got.equals(event) && !got.startsWith("error"));
        assertEquals(event, got);
    }

    @Test
    @Config(shadows = ShadowGLES20.class)
    public void snapshotsComeFromTheirOwnCapture() throws Exception {
        Events a = new Events();
        MilatroRoom roomA = MilatroVideo.connect(alice.sdk, "room-token-3", a);
        expect(a.events, "connected");
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.video(true);
        MilatroVideoTrack camera = MilatroVideo.createLocalVideoTrack(alice.sdk.context, options, null);
        // Publishing into a connected room is what the camera snapshot is then taken from.
        roomA.publish(camera, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        BlockingQueue<Object> local = new LinkedBlockingQueue<>();
        BlockingQueue<Object> screen = new LinkedBlockingQueue<>();
        camera.snapshotLocal(ConversationsTest.into(local));
        // a screen snapshot waits for the next screen frame, not a camera frame
        camera.snapshotScreen(ConversationsTest.into(screen));
        // A null listener is passed; the test does not wait for the switch result.
        camera.switchCamera(null);
        // The local snapshot is a camera frame, 800x480 here, while the screen queue stays empty
        // because no camera frame may satisfy a screen snapshot.
        Bitmap fromCamera = (Bitmap) StandIn.await(local);
        assertEquals(800, fromCamera.getWidth());
        assertEquals(480, fromCamera.getHeight());
        assertNull(screen.poll());
        // A granted Intent lets createCapture start the screen capture without a permission
        // dialog; its first frame then completes the pending screen snapshot.
        MilatroScreenCapture capture = new MilatroScreenCapture(Robolectric.buildActivity(Activity.class).setup().get());
        capture.createCapture(new Intent("granted"));
        assertEquals(capture.dimensions.height, ((Bitmap) StandIn.await(screen)).getHeight());
        // Releasing the tracks ends their capture threads
        SurfaceTextureHelper cameraCapture = camera.surfaceTextureHelper;
        SurfaceTextureHelper screenCapture = capture.videoTrack.surfaceTextureHelper;
        MilatroVideo.release(roomA);
        capture.videoTrack.release();
        CallsTest.assertStops(cameraCapture);
        CallsTest.assertStops(screenCapture);
    }

    /** alice, bob and carol join one room. */
    private void joinThree(StandIn.Client carol) throws Exception {
        // Each connect waits for its own "connected" and for alice to see the newcomer, so when
        // the method returns all three are in the room and alice's queue has consumed both join
        // events.
        aliceRoom = MilatroVideo.connect(alice.sdk, "room-token-4", aliceRoomEvents);
        expect(aliceRoomEvents.events, "connected");
        Events bobRoomEvents = new Events();
        bobRoom = MilatroVideo.connect(bob.sdk, "room-token-4", bobRoomEvents);
        expect(bobRoomEvents.events, "connected");
        expect(aliceRoomEvents.events, "joined bob");
        carolRoom = MilatroVideo.connect(carol.sdk, "room-token-4", carolRoomEvents);
        expect(carolRoomEvents.events, "connected");
        expect(aliceRoomEvents.events, "joined carol");
    }

    @Test
    public void aTrackThatWasNeverSubscribedIsRemoved() throws Exception {
        // A third client is connected only for this test, and disconnected at its end because
        // tearDown knows only alice and bob.
        StandIn.Client carol = standIn.connected("carol");
        joinThree(carol);
        MilatroVideoTrack local = MilatroVideo.createLocalVideoTrack(alice.sdk.context, new MilatroVideoTrack.Options(), null);
        aliceRoom.publish(local, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // carol takes the added track but never subscribes, so the removal below covers a track
        // that was only announced.
        StandIn.await(carolRoomEvents.added);
        aliceRoom.unpublish(local, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(carolRoomEvents.events, "removed " + local.getId());
        // Both the room's track map and the per-participant list must be cleared, not only the
        // removed event sent.
        assertTrue(carolRoom.tracks.isEmpty());
        assertTrue(carolRoom.remoteParticipants.get("alice").videoTracks.isEmpty());
        carol.sdk.disconnect();
    }

    @Test
    public void aParticipantWhoLeftIsNoLongerListed() throws Exception {
        StandIn.Client carol = standIn.connected("carol");
        joinThree(carol);
        // bob leaves of his own accord; alice must see "left bob" and carol must remain listed.
        bobRoom.leave(false, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(aliceRoomEvents.events, "left bob");
        List<String> listed = new ArrayList<>();
        for (RemoteParticipant participant : aliceRoom.getRemoteParticipants()) {
            listed.add(participant.getId());
        }
        // A one-element list also proves that alice does not list herself.
        assertEquals(Collections.singletonList("carol"), listed);
        carol.sdk.disconnect();
    }

    @Test
    public void twoClientsShareARoom() throws Exception {
        Events a = new Events();
        // Both clients use the same token, which places them in the same room; alice then sees bob
        // join.
        MilatroRoom roomA = MilatroVideo.connect(alice.sdk, "room-token-1", a);
        expect(a.events, "connected");
        Events b = new Events();
        MilatroRoom roomB = MilatroVideo.connect(bob.sdk, "room-token-1", b);
        expect(b.events, "connected");
        expect(a.events, "joined bob");

        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        // Audio and video are both asked for, and the same options are reused for bob's
        // subscription.
        options.audio(true);
        options.video(true);
        MilatroVideoTrack local = MilatroVideo.createLocalVideoTrack(alice.sdk.context, options, null);
        roomA.publish(local, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        MilatroVideoTrack remote = StandIn.await(b.added);
        // The track bob is told about carries the id alice published under, which is how the two
        // sides refer to one track.
        assertEquals(local.getId(), remote.getId());

        BlockingQueue<String> media = new LinkedBlockingQueue<>();
        // The listener is set before subscribing so "available" and the CONNECTED state, sent
        // during subscription, are not missed.
        remote.setListener(new MilatroVideoTrack.Listener() {
            public void onMediaAvailable() {
                media.add("available");
            }

            public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
                media.add("state " + state);
            }
        });
        roomB.subscribe(remote, options, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(media, "available");
        expect(media, "state CONNECTED");
        // One video track in the remote track's stream shows the media actually arrived.
        assertEquals(1, remote.localStream.videoTracks.size());
        assertNotNull(remote.getView(bob.sdk.context));
        remote.renderView(true);

        roomA.sendMessage(new JSONObject().put("hello", 1), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // The message arrives with the sender's id and the JSON as JSONObject.toString writes it,
        // with no spaces.
        expect(b.events, "message alice {\"hello\":1}");
        local.sendAudioEnableNotification(false, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(b.events, "notify AUDIO false");

        // Unsubscribing first, then unpublishing, so the removed event is delivered for a track
        // bob has already let go.
        roomB.unsubscribe(remote, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        roomA.unpublish(local, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(b.events, "removed " + local.getId());
        // A late candidate for the unpublished track is dropped
        MilatroPacket late = new MilatroPacket(EventType.VIDEO_ENDPOINT_CANDIDATE);
        late.put("roomId", roomA.getId());
        late.put("localTrackId", local.getId());
        late.put("data", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1").toString());
        // The packet is handed straight to the handler ConnectionManager registers for this event
        // code and run on the test thread; the test passes as long as this does not throw.
        ConnectionManager.tasks.get(EventType.VIDEO_ENDPOINT_CANDIDATE.code).apply(late, alice.sdk).run();

        roomB.leave(false, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(a.events, "left bob");
        // After leaving, release must empty the room's tracks.
        MilatroVideo.release(roomB);
        assertTrue(roomB.tracks.isEmpty());
    }

    /** Records a room call's events as "state STATE", "media STATE", "local", "remote", "other STATE", "error CODE". */
    static BlockingQueue<String> listen(MilatroCall2 call) {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        call.setCallListener(new MilatroCall2.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall2 c, MilatroCall2.SignalingState state, String reason, int code, String sip) {
                events.add("state " + state);
            }

            public void onError(MilatroCall2 c, int code, String description) {
                events.add("error " + code);
            }

            public void onLocalStream(MilatroCall2 c) {
                events.add("local");
            }

            public void onRemoteStream(MilatroCall2 c) {
                events.add("remote");
            }

            public void onMediaStateChange(MilatroCall2 c, MilatroCall2.MediaState state) {
                events.add("media " + state);
            }

            public void onHandledOnAnotherDevice(MilatroCall2 c, MilatroCall2.SignalingState state, String description) {
                events.add("other " + state);
            }

            public void onCallInfo(MilatroCall2 c, JSONObject info) {
                events.add("info " + info);
            }

            public void onVideoTrackAdded(MilatroVideoTrack track) {
                events.add("track " + track.getTrackType());
            }

            public void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled) {
                events.add("track state " + mediaType + " " + enabled);
            }
        });
        return events;
    }

    @Test
    public void aRoomCallIsAnsweredConnectedAndEndedOnBothSides() throws Exception {
        // A second connection for user bob; the call reaches both, and answering on one must be
        // reported on the other as handled elsewhere.
        StandIn.Client bobsPhone = standIn.connected("bob");
        // These locals shadow the fields, so tearDown will not hang this call up; the test ends it
        // itself.
        MilatroCall2 outgoing = new MilatroCall2(alice.sdk, "alice", "bob");
        BlockingQueue<String> aliceEvents = listen(outgoing);
        outgoing.makeCall(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(aliceEvents, "state CALLING");
        MilatroCall2 incoming = StandIn.await(bob.calls2);
        MilatroCall2 onPhone = StandIn.await(bobsPhone.calls2);
        BlockingQueue<String> bobEvents = listen(incoming);
        BlockingQueue<String> phoneEvents = listen(onPhone);
        // Both sides must agree on the call id, since the client's call map is keyed by it.
        assertEquals(outgoing.getCallId(), incoming.getCallId());

        incoming.ringing();
        expect(aliceEvents, "state RINGING");
        incoming.answer();
        expect(aliceEvents, "state ANSWERED");
        expect(phoneEvents, "other ANSWERED");
        // Each side reports the other's stream only after the answer, and the assertions below
        // check the media tracks exist on both ends.
        expect(aliceEvents, "remote");
        expect(bobEvents, "remote");
        assertNotNull(outgoing.remoteTrack);
        assertNotNull(incoming.localTrack);

        outgoing.hangup(StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        expect(bobEvents, "state ENDED");
        // The call is removed from bob's map some time after ENDED, so this polls every 20 ms for
        // up to 5 seconds before asserting it is gone.
        long end = System.currentTimeMillis() + 5000;
        while (bob.sdk.call2sByStringId.containsKey(incoming.getCallId()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(!bob.sdk.call2sByStringId.containsKey(incoming.getCallId()));
        bobsPhone.sdk.disconnect();
    }

    /** alice makes a video room call to bob, who answers; then both have the other's stream. */
    private void answeredCall() throws Exception {
        outgoing = new MilatroCall2(alice.sdk, "alice", "bob");
        // A video call, so answering needs the camera; the answer makes both sides report a remote
        // stream before the method returns.
        outgoing.setVideoCall(true);
        outgoingEvents = listen(outgoing);
        outgoing.makeCall(null);
        incoming = StandIn.await(bob.calls2);
        incomingEvents = listen(incoming);
        incoming.answer();
        expect(outgoingEvents, "remote");
        expect(incomingEvents, "remote");
    }

    @Test
    public void answeringARoomCallWithoutTheCameraPermissionReportsAnError() throws Exception {
        outgoing = new MilatroCall2(alice.sdk, "alice", "bob");
        outgoing.setVideoCall(true);
        outgoing.makeCall(null);
        incoming = StandIn.await(bob.calls2);
        incomingEvents = listen(incoming);
        // CAMERA is revoked after the call arrives and before answering, so only the answer step
        // can fail; it reports error -1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        incoming.answer();
        expect(incomingEvents, "error -1");
    }

    @Test
    public void anAnsweredRoomCallLastsWhileTheServerHasIt() throws Exception {
        answeredCall();
        // The existing exist-check timer is replaced with one on a 100 ms period, so the 500 ms
        // sleep covers about five checks, all of which must keep the call.
        incoming.existCheckTimer.cancel();
        incoming.existCheckTimer = null;
        incoming.existCheckPeriod = 100;
        incoming.startExistCheck();
        Thread.sleep(500);
        assertTrue(bob.sdk.call2sByStringId.containsKey(incoming.getCallId()));
        // Removing the call from the server's room calls makes the next check fail, and the client
        // must then drop its call within the 5 second polling window.
        standIn.server.rooms.calls.remove(incoming.getCallId());
        long end = System.currentTimeMillis() + 5000;
        while (bob.sdk.call2sByStringId.containsKey(incoming.getCallId()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(!bob.sdk.call2sByStringId.containsKey(incoming.getCallId()));
    }

    @Test
    public void aScreenShareInARoomCallReachesTheOtherSide() throws Exception {
        answeredCall();
        MilatroScreenCapture capture = new MilatroScreenCapture(Robolectric.buildActivity(Activity.class).setup().get());
        capture.createCapture(new Intent("granted"));
        outgoing.startScreenShare(capture);
        expect(outgoingEvents, "track SCREEN");
        // The capture is registered under the screen track's session token, which is how it is
        // found again for this share.
        assertEquals(capture, RequestRegistry.screenCaptures.get(outgoing.screenTrack.sessionToken));
        // The other side must also get a SCREEN track added.
        expect(incomingEvents, "track SCREEN");
    }

    /** An app activity for the screen capture, with the AppCompat theme. */
    public static class CaptureActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is set before super.onCreate, since AppCompatActivity rejects a
            // non-AppCompat theme during onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void aScreenCaptureIsPublishedIntoARoom() throws Exception {
        Events a = new Events();
        MilatroRoom roomA = MilatroVideo.connect(alice.sdk, "room-token-2", a);
        expect(a.events, "connected");
        Events b = new Events();
        MilatroVideo.connect(bob.sdk, "room-token-2", b);
        expect(b.events, "connected");

        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).create();
        // The capture is constructed after create() and before start().resume().
        MilatroScreenCapture withLauncher = new MilatroScreenCapture(controller.get());
        controller.start().resume();
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        withLauncher.startCapture(ConversationsTest.into(got));
        // The permission request the capture started is read from the shadow and answered with
        // RESULT_OK and a granted Intent, as the system dialog would.
        Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, new Intent("granted"));
        MilatroVideoTrack screen = (MilatroVideoTrack) StandIn.await(got);
        assertTrue(screen.isScreenCapture());
        assertTrue(withLauncher.dimensions.width > 0 && withLauncher.dimensions.height > 0);

        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        MilatroScreenCapture withRequestCode = new MilatroScreenCapture(plain);
        // With an explicit request code the capture starts the request with that code, and the
        // test passes the granted result to createCapture itself.
        withRequestCode.startCapture(7, ConversationsTest.into(got));
        assertEquals(7, shadowOf(plain).getNextStartedActivityForResult().requestCode);
        withRequestCode.createCapture(new Intent("granted"));
        assertTrue(((MilatroVideoTrack) StandIn.await(got)).isScreenCapture());

        // The first screen track is published and must reach bob's room as a screen capture.
        roomA.publish(screen, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertTrue(StandIn.await(b.added).isScreenCapture());
    }
}
