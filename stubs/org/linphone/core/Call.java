/* Stand-in for the Linphone SDK's Call: one leg of a call that the stand-in PBX (Switchboard)
 * connects to a leg on the other party's core. */
package org.linphone.core;

public class Call {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected,
        StreamsRunning, Paused, PausedByRemote, Error, End
    }

    final Core core;
    private final Address remote;
    private State state;
    Call peer;
    /** The transferring leg whose transfer this call carries out, until it connects or fails. */
    Call transferredFrom;
    private AudioDevice output;

    Call(Core core, Address remote, State state) {
        this.core = core;
        this.remote = remote;
        this.state = state;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public State getState() {
        return state;
    }

    /** Changes the state now and tells the core's listeners on their next turn of the looper. */
    void set(State next, String message) {
        state = next;
        core.post(l -> l.onCallStateChanged(core, this, next, message));
        if (transferredFrom == null) return;
        if (next == State.Connected || next == State.Error || next == State.End) {
            Call origin = transferredFrom;
            transferredFrom = null;
            State result = next == State.Connected ? State.Connected : State.Error;
            origin.core.post(l -> l.onTransferStateChanged(origin.core, origin, result));
        }
    }

    private boolean ended() {
        return state == State.Error || state == State.End;
    }

    public int acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived) return -1;
        for (State next : new State[] {State.Connected, State.StreamsRunning}) {
            set(next, next.name());
            peer.set(next, next.name());
        }
        return 0;
    }

    public int decline(Reason reason) {
        if (state != State.IncomingReceived) return -1;
        set(State.End, "Call declined");
        peer.set(State.Error, reason.message);
        peer.set(State.End, "Call ended");
        return 0;
    }

    public int terminate() {
        if (ended()) return -1;
        set(State.End, "Call terminated");
        if (peer != null && !peer.ended()) peer.set(State.End, "Call ended");
        return 0;
    }

    public int pause() {
        if (state != State.StreamsRunning && state != State.PausedByRemote) return -1;
        set(State.Paused, "Call paused");
        if (peer.state == State.StreamsRunning) peer.set(State.PausedByRemote, "Call paused by remote");
        return 0;
    }

    public int resume() {
        if (state != State.Paused) return -1;
        set(State.StreamsRunning, "Streams running");
        if (peer.state == State.PausedByRemote) peer.set(State.StreamsRunning, "Streams running");
        return 0;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        // Only stored here; the SDK switches the call's sound to this device.
        output = device;
    }

    public int sendDtmf(char digit) {
        // Only checks the state and the digit; the SDK also sends the tone to the remote party.
        return state == State.StreamsRunning && "0123456789*#ABCD".indexOf(digit) >= 0 ? 0 : -1;
    }

    /** The remote party calls the target through the PBX; the outcome reaches this core's listeners. */
    public int transferTo(Address target) {
        if (peer == null || (state != State.StreamsRunning && state != State.Paused)) return -1;
        Call referred = peer.core.inviteAddressWithParams(target, new CallParams());
        if (referred == null) return -1;
        if (referred.ended()) {
            core.post(l -> l.onTransferStateChanged(core, this, State.Error));
        } else {
            referred.transferredFrom = this;
        }
        return 0;
    }
}
