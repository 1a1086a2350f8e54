/*
 * Sends the user to the start-live screen, going through login first if needed. A logged-in user
 * is forwarded at once and this screen closes. Otherwise login is launched, and its result decides
 * whether live starts before this screen finishes.
 */
package qsbk.app.remix.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class LiveEntryActivity extends Activity {
	private static final int REQUEST_CODE_LOGIN = 1001;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_LOGIN:
					if (resultCode == RESULT_OK) {
						AppUtils.toStartLive(LiveEntryActivity.this);
					}
					// Finishes whether login succeeded or was cancelled, so this entry screen
					// never stays open after the login result arrives.
					finish();
				break;
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AccountManager.getInstance().isLogin()) {
			AppUtils.toLogin(this, REQUEST_CODE_LOGIN);
		} else {
			AppUtils.toStartLive(LiveEntryActivity.this);
			finish();
		}
	}
}
