/*
 * Shows how many shops belong to a card set, reusing the manual screen's layout and its text view.
 * onCreate reads "member_id" from the intent and requests the first page of shops, with this
 * screen as the tag. The callback writes a label followed by the total count, and onDestroy
 * cancels pending requests under the same tag.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.evdazo.f3.android.corea.entity.Response4Java;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.corea.personalcentre.mc.bean.ShopBean;
import com.evdazo.f3.android.corea.ui.UI;
import com.evdazo.f3.android.util.EasyToast;
import com.evdazo.f3.android.util.LogManager;
import com.evdazo.f3.android.util.NetUtils;
import com.evdazo.f3.android.util.PreferencesManager;
import com.evdazo.f3.ec690082.android.R;

@SuppressWarnings("unused")
public class MemberShipCartShopsUI extends UI {
	private PreferencesManager mPreferencesManager;
	
	/**
	 * Shows a toast on failure only when the device has no network. When the network is up, an
	 * error passes without any message on screen.
	 */
	private HttpManager.ResultCallback<Response4Java<ShopBean>> mGetShopsCallback = new HttpManager.ResultCallback<Response4Java<ShopBean>>() {

		@Override
		public void onError(Request _request, Exception _exception) {
			if(!NetUtils.isNetworkAvailable(MemberShipCartShopsUI.this)) {
				EasyToast.showShort(R.string.msg_error_server);
			}
		}

		@Override
		public void onResponse(Response4Java<ShopBean> _response) {
			EasyToast.showShort(MemberShipCartShopsUI.this, _response.getMessage());
			if (_response.success()) {
				// Shows only the total count, not the shops on the page. For example, a total of 3
				// appends "3" after the label.
				mInfoTv.setText("店铺数量为:" + Integer.toString(_response.getData().getTotalCount()));
				LogManager.d("UI--->getShopsFromServer success.");
			} else {
				LogManager.d("UI--->getShopsFromServer fail");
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
		
		getShopsFromServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		McNetController.destroyAllTask(this);
	}

	@Override
	public void onClick(View _v) {
		super.onClick(_v);
		_v.getId();
	}
	
	/**
	 * getShops sends this "member_id" value under the "cardSetId" key, and it is null if the extra
	 * is missing.
	 */
	private String getMemberId() {
		return getIntent().getStringExtra("member_id");
	}

	private void getShopsFromServer() {
		McNetController.getShops(getMemberId(), mGetShopsCallback, this);
	}
}
