package net.mibetor.hongbao.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YPrefTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedValuesRoundTripAndAbsentKeysGiveDefaults() {
        assertEquals(0, YPref.getInt(context, YPref.s_strId));
        assertFalse(YPref.getBool(context, YPref.s_strIsStart));
        assertEquals("", YPref.getString(context, YPref.s_strNick));
        YPref.saveInt(context, YPref.s_strId, 1001);
        YPref.saveBool(context, YPref.s_strIsStart, true);
        YPref.saveString(context, YPref.s_strNick, "老王");
        assertEquals(1001, YPref.getInt(context, "id"));
        assertTrue(YPref.getBool(context, "isStart"));
        assertEquals("老王", YPref.getString(context, "name"));
    }

    @Test
    public void serializedObjectRoundTripsAndFailuresGiveNull() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("红包", "a&b=c %", "\u0000\u00ff"));
        YPref.saveObj(context, "list", list);
        assertEquals(list, YPref.getObj(context, "list"));
        assertNull(YPref.getObj(context, "absent"));
        YPref.saveObj(context, "bad", new Object());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("bad"));
        YPref.saveString(context, "plain", "not serialized");
        assertNull(YPref.getObj(context, "plain"));
    }
}
