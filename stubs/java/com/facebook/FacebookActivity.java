// Stand-in for the Facebook SDK 4 login/share activity: it shows nothing and answers RESULT_OK at once,
// so the caller's onActivityResult hands the result to its CallbackManager.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		if (getIntent() != null && getIntent().getExtras() != null) {
			result.putExtras(getIntent().getExtras());
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
