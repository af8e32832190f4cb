/*
 * Tests GetMsgService against the chat and HTTP servers: a peer socket logged in as account 1002
 * sends messages and HTTP posts create hongbao, and the test checks what reaches MessageDB, the
 * YGlobal.ACTION broadcasts and the notification. Further tests check that a refused connection
 * sends no chat login or logout, and that a saved or fetched ad switch registers statistics once.
 * Helpers call the HTTP API directly, write TranObjects on a raw socket as ClientOutputThread
 * does, and count live threads named Timer- as heartbeat timers.
 */
package net.mibetor.hongbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import net.mibetor.hongbao.MyApplication;
import net.mibetor.hongbao.R;
import net.mibetor.hongbao.client.TextMessage;
import net.mibetor.hongbao.common.ChatMsgEntity;
import net.mibetor.hongbao.common.Encode;
import net.mibetor.hongbao.common.MyDate;
import net.mibetor.hongbao.common.TranObject;
import net.mibetor.hongbao.common.TranObjectType;
import net.mibetor.hongbao.common.User;
import net.mibetor.hongbao.lib.YGlobal;
import net.mibetor.hongbao.lib.YPref;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The message service against the stand-in chat server, and the ad switch. */
public class MessageServiceTest extends ServerTestBase {
    /**
     * The password as the server expects it in pwd: the MD5 hex of the plain text.
     */
    private static final String PWD = Encode.getEncode("MD5", "123456");

