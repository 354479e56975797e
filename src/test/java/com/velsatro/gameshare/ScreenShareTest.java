/*
 * Drives the ScreenShare plugin through BridgeHarness, which posts each call as the web layer
 * would and waits for the matching reply script. Each test then checks the reply text and, by
 * reflection on ShareEngine's private fields capturer, peers and senders, the native state the
 * call left behind. Every test gets a new harness and so a new activity, but ShareEngine.INSTANCE
 * is a static singleton shared by all tests, so release() stops it after each one. Offers are
 * fetched through offer(), which parses the reply script's JSON to get the SDP.
 */
package com.velsatro.gameshare;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;

/** Each ScreenShare call as the web layer makes it through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    /**
     * Width, height and fps are the values the capturer stub must record after start; bitrate goes
     * to the engine with them.
     */
    private static final String START = "{\"width\":1280,\"height\":720,\"fps\":30,\"bitrate\":4}";
    /**
     * Replies are checked as raw script text, so this is a substring match, not a parsed JSON
     * field.
     */
    private static final String OK = "\"success\":true";
    private BridgeHarness phone;

    @Before
    public void launch() {
        phone = new BridgeHarness();
    }

    @After
    public void release() {
        // The engine outlives this test's activity, and JUnit runs this even when a test fails
        // midway, so capture and peers left over from one test cannot reach the next.
        ShareEngine.INSTANCE.stop();
    }

    @Test
    public void appStartsAndScreenShareAnswers() throws Exception {
        // closePeer for a viewer that was never offered still succeeds, which is enough to show
        // the plugin is registered and the bridge answers.
        assertThat(phone.call("closePeer", "{\"viewerId\":\"a\"}"), containsString(OK));
    }

    @Test
    public void startGrantedShowsNotificationAndCapturesAtTheGivenFormat() throws Exception {
        assertThat(phone.call("start", START), containsString(OK));
        assertEquals(1, notifications().size());
        ScreenCapturerAndroid capturer = engine("capturer");
        // Only the stub's startCapture sets capturing, so this proves the engine reached it with
        // the permission data.
        assertTrue(capturer.capturing);
        assertEquals(Arrays.asList(1280, 720, 30), Arrays.asList(capturer.width, capturer.height, capturer.framerate));
    }

    @Test
    public void startRefusedOrFailingRejects() throws Exception {
        // A refused prompt must reject before Android starts ShareService, so the harness never
        // builds a service controller.
        phone.grant = false;
        assertThat(phone.call("start", START), containsString("Permissão de captura negada"));
        assertNull(phone.service);

        phone.grant = true;
        // Clearing the permission data just before the service starts makes the capturer stub
        // throw from startCapture; that message must reach the reply, the service must stop itself
        // and capture must stay off.
        phone.onServiceStart = () -> ShareEngine.INSTANCE.projectionData = null;
        String reply = phone.call("start", START);
        assertThat(reply, containsString("\"success\":false"));
        assertThat(reply, containsString("No MediaProjection permission data"));
        assertNull(phone.service);
        assertFalse(ShareEngine.INSTANCE.capturing);
    }

    @Test(timeout = 20_000)
    public void createOfferNeedsCaptureThenOffersH264FirstAndReplacesThePeer() throws Exception {
        // Without an earlier start the engine refuses to make an offer.
        assertThat(phone.call("createOffer", "{\"viewerId\":\"a\"}"), containsString("Transmissao nao iniciada"));
        phone.call("start", START);
        String sdp = offer("a");
        // Takes the first payload type on the m=video line. The stub numbers its codecs VP8 96,
        // VP9 97, H264 98, AV1 99, so an offer in that default order would start with 96; finding
        // H264 for the first type shows the engine moved H264 to the front.
        String firstPayloadType = sdp.replaceAll("(?s).*m=video \\S+ \\S+ (\\d+).*", "$1");
        assertThat(sdp, containsString("a=rtpmap:" + firstPayloadType + " H264/90000"));
        // The stub writes the transceiver direction SEND_ONLY lowercased without the underscore.
        assertThat(sdp, containsString("a=sendonly"));

        PeerConnection first = peers().get("a");
        // A second offer for the same viewer must close the first PeerConnection and store a new
        // one under that id.
        offer("a");
        assertTrue(first.closed);
        assertNotSame(first, peers().get("a"));

        // Holding the engine's lock keeps the last offer on the signaling thread as its replacement comes.
        ShareEngine.Result ignored = new ShareEngine.Result() {
            @Override public void ok(String sdp) {}
            @Override public void error(String message) {}
        };
        // Both offers for one viewer are requested inside the lock, so the second must close the
        // first peer while its offer is still queued on the signaling thread; close() waits for
        // that thread, and the test's 20-second timeout fails it if the two wait on each other.
        synchronized (ShareEngine.INSTANCE) {
            ShareEngine.INSTANCE.createOffer("a", ignored);
            ShareEngine.INSTANCE.createOffer("a", ignored);
        }
    }

    @Test
    public void iceEventCarriesEachLocalCandidate() throws Exception {
        phone.call("start", START);
        // addListener gets no reply, so the harness waits only 300 ms here.
        phone.call("addListener", "{\"eventName\":\"ice\"}");
        // Only scripts sent after this index are searched, so the event found belongs to the offer
        // below.
        int from = phone.scripts.size();
        offer("a");
        JSONObject event = json(phone.await("\"viewerId\":\"a\"", from, 10_000));
        JSONObject candidate = event.getJSONObject("candidate");
        // The stub's setLocalDescription raises one loopback host candidate per transceiver; the
        // first has sdpMid "0" and index 0.
        assertThat(candidate.getString("candidate"), containsString("127.0.0.1"));
        assertEquals("0", candidate.getString("sdpMid"));
        assertEquals(0, candidate.getInt("sdpMLineIndex"));
    }

    @Test
    public void answerAndCandidatesReachOnlyTheirViewer() throws Exception {
        phone.call("start", START);
        offer("a");
        PeerConnection peer = peers().get("a");
        String candidate = "candidate:9 1 udp 2122260223 127.0.0.1 40000 typ host";
        String ice = "\",\"candidate\":\"" + candidate + "\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}";
        // Viewer b has no peer, yet answer and ICE for it still succeed; they must neither touch
        // a's peer nor create one for b.
        assertThat(phone.call("setAnswer", "{\"viewerId\":\"b\",\"sdp\":\"v=0\"}"), containsString(OK));
        assertThat(phone.call("addIce", "{\"viewerId\":\"b" + ice), containsString(OK));
        assertNull(peer.remoteDescription);
        assertEquals(Collections.singleton("a"), peers().keySet());

        // "v=0" is accepted because the stub only needs a local offer to exist; the candidate is
        // then kept because a remote description is set.
        phone.call("setAnswer", "{\"viewerId\":\"a\",\"sdp\":\"v=0\"}");
        phone.call("addIce", "{\"viewerId\":\"a" + ice);
        assertEquals("v=0", peer.remoteDescription.description);
        IceCandidate added = peer.remoteCandidates.get(0);
        assertEquals(Arrays.asList(candidate, "0", 0), Arrays.asList(added.sdp, added.sdpMid, added.sdpMLineIndex));
    }

    @Test
    public void closePeerEndsOnlyThatViewer() throws Exception {
        phone.call("start", START);
        offer("a");
        offer("b");
        PeerConnection peer = peers().get("a");
        assertThat(phone.call("closePeer", "{\"viewerId\":\"a\"}"), containsString(OK));
        assertTrue(peer.closed && peer.disposed);
        assertEquals(Collections.singleton("b"), peers().keySet());
    }

    @Test
    public void setQualityReachesEveryOpenSender() throws Exception {
        phone.call("start", START);
        offer("a");
        offer("b");
        // fps 24 and bitrate 3 must reach each sender as 24 and 3_000_000 bits per second; the
        // stub's getParameters returns a copy, so the values appear only if the engine called
        // setParameters.
        phone.call("setQuality", "{\"fps\":24,\"bitrate\":3}");
        Map<String, RtpSender> senders = engine("senders");
        // One sender per offered viewer, a and b.
        assertEquals(2, senders.size());
        for (RtpSender sender : senders.values()) {
            RtpParameters p = sender.getParameters();
            assertEquals(Integer.valueOf(3_000_000), p.encodings.get(0).maxBitrateBps);
            assertEquals(Integer.valueOf(24), p.encodings.get(0).maxFramerate);
            assertEquals(RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE, p.degradationPreference);
        }
    }

    @Test
    public void stopEndsServicePeersAndCaptureOnceAndStartWorksAgain() throws Exception {
        phone.call("start", START);
        offer("a");
        PeerConnection peer = peers().get("a");
        ScreenCapturerAndroid capturer = engine("capturer");
        // One stop must end the service, remove its notification, close the peers and stop
        // capture.
        assertThat(phone.call("stop", "{}"), containsString(OK));
        assertNull(phone.service);
        assertTrue(notifications().isEmpty());
        assertTrue(peer.closed);
        assertFalse(capturer.capturing);

        // A second stop with nothing running still succeeds, and a later start must capture again.
        assertThat(phone.call("stop", "{}"), containsString(OK));
        assertThat(phone.call("start", START), containsString(OK));
        assertTrue(this.<ScreenCapturerAndroid>engine("capturer").capturing);
    }

    private String offer(String viewerId) throws Exception {
        return json(phone.call("createOffer", "{\"viewerId\":\"" + viewerId + "\"}")).getString("sdp");
    }

    /** The data of a reply or event that the native side sent. */
    private static JSONObject json(String script) throws Exception {
        // Reply and event scripts wrap their JSON in a call's parentheses; the text between the
        // first '(' and the last ')' is parsed and its data member returned.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getJSONObject("data");
    }

    private List<?> notifications() {
        return shadowOf(phone.activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Map<String, PeerConnection> peers() throws Exception {
        return engine("peers");
    }

    @SuppressWarnings("unchecked")
    private static <T> T engine(String field) throws Exception {
        Field f = ShareEngine.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(ShareEngine.INSTANCE);
    }
}
