package net.mibetor.hongbao.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.lib.YGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Runs the stand-in server from stubs/ on loopback and points the app's URLs and chat address at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StubServer server;

    @Before
    public void startServer() throws IOException {
        server = new StubServer("stubs");
        server.start(0, YGlobal.SERVER_PORT);
        String host = "127.0.0.1:" + server.httpPort() + "/index.php?r=1_1";
        YGlobal.s_strUrlLogin = host + "/account/login";
        YGlobal.s_strUrlReg = host + "/account/reg";
        YGlobal.s_strUrlGetinfo = host + "/account/getinfo";
        YGlobal.s_strUrlChginfo = host + "/account/chginfo";
        YGlobal.s_strUrlChongzhi = host + "/account/chongzhi";
        YGlobal.s_strUrlTixian = host + "/account/tixian";
        YGlobal.s_strUrlHongbaoPost = host + "/hongbao/post";
        YGlobal.SERVER_IP = "127.0.0.1";
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the message of the dialog that answers, once the waiting dialog is gone. */
    protected static String tap(Activity activity, int id) throws InterruptedException {
        ShadowAlertDialog.reset();
        activity.findViewById(id).performClick();
        return answer();
    }

    /** The message of the newest dialog that answers, once the waiting dialog is gone. */
    protected static String answer() throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                    && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the launcher as a user does; the launcher closes once the account is saved. */
    protected WelcomeActivity login(String tel, String passwd) throws InterruptedException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        type(welcome, R.id.login_tel, tel);
        type(welcome, R.id.login_passwd, passwd);
        welcome.findViewById(R.id.login_btn).performClick();
        waitFor(welcome::isFinishing);
        return welcome;
    }
}
