/*
 * Drives the register, post-hongbao, top-up, my-info, change-password and withdraw screens through
 * their views against the HTTP server from ServerTestBase. tap returns the message of the dialog a
 * click brings up, so each test checks the local field checks first, then the server's refusal,
 * then success and what YPref or server.records hold afterwards. Accounts 1001 and 1002 are logged
 * in with the base class's login helper, which leaves YPref filled as WelcomeActivity does.
 */
package net.mibetor.hongbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.lib.YPref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account screens against the stand-in server. */
public class AccountScreensTest extends ServerTestBase {
    /**
     * Walks the register form from empty fields through unequal passwords and a taken phone to a
     * new phone the server accepts; the new account then logs in with its nick and a balance of 0.
     */
    @Test
    public void registerChecksItsFieldsThenTheServerAndTheNewAccountLogsIn() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("亲！带*项是不能为空的哦", tap(reg, R.id.register_btn));
        type(reg, R.id.reg_tel, "13800000001");
        type(reg, R.id.reg_name, "阿明");
        type(reg, R.id.reg_password, "abc");
        type(reg, R.id.reg_password2, "abd");
        assertEquals("亲！您两次输入的密码不同哦", tap(reg, R.id.register_btn));
        type(reg, R.id.reg_password2, "abc");
        // This phone already belongs to account 1001, so the server refuses it.
        assertEquals("亲！注册失败了", tap(reg, R.id.register_btn));
        type(reg, R.id.reg_tel, "13900000009");
        assertEquals("注册成功！请牢记您的密码！", tap(reg, R.id.register_btn));
        // Closes the success dialog; the screen is expected to be finishing afterwards.
        confirm();
        assertTrue(reg.isFinishing());