    private JSONObject call(String query, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/index.php?r=1_1/" + query).openConnection();
        // setDoOutput turns HttpURLConnection's default GET into a POST, so a non-null body makes
        // this a POST and null leaves it a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Same wire form as ClientOutputThread: toString as UTF-8, then a flush.
     */
    private static void send(OutputStream out, TranObjectType type, Object object) throws Exception {
        TranObject<Object> t = new TranObject<>(type);
        t.setObject(object);
        out.write(t.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private long appMessages() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> YGlobal.ACTION.equals(i.getAction())).count();
    }

    /**
     * Title and text of the notification under YGlobal.NOTIFY_ID joined by "|", or null when none
     * is posted.
     */
    private static String notification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(YGlobal.NOTIFY_ID);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The live heartbeat timers that were not in before. */
    private static Set<Thread> heartBeats(Set<Thread> before) {
        // java.util.Timer names its thread Timer- plus a number, so new threads with that prefix
        // are taken as heartbeat timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t))
                .collect(Collectors.toSet());
    }

    @Test
    public void hongbaoAndMessagesFromOthersAreSavedThenBroadcastOrNotifiedAndTheServiceLogsOut() throws Exception {
        // Timers alive before this test are excluded from every later count.
        Set<Thread> timers = heartBeats(Set.of());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Built from the intent WelcomeActivity started, then created and started as the system
        // would.
        ServiceController<GetMsgService> service = Robolectric.buildService(GetMsgService.class,
                shadowOf(welcome).getNextStartedService()).create().startCommand(0, 1);
        type(welcome, R.id.login_tel, "13800000001");
        type(welcome, R.id.login_passwd, "123456");
        welcome.findViewById(R.id.login_btn).performClick();
        // The login's SOCK_ACTION makes the service log into the chat server and start exactly one
        // heartbeat timer.
        waitFor(() -> server.records.contains("chat login 1001") && heartBeats(timers).size() == 1);
        Set<Thread> firstHeartBeat = heartBeats(timers);

        // Logs the second account in over HTTP for a token used by its socket login and its posts.
        String token = call("account/login&tel=13800000002&pwd=" + PWD, null).getJSONObject("result").getString("token");
        // One share of 0.5元, which arrives as 50 fen.
        String post = "id=1002&tel=13800000002&pwd=" + PWD + "&token=" + token + "&single=0.5&nu=1&msg=hi&link=";
        try (Socket peer = new Socket("127.0.0.1", YGlobal.SERVER_PORT)) {
            User user = new User();
            user.setId(1002);
            user.setTel("13800000002");
            user.setPassword(PWD);
            user.token = token;
            send(peer.getOutputStream(), TranObjectType.LOGIN, user);
            waitFor(() -> server.records.contains("chat login 1002"));
            // One message claims to come from 1001 itself and one from 1002; only 1002's is saved
            // and broadcast.
            for (int from : new int[] {1001, 1002}) {
                TextMessage tm = new TextMessage("你好");
                tm.fromNick = "小李";
                tm.setFromUser(from);
                tm.nType = 1;
                send(peer.getOutputStream(), TranObjectType.MESSAGE, tm.toString());
            }
            waitFor(() -> appMessages() == 1);
            assertTrue(YGlobal.messageDB.getMsg(1001, true).isEmpty());
            assertEquals("你好", YGlobal.messageDB.getMsg(1002, true).get(0).getMessage());

            // Pre-saving server id 1 makes the first post a duplicate: its text stays as saved and
            // only the second post, server id 2, is broadcast.
            YGlobal.messageDB.saveMsg(new ChatMsgEntity(1002, 1, "小李", 0, "saved before", 0, true) {{ nSerId = 1; }});
            call("hongbao/post", post);
            call("hongbao/post", post);
            waitFor(() -> appMessages() == 2);
            assertEquals("saved before", YGlobal.messageDB.getMsgBySerid(1).getMessage());
            assertEquals(50, YGlobal.messageDB.getMsgBySerid(2).nMoney);

            // Marks today's daily hongbao as given, so the new main screen adds no broadcast of
            // its own.
            YPref.saveString(app, "day_hongbao_date", MyDate.getDateCurrEn());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Back moves the app to the background; the service then shows its watching
            // notification and a toast.
            main.onBackPressed();
            waitFor(() -> "老王|正在实时监控接收红包！".equals(notification(service.get())));
            assertEquals("进入后台监控红包", ShadowToast.getTextOfLatestToast());
            // In the background a new hongbao updates the notification with the count and the
            // sender's text, while the broadcast count stays 2 and the message is saved as server
            // id 3.
            call("hongbao/post", post);
            waitFor(() -> "老王 (1个红包)|小李:hi".equals(notification(service.get())));
            assertEquals(2, appMessages());
            assertEquals("hi", YGlobal.messageDB.getMsgBySerid(3).getMessage());
        }
        // A repeated SOCK_ACTION replaces the heartbeat timer with a new thread.
        app.sendBroadcast(new Intent(YGlobal.SOCK_ACTION));
        waitFor(() -> !firstHeartBeat.containsAll(heartBeats(timers)));
        // Destroying the service logs out of chat, stops every heartbeat timer and removes the
        // notification.
        service.destroy();
        waitFor(() -> server.records.contains("chat logout 1001") && heartBeats(timers).isEmpty());
        assertNull(notification(service.get()));
    }

    @Test
    public void refusedConnectionSendsNoLoginAndNoLogout() throws Exception {
        YGlobal.SERVER_IP = "127.0.0.2";
        ServiceController<GetMsgService> service = Robolectric.buildService(GetMsgService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(YGlobal.SOCK_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the connection attempt time to fail before the check.
        Thread.sleep(1000);
        assertNull(((MyApplication) app).client.getClientOutputThread());
        service.destroy();
        assertFalse(server.records.stream().anyMatch(r -> r.startsWith("chat")));
    }

    /**
     * With switch saved as 1, starting the service registers statistics at once, logging one line
     * under YStat.
     */
    @Test
    public void savedAdSwitchRegistersStatisticsAtOnce() {
        YPref.saveInt(app, "switch", 1);
        Robolectric.buildService(GetMsgService.class).create().startCommand(0, 1);
        assertEquals(1, ShadowLog.getLogsForTag("YStat").size());
    }

    @Test
    public void unsavedAdSwitchIsFetchedFromTheSettingThenSavedAndRegistered() throws Exception {
        // Routing plain HTTP through the test server as a proxy lets it answer the settings fetch
        // whatever host it names; the properties are cleared afterwards so later tests connect
        // directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        try {
            Robolectric.buildService(GetMsgService.class).create().startCommand(0, 1);
            waitFor(() -> YPref.getInt(app, "switch") == 1);
            assertEquals(1, ShadowLog.getLogsForTag("YStat").size());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
