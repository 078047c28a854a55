/*
 * Runs as a foreground service that owns the Linphone Core, registers one SIP account on DOMAIN
 * and tracks at most one call in public fields. Commands arrive either as intents through
 * onStartCommand, which the notification actions send, or as direct method calls on the static
 * instance. Core listener callbacks update status, callStatus and the per-call fields, then
 * changed() runs every observer on the main thread. A 15-second tick re-evaluates do-not-disturb
 * from the manual flag and the Availability schedule. Ended calls are logged to History through
 * saveCall, at most once per call.
 */
package net.dalberix.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class SipService extends Service {
    public static final String DOMAIN = "santral.example";
    public static final String CONNECT = "connect";
    public static final String ANSWER = "answer";
    public static final String END = "end";
    public static final String STOP = "stop";

    /**
     * Set in onCreate and cleared in onDestroy. It is null while the service is not running.
     */
    public static SipService instance;
    public Core core;
    /**
     * The single tracked call, or null when idle. initCall sets it, and it is cleared when that
     * call reaches End or Error.
     */
    public Call call;
    public String extension = "";
    public String status = "Bağlı değil";
    public String callStatus = "";
    public String number = "";
    public boolean registered = false;
    public boolean dnd = false;
    public boolean muted = false;
    public boolean speaker = false;

    private Ringtone ringtone;
    /**
     * Keys of the last posted service and call notifications. showService and showCall compare
     * against them to skip reposting identical content.
     */
    private String lastServiceText = "";
    private String lastCallText = "";

    /**
     * Reposts itself on the main handler, so a schedule boundary is noticed within about 15
     * seconds. It starts in onCreate and is removed in onDestroy.
     */
    private final Runnable availabilityTick = new Runnable() {
        @Override
        public void run() {
            refreshAvailability();
            main.postDelayed(this, 15000);
        }
    };
    private boolean incoming = false;
    private boolean answered = false;
    /**
     * Guards saveCall so one call is never written to History twice. initCall resets it for each
     * new call.
     */
    private boolean recorded = false;
    /**
     * Epoch milliseconds of the first Connected or StreamsRunning state. 0 means the call never
     * connected, which makes seconds() return 0.
     */
    private long connectedAt = 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Run by changed() on the main thread. changed() iterates a copy, so an observer may add or
     * remove observers while it runs.
     */
    public final Set<Runnable> observers = new HashSet<>();

    private final CoreListenerStub listener = new CoreListenerStub() {
        @Override
        public void onAccountRegistrationStateChanged(
            Core core,
            Account account,
            RegistrationState state,
            String message
        ) {
            // Only the Ok state counts as registered. dial checks this flag before placing any
            // call.
            registered = state == RegistrationState.Ok;
            status = registered ? "Santrale bağlı" :
                state == RegistrationState.Progress ? "Bağlanıyor…" :
                state == RegistrationState.Failed ? "Kayıt başarısız: " + message :
                "Kayıt kapalı";
            showService();
            changed();
        }

        @Override
        public void onCallStateChanged(
            Core core,
            Call receivedCall,
            Call.State state,
            String message
        ) {
            if (state == Call.State.IncomingReceived) {
                // Re-evaluates dnd first, so a schedule change since the last tick already applies
                // to this call.
                refreshAvailability();
                // Only one call at a time; busy or do-not-disturb rejects the rest
                if (call != null && call != receivedCall || dnd) {
                    // A rejected call is logged here with 0 seconds and never becomes the tracked
                    // call, so saveCall never sees it.
                    History.add(
                        SipService.this,
                        receivedCall.getRemoteAddress().getUsername(),
                        true,
                        dnd ? "Rahatsız etme" : "Meşgul",
                        0
                    );
                    receivedCall.decline(Reason.Busy);
                    return;
                }
                initCall(receivedCall, true);
                callStatus = "Gelen arama";
                ring();
                showCall(true);
            }
            // Adopts the outgoing call as the tracked one. dial calls initCall itself only if this
            // callback has not already set call.
            if (state == Call.State.OutgoingInit) {
                initCall(receivedCall, false);
            }
            // Events for any other call, including a rejected incoming one, only notify observers
            // and leave the per-call state untouched.
            if (receivedCall != call) {
                changed();
                return;
            }
            if (state == Call.State.OutgoingProgress) callStatus = "Bağlanıyor…";
            if (state == Call.State.OutgoingRinging) callStatus = "Karşı taraf çalıyor…";
            if (
                state == Call.State.Connected ||
                    state == Call.State.StreamsRunning
            ) {
                stopRing();
                // These states may arrive more than once per call, so the start time and answered
                // flag are set only the first time.
                if (!answered) {
                    connectedAt = System.currentTimeMillis();
                    answered = true;
                }
                callStatus = "Görüşme sürüyor";
                showCall(false);
            }
            if (
                state == Call.State.Paused ||
                    state == Call.State.PausedByRemote
            ) callStatus = "Beklemede";
            if (
                state == Call.State.Error ||
                    state == Call.State.End
            ) {
                // Error wins for the logged result. Otherwise answered picks between "talked" and
                // "unanswered / cancelled".
                stopRing();
                saveCall(
                    state == Call.State.Error ? "Başarısız: " + message :
                        answered ? "Görüşüldü" : "Yanıtsız / iptal"
                );
                call = null;
                callStatus = "";
                muted = false;
                // Mute is a Core-wide microphone setting, so it is switched back on here to keep
                // the next call from starting muted.
                SipService.this.core.setMicEnabled(true);
                // Notification 200 is the call notification. Clearing lastCallText makes sure the
                // next call's notification is posted even with the same number.
                notificationManager().cancel(200);
                lastCallText = "";
                showService();
            }
            changed();
        }

        @Override
        public void onTransferStateChanged(
            Core core,
            Call transferCall,
            Call.State state
        ) {
            if (state == Call.State.Connected) {
                status = "Çağrı aktarıldı";
                // Once the transfer target is reached, the local leg is hung up. Its End event
                // then logs the call and clears the state.
                if (transferCall == call) transferCall.terminate();
            } else if (state == Call.State.Error) {
                status = "Aktarma tamamlanamadı";
            }
            changed();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Effective do-not-disturb is the manual flag OR outside the schedule. It is computed
        // before the first notification so that notification's text already shows it.
        dnd = Availability.prefs(this).getBoolean("manual", false) ||
            Availability.outside(this);
        // The channels must exist before startForeground posts a notification on "sip_quiet_v2".
        createChannels();
        // onCreate runs on the main thread, so the first tick runs only after onCreate returns.
        main.post(availabilityTick);
        // Entering the foreground happens before the Core is built, so the service stays
        // foreground even if Core creation throws.
        startForeground(100, serviceNotification());
        try {
            Factory.instance().setDebugMode(false, "TelvoraPhone");
            // Auth info is not stored by the Core, video is off, and native ringing is off because
            // ring() plays the ringtone itself.
            Config config = Factory.instance().createConfigFromString(
                "[sip]\nstore_auth_info=0\n" +
                "[video]\nenabled=0\n" +
                "[sound]\nuse_native_ringing=0\n"
            );
            core = Factory.instance().createCoreWithConfig(
                config,
                getApplicationContext()
            );
            core.addListener(listener);
            // With auto-iterate, the Core processes its own events and fires the listener without
            // manual iterate() calls.
            core.setAutoIterateEnabled(true);
            core.setVideoCaptureEnabled(false);
            core.setVideoDisplayEnabled(false);
            core.setNativeRingingEnabled(false);
            core.start();
        } catch (Exception e) {
            status = "SIP motoru başlatılamadı: " + e.getMessage();
            changed();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // With no intent there is no command to run, so the service stops instead of idling.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // A failure in any command becomes status text for observers instead of ending the
        // service.
        try {
            if (CONNECT.equals(action)) {
                connect(
                    intent.getStringExtra("extension"),
                    intent.getStringExtra("password")
                );
            }
            if (ANSWER.equals(action)) answer();
            if (END.equals(action)) end();
            // Stopping is refused while a call is tracked, so a call is never cut by the
            // disconnect action.
            if (STOP.equals(action)) {
                if (call != null) {
                    status = "Önce görüşmeyi bitirin";
                    changed();
                } else {
                    stopSelf();
                }
            }
        } catch (Exception e) {
            status = "İşlem tamamlanamadı: " + e.getMessage();
            changed();
        }
        return START_NOT_STICKY;
    }

    /**
     * Accepts only extensions 101 and 102 with a non-empty password. Clearing all accounts and
     * auth info first keeps exactly one account registered. The outcome arrives later in
     * onAccountRegistrationStateChanged, so registered is set to false here until the registrar
     * answers.
     */
    public void connect(String ext, String password) {
        if (core == null) throw new IllegalStateException("SIP motoru hazır değil");
        if (call != null) throw new IllegalStateException("Önce görüşmeyi bitirin");
        if (!"101".equals(ext) && !"102".equals(ext)) {
            throw new IllegalArgumentException("Geçersiz hesap");
        }
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Şifre gerekli");
        }
        core.clearAccounts();
        core.clearAllAuthInfo();
        extension = ext;
        AuthInfo auth = Factory.instance().createAuthInfo(
            ext,
            null,
            password,
            null,
            null,
            DOMAIN,
            null
        );
        core.addAuthInfo(auth);
        AccountParams params = core.createAccountParams();
        Address identity = Factory.instance().createAddress("sip:" + ext + "@" + DOMAIN);
        identity.setDisplayName(PhoneRules.name(ext));
        params.setIdentityAddress(identity);
        // The registrar is reached over UDP on port 5060. The setTransport call matches the
        // transport parameter in the URI.
        Address server = Factory.instance().createAddress("sip:" + DOMAIN + ":5060;transport=udp");
        server.setTransport(TransportType.Udp);
        params.setServerAddress(server);
        params.setRegisterEnabled(true);
        // The registrar is asked to keep the registration for 120 seconds.
        params.setExpires(120);
        Account account = core.createAccount(params);
        core.addAccount(account);
        core.setDefaultAccount(account);
        status = "Bağlanıyor…";
        registered = false;
        changed();
    }

    /**
     * Needs a completed registration and no open call. normalize throws on malformed input, and
     * dialing one's own extension is refused, for example "101" while registered as 101.
     */
    public void dial(String raw) {
        if (!registered) throw new IllegalStateException("Önce santrale bağlanın");
        if (call != null) throw new IllegalStateException("Bir görüşme zaten açık");
        String target = PhoneRules.normalize(raw);
        if (target.equals(extension)) {
            throw new IllegalArgumentException("Kendi dahilinizi arayamazsınız");
        }
        CallParams params = core.createCallParams(null);
        params.setVideoEnabled(false);
        Address address = Factory.instance().createAddress("sip:" + target + "@" + DOMAIN);
        Call started = core.inviteAddressWithParams(address, params);
        // A null result means the Core did not create the call, so no state has changed yet.
        if (started == null) throw new IllegalStateException("Arama başlatılamadı");
        if (call == null) initCall(started, false);
        showCall(false);
        changed();
    }

    /**
     * Resets every per-call field so nothing carries over from the previous call. The displayed
     * number is the remote address's user part.
     */
    private void initCall(Call target, boolean isIncoming) {
        call = target;
        incoming = isIncoming;
        answered = false;
        recorded = false;
        connectedAt = 0;
        muted = false;
        speaker = false;
        number = target.getRemoteAddress().getUsername();
        callStatus = isIncoming ? "Gelen arama" : "Aranıyor…";
    }

    /**
     * Does nothing with no tracked call. Without microphone permission it reports through status
     * instead of throwing, so the notification's answer action still shows feedback.
     */
    public void answer() {
        if (call == null) return;
        if (
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            status = "Yanıtlamak için mikrofon izni verin";
            changed();
            return;
        }
        stopRing();
        CallParams params = core.createCallParams(call);
        params.setVideoEnabled(false);
        // A non-zero return means the accept was refused. The call then stays ringing, with the
        // ringtone already stopped.
        if (call.acceptWithParams(params) != 0) {
            throw new IllegalStateException("Çağrı yanıtlanamadı");
        }
        changed();
    }

    /**
     * The ringtone stops even when no call is tracked. A call still in IncomingReceived is
     * declined and any other is terminated. The resulting End state does the logging and cleanup
     * in the listener.
     */
    public void end() {
        stopRing();
        if (call == null) return;
        if (call.getState() == Call.State.IncomingReceived) {
            call.decline(Reason.Declined);
        } else {
            call.terminate();
        }
    }

    public void toggleMute() {
        if (call == null) return;
        muted = !muted;
        core.setMicEnabled(!muted);
        changed();
    }

    /**
     * Only the Paused state resumes. Any other state, including PausedByRemote, sends a pause
     * request.
     */
    public void toggleHold() {
        if (call == null) return;
        int code = call.getState() == Call.State.Paused ?
            call.resume() : call.pause();
        if (code != 0) throw new IllegalStateException("Bekletme isteği başarısız");
        changed();
    }

    /**
     * Uses the first audio device of the wanted type. The speaker flag flips only when such a
     * device exists; otherwise it throws and the flag keeps its old value.
     */
    public void toggleSpeaker() {
        if (call == null) return;
        boolean requested = !speaker;
        AudioDevice.Type wanted = requested ?
            AudioDevice.Type.Speaker : AudioDevice.Type.Earpiece;
        for (AudioDevice device : core.getAudioDevices()) {
            if (device.getType() != wanted) continue;
            call.setOutputAudioDevice(device);
            speaker = requested;
            changed();
            return;
        }
        throw new IllegalStateException("İstenen ses çıkışı bu cihazda bulunamadı");
    }

    /**
     * With no tracked call the digit is silently ignored. A non-zero return from sendDtmf throws.
     */
    public void dtmf(char digit) {
        if (
            call != null && call.sendDtmf(digit) != 0
        ) throw new IllegalStateException("Tuşlama gönderilemedi");
    }

    /**
     * Success here only means the REFER request was sent. The outcome arrives in
     * onTransferStateChanged.
     */
    public void transfer(String raw) {
        if (call == null) throw new IllegalStateException("Aktif çağrı yok");
        String target = PhoneRules.normalize(raw);
        if (target.equals(extension)) {
            throw new IllegalArgumentException("Kendi hesabınıza aktaramazsınız");
        }
        Address address = Factory.instance().createAddress("sip:" + target + "@" + DOMAIN);
        if (call.transferTo(address) != 0) {
            throw new IllegalStateException("Aktarma isteği başarısız");
        }
        status = "Aktarma isteği gönderildi";
        changed();
    }

    /**
     * Flips only the manual flag. During off-hours the schedule still keeps dnd on after manual is
     * turned off.
     */
    public void toggleDnd() {
        boolean manual = Availability.prefs(this).getBoolean("manual", false);
        Availability.prefs(this).edit().putBoolean("manual", !manual).apply();
        refreshAvailability();
    }

    /**
     * Notifies observers and reposts the service notification only when the effective value
     * actually changes.
     */
    public void refreshAvailability() {
        boolean next = Availability.prefs(this).getBoolean("manual", false) ||
            Availability.outside(this);
        if (dnd == next) return;
        dnd = next;
        showService();
        changed();
    }

    /**
     * For example, connectedAt 65,000 ms ago gives 65, which PhoneRules.duration shows as "01:05".
     */
    public int seconds() {
        return connectedAt == 0 ? 0 : (int)
            ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    /**
     * True only while an incoming call is still unanswered. After answering, the same call reports
     * as not incoming here.
     */
    public boolean isIncoming() {
        return incoming && !answered;
    }

    private void saveCall(String result) {
        if (recorded) return;
        recorded = true;
        // Uses number and incoming as initCall set them, and the talk time measured from
        // connectedAt.
        History.add(this, number, incoming, result, seconds());
    }

    /**
     * Posting to the main handler makes observers always run on the main thread, whichever thread
     * fired the Core callback.
     */
    public void changed() {
        main.post(() -> {
            for (Runnable observer : new ArrayList<>(observers)) observer.run();
        });
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The service and ongoing-call channels are low importance and silent. The incoming channel is
     * high importance and vibrates but has no sound, because ring() plays the ringtone.
     */
    private void createChannels() {
        NotificationChannel quiet = new NotificationChannel(
            "sip_quiet_v2",
            "Sessiz santral bağlantısı",
            NotificationManager.IMPORTANCE_LOW
        );
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        quiet.setShowBadge(false);
        notificationManager().createNotificationChannel(quiet);

        NotificationChannel ongoing = new NotificationChannel(
            "ongoing_v2",
            "Devam eden görüşme",
            NotificationManager.IMPORTANCE_LOW
        );
        ongoing.setSound(null, null);
        ongoing.enableVibration(false);
        ongoing.setShowBadge(false);
        notificationManager().createNotificationChannel(ongoing);

        NotificationChannel calls = new NotificationChannel(
            "calls",
            "Gelen çağrılar",
            NotificationManager.IMPORTANCE_HIGH
        );
        calls.setDescription("TELVORA dahili çağrı bildirimleri");
        calls.enableVibration(true);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.setSound(null, null);
        notificationManager().createNotificationChannel(calls);
    }

    /**
     * Request code 1 differs from the command codes 2–4, so these PendingIntents do not replace
     * one another.
     */
    private PendingIntent screen() {
        Intent intent = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
            this,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Each action gets its own request code, since intents differing only in action share a
     * PendingIntent when the code matches.
     */
    private PendingIntent command(String action, int id) {
        Intent intent = new Intent(this, SipService.class).setAction(action);
        return PendingIntent.getService(
            this,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Id 100 is used by both startForeground and showService, so updates replace the foreground
     * notification. Its action sends STOP, which is refused while a call is open.
     */
    private Notification serviceNotification() {
        return new Notification.Builder(this, "sip_quiet_v2")
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle("TELVORA Phone" + (extension.isEmpty() ? "" : " · " + extension))
            .setContentText(status + (dnd ? " · Rahatsız etme" : ""))
            .setContentIntent(screen())
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(new Notification.Action.Builder(null, "Bağlantıyı kes", command(STOP, 4)).build())
            .build();
    }

    /**
     * The key joins extension, status and dnd, for example "101Santrale bağlıfalse". The
     * notification is reposted only when one of them changes.
     */
    private void showService() {
        String key = extension + status + dnd;
        if (key.equals(lastServiceText)) return;
        lastServiceText = key;
        notificationManager().notify(100, serviceNotification());
    }

    /**
     * The key joins number and the ringing flag. Moving from ringing to connected changes the key,
     * so the notification is reposted on the quiet ongoing channel without the answer action.
     */
    private void showCall(boolean ringing) {
        String key = number + ringing;
        if (key.equals(lastCallText)) return;
        lastCallText = key;
        Notification.Builder builder = new Notification.Builder(
            this,
            ringing ? "calls" : "ongoing_v2"
        )
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle(PhoneRules.name(number))
            .setContentText(ringing ?
                "Gelen TELVORA çağrısı" :
                "Görüşme sürüyor")
            .setContentIntent(screen())
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true);
        if (ringing) {
            // A full-screen intent lets the ringing call open the app screen directly.
            builder.setFullScreenIntent(screen(), true);
            builder.addAction(
                new Notification.Action.Builder(null, "Yanıtla", command(ANSWER, 2)).build()
            );
        }
        builder.addAction(new Notification.Action.Builder(
            null,
            ringing ? "Reddet" : "Bitir",
            command(END, 3)
        ).build());
        // Id 200 is shared by the ringing and ongoing states. It is cancelled when the call ends
        // and in onDestroy.
        notificationManager().notify(200, builder.build());
    }

    private void ring() {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(this, uri);
            // Looping needs API 28. On older devices the ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
            ringtone.play();
        } catch (Exception ignored) {}
    }

    /**
     * Safe to call repeatedly. Clearing the reference makes later calls no-ops.
     */
    private void stopRing() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    @Override
    public void onDestroy() {
        // The tick is removed first so it cannot fire after destruction. Observers are still
        // notified of the closing status before instance is cleared.
        main.removeCallbacks(availabilityTick);
        stopRing();
        notificationManager().cancel(200);
        if (core != null) {
            if (call != null) call.terminate();
            core.removeListener(listener);
            core.clearAccounts();
            core.clearAllAuthInfo();
            core.stop();
        }
        registered = false;
        status = "Bağlantı kapatıldı";
        changed();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
