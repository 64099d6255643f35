/*
 * Tests LoginActivity, Register, SMSFindPwd and EMailFindPwd against server.state. A good login
 * saves phone, pwd and uid in Config, sets Variable.SYS_MOBILE and finishes with a result, and bad
 * input is answered with a toast. Registration hands the phone and password back to login through
 * the activity result. Passwords can be reset by an SMS code read from the server's outbox, or
 * sent by mail.
 */
package com.renmefen.llh.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Variable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The older version's account screens against the back-end stand-in. */
public class AccountTest extends AppTest {

	private LoginActivity login(String phone, String pwd) throws InterruptedException {
		// Built with FROM set to FirstMain. The helper returns right after the click, and callers
		// wait for finishing or a toast.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("FROM", "FirstMain")).setup().get();
		type(a, R.id.log_phone, phone);
		type(a, R.id.log_pass, pwd);
		click(a, R.id.login);
		return a;
	}

	@Test
	public void loginSavesTheAccountAndReturns() throws Exception {
		LoginActivity a = login("13800000001", "123456");
		// A good login finishes with RESULT_OK and a result intent whose action extra is "login".
		until(a::isFinishing);
		Config config = new Config(a);
		assertEquals("13800000001", config.getStringKey("phone"));
		assertEquals("123456", config.getStringKey("pwd"));
		assertEquals("10001", config.getStringKey("uid"));
		assertEquals("13800000001", Variable.SYS_MOBILE);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("login", shadowOf(a).getResultIntent().getStringExtra("action"));
	}

	@Test
	public void loginRefusesWrongPasswordUnknownPhoneAndEmptyField() throws Exception {
		LoginActivity a = login("13800000001", "wrong");
		toast(a.getString(R.string.login_pwd_fail));
		a = login("13900000009", "123456");
		toast(a.getString(R.string.login_no_persion));
		a = login("", "123456");
		toast("手机号或密码不能为空");
		// After the failed logins, including an empty phone, no phone has been saved in Config.
		assertEquals("", new Config(a).getStringKey("phone"));
	}

	@Test
	public void registerHandsPhoneAndPasswordToLogin() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(a, R.id.register);
		Intent next = shadowOf(a).getNextStartedActivity();
		Register r = Robolectric.buildActivity(Register.class, next).setup().get();
		type(r, R.id.regi_phone, "13700000007");
		type(r, R.id.regi_pass, "abc123");
		type(r, R.id.regi_gmail, "me@example.com");
		click(r, R.id.registerbtn);
		until(r::isFinishing);
		// Register's result is fed back with the intent that started it, so LoginActivity fills
		// its phone and password fields.
		shadowOf(a).receiveResult(next, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals("13700000007", ((android.widget.EditText) a.findViewById(R.id.log_phone)).getText().toString());
		assertEquals("abc123", ((android.widget.EditText) a.findViewById(R.id.log_pass)).getText().toString());
		assertEquals("me@example.com", server.state.users.get("13700000007").optString("email"));

		// Registering a phone that already exists is refused with a toast.
		r = Robolectric.buildActivity(Register.class).setup().get();
		type(r, R.id.regi_phone, "13800000001");
		type(r, R.id.regi_pass, "x");
		type(r, R.id.regi_gmail, "x@example.com");
		click(r, R.id.registerbtn);
		toast("手机号已存在");
	}

	@Test
	public void passwordResetBySmsCode() throws Exception {
		SMSFindPwd s = Robolectric.buildActivity(SMSFindPwd.class).setup().get();
		type(s, R.id.et_phone, "13800000002");
		click(s, R.id.sendyzm);
		toast("验证码已发送");
		assertTrue(((Button) s.findViewById(R.id.sendyzm)).getText().toString().endsWith("重新获取"));
		String sms = server.state.last("13800000002").text;
		// The code is read between the first '[' and the first ']' of the last SMS to the phone.
		String code = sms.substring(sms.indexOf('[') + 1, sms.indexOf(']'));

		// A wrong code is picked to differ from the real one: 000000, or 111111 when the real code
		// is 000000.
		type(s, R.id.et_yzcode, "000000".equals(code) ? "111111" : "000000");
		type(s, R.id.et_newpwd, "newpass");
		click(s, R.id.btn_sure);
		toast("输入有误，请检查你的输入！");

		type(s, R.id.et_yzcode, code);
		click(s, R.id.btn_sure);
		until(s::isFinishing);
		// The new password then logs in and is saved in Config.
		LoginActivity a = login("13800000002", "newpass");
		until(a::isFinishing);
		assertEquals("newpass", new Config(a).getStringKey("pwd"));
	}

	@Test
	public void passwordByEmail() throws Exception {
		EMailFindPwd e = Robolectric.buildActivity(EMailFindPwd.class).setup().get();
		type(e, R.id.et_phone, "13800000001");
		click(e, R.id.btn_sure);
		until(e::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		// The last mail to the user's address holds the current password, 123456.
		assertTrue(server.state.last("user1@example.com").text.contains("123456"));

		e = Robolectric.buildActivity(EMailFindPwd.class).setup().get();
		// An unknown phone is refused with a toast.
		type(e, R.id.et_phone, "13900000009");
		click(e, R.id.btn_sure);
		toast("手机号码不存在！");
	}
}
