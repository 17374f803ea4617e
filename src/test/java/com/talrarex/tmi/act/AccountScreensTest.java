/*
 * Drives the account screens against the stub server through AppTest's helpers. Each test types
 * into a screen, taps, and waits for the toast the reply brings. It then checks the outcome by
 * logging in again or by reading the server's tables. Verification codes come from the server's
 * record of the code sent to each phone.
 */
package com.talrarex.tmi.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.app.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Register, reset a forgotten password, change the password and the phone, send feedback. */
public class AccountScreensTest extends AppTest {

    /**
     * Both password fields match, so only the phone and the code vary.
     */
    private static void fillRegistration(RegisterActivity screen, String phone) {
        type(screen, R.id.phoneEdit, phone);
        type(screen, R.id.et_pwd1, "secret1");
        type(screen, R.id.et_pwd2, "secret1");
    }

    @Test
    public void registersOnceWithTheCodeAndReadsTheAgreement() {
        RegisterActivity screen = open(RegisterActivity.class);
        // The user-type row opens the choice dialog with type 2; the choice made there returns to
        // the register screen as the result code.
        tap(screen, R.id.rl_user_type);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(DialogSelectOne.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra("type", 0));
        DialogSelectOne dialog = open(DialogSelectOne.class, pick);
        tap(dialog, R.id.btn_two);
        assertEquals("项目中介", ((TextView) dialog.findViewById(R.id.btn_two)).getText().toString());
        // The dialog's result code alone carries the choice; no data intent is passed back.
        shadowOf(screen).receiveResult(pick, shadowOf(dialog).getResultCode(), null);
        assertEquals("项目中介", ((TextView) screen.findViewById(R.id.tv_user_type)).getText().toString());

        tap(screen, R.id.manualBtn);
        Intent agreement = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(screen.getString(R.string.agreement), agreement.getStringExtra("param_url"));
        // Opening the browser checks that it starts with that extra.
        open(WebBrowserActivity.class, agreement);

        fillRegistration(screen, "13800000001");
        long asked = System.nanoTime();
        // performClick instead of tap skips idling the looper, which keeps the first reply from
        // being handled between the two taps.
        screen.findViewById(R.id.getCodeBtn).performClick(); // a double tap: the second before the first answer
        tap(screen, R.id.getCodeBtn);
        // Waits until the label shows a count from 50 to 57; the next assertion then needs more
        // than 2.5 s since the first tap, so a label falling faster than once a second fails.
        waitFor(() -> text(screen, R.id.getCodeBtn).matches("5[0-7]秒后再次获取"));
        assertTrue("a second a second", System.nanoTime() - asked > 2500000000L);
        type(screen, R.id.valicateCodeEdit, server.codeFor("13800000001"));
        tap(screen, R.id.submitBtn);
        waitForToast("注册成功，请登录");
        assertTrue(screen.isFinishing());
        // The new account logs in with the password it was registered with.
        assertEquals("100", login("13800000001", "secret1"));

        RegisterActivity again = open(RegisterActivity.class);
        fillRegistration(again, "13800000001");
        tap(again, R.id.getCodeBtn);
        // A registered phone is refused twice: once at asking for a code, and once more at
        // submitting with any code.
        waitForToast("号码已注册");
        type(again, R.id.valicateCodeEdit, "123456");
        tap(again, R.id.submitBtn);
        waitForToast("手机号码已经被注册");
    }

    @Test
    public void resetsAForgottenPasswordWithTheCode() {
        account("13800000002", "oldpass1");
        ForgetPasswordActivity screen = open(ForgetPasswordActivity.class);
        type(screen, R.id.phoneEdit, "13800000009");
        tap(screen, R.id.getCodeBtn);
        waitForToast("手机号未注册");
        type(screen, R.id.phoneEdit, "13800000002");
        tap(screen, R.id.getCodeBtn);
        waitFor(() -> server.codeFor("13800000002") != null);
        type(screen, R.id.et_pwd1, "newpass1");
        type(screen, R.id.et_pwd2, "newpass1");
        // Chooses a code sure to differ from the one the server sent, so the wrong-code toast is
        // expected.
        type(screen, R.id.valicateCodeEdit, "000000".equals(server.codeFor("13800000002")) ? "111111" : "000000");
        tap(screen, R.id.submitBtn);
        waitForToast("验证码错误");
        type(screen, R.id.valicateCodeEdit, server.codeFor("13800000002"));
        tap(screen, R.id.submitBtn);
        waitForToast("密码重置成功，请登录");
        // After the reset, the old password no longer gives status "100".
        assertEquals("-200", login("13800000002", "oldpass1"));
        assertEquals("100", login("13800000002", "newpass1"));
    }

    @Test
    public void changesThePasswordAndShowsARefusal() {
        loggedIn("13800000003", "oldpass1");
        UpdatePasswordActivity screen = open(UpdatePasswordActivity.class);
        type(screen, R.id.et_oldpwd, "wrongpass");
        type(screen, R.id.et_pwd1, "newpass1");
        type(screen, R.id.et_pwd2, "newpass1");
        tap(screen, R.id.btn_ok);
        waitForToast("旧密码和新密码不匹配、没有查找到该用户");
        type(screen, R.id.et_oldpwd, "oldpass1");
        tap(screen, R.id.btn_ok);
        waitForToast("密码修改成功");
        assertTrue(screen.isFinishing());
        assertEquals("100", login("13800000003", "newpass1"));
    }

    @Test
    public void changesThePhoneNumberWithTheCode() {
        loggedIn("13800000004", "secret1");
        UpdatePhoneActivity screen = open(UpdatePhoneActivity.class);
        type(screen, R.id.et_phone, "13900000004");
        tap(screen, R.id.btn_getCode);
        waitFor(() -> server.codeFor("13900000004") != null);
        type(screen, R.id.et_valicateCode, server.codeFor("13900000004"));
        tap(screen, R.id.btn_submit);
        waitForToast("手机号码修改成功");
        // Besides the toast, the screen sets result code 1 and updates the current user's phone.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("13900000004", AppCfg._instance.getCurrentUser().getPhone());
        assertEquals("100", login("13900000004", "secret1"));
        assertEquals("-300", login("13800000004", "secret1"));
    }

    @Test
    public void sendsFeedbackButNoEmptyText() {
        loggedIn("13800000005", "secret1");
        FeedBackActivity screen = open(FeedBackActivity.class);
        tap(screen, R.id.tv_handup);
        // Checked right after the tap with no wait, so the refusal for empty text comes without
        // any reply from the server.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_content, "很好用");
        tap(screen, R.id.tv_handup);
        waitForToast("反馈成功");
        // The server stored the text and the logged-in user's phone in its "suggests" table.
        assertEquals("很好用", server.table("suggests").get(0).optString("suggest"));
        assertEquals("13800000005", server.table("suggests").get(0).optString("phone"));
    }

    @Test
    public void reportsATimeoutWhenTheServerDoesNotAnswer() {
        loggedIn("13800000006", "secret1");
        String url = Config.URL_ADD_SUGGEST;
        // A static URL pointed at port 1 on loopback, where the request gets no answer, so the
        // screen shows its timeout toast.
        Config.URL_ADD_SUGGEST = "http://127.0.0.1:1/";
        try {
            FeedBackActivity screen = open(FeedBackActivity.class);
            type(screen, R.id.et_content, "很好用");
            tap(screen, R.id.tv_handup);
            waitForToast("网络超时");
            assertNotNull(screen);
        } finally {
            // Restored, so later tests reach the stub server again.
            Config.URL_ADD_SUGGEST = url;
        }
    }
}
