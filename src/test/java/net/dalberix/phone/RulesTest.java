package net.dalberix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void normalizeAcceptsExtensionsAndNationalNumbers() {
        assertEquals("101", PhoneRules.normalize(" 101 "));
        assertEquals("05301234567", PhoneRules.normalize("0530 123 45 67"));
        assertEquals("05301234567", PhoneRules.normalize("+90 (530) 123-45-67"));
        assertEquals("02125551234", PhoneRules.normalize("90.212.555.12.34"));
        assertEquals("08501234567", PhoneRules.normalize("850 123 45 67"));
    }

    @Test
    public void normalizeRefusesOtherNumbers() {
        for (String bad : new String[] {"12", "123456", "0630 123 45 67", "+44 20 7946 0958", "10a"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> PhoneRules.normalize(bad));
        }
    }

    @Test
    public void workHoursEndExclusiveAcrossMidnightAndWholeDay() {
        int monday = 1;
        assertTrue(WorkHours.isWorking(monday, 540, 1080, 0, 540));
        assertFalse(WorkHours.isWorking(monday, 540, 1080, 0, 1080));
        assertFalse(WorkHours.isWorking(monday, 540, 1080, 1, 600));
        // 22:00-06:00 on Monday: Monday night and Tuesday's early morning belong to it.
        assertTrue(WorkHours.isWorking(monday, 1320, 360, 0, 1400));
        assertTrue(WorkHours.isWorking(monday, 1320, 360, 1, 300));
        assertFalse(WorkHours.isWorking(monday, 1320, 360, 0, 300));
        assertFalse(WorkHours.isWorking(monday, 1320, 360, 1, 1400));
        // Sunday night runs into Monday morning.
        assertTrue(WorkHours.isWorking(1 << 6, 1320, 360, 0, 60));
        assertTrue(WorkHours.isWorking(monday, 600, 600, 0, 0));
        assertFalse(WorkHours.isWorking(monday, 600, 600, 2, 600));
    }

    @Test
    public void historyKeepsTheNewestEightyAndSurvivesBadData() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("history", 0).edit().putString("calls", "{bozuk").apply();
        assertEquals(0, History.read(app).length());
        for (int i = 0; i < 85; i++) History.add(app, "n" + i, i % 2 == 0, "Görüşüldü", i);
        JSONArray calls = History.read(app);
        assertEquals(80, calls.length());
        assertEquals("n84", calls.optJSONObject(0).optString("number"));
        assertEquals("n5", calls.optJSONObject(79).optString("number"));
    }
}
