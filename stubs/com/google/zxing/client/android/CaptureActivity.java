// Stand-in for zxing's camera QR scanner (com.google.zxing.client.android.CaptureActivity): no camera here, so it finishes at once with RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
