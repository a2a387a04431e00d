/*
 * When the help page fails to load, shows bundled offline HTML instead, with its placeholder
 * filled by the app name and version.
 */
package com.rallevex.mymedical;

import android.content.res.Resources;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

final class OfflineHelpClient extends WebViewClient {
	
	final HelpActivity activity;
	
	OfflineHelpClient(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, 
			String description, String failingUrl) {
		// Detaching the client first keeps any later load error from re-entering this handler.
		view.setWebViewClient(null);
		Resources res = activity.getResources();
		InputStream resource = res.openRawResource(R.raw.offline_help);
		String offlineHelp = "";
		Scanner scanner = new Scanner(resource, "UTF-8");
		// \A matches only the start of input, so next() returns the whole resource; an empty
		// resource leaves the text empty.
		scanner.useDelimiter("\\A");
		if(scanner.hasNext()) {
			offlineHelp = scanner.next();
		}
		scanner.close();
		
		offlineHelp = String.format(offlineHelp, res.getString(
				R.string.my_medical) + " - " + res.getString(
						R.string.version_number, activity.getAppVersion()));
		view.loadData(offlineHelp, "text/html", "UTF-8");
	}
}
