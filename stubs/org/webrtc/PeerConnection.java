/*
 * Stand-in for the WebRTC Android SDK's PeerConnection: collects added audio tracks and data
 * channels, writes an SDP offer for them, and on a valid SDP answer reports itself CONNECTED,
 * opens its data channels and starts its audio device module's loop. No networking, no ICE, no
 * codecs; plain Java so the project's code runs on the JVM under Robolectric. SdpObservers and the
 * Observer are called on the factory's signaling thread, in the order the events happen.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnection {

    /** The stand-in only ever reports CONNECTED. */
    public enum PeerConnectionState { CONNECTED }

    // The stand-in never reports these; the types exist only for the Observer.
    public enum SignalingState {}

    public enum IceConnectionState {}

    public enum IceGatheringState {}

    public enum SdpSemantics { UNIFIED_PLAN }

    /** The stand-in does no ICE, so no server can be made; only an empty list is passed. */
    public static final class IceServer {
        private IceServer() {}
    }

    public static class RTCConfiguration {
        /** Only unified plan exists here; nothing reads it. */
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            if (iceServers == null) throw new NullPointerException("iceServers");
        }
    }

    /** Of these, the stand-in calls only onConnectionChange. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final class Sender {
        final AudioTrack track;
        final List<String> streamIds;

        Sender(AudioTrack track, List<String> streamIds) {
            this.track = track;
            this.streamIds = streamIds;
        }
    }

    private final Observer observer;
    private final PeerConnectionFactory.Signaling signaling;
    private final JavaAudioDeviceModule audioDeviceModule; // may be null
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final List<Sender> senders = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private SessionDescription localDescription;
    private boolean connected;
    private boolean disposed;

    PeerConnection(Observer observer, PeerConnectionFactory.Signaling signaling,
                   JavaAudioDeviceModule audioDeviceModule) {
        this.observer = observer;
        this.signaling = signaling;
        this.audioDeviceModule = audioDeviceModule;
    }

    /** Adds an audio section to the next offer. */
    public synchronized void addTrack(AudioTrack track, List<String> streamIds) {
        checkUsable();
        if (track == null) throw new NullPointerException("track");
        senders.add(new Sender(track, streamIds == null ? List.of() : List.copyOf(streamIds)));
    }

    /** The channel opens once the connection is connected (at once if it already is). */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        checkUsable();
        DataChannel channel = new DataChannel(signaling);
        channels.add(channel);
        if (connected) channel.moveTo(DataChannel.State.OPEN);
        return channel;
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkUsable();
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, writeOffer());
        signaling.post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        checkUsable();
        String error = sdpError(sdp);
        if (error != null) {
            signaling.post(() -> sdpObserver.onSetFailure("SetLocalDescription failed: " + error));
            return;
        }
        localDescription = sdp;
        signaling.post(sdpObserver::onSetSuccess);
    }

    /**
     * Accepts an SDP answer to the local offer; the connection then reports CONNECTED, its data
     * channels turn OPEN and the audio device module's loop starts.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        checkUsable();
        String error = sdpError(sdp);
        if (error == null && sdp.type != SessionDescription.Type.ANSWER) {
            error = "the stand-in accepts only an answer, not " + sdp.type;
        }
        if (error == null && localDescription == null) error = "no local offer has been set";
        if (error != null) {
            String message = "SetRemoteDescription failed: " + error;
            signaling.post(() -> sdpObserver.onSetFailure(message));
            return;
        }
        signaling.post(sdpObserver::onSetSuccess);
        if (connected) return;
        connected = true;
        signaling.post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
        for (DataChannel channel : channels) channel.moveTo(DataChannel.State.OPEN);
        if (audioDeviceModule != null) {
            signaling.post(() -> {
                synchronized (this) {
                    if (!disposed) audioDeviceModule.startLoopback();
                }
            });
        }
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** Closes the data channels and ends the audio loop. */
    public void dispose() {
        List<DataChannel> open;
        synchronized (this) {
            if (disposed) throw new IllegalStateException("PeerConnection has been disposed.");
            disposed = true;
            open = new ArrayList<>(channels);
            channels.clear();
        }
        for (DataChannel channel : open) channel.moveTo(DataChannel.State.CLOSED);
        // Outside the lock: stopping waits for the loop thread to finish its current 10 ms.
        if (audioDeviceModule != null) audioDeviceModule.stopLoopback();
    }

    private void checkUsable() {
        if (disposed) throw new IllegalStateException("PeerConnection has been disposed.");
        if (signaling.isShutdown()) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    /** Null when the text looks like SDP (starts with a version line), else why not. */
    private static String sdpError(SessionDescription sdp) {
        if (sdp == null || sdp.type == null) return "no session description";
        String text = sdp.description;
        if (text == null || !text.startsWith("v=0")) {
            String start = text == null ? "null" : text.substring(0, Math.min(20, text.length()));
            return "not SDP (expected \"v=0\", got \"" + start + "\")";
        }
        return null;
    }

    private String writeOffer() {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " 2 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        int mid = 0;
        for (Sender sender : senders) {
            line(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111");
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=mid:" + mid++);
            line(sdp, "a=sendrecv");
            List<String> streams = sender.streamIds.isEmpty() ? List.of("-") : sender.streamIds;
            for (String stream : streams) line(sdp, "a=msid:" + stream + " " + sender.track.id);
            line(sdp, "a=rtpmap:111 opus/48000/2");
        }
        if (!channels.isEmpty()) {
            line(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=mid:" + mid);
            line(sdp, "a=sctp-port:5000");
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }
}
