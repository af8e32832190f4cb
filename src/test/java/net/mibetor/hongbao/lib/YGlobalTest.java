/*
 * Checks YGlobal's static helpers under Robolectric: dp/px conversion and screen size on a 360x640
 * dp xxhdpi screen, a bounded byte-array search, network state, clipboard, version name, the CPU
 * ABI string and the IMSI fallbacks. The screen width lives in static fields, so the first test
 * clears them and then shows that the first value read stays even after the configuration changes.
 */
package net.mibetor.hongbao.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YGlobalTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void dpPxRoundToNearestTheFirstScreenWidthStaysCachedAndTheDiagonalIsInInches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // xxhdpi is 480 dpi, or 3 px per dp. 360 dp is 1080 px, or 2.25 in; 640 dp is 1920 px, or
        // 4 in. The diagonal is sqrt(2.25² + 4²) ≈ 4.59 in.
        assertEquals(Math.sqrt(2.25 * 2.25 + 4 * 4), YGlobal.getChicun(activity), 0.001);
        // 10.3 × 3 = 30.9 gives 31 and 10.1 × 3 = 30.3 gives 30, so the result is rounded to the
        // nearest value, not truncated. Likewise 1082 / 3 ≈ 360.67 gives 361.
        assertEquals(31, YGlobal.dip2px(activity, 10.3f));
        assertEquals(30, YGlobal.dip2px(activity, 10.1f));
        assertEquals(360, YGlobal.px2dip(activity, 1080));
        assertEquals(361, YGlobal.px2dip(activity, 1082));
        // Clears the cached widths, which earlier calls in this run may have filled; otherwise the
        // next asserts would read whatever was cached before.
        YGlobal.s_ndpScreenWidthPx = 0;
        YGlobal.s_ndpScreenWidth = 0;
        assertEquals(360, YGlobal.getScreenWidth(activity));
        assertEquals(1080, YGlobal.getScreenWidthPx(activity));
        // After widening to 400 dp, the results must still be 360 and 1080, because the width is
        // cached.
        RuntimeEnvironment.setQualifiers("w400dp-h640dp-xxhdpi");
        Activity wider = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(360, YGlobal.getScreenWidth(wider));
        assertEquals(1080, YGlobal.getScreenWidthPx(wider));
    }

    @Test
    public void indexOfFindsTheFirstMatchInsideItsBounds() {
        // "bc" occurs at indexes 1 and 4. A search from 2 to 6 ends exclusively at 6, so it covers
        // indexes 2 to 5 and finds 4. A search ending at 5 cuts off the 'c' at index 5, so it
        // gives -1. An empty needle matches at the start index, 3.
        byte[] src = "abcabcab".getBytes(StandardCharsets.US_ASCII);
        byte[] bc = "bc".getBytes(StandardCharsets.US_ASCII);
        assertEquals(1, YGlobal.indexOf(src, 0, src.length, bc));
        assertEquals(4, YGlobal.indexOf(src, 2, src.length, bc));
        assertEquals(4, YGlobal.indexOf(src, 2, 6, bc));
        assertEquals(-1, YGlobal.indexOf(src, 2, 5, bc));
        assertEquals(-1, YGlobal.indexOf(src, 0, src.length, "ca b".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(3, YGlobal.indexOf(src, 3, src.length, new byte[0]));
    }

    @Test
    public void networkClipboardVersionAndAbi() {
        // Robolectric starts with a connected network; marking every NetworkInfo disconnected must
        // make the check false.
        assertTrue(YGlobal.isNetworkAvailable(context));
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertFalse(YGlobal.isNetworkAvailable(context));

        // The clip must hold the text with its outer spaces trimmed, under the label "url".
        YGlobal.copy("  http://a.example/x  ", context);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://a.example/x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("url", clipboard.getPrimaryClip().getDescription().getLabel().toString());

        assertEquals("1.0", YGlobal.getVersionName(context));

        // The two ABIs are joined by a comma. A blank primary with an empty secondary must give an
        // empty string, not a lone comma.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "armeabi");
        assertEquals("armeabi-v7a,armeabi", YGlobal.getCpuType());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", " ");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "");
        assertEquals("", YGlobal.getCpuType());
    }

    @Test
    public void imsiFallsBackToTheOperatorThenToZeros() {
        // The phone-state permission is granted first, since reading these values needs it. With
        // no subscriber id and no operator set the result is "000000". The operator is used while
        // there is no subscriber id, and the subscriber id wins once it is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals("000000", YGlobal.getImsi(context));
        shadowOf(tm).setSimOperator("46000");
        assertEquals("46000", YGlobal.getImsi(context));
        shadowOf(tm).setSubscriberId("460001234567890");
        assertEquals("460001234567890", YGlobal.getImsi(context));
    }
}