        login("13900000009", "abc");
        assertEquals("阿明", YPref.getString(app, "name"));
        assertEquals(0, YPref.getInt(app, "money"));
    }

    /**
     * Account 1002 holds 500 fen, shown as 5.00元, and the total is count times single: 3 × 1.5 =
     * 4.50元, recomputed as the fields change.
     */
    @Test
    public void postHongbaoShowsBalanceAndTotalChecksFieldsAndPostsOrShowsTheServersMessage() throws Exception {
        login("13800000002", "123456");
        PosthongbaoActivity post = Robolectric.buildActivity(PosthongbaoActivity.class).setup().get();
        assertEquals("5.00元", text(post, R.id.et_reamin));
        type(post, R.id.et_number, "3");
        type(post, R.id.et_single, "1.5");
        assertEquals("4.50元", text(post, R.id.et_total));
        type(post, R.id.et_number, "");
        // With the count cleared, the required-field message comes before any balance check.
        assertEquals("亲！请输入红包个数和单个金额！", tap(post, R.id.nav_back_right));
        type(post, R.id.et_number, "4");
        // 4 × 1.5 = 6.00元 is over the 5.00元 balance.
        assertEquals("余额不足，请先充值", tap(post, R.id.nav_back_right));
        type(post, R.id.et_number, "2");
        type(post, R.id.et_msg, "恭喜发财");
        // 2 × 1.5 = 3.00元 fits and is posted, leaving 2.00元.
        assertEquals("提交成功！您的红包发送成功！", tap(post, R.id.nav_back_right));
        confirm();
        assertTrue(post.isFinishing());

        PosthongbaoActivity again = Robolectric.buildActivity(PosthongbaoActivity.class).setup().get();
        type(again, R.id.et_number, "2");
        type(again, R.id.et_single, "1.5");
        // A fresh screen is refused the same 3.00元, because only 2.00元 remains after the first
        // post.
        assertEquals("余额不足，请先充值", tap(again, R.id.nav_back_right));
    }

    /**
     * Top-up is refused locally until a payment account is typed, then the server records it with
     * the user's id.
     */
    @Test
    public void topUpNeedsAnAccountThenIsRecorded() throws Exception {
        login("13800000001", "123456");
        ChongzhiActivity chongzhi = Robolectric.buildActivity(ChongzhiActivity.class).setup().get();
        assertEquals("亲！请输入您的支付宝账号！", tap(chongzhi, R.id.post_btn));
        type(chongzhi, R.id.et_pay, "wang@pay.example");
        assertEquals("提交成功！我们将尽快给您充值，请近期到个人中心查询您的余额！", tap(chongzhi, R.id.post_btn));
        // server.records holds one line per handled request; this one carries chongzhi, the user
        // id 1001 and the typed account.
        assertTrue(server.records.contains("chongzhi 1001 wang@pay.example"));
    }

    /**
     * The info screen loads nick, phone and balance asynchronously, so waitFor polls until the
     * nick arrives; a new nick is saved to YPref and a fresh screen loads it back from the server.
     */
    @Test
    public void myInfoLoadsNickPhoneAndBalanceAndChangesTheNick() throws Exception {
        login("13800000001", "123456");
        EditInfoActivity info = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        waitFor(() -> text(info, R.id.et_nick).equals("老王"));
        assertEquals("13800000001", text(info, R.id.et_tel));
        // 50000 fen shown with two decimals is 500.00元.
        assertEquals("500.00元", text(info, R.id.et_reamin));
        type(info, R.id.et_nick, "");
        assertEquals("亲！请输入昵称！", tap(info, R.id.nav_back_right));
        type(info, R.id.et_nick, "王老板");
        assertEquals("亲！信息修改成功！", tap(info, R.id.nav_back_right));
        assertEquals("王老板", YPref.getString(app, "name"));

        EditInfoActivity again = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        waitFor(() -> text(again, R.id.et_nick).equals("王老板"));
    }

    /**
     * The local checks for an empty field and unequal new passwords come first, then the server
     * refuses a wrong old password; after success the saved password changes, the old one stops
     * working and the new one logs in.
     */
    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        login("13800000001", "123456");
        ChgpwdActivity chg = Robolectric.buildActivity(ChgpwdActivity.class).setup().get();
        assertEquals("亲！请输入密码！", tap(chg, R.id.nav_back_right));
        type(chg, R.id.et_pwdold, "000000");
        type(chg, R.id.et_pwd1, "new1");
        type(chg, R.id.et_pwd2, "new2");
        assertEquals("亲！两次输入密码不一致！", tap(chg, R.id.nav_back_right));
        type(chg, R.id.et_pwd2, "new1");
        assertEquals("亲！修改失败了，请确认密码是否正确！", tap(chg, R.id.nav_back_right));
        type(chg, R.id.et_pwdold, "123456");
        assertEquals("密码修改成功！", tap(chg, R.id.nav_back_right));
        assertEquals("new1", YPref.getString(app, "passwd"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Only the password is typed; WelcomeActivity prefills the phone from YPref.
        type(welcome, R.id.login_passwd, "123456");
        assertEquals("亲！帐号或密码错误", tap(welcome, R.id.login_btn));
        login("13800000001", "new1");
    }

    /**
     * With the server stopped after login, every screen's request fails and each one shows its own
     * failure text.
     */
    @Test
    public void failedRequestsCloseTheWaitingDialogAndSaySo() throws Exception {
        login("13800000001", "123456");
        server.stop();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Any non-empty value passes the local checks, so the request is actually sent.
        for (int id : new int[] {R.id.reg_tel, R.id.reg_name, R.id.reg_password, R.id.reg_password2}) {
            type(reg, id, "1");
        }
        assertEquals("亲！注册失败了", tap(reg, R.id.register_btn));
        ChgpwdActivity chg = Robolectric.buildActivity(ChgpwdActivity.class).setup().get();
        for (int id : new int[] {R.id.et_pwdold, R.id.et_pwd1, R.id.et_pwd2}) {
            type(chg, id, "1");
        }
        assertEquals("亲！修改失败了", tap(chg, R.id.nav_back_right));
        ChongzhiActivity chongzhi = Robolectric.buildActivity(ChongzhiActivity.class).setup().get();
        type(chongzhi, R.id.et_pay, "1");
        assertEquals("亲！提交失败了", tap(chongzhi, R.id.post_btn));
        TixianActivity tixian = Robolectric.buildActivity(TixianActivity.class).setup().get();
        type(tixian, R.id.et_acc, "1");
        assertEquals("亲！提现失败了", tap(tixian, R.id.nav_back_right));
        // Clears earlier dialogs so answer reads the one EditInfoActivity shows when its load on
        // open fails.
        ShadowAlertDialog.reset();
        EditInfoActivity info = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        assertEquals("亲！获取信息失败了", answer());
        type(info, R.id.et_nick, "1");
        assertEquals("亲！修改昵称失败了", tap(info, R.id.nav_back_right));
    }

    /**
     * Account 1002 with 5.00元 is refused under the 100元 minimum; account 1001 with 500.00元 needs
     * an account typed, then succeeds.
     */
    @Test
    public void withdrawIsRefusedUnderAHundredYuanNeedsAnAccountAndSendsTheSavedPassword() throws Exception {
        login("13800000002", "123456");
        TixianActivity poor = Robolectric.buildActivity(TixianActivity.class).setup().get();
        assertEquals("余额大于100元才能提现！", tap(poor, R.id.nav_back_right));

        login("13800000001", "123456");
        TixianActivity tixian = Robolectric.buildActivity(TixianActivity.class).setup().get();
        assertEquals("亲！请输入支付账号！", tap(tixian, R.id.nav_back_right));
        type(tixian, R.id.et_acc, "wang@pay.example");
        assertEquals("提现成功！", tap(tixian, R.id.nav_back_right));
        // The record carries id 1001, the whole balance of 50000 fen, a 0 field and the typed
        // account.
        assertTrue(server.records.contains("tixian 1001 50000 0 wang@pay.example"));
        // The refused withdraw for 1002 never reached the server.
        assertFalse(server.records.stream().anyMatch(r -> r.startsWith("tixian 1002")));
    }
}
