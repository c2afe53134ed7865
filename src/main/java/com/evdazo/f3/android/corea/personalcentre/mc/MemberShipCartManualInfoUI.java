/*
 * Shows the explanation text of one card set. onCreate reads the card set id from the starting
 * intent and asks McNetController for the manual, with this screen as the tag. The callback writes
 * the returned string into the single text view, and onDestroy cancels any request still pending
 * under that tag.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.os.Bundle;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.evdazo.f3.android.corea.entity.Response4Java;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.corea.ui.UI;
import com.evdazo.f3.android.util.EasyToast;
import com.evdazo.f3.android.util.LogManager;
import com.evdazo.f3.android.util.PreferencesManager;
import com.evdazo.f3.ec690082.android.R;

@SuppressWarnings("unused")
public class MemberShipCartManualInfoUI extends UI {
	private PreferencesManager mPreferencesManager;
	
	/**
	 * Every response shows the server's message as a toast, whether it succeeded or not. Only a
	 * successful response replaces the text, while a failed request logs the error and shows a
	 * generic server error toast.
	 */
	private HttpManager.ResultCallback<Response4Java<String>> mGetManualCallback = new HttpManager.ResultCallback<Response4Java<String>>() {

		@Override
		public void onError(Request _request, Exception _exception) {
			LogManager.d("UI--->getManual fail: " + _exception.toString());
			EasyToast.showShort(R.string.msg_error_server);
		}

		@Override
		public void onResponse(Response4Java<String> _response) {
			EasyToast.showShort(MemberShipCartManualInfoUI.this, _response.getMessage());
			if (_response.success()) {
				mInfoTv.setText(_response.getData());
				LogManager.d("UI--->getManual success.");
			} else {
				LogManager.d("UI--->getManual fail");
			}
		}
	};
	
	private TextView mInfoTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.framework_usercentre_membership_manual);
		super.onCreate(savedInstanceState);
		mPreferencesManager = new PreferencesManager(this);
		
		mInfoTv = findViewById(R.id.info_tv);
		
		getManual();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels by this screen's tag so that a pending manual request does not complete after
		// the screen has closed.
		McNetController.destroyAllTask(this);
	}
	
	/**
	 * Returns null when the intent has no "card_set_id" extra, and that null is passed on to the
	 * request unchanged.
	 */
	private String getCardSetId() {
		return getIntent().getStringExtra("card_set_id");
	}

	private void getManual() {
		McNetController.getManual(getCardSetId(), mGetManualCallback, MemberShipCartManualInfoUI.this);
	}
}
