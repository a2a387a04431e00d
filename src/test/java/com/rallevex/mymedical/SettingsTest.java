/*
 * Drives the settings screen, the password lock, password reset and the help screen through
 * Robolectric, using helpers from AppTestBase. Before each test an AccountServer is started and
 * its register and reset URLs are published in the system properties mymedical.register_url and
 * mymedical.reset_url, so the app's registration and reset requests go to it. After each test the
 * server is stopped and both properties are cleared. Tests set up state by writing the default
 * SharedPreferences directly and read the same store to check results. Results that arrive
 * asynchronously are polled with waitFor, often through the dialogShown check.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import accountservice.AccountServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
	/**
	 * Created fresh for every test; the reset test also stops it part way through to make a
	 * request fail.
	 */
	private AccountServer server;

	@Before
	public void startAccountStandIn() throws Exception {
		// A device has an id, which the requests send; Robolectric's host leaves it unset.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
			android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The URLs below come from getUrl rather than being built by hand, so they match the
		// address this server listens on.
		server = new AccountServer(0);
		System.setProperty("mymedical.register_url", server.getUrl("/api/register.php"));
		System.setProperty("mymedical.reset_url", server.getUrl("/api/reset.php"));
	}

	@After
	public void stopAccountStandIn() {
		server.stop();
		// Cleared so that no later test starts with properties that point at a server that has
		// stopped.
		System.clearProperty("mymedical.register_url");
		System.clearProperty("mymedical.reset_url");
	}

	/**
	 * This is the same store the settings screen writes, so assertions on it see what the
	 * preferences saved.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The tap starts the settings screen from the main screen, and follow hands it back typed as
	 * SettingsActivity.
	 */
	static SettingsActivity openSettings(MainActivity main) {
		main.findViewById(R.id.settings_button).performClick();
		return follow(main, SettingsActivity.class);
	}

	/**
	 * A null confirmation fills only the first field, as when a password is already set and the
	 * dialog asks for the current one to turn the lock off.
	 */
	static void enterPassword(ActionDialogPreference preference, String password, String confirmation) {
		// The null argument passes no saved dialog state.
		preference.showDialog(null);
		Dialog dialog = preference.getDialog();
		((EditText) dialog.findViewById(R.id.enter_password_field)).setText(password);
		if (confirmation != null) {
			((EditText) dialog.findViewById(R.id.confirm_password_field)).setText(confirmation);
		}
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Runs settle and then the check, at most 20 times, and returns on the first pass. Only
	 * AssertionError is caught, so any other exception ends the wait at once.
	 */
	static void waitFor(Runnable check) {
		AssertionError last = null;
		for (int i = 0; i < 20; i++) {
			settle();
			try {
				check.run();
				return;
			} catch (AssertionError e) {
				last = e;
			}
		}
		// last cannot be null here because the loop body ran at least once and every pass that did
		// not return stored its failure.
		throw last;
	}

	/**
	 * Registers an account on the server without going through the app, so a later reset request
	 * finds a registration for that e-mail.
	 */
	void registerDirectly(String email) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl("/api/register.php")).openConnection();
		// With output enabled, writing a body makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("email=" + email + "&password=secret").getBytes("UTF-8"));
		out.close();
		// getResponseCode sends the request and blocks for the reply; any status but 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	@Test
	public void passwordOnAndOffThenRegister() {
		MainActivity main = startMain();
		SettingsActivity settings = openSettings(main);
		PasswordPreference password = (PasswordPreference) settings.findPreference("pref_key_password");
		// With no password stored, the summary reads Off and the lock delay cannot be changed.
		assertEquals("Off", password.getSummary().toString());
		assertFalse(settings.findPreference("pref_lock_delay_seconds").isEnabled());

		// A confirmation that differs from the first entry shows a toast and stores nothing; the
		// still-open dialog is then cancelled before the retry.
		enterPassword(password, "abc", "abd");
		assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("pref_key_password", ""));
		press(password.getDialog(), DialogInterface.BUTTON_NEGATIVE);
		enterPassword(password, "abc", "abc");
		// Lets posted work run, including the registration offer fetched below.
		idle();
		assertEquals("abc", prefs().getString("pref_key_password", ""));
		assertEquals("On", password.getSummary().toString());
		// Setting a password also enables the lock delay preference.
		assertTrue(settings.findPreference("pref_lock_delay_seconds").isEnabled());

		// With no registration yet, the app offers to register.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Register so that a forgotten password can be reset by e-mail.", shadowOf(offer).getMessage().toString());
		// Accepting the offer opens the register preference's form, which is read next.
		press(offer, DialogInterface.BUTTON_POSITIVE);
		RegisterPreference register = (RegisterPreference) settings.findPreference("pref_key_register_email");
		Dialog form = register.getDialog();
		((EditText) form.findViewById(R.id.register_name_field)).setText("Jane Doe");
		((EditText) form.findViewById(R.id.register_email_field)).setText("jane@example");
		((EditText) form.findViewById(R.id.register_postal_field)).setText("62701");
		((CheckBox) form.findViewById(R.id.register_contactable_checkbox)).setChecked(true);
		// An address without a dot after the at sign, as typed above, is refused with a toast and
		// the form stays open.
		press(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		((EditText) form.findViewById(R.id.register_email_field)).setText("jane@example.org");
		press(form, DialogInterface.BUTTON_POSITIVE);
		assertFalse(form.isShowing());
		assertEquals("jane@example.org", prefs().getString("pref_key_register_email", ""));
		// Registration is sent in the background, so the test polls until the needs-update flag
		// turns false; the default of true makes a missing key count as not yet done.
		waitFor(new Runnable() {
			public void run() {
				assertFalse(prefs().getBoolean("pref_key_registration_needs_update", true));
			}
		});
		assertEquals("Registered to jane@example.org", register.getSummary().toString());

		// With a password now set, the dialog asks only for the current one. A wrong entry is
		// refused, and the right one clears the stored password, turning the lock off.
		enterPassword(password, "wrong", null);
		assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());
		press(password.getDialog(), DialogInterface.BUTTON_NEGATIVE);
		enterPassword(password, "abc", null);
		assertEquals("", prefs().getString("pref_key_password", ""));
	}

	@Test
	public void lockAsksAgainAfterTheDelayOnScreensThatLock() {
		// The delay is stored as the string "0" seconds, so any private screen locks at once; the
		// emergency text is later shown on the password screen.
		prefs().edit().putString("pref_key_password", "secret").putString("pref_lock_delay_seconds", "0")
			.putString("pref_emergency_instructions", "Allergic to penicillin").commit();
		MainActivity main = startMain();
		RecordSummaryActivity summary = openFirstRecord(main);
		assertFalse(summary.isFinishing());

		// A section screen that is not private stays open; a private one closes for the password.
		ItemsActivity open = openSection(summary, RecordSource.DIAGNOSES);
		// This section was not marked private, so its screen stays open even with a zero delay.
		assertFalse(open.isFinishing());
		Intent intent = new Intent(summary, ItemsActivity.class)
			.putExtra("com.rallevex.mymedical.intent_item_id", RecordSource.ALLERGIES.name())
			.putExtra("com.rallevex.mymedical.intent_record_id", firstRecordId());
		// The private flag is set only after the open screen exists, so only the screen built next
		// sees the section as private.
		prefs().edit().putBoolean("pref_key_privacy_" + RecordSource.ALLERGIES.getIndex(), true).commit();
		// setup runs the screen up to resumed, and by then it has already finished itself to ask
		// for the password.
		ActivityController<ItemsActivity> locked = Robolectric.buildActivity(ItemsActivity.class, intent).setup();
		assertTrue(locked.get().isFinishing());

		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		assertEquals("Allergic to penicillin",
			((TextView) auth.findViewById(R.id.emergency_instr_field)).getText().toString());
		EditText field = (EditText) auth.findViewById(R.id.authentication_field);
		// Typing part of the password leaves the screen open; typing the whole of it is enough to
		// end the screen with result 553, with no button pressed.
		field.setText("secre");
		assertFalse(auth.isFinishing());
		field.setText("secret");
		assertEquals(553, shadowOf(auth).getResultCode());

		// Within the delay of one minute the screen opens; after going to the background it locks.
		prefs().edit().putString("pref_lock_delay_seconds", "60").commit();
		ActivityController<ItemsActivity> again = Robolectric.buildActivity(ItemsActivity.class, intent).setup();
		assertFalse(again.get().isFinishing());
		prefs().edit().putString("pref_lock_delay_seconds", "0").commit();
		// Every activity is stopped so the app is in the background; with the delay back at 0,
		// restarting the screen closes it again, and a new settings screen closes as well.
		again.pause().stop();
		locked.pause().stop();
		summary.onStop();
		main.onStop();
		auth.onStop();
		open.onStop();
		again.start();
		assertTrue(again.get().isFinishing());
		assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void forgottenPasswordIsResetByTheAccountService() throws Exception {
		// A registration must exist on the server before the reset request can find it.
		registerDirectly("jane@example.org");
		prefs().edit().putString("pref_key_password", "secret")
			.putString("pref_key_register_email", "jane@example.org").commit();
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		View forgot = auth.findViewById(R.id.forgot_password_button);
		// The button is shown here, where both a password and a registered e-mail are stored.
		assertEquals(View.VISIBLE, forgot.getVisibility());
		forgot.performClick();
		confirm(auth, "forgotPasswordPromptDialogFragment");
		// The reset result arrives asynchronously, so the check is retried until the confirmation
		// dialog appears.
		waitFor(dialogShown(auth, "Reset password", "Your password was sent to jane@example.org."));

		// An e-mail with no registration on the server yields an error dialog naming that address.
		prefs().edit().putString("pref_key_register_email", "nobody@example.org").commit();
		auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		auth.findViewById(R.id.forgot_password_button).performClick();
		confirm(auth, "forgotPasswordPromptDialogFragment");
		waitFor(dialogShown(auth, "An error occurred.", "No registration was found for nobody@example.org."));

		// With the server stopped the request cannot complete, and the app shows its generic
		// failure message. The @After method then calls stop a second time.
		server.stop();
		auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		auth.findViewById(R.id.forgot_password_button).performClick();
		confirm(auth, "forgotPasswordPromptDialogFragment");
		waitFor(dialogShown(auth, "An error occurred.", "The password could not be reset."));
	}

	/**
	 * Builds a check for waitFor. Until the confirmation fragment exists it fails with "no result
	 * yet", so waitFor keeps retrying. Once the fragment exists, the check compares its title and
	 * message and then dismisses it.
	 */
	static Runnable dialogShown(final AuthenticationActivity auth, final String title, final String message) {
		return new Runnable() {
			public void run() {
				android.support.v4.app.DialogFragment shown = (android.support.v4.app.DialogFragment)
					auth.getSupportFragmentManager().findFragmentByTag("passwordResetConfirmationDialogFragment");
				assertTrue("no result yet", shown != null);
				AlertDialog dialog = (AlertDialog) shown.getDialog();
				assertEquals(title, shadowOf(dialog).getTitle().toString());
				assertEquals(message, shadowOf(dialog).getMessage().toString());
				shown.dismiss();
				// Runs the dismissal at once, so the fragment is removed rather than left pending.
				auth.getSupportFragmentManager().executePendingTransactions();
			}
		};
	}

	@Test
	public void settingsForPrivacyCalendarEditingAndTheArchiveEntries() {
		HostProviders.install();
		prefs().edit().putString("pref_key_password", "secret").commit();
		// The timer reset makes the settings screen open rather than close for the password stored
		// just above.
		PasswordLockActivity.resetLockTimer();
		MainActivity main = startMain();
		SettingsActivity settings = openSettings(main);

		CheckBoxPreference all = (CheckBoxPreference) settings.findPreference("pref_key_all_private");
		// One checkbox marks every section private; the loop checks the flag of each RecordSource.
		all.performClick(settings.getPreferenceScreen());
		for (RecordSource source : RecordSource.values()) {
			assertTrue(prefs().getBoolean("pref_key_privacy_" + source.getIndex(), false));
		}

		ListPreference delay = (ListPreference) settings.findPreference("pref_lock_delay_seconds");
		// With no delay stored yet, the summary shows the five-minute default.
		assertEquals("Require the password after 5 minutes", delay.getSummary().toString());
		ListPreference calendar = (ListPreference) settings.findPreference("pref_calendar_id");
		assertEquals(3, calendar.getEntries().length);
		calendar.performClick(settings.getPreferenceScreen());
		android.widget.ListView calendars = ((AlertDialog) calendar.getDialog()).getListView();
		// Picks list position 2, which stores the calendar id "2" and sets the summary to that
		// entry's label, Work.
		calendars.getOnItemClickListener().onItemClick(calendars, null, 2, 2);
		// The preference posts the dismissal to the dialog's window, which Robolectric never attaches.
		calendar.getDialog().dismiss();
		idle();
		assertEquals("2", prefs().getString("pref_calendar_id", ""));
		assertEquals("Work", calendar.getSummary().toString());

		// The WrapperPreference entries are expected in this order. Each one starts MainActivity
		// with the action prefix plus its name, and with FLAG_ACTIVITY_CLEAR_TOP as the only flag.
		String[] actions = {"ARCHIVE", "UNARCHIVE", "DNSSEND", "DNSRECEIVE"};
		int found = 0;
		for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
			// Every top-level entry of the screen is cast to a PreferenceGroup, so the screen is
			// assumed to hold only groups at its top level.
			android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) settings.getPreferenceScreen().getPreference(i);
			for (int j = 0; j < group.getPreferenceCount(); j++) {
				Preference entry = group.getPreference(j);
				if (entry instanceof WrapperPreference) {
					entry.performClick(settings.getPreferenceScreen());
					Intent started = shadowOf(settings).getNextStartedActivity();
					assertEquals("com.rallevex.mymedical.intent.action." + actions[found], started.getAction());
					assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
					assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
					found++;
				}
			}
		}
		// Exactly four entries must match, no more and no fewer.
		assertEquals(4, found);

		// Inline editing off: a field opens in a dialog.
		((CheckBoxPreference) settings.findPreference("pref_key_inline_mode")).performClick(settings.getPreferenceScreen());
		assertFalse(prefs().getBoolean("pref_key_inline_mode", true));
		RecordSummaryActivity summary = openFirstRecord(main);
		ItemsActivity items = openSection(summary, RecordSource.DIAGNOSES);
		clickMenu(items, R.id.menu_item_edit);
		// With inline mode off, tapping a value in edit mode opens FieldEditorDialogFragment
		// instead of an in-place editor.
		row(items, 0).getValueView(1).performClick();
		typeAndOk(items, "FieldEditorDialogFragment", "Asthma");
		// The second press of the edit item ends editing before the stored value is read back.
		clickMenu(items, R.id.menu_item_edit);
		assertEquals("Asthma", stored(RecordSource.DIAGNOSES, firstRecordId(), 0, "diagnosis"));
	}

	@Test
	public void helpOnlineThenOfflineRecommendAndSupport() {
		MainActivity main = startMain();
		main.findViewById(R.id.help_button).performClick();
		HelpActivity help = follow(main, HelpActivity.class);
		WebView web = (WebView) help.findViewById(R.id.help_web_view);
		// The help page is first requested online, with the module, version and device values in
		// its query.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.healthnotes.example/help/android/index.php?m=1&v=1.0&d="));
		// Reporting a load error for that URL makes the view load an offline page as data, which
		// names the app and its version.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
		String offline = shadowOf(web).getLastLoadData().data;
		assertTrue(offline.contains("My Medical - Version 1.0"));

		// Recommend starts an e-mail intent whose text is a Spanned; its first URLSpan must be a
		// tracking link that carries the language and ends the message.
		clickMenu(help, "Recommend");
		Intent recommend = shadowOf(help).getNextStartedActivity();
		assertEquals("message/rfc822", recommend.getType());
		android.text.Spanned mail = (android.text.Spanned) recommend.getCharSequenceExtra(Intent.EXTRA_TEXT);
		String link = mail.getSpans(0, mail.length(), android.text.style.URLSpan.class)[0].getURL();
		assertTrue(link.startsWith("http://www.healthnotes.example/link?m=android&v=1.0&d="));
		assertTrue(link.endsWith("&lg=en"));
		assertTrue(mail.toString().endsWith(link));

		// Support starts an e-mail to the support address, with the app version at the start of
		// the subject.
		clickMenu(help, "Contact us for support");
		Intent support = shadowOf(help).getNextStartedActivity();
		assertEquals("support@healthnotes.example", support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(support.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("My Medical version 1.0 ("));
	}
}
