/*
 * Runs the app's entry and main screens under Robolectric: launch set-up, login success and
 * failure, the three tabs with their menu and lists, the timed daily hongbao and the about screen.
 * started returns the class of the next activity an activity launched, and appMessages decodes
 * every YGlobal.ACTION broadcast's TranObject extra, whose object is a JSON string, into a
 * TextMessage in send order.
 */
package net.mibetor.hongbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.client.TextMessage;
import net.mibetor.hongbao.common.MyDate;
import net.mibetor.hongbao.common.TranObject;
import net.mibetor.hongbao.lib.YGlobal;
import net.mibetor.hongbao.lib.YPref;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, log in, the main screen's tabs, the daily hongbao and about. */
public class AppFlowTest extends ServerTestBase {
    /**
     * getNextStartedActivity consumes the intent it returns, so successive calls see successive
     * launches.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private List<TextMessage> appMessages() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> YGlobal.ACTION.equals(i.getAction()))
                .map(i -> TextMessage.objFromJson((String) ((TranObject) i.getSerializableExtra("message")).getObject()))
                .collect(Collectors.toList());
    }

    @Test
    public void launcherSetsUpTheDeviceFiguresAndMessageDbAndStartsTheService() {
        // Cleared first so the check below proves WelcomeActivity.onCreate created it.
        YGlobal.messageDB = null;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNotNull(YGlobal.messageDB);
        assertTrue(YGlobal.g_widthPixels > 0);
        assertEquals(GetMsgService.class.getName(), shadowOf(welcome).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Login saves every account field from the response, including a 32-character token and money
     * in fen, broadcasts SOCK_ACTION and opens MainActivity; a new login screen then prefills
     * phone and password.
     */
    @Test
    public void loginSavesTheAccountConnectsTheSocketAndOpensTheMainScreen() throws Exception {
        WelcomeActivity welcome = login("13800000001", "123456");
        assertEquals(1001, YPref.getInt(app, "id"));
        assertEquals("13800000001", YPref.getString(app, "tel"));
        assertEquals("123456", YPref.getString(app, "passwd"));
        assertEquals(32, YPref.getString(app, "token").length());
        assertEquals("老王", YPref.getString(app, "name"));
        assertEquals(50000, YPref.getInt(app, "money"));
        assertEquals(1, YPref.getInt(app, "g_mask"));
        assertEquals(60, YPref.getInt(app, "time_wait"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> YGlobal.SOCK_ACTION.equals(i.getAction())));
        assertEquals(MainActivity.class.getName(), started(welcome));

        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("13800000001", text(again, R.id.login_tel));
        assertEquals("123456", text(again, R.id.login_passwd));
    }

    /**
     * The first tap lacks the password and is refused locally; the wrong password is refused by
     * the server, the screen stays open and the saved id stays 0.
     */
    @Test
    public void loginRefusesEmptyFieldsAndAWrongPasswordAndRegisterOpensRegistration() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        type(welcome, R.id.login_tel, "13800000001");
        assertEquals("亲！帐号或密码不能为空哦", tap(welcome, R.id.login_btn));
        type(welcome, R.id.login_passwd, "654321");
        assertEquals("亲！帐号或密码错误", tap(welcome, R.id.login_btn));
        assertFalse(welcome.isFinishing());
        assertEquals(0, YPref.getInt(app, "id"));

        welcome.findViewById(R.id.login_register).performClick();
        assertEquals(RegisterActivity.class.getName(), started(welcome));
    }

    /**
     * Tab 0 shows the group list and an options menu whose first two items open posting and
     * top-up; personal lists three entries opening info, password and withdraw, and more's first
     * entry opens about.
     */
    @Test
    public void mainScreenTabsShowTheirListsAndOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("红包群", text(main, R.id.nav_back_title));
        ListView groups = main.findViewById(R.id.tab_group);
        assertEquals(1, groups.getAdapter().getCount());
        // Makes the options menu get built so getOptionsMenu has items to read.
        main.invalidateOptionsMenu();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("发红包", menu.getItem(0).getTitle());
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        assertEquals(PosthongbaoActivity.class.getName(), started(main));
        ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
        assertEquals(ChongzhiActivity.class.getName(), started(main));

        String[] personal = {EditInfoActivity.class.getName(), ChgpwdActivity.class.getName(), TixianActivity.class.getName()};
        String[] titles = {"我的信息", "修改密码", "提现"};
        main.findViewById(R.id.tab_personal).performClick();
        // showTab's fragment transaction is committed asynchronously; idling the main looper
        // applies it before the new nav bar and list are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("个人中心", ((TextView) main.findViewById(R.id.main_content).findViewById(R.id.nav_back_title)).getText());
        ListView list = main.findViewById(R.id.more_listView);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
            list.performItemClick(null, i, i);
            assertEquals(personal[i], started(main));
        }

        main.findViewById(R.id.tab_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更多", ((TextView) main.findViewById(R.id.main_content).findViewById(R.id.nav_back_title)).getText());
        list = main.findViewById(R.id.more_listView);
        list.performItemClick(null, 0, 0);
        assertEquals(AboutActivity.class.getName(), started(main));
    }

    /**
     * With time_wait 20, opening the main screen broadcasts a type 1 notice and saves today as the
     * hongbao day; about 20 seconds later a type 2 hongbao of 20 fen follows. Another main screen
     * the same day sends nothing more.
     */
    @Test
    public void dailyCountdownThenTheTwentyFenHongbaoReachTheMainScreenOnceADay() throws Exception {
        YPref.saveInt(app, "time_wait", 20);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] refreshed = {0};
        ((ListView) main.findViewById(R.id.tab_group)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0]++;
            }
        });
        waitFor(() -> appMessages().size() == 1);
        assertEquals("20秒后将有一个红包！", appMessages().get(0).getMessage());
        assertEquals(1, appMessages().get(0).nType);
        assertEquals(MyDate.getDateCurrEn(), YPref.getString(app, "day_hongbao_date"));

        // 25 seconds gives 5 seconds of slack over the 20-second wait; idling lets work posted to
        // the main looper run while this thread sleeps.
        long deadline = System.currentTimeMillis() + 25000;
        while (appMessages().size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextMessage hongbao = appMessages().get(1);
        assertEquals("每日登录红包奖励", hongbao.getMessage());
        assertEquals(2, hongbao.nType);
        assertEquals(20, hongbao.nMoney);
        // Counts one data-set change on the group list across both messages.
        assertEquals(1, refreshed[0]);

        // After half a second a repeat notice would have arrived; the count must stay at 2.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, appMessages().size());
    }

    @Test
    public void aboutShowsTheNameAndVersionAndGoesBack() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于", text(about, R.id.nav_back_title));
        // The name from app_name, then the version from YGlobal.getVersionName.
        assertEquals("一叠红包 1.0", text(about, R.id.about_text));
        about.findViewById(R.id.nav_back_btn).performClick();
        assertTrue(about.isFinishing());
    }
}
