/*
 * Exercises login and registration and reads the outcome from the dialogs shown and from the
 * private SharedPreferences file named token. press() clicks a button found by its label and waits
 * past any ProgressDialog for the next AlertDialog, which holds the answer. A successful login or
 * registration stores a token of 32 lowercase hex digits, while a failure leaves the token empty.
 * Closing a success dialog finishes the activity, and the login screen ends up with result code
 * 1337. The register screen's result is handed back to the login screen by hand with
 * receiveResult.
 */
package com.dravirex.engine.loginactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dravirex.engine.registeractivity.DravirexEngineRegisterActivity;
import com.facebook.FacebookActivity;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineLoginActivityTest {

	private static SharedPreferences token() {
		// The file holds the keys token and token_username. The "" default lets a missing token
		// compare equal to the empty string.
		return RuntimeEnvironment.getApplication().getSharedPreferences("token", Context.MODE_PRIVATE);
	}

	private static Activity openLogin() {
		return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), DravirexEngineLoginActivity.class));
	}

	private static void type(Activity activity, int field, String text) {
		((TextView) activity.findViewById(field)).setText(text);
	}

	/** Presses the form's button with the given text and returns the dialog that answers (after the progress dialog). */
	private static AlertDialog press(Activity activity, int button) {
		// Keeps the dialog shown before the click so the wait can tell a new answer from an old
		// one. It compares by identity because the text can repeat, as the two password-mismatch
		// dialogs do.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppHost.find(activity.findViewById(android.R.id.content), activity.getString(button)).performClick();
		// ProgressDialog is a subclass of AlertDialog and can be the latest dialog while the
		// request runs, so the wait skips it until the answering dialog replaces it.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loginKeepsTheServersTokenAWrongPasswordGetsItsErrorAndFacebookStartsItsLogin() {
		Activity login = openLogin();
		type(login, R.id.login_activity_login_field, "rider");
		type(login, R.id.login_activity_password_field, "wrong");
		assertEquals(login.getString(R.string.loginError), shadowOf(press(login, R.string.login)).getMessage().toString());
		// A failed login stores no token.
		assertEquals("", token().getString("token", ""));

		type(login, R.id.login_activity_password_field, "secret");
		AlertDialog success = press(login, R.string.login);
		assertEquals(login.getString(R.string.loginSuccess), shadowOf(success).getMessage().toString());
		// The token must be exactly 32 characters from 0-9 and a-f, and the username is stored
		// next to it.
		assertTrue(token().getString("token", "").matches("[0-9a-f]{32}"));
		assertEquals("rider", token().getString("token_username", null));
		success.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		// Closing the success dialog with its neutral button sets result 1337 and finishes the
		// login screen.
		assertEquals(1337, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		Activity facebook = openLogin();
		facebook.findViewById(R.id.authButton).performClick();
		// The auth button starts FacebookActivity for a result, so it is read with
		// getNextStartedActivityForResult.
		assertEquals(FacebookActivity.class.getName(), shadowOf(facebook).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void registerChecksThePasswordsLogsANewUserInAndReportsATakenLogin() {
		Activity login = openLogin();
		AppHost.find(login.findViewById(android.R.id.content), login.getString(R.string.register)).performClick();
		Intent start = shadowOf(login).getNextStartedActivity();
		assertEquals(DravirexEngineRegisterActivity.class.getName(), start.getComponent().getClassName());
		Activity register = AppHost.open(start);
		type(register, R.id.register_login, "anna");
		type(register, R.id.register_email, "anna@example.org");
		type(register, R.id.register_password, "pedal1");
		type(register, R.id.register_password_reply, "pedal2");
		// The two passwords differ (pedal1 and pedal2), so registering gives passwordNotMatch and
		// stores no token.
		assertEquals(register.getString(R.string.passwordNotMatch), shadowOf(press(register, R.string.register)).getMessage().toString());
		assertEquals("", token().getString("token", ""));
		// Done on the last field checks them too
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) register.findViewById(R.id.register_lastname)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The same wait as in press, written out here because an editor action triggers it rather
		// than a button.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(register.getString(R.string.passwordNotMatch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", token().getString("token", ""));

		type(register, R.id.register_password_reply, "pedal1");
		AlertDialog success = press(register, R.string.register);
		// For registration, the success text is in the dialog's title, not its message as it is
		// for login.
		assertEquals(register.getString(R.string.regSuccess), shadowOf(success).getTitle().toString());
		assertTrue(token().getString("token", "").matches("[0-9a-f]{32}"));
		success.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(register.isFinishing());
		// Robolectric does not pass the register screen's result to the login screen, so the test
		// forwards it. The login screen must then set 1337 itself and finish.
		shadowOf(login).receiveResult(start, shadowOf(register).getResultCode(), null);
		assertEquals(1337, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		// Reuses the start intent for a fresh register screen. The login rider, used in the other
		// test, comes back as already taken.
		Activity again = AppHost.open(start);
		type(again, R.id.register_login, "rider");
		type(again, R.id.register_email, "rider@example.org");
		type(again, R.id.register_password, "pedal1");
		type(again, R.id.register_password_reply, "pedal1");
		AlertDialog error = press(again, R.string.register);
		assertEquals(again.getString(R.string.regError), shadowOf(error).getTitle().toString());
		// The message is trimmed before it is compared, so surrounding whitespace does not matter.
		assertEquals("Login has already been taken", shadowOf(error).getMessage().toString().trim());
	}
}
