/*
 * Base Activity that, on every creation, hands the application context to EasyToast so its
 * resource-id toasts work; clicks do nothing.
 */
package com.evdazo.f3.android.corea.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evdazo.f3.android.util.EasyToast;

/** The screens' base Activity. */
public class UI extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EasyToast.init(getApplicationContext());
	}

	@Override
	public void onClick(View _v) {
	}
}
