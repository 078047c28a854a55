package net.dalberix.phone;

import static net.dalberix.phone.OtherPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** SipService as Android starts it: action intents, with another phone on the stand-in PBX. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SipService> controller;
    private SipService service;

    @Before
    public void create() {
        controller = Robolectric.buildService(SipService.class).create();
        service = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private void send(String action, String extension, String password) {
        controller.withIntent(new Intent(app, SipService.class).setAction(action)
            .putExtra("extension", extension).putExtra("password", password)).startCommand(0, 1);
        idle();
    }

    private Notification notification(int id) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(id);
    }

    private JSONObject lastCall() {
        return History.read(app).optJSONObject(0);
    }

    @Test
    public void connectRegistersOrShowsTheRefusal() {
        send(SipService.CONNECT, "101", "yanlış");
        assertEquals("Kayıt başarısız: Unauthorized", service.status);
        send(SipService.CONNECT, "103", "ece103");
        assertEquals("İşlem tamamlanamadı: Geçersiz hesap", service.status);
        send(SipService.CONNECT, "101", "");
        assertEquals("İşlem tamamlanamadı: Şifre gerekli", service.status);
        send(SipService.CONNECT, "101", "deniz101");
        assertEquals("Santrale bağlı", service.status);
        assertTrue(service.registered);
        assertEquals("TELVORA Phone · 101",
            notification(100).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void incomingCallAnsweredAndEndedFromTheNotification() {
        send(SipService.CONNECT, "101", "deniz101");
        OtherPhone kaan = new OtherPhone("102", "kaan102");
        kaan.dial("101");
        assertEquals("Gelen TELVORA çağrısı",
            notification(200).extras.getString(Notification.EXTRA_TEXT));
        send(SipService.STOP, null, null);
        assertEquals("Önce görüşmeyi bitirin", service.status);
        assertFalse(shadowOf(service).isStoppedBySelf());
        send(SipService.ANSWER, null, null);
        assertEquals("Yanıtlamak için mikrofon izni verin", service.status);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send(SipService.ANSWER, null, null);
        assertEquals("Görüşme sürüyor", service.callStatus);
        assertEquals(Call.State.StreamsRunning, kaan.state);
        send(SipService.END, null, null);
        assertNull(service.call);
        assertEquals(Call.State.End, kaan.state);
        assertEquals("102", lastCall().optString("number"));
        assertTrue(lastCall().optBoolean("incoming"));
        assertEquals("Görüşüldü", lastCall().optString("result"));
        send(SipService.STOP, null, null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedBusyAndDoNotDisturbCallsAreDeclinedAndLogged() {
        send(SipService.CONNECT, "101", "deniz101");
        OtherPhone kaan = new OtherPhone("102", "kaan102");
        OtherPhone ece = new OtherPhone("103", "ece103");
        kaan.dial("101");
        send(SipService.END, null, null);
        assertEquals(Call.State.End, kaan.state);
        assertEquals("Yanıtsız / iptal", lastCall().optString("result"));

        kaan.dial("101");
        ece.dial("101");
        assertEquals(Call.State.End, ece.state);
        assertEquals("Meşgul", lastCall().optString("result"));
        assertEquals("103", lastCall().optString("number"));
        kaan.call.terminate();
        idle();

        service.toggleDnd();
        idle();
        assertTrue(notification(100).extras.getString(Notification.EXTRA_TEXT).endsWith("Rahatsız etme"));
        kaan.dial("101");
        assertNull(service.call);
        assertEquals(Call.State.End, kaan.state);
        assertEquals("Rahatsız etme", lastCall().optString("result"));
    }

    @Test
    public void outsideWorkingHoursAnIncomingCallIsRejected() {
        send(SipService.CONNECT, "101", "deniz101");
        assertFalse(service.dnd);
        // No working day at all: every moment is outside the hours.
        Availability.prefs(app).edit().putBoolean("enabled", true).putInt("days", 0).apply();
        new OtherPhone("102", "kaan102").dial("101");
        assertTrue(service.dnd);
        assertEquals("Rahatsız etme", lastCall().optString("result"));
    }
}
