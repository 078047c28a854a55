/* Stand-in for the Linphone SDK's Core: accounts register with the stand-in PBX (Switchboard) and
 * calls go through it to other cores in this process. Events reach the listeners on the main
 * looper, as the real core's auto-iterate delivers them; only OutgoingInit comes at once. */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Core {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private Account defaultAccount;
    private boolean autoIterate;
    private boolean started;
    private boolean micEnabled = true;
    private boolean videoCapture = true;
    private boolean videoDisplay = true;
    private boolean nativeRinging = true;

    Core() {}

    /** Without auto-iterate nothing would run the core, so no event is delivered. */
    void post(Consumer<CoreListenerStub> event) {
        if (autoIterate) main.post(() -> tell(event));
    }

    private void tell(Consumer<CoreListenerStub> event) {
        for (CoreListenerStub l : new ArrayList<>(listeners)) event.accept(l);
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public void setAutoIterateEnabled(boolean enabled) {
        autoIterate = enabled;
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        // Only stored here; the SDK's core starts or stops camera capture by this.
        videoCapture = enabled;
    }

    public void setVideoDisplayEnabled(boolean enabled) {
        videoDisplay = enabled;
    }

    public void setNativeRingingEnabled(boolean enabled) {
        // Only stored here; the SDK's core rings by itself for incoming calls when this is on.
        nativeRinging = enabled;
    }

    public void setMicEnabled(boolean enabled) {
        // Only stored here; the SDK mutes the microphone when this is off.
        micEnabled = enabled;
    }

    public void start() {
        started = true;
        for (Account account : accounts) register(account);
    }

    public void stop() {
        for (Account account : accounts) unregister(account);
        started = false;
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(params);
    }

    public void addAccount(Account account) {
        accounts.add(account);
        if (started) register(account);
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public void clearAccounts() {
        for (Account account : accounts) unregister(account);
        accounts.clear();
        defaultAccount = null;
    }

    private void report(Account account, RegistrationState state, String message) {
        account.state = state;
        post(l -> l.onAccountRegistrationStateChanged(this, account, state, message));
    }

    private void register(Account account) {
        if (!account.params.registerEnabled) return;
        report(account, RegistrationState.Progress, "Registration in progress");
        String user = account.params.identity.getUsername();
        String password = null;
        for (AuthInfo info : authInfos) if (info.username.equals(user)) password = info.password;
        String refused = Switchboard.register(this, account.params, password);
        if (refused == null) report(account, RegistrationState.Ok, "Registration successful");
        else report(account, RegistrationState.Failed, refused);
    }

    private void unregister(Account account) {
        if (account.state != RegistrationState.Ok) return;
        Switchboard.unregister(this, account.params.identity.getUsername());
        report(account, RegistrationState.Cleared, "Unregistered");
    }

    public CallParams createCallParams(Call call) {
        // The call is ignored and defaults come back; the SDK bases the params on the call or the
        // core's settings.
        return new CallParams();
    }

    /** Calls the address through the PBX from the default account; null without one. */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (defaultAccount == null) return null;
        Call call = new Call(this, address, Call.State.OutgoingInit);
        tell(l -> l.onCallStateChanged(this, call, Call.State.OutgoingInit, "Starting outgoing call"));
        call.set(Call.State.OutgoingProgress, "Outgoing call in progress");
        Core callee = defaultAccount.state == RegistrationState.Ok ? Switchboard.find(address) : null;
        if (callee == null) {
            call.set(Call.State.Error, "Not Found");
            call.set(Call.State.End, "Call ended");
            return call;
        }
        call.peer = new Call(callee, defaultAccount.params.identity, Call.State.IncomingReceived);
        call.peer.peer = call;
        call.set(Call.State.OutgoingRinging, "Remote ringing");
        callee.post(l -> l.onCallStateChanged(callee, call.peer, Call.State.IncomingReceived, "Incoming call"));
        return call;
    }

    public AudioDevice[] getAudioDevices() {
        // A fixed pair is made each time; the SDK lists the devices the phone really has.
        return new AudioDevice[] {
            new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker)
        };
    }
}
