/*
 * Shows online help in a WebView and offers two email actions from the overflow menu. The help
 * address carries the app version, the OS release and device model, and the language code as
 * URL-encoded query parameters. The recommendation email embeds a tracking link built from the
 * same three values. The support email's subject carries the version and device info. Both email
 * methods build a send intent and show a message dialog instead when no app can take it.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

public class HelpActivity extends PasswordLockActivity
{
	@Override
	public final boolean isLockedNow()
	{
		// Help is never locked, so it opens without the password whatever the privacy preferences
		// say.
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		WebView webView = (WebView) findViewById(R.id.help_web_view);
		webView.setBackgroundColor(0xffe8e8e8);
		webView.setWebViewClient(new OfflineHelpClient(this));

		WebSettings settings = webView.getSettings();
		// The SuppressLint annotation on this method silences the lint warning this call raises.
		settings.setJavaScriptEnabled(true);

		// Find the current version.
		String version = getAppVersion();
		String deviceInfo = getDeviceInfo();
		String languageCode = Locale.getDefault().getLanguage();
		// Each value is encoded before it goes into the query string, since the device info holds
		// a comma and usually spaces, which become %2C and %20.
		version = Uri.encode(version);
		deviceInfo = Uri.encode(deviceInfo);
		languageCode = Uri.encode(languageCode);
		String urlString = String.format("https://www.healthnotes.example/help/android/index.php?m=1&v=%s&d=%s&lg=%s", version, deviceInfo, languageCode);

		webView.loadUrl(urlString);
	}
	
	final String getAppVersion()
	{
		// Returned as is when the package lookup throws.
		String version = "0";
		try
		{
			PackageManager manager = getPackageManager();
			String packageName = getPackageName();
			PackageInfo info = manager.getPackageInfo(packageName, 0);			
			version = info.versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			// Ignore exception, just use dummy version;
		}
		return version;
	}

	private static String getDeviceInfo()
	{
		// Release and model joined by a comma and a space, used both in query strings and in the
		// support subject.
		String result = Build.VERSION.RELEASE + ", " + Build.MODEL;
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// Items are built in code rather than from a menu resource, and both stay in the overflow
		// menu; the base class's result is what gets returned.
		MenuItem shareItem = menu.add(R.string.recommend);
		shareItem.setIcon(R.drawable.ic_like);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		shareItem.setOnMenuItemClickListener(new RecommendMenuItemListener(this));

		MenuItem contactItem = menu.add(R.string.contact_us_for_support);
		contactItem.setIcon(android.R.drawable.ic_menu_help);
		contactItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		contactItem.setOnMenuItemClickListener(new ContactSupportMenuItemListener(this));

		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean wasHandled = false;

		// The action bar home button just closes help.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			wasHandled = true;
		} 
		else 
		{
			wasHandled = super.onOptionsItemSelected(item);
		}

		return wasHandled;
	}

	public final void shareRecommendation()
	{
		// Format the message.
		String trackingUrl = String.format("http://www.healthnotes.example/link?m=android&v=%s&d=%s&lg=%s", Uri.encode(getAppVersion()), Uri.encode(getDeviceInfo()),
				Uri.encode(Locale.getDefault().getLanguage()));
		String messageText = ResourceUtils.getString(R.string.recommendation_message_html);
		// The resource string must hold exactly one placeholder, which receives the tracking link,
		// encoded for HTML so that fromHtml reads no entity in it.
		messageText = String.format(messageText, TextUtils.htmlEncode(trackingUrl));
		// fromHtml turns the markup into styled spans, so the email body carries formatted text
		// rather than raw tags.
		Spanned messageHtml = Html.fromHtml(messageText);

		// Show the email intent.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// This MIME type narrows the candidates to apps that handle email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ResourceUtils.getString(R.string.recommendation_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageHtml);

		try
		{
			// startActivity throws ActivityNotFoundException when no app matches the intent; the
			// dialog replaces the crash.
			startActivity(emailIntent);
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.cannot_send_email_title, R.string.cannot_send_email_message);
			dialog.show(getSupportFragmentManager(), "CannotSendEmailFragment");
		}
	}

	public final void sendSupportEmail()
	{
		StringBuilder subjectBuilder = new StringBuilder(ResourceUtils.getString(R.string.my_medical));
		subjectBuilder.append(" version " + getAppVersion());
		// In two-pane mode an "a" is appended directly after the version name, before the
		// parenthesised device info.
		if (MyMedicalApplication.isTwoPane)
		{
			subjectBuilder.append("a");
		}
		subjectBuilder.append(" (" + getDeviceInfo() + ")");

		// Launch the email client with the appopriate subject and device info
		// filled.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@healthnotes.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectBuilder.toString());

		try
		{
			startActivity(emailIntent);
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.cannot_send_email_title, R.string.cannot_send_email_message);
			dialog.show(getSupportFragmentManager(), "CannotSendEmailFragment");
		}
	}
}
