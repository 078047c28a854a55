package net.dalberix.phone;

import static net.dalberix.phone.OtherPhone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen as a user drives it; the service runs from the intents that it sends. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ServiceController<SipService> service;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    /** The view whose text or hint starts with the given words. */
    private <T extends TextView> T find(View view, String text) {
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            boolean hint = t.getHint() != null && t.getHint().toString().startsWith(text);
            if (t.getText().toString().startsWith(text) || hint) return (T) t;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private TextView view(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private void tap(String text) {
        TextView target = view(text);
        assertNotNull(text, target);
        target.performClick();
        idle();
    }

    private void type(String hint, String text) {
        view(hint).setText(text);
    }

    /** Ayarlar → Bağlan, then Android starts SipService with the intent that the activity sent. */
    private SipService connect(String extension, String password) {
        tap("Ayarlar");
        type("Dahili", extension);
        type("Şifre", password);
        tap("Bağlan");
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(SipService.CONNECT, sent.getAction());
        service = Robolectric.buildService(SipService.class, sent).create().startCommand(0, 1);
        idle();
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap("Telefon");
        return service.get();
    }

    private String status() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void launchShowsFourTabsWithIconsAndAsksPermissions() {
        for (String tab : new String[] {"Telefon", "Kişiler", "Geçmiş", "Ayarlar"}) {
            assertNotNull(tab, view(tab).getCompoundDrawables()[1]);
        }
        assertArrayEquals(
            new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions
        );
    }

    @Test
    public void connectShowsTheRegisteredStatus() {
        SipService sip = connect("101", "deniz101");
        assertEquals("Santrale bağlı", status());
        assertEquals(1, sip.observers.size());
    }

    @Test
    public void dialNormalisesTheNumberAndShowsRefusals() {
        tap("Ara");
        assertEquals("Önce santrale bağlanın", ShadowToast.getTextOfLatestToast());
        SipService sip = connect("101", "deniz101");
        OtherPhone kaan = new OtherPhone("102", "kaan102");
        type("Numara", "101");
        tap("Ara");
        assertEquals("Kendi dahilinizi arayamazsınız", ShadowToast.getTextOfLatestToast());
        type("Numara", "102");
        tap("Ara");
        assertEquals(Call.State.IncomingReceived, kaan.state);
        assertTrue(view("Kaan").getText().toString().contains("Karşı taraf çalıyor…"));
        tap("Bitir");
        type("Numara", "+90 530 123 45 67");
        tap("Ara");
        assertEquals("05301234567", History.read(activity).optJSONObject(0).optString("number"));
        assertEquals("Başarısız: Not Found", History.read(activity).optJSONObject(0).optString("result"));
        assertNull(sip.call);
    }

    @Test
    public void dialFromContacts() {
        connect("101", "deniz101");
        OtherPhone kaan = new OtherPhone("102", "kaan102");
        tap("Kişiler");
        tap("Kaan · 102");
        assertEquals(Call.State.IncomingReceived, kaan.state);
        assertEquals("Kaan\nKarşı taraf çalıyor…\n00:00", view("Kaan").getText().toString());
    }

    @Test
    public void incomingCallAnsweredOnScreen() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SipService sip = connect("101", "deniz101");
        OtherPhone kaan = new OtherPhone("102", "kaan102");
        kaan.dial("101");
        assertEquals("Reddet", view("Reddet").getText().toString());
        tap("Yanıtla");
        assertEquals(Call.State.StreamsRunning, kaan.state);
        assertEquals(View.GONE, view("Yanıtla").getVisibility());
        assertTrue(view("Kaan").getText().toString().contains("Görüşme sürüyor"));
        tap("Hoparlör");
        tap("Bitir");
        kaan.dial("101");
        assertFalse(sip.speaker);
        assertNotNull(view("Hoparlör"));
    }

    @Test
    public void controlsAndTransferDuringACall() {
        SipService sip = connect("101", "deniz101");
        OtherPhone kaan = new OtherPhone("102", "kaan102");
        OtherPhone ece = new OtherPhone("103", "ece103");
        type("Numara", "102");
        tap("Ara");
        kaan.answer();
        tap("Sessiz");
        assertTrue(sip.muted);
        tap("Sesi aç");
        tap("Beklet");
        assertEquals(Call.State.PausedByRemote, kaan.state);
        tap("5");
        assertEquals("Tuşlama gönderilemedi", ShadowToast.getTextOfLatestToast());
        tap("Sürdür");
        assertEquals(Call.State.StreamsRunning, kaan.state);
        ShadowToast.reset();
        tap("5");
        assertNull(ShadowToast.getLatestToast());
        assertEquals("102", view("Numara").getText().toString());
        tap("Hoparlör");
        assertTrue(sip.speaker);
        tap("Ahize");
        type("Numara", "103");
        tap("Aktar");
        assertEquals("Aktarma isteği gönderildi", view("Aktarma").getText().toString());
        assertEquals(Call.State.IncomingReceived, ece.state);
        ece.answer();
        assertEquals("Çağrı aktarıldı", status());
        assertNull(sip.call);
        assertEquals("Görüşüldü", History.read(activity).optJSONObject(0).optString("result"));
    }

    @Test
    public void historyListsNewestFirstAndClears() {
        History.add(activity, "101", false, "Yanıtsız / iptal", 0);
        History.add(activity, "102", true, "Görüşüldü", 65);
        tap("Geçmiş");
        TextView newest = view("Kaan");
        assertTrue(newest.getText().toString().startsWith("Kaan · Gelen · Görüşüldü · 01:05\n"));
        ViewGroup list = (ViewGroup) newest.getParent();
        assertEquals(newest, list.getChildAt(0));
        assertTrue(view("Deniz").getText().toString().startsWith("Deniz · Giden · Yanıtsız / iptal"));
        tap("Temizle");
        assertNull(view("Kaan"));
        assertEquals(0, History.read(activity).length());
    }

    @Test
    public void doNotDisturbToggle() {
        SipService sip = connect("101", "deniz101");
        tap("Ayarlar");
        tap("Rahatsız etme");
        assertTrue(sip.dnd);
        assertEquals("Santrale bağlı · Rahatsız etme", status());
        tap("Rahatsız etme");
        assertEquals("Santrale bağlı", status());
    }

    @Test
    public void workingHoursSavedAndReadBack() {
        SipService sip = connect("101", "deniz101");
        tap("Ayarlar");
        assertEquals("09:00", view("Başlangıç").getText().toString());
        ((Switch) view("Çalışma saatleri")).setChecked(true);
        for (String day : new String[] {"Pzt", "Sal", "Çar", "Per", "Cum"}) {
            ((CheckBox) view(day)).setChecked(false);
        }
        type("Başlangıç", "25:00");
        tap("Kaydet");
        assertEquals("Saatleri SS:DD biçiminde girin", ShadowToast.getTextOfLatestToast());
        type("Başlangıç", "8:30");
        type("Bitiş", "17:00");
        tap("Kaydet");
        // Monday to Friday were the defaults: no working day is left, so it is outside the hours now.
        assertTrue(sip.dnd);
        tap("Telefon");
        tap("Ayarlar");
        assertEquals("08:30", view("Başlangıç").getText().toString());
        assertEquals("17:00", view("Bitiş").getText().toString());
        assertTrue(((Switch) view("Çalışma saatleri")).isChecked());
        assertTrue(!((CheckBox) view("Pzt")).isChecked() && !((CheckBox) view("Cum")).isChecked());
        assertEquals(510, Availability.prefs(activity).getInt("start", 0));
    }
}
