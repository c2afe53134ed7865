/*
 * Builds and sends the membership card requests. Most methods put a fixed client and ecid pair
 * plus their own fields into a HashMap, turn it into JSON with Gson, and pass it to
 * HttpManager.postAsync with the caller's callback and tag, so results come back only through that
 * callback. Requests that carry a pay password are first encrypted with the RSA public key and
 * sent as raw bytes instead of text. The tag ties each request to its caller, and destroyAllTask
 * with the same tag cancels them, which the screens do when they are destroyed. A few methods only
 * build a link or an encrypted string and post nothing.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.evdazo.f3.android.corea.manager.Engine;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.util.LogManager;
import com.evdazo.f3.android.util.MD5Utils;
import com.evdazo.f3.android.util.RSAUtils;
import com.evdazo.f3.android.util.base.StringUtil;
import com.evdazo.f3.ec690082.android.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class McNetController {
	/**
	 * Base for every posted endpoint. Each path is appended straight after it, so paths must not
	 * begin with a slash because the base already ends with one.
	 */
	private static final String HOST_ADDRESS = "https://api.service.example/";
	
	/**
	 * Page size sent as a string in every paged request. getShops pairs it with a fixed page "1",
	 * so it asks only for the first ten shops.
	 */
	private static final String PAGE_SIZE = "10";
	
	/**
	 * Base64 text of the RSA public key that every encrypted payload is built with. Replacing it
	 * only works if the server holds the matching private key.
	 */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDsiBdCx1KOXsYyVCnukPWb15QeqpmtMrF6POd8hd0NGS3igUjPzOlhpJMn+pwoL/pzx55//SYrqM229g2hwQUHCjsefG3toeCuNJCiIbMAxKDe31W+3nKvVBq0tEwIQd8TWw4bgN/avpVaZKY3afFR9OegtRfcVjiX3AnRsaw8cQIDAQAB";
	
	/**
	 * Cancels every pending request that was posted with this tag. Screens pass themselves as the
	 * tag both here and in the request calls, so leaving a screen cancels the requests it started.
	 */
	public static void destroyAllTask(Object _tag) {
		HttpManager.cancelTag(_tag);
	}
	
	/**
	 * Encrypts the plain parameter string with the public key and posts the cipher bytes instead
	 * of the text. Encryption errors propagate before anything is sent, so callers must catch
	 * them, as payOfflineConsumeOrder does.
	 */
	public static void postWithRsa(String _url, String _paramsStr, final HttpManager.ResultCallback _callback, Object _tag) throws Exception {
		// String.getBytes uses the platform default charset, so the server must read the decrypted
		// bytes with that same charset.
		byte[] data = RSAUtils.encryptByPublicKey(_paramsStr.getBytes(), PUBLIC_KEY);
		HttpManager.postAsync(_url, data, _callback, _tag);
	}
	
	/**
	 * Builds the payment link for an order with client and ecid in the query string. The order id
	 * is appended as is, without URL encoding, so it must already be valid inside a query string.
	 */
	public static String createAliPayUrl(String _orderId) {
		StringBuilder stringBuilder = new StringBuilder(HOST_ADDRESS);
		
		stringBuilder.append("app/mc_recharge!alipayOrder")
					 .append("?client=").append("android")
					 .append("&ecid=").append("690082")
					 .append("&orderId=").append(_orderId);
		return stringBuilder.toString();
	}

	/**
	 * Sends the user id under "termuserId", the same key that getPurchaseBalanceInfo and
	 * getModuleRights use. Other calls send ids as userId or memberId instead.
	 */
	public static void getInitData(String _userId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("termuserId", _userId);
		Gson gson = new Gson();
		// The JSON key order follows HashMap iteration order, not the order of the put calls. The
		// server must therefore match fields by name.
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->getInitData Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_card_set!initCardSet.action", paramStr, _callback, _tag);
	}
	
	/**
	 * Sends _operType as its decimal string. getCard later sends the fixed value "4" under the
	 * same key, together with the captcha code that this request produced.
	 */
	public static void getCaptcha(String phone, final HttpManager.ResultCallback _callback, Object _tag, int _operType) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("operType", String.valueOf(_operType));
		mapParams.put("phone", phone);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->getCaptcha Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/captcha!getCaptcha.action", paramStr, _callback, _tag);
	}

	/**
	 * Claims a card using a captcha from getCaptcha. operType is fixed at "4", and the phone
	 * number is also sent as the member name.
	 */
	public static void getCard(String cardSetId, String _mcMemberId, String phone, String code, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("cardSetId", cardSetId);
		mapParams.put("phone", phone);
		mapParams.put("captchaCode", code);
		mapParams.put("operType", "4");
		mapParams.put("membername", phone);
		mapParams.put("memberId", _mcMemberId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->getCard Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!getCard.action", paramStr, _callback, _tag);
	}
	
	/**
	 * Fetches a card set's explanation text. MemberShipCartManualInfoUI puts the returned data
	 * string into its text view unchanged.
	 */
	public static void getManual(String cardSetId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("cardSetId", cardSetId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->getManual Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_card_set!getExplain.action", paramStr, _callback, _tag);
	}
	
	/**
	 * Always asks for page "1" of PAGE_SIZE entries. The value passed as memberId is sent under
	 * the "cardSetId" key.
	 */
	public static void getShops(String memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("curPage", "1");
		mapParams.put("pageSize", PAGE_SIZE);
		mapParams.put("cardSetId", memberId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->getShops Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_store!page.action", paramStr, _callback, _tag);
	}
	
	public static void getProfile(String userId, String memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("userId", userId);
		mapParams.put("memberId", memberId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->getProfile Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!getProfile", paramStr, _callback, _tag);
	}
	
	/**
	 * Saves name, remark and mobile in one request, together with a captcha code that getCaptcha
	 * is expected to have delivered.
	 */
	public static void submitProfile(String _name, String _remark, String _mobile, String _captchaCode, String memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", memberId);
		mapParams.put("memberName", _name);
		mapParams.put("memberRemark", _remark);
		mapParams.put("memberMobile", _mobile);
		mapParams.put("captchaCode", _captchaCode);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->submitProfile Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!saveProfile", paramStr, _callback, _tag);
	}

	/**
	 * Changes only the member name and sends no captcha, through a different endpoint from
	 * submitProfile.
	 */
	public static void saveUserName(String _name, String memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", memberId);
		mapParams.put("memberName", _name);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		LogManager.d("UI--->submitProfile Params: " + paramStr);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!saveMemberName", paramStr, _callback, _tag);
	}
	
	public static void getMineBalance(String _memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", _memberId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!getAccountBalance", paramStr, _callback, _tag);
	}
	
	/**
	 * curPage becomes its decimal string, and _type is passed through unchanged. getShops uses 1
	 * for the first page, so page 2 with pageSize "10" asks for records 11 to 20.
	 */
	public static void getOrderHistory(int curPage, String _memberId, String _type, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", _memberId);
		mapParams.put("type", _type);
		mapParams.put("curPage", String.valueOf(curPage));
		mapParams.put("pageSize", PAGE_SIZE);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!listRechargeRecord", paramStr, _callback, _tag);
	}
	
	/**
	 * Uses the same paging fields as getOrderHistory and asks for point log entries.
	 */
	public static void getPointHistory(int curPage, String _memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", _memberId);
		mapParams.put("curPage", String.valueOf(curPage));
		mapParams.put("pageSize", PAGE_SIZE);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_point_log!listPointLog", paramStr, _callback, _tag);
	}
	
	/**
	 * Uses the same paging fields as getOrderHistory and asks for experience entries.
	 */
	public static void getExperienceHistory(int curPage, String _memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", _memberId);
		mapParams.put("curPage", String.valueOf(curPage));
		mapParams.put("pageSize", PAGE_SIZE);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_experience_level!listExperience", paramStr, _callback, _tag);
	}
	
	/**
	 * Sends only the client and ecid pair and no user fields.
	 */
	public static void getInitRechargeData(final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!getInitRechargeInfo", paramStr, _callback, _tag);
	}
	
	public static void submitRechargeOrder(String rechargePointSetId, String memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("rechargePointSetId", rechargePointSetId);
		mapParams.put("memberId", memberId);
		// payMethod is always sent as "1".
		mapParams.put("payMethod", String.valueOf(1));
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!submitRechargeOrder", paramStr, _callback, _tag);
	}
	
	public static void getExperienceLever(String cardSetId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("cardSetId", cardSetId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_experience_level!page.action", paramStr, _callback, _tag);
	}
	
	/**
	 * The member id argument is sent under the "userId" key.
	 */
	public static void getNoHanderOrder(String _memberId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("userId", _memberId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!getWaitForConsumeOrder", paramStr, _callback, _tag);
	}
	
	public static void getGradeRights(final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_module_rights!getGradeRights", paramStr, _callback, _tag);
	}

	/**
	 * The JSON holds both password fields and the captcha and is RSA-encrypted before posting, as
	 * in postWithRsa. Encryption errors are thrown to the caller and are not reported to the
	 * callback.
	 */
	public static void savePayPwd(String _memId, String _pwd, String _pwdConfirm, String _captchaCode, final HttpManager.ResultCallback _callback, Object _tag) throws Exception {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("userId", _memId);
		mapParams.put("payPassword", _pwd);
		mapParams.put("confirmPayPassword", _pwdConfirm);
		mapParams.put("captchaCode", _captchaCode);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		
		byte[] data = RSAUtils.encryptByPublicKey(paramStr.getBytes(), PUBLIC_KEY);

		HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!savePayPassword", data, _callback, _tag);
	}
	
	public static void getPurchaseBalanceInfo(String _userId, int orderType, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("termuserId", _userId);
		mapParams.put("orderType", String.valueOf(orderType));
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_purchase_use!init.action", paramStr, _callback, _tag);
	}
	
	/**
	 * Signs the four base fields first and only then adds the result as "signature", so the
	 * signature never covers its own key. orderType is accepted but is not put into the map.
	 */
	public static void getPurchaseBalanceInfoNew(String _userId, String shouldPayMoney, int orderType, final HttpManager.ResultCallback _callback, Object _tag) throws NoSuchAlgorithmException {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("userId", _userId);
		mapParams.put("shouldPayMoney", shouldPayMoney);
		String signStr = MD5Utils.md5Signature(mapParams);
		// A null or empty signature is still sent, as an empty string, so the key is always
		// present.
		if(StringUtil.isNullOrEmpty(signStr)) {
			signStr = "";
		}
		mapParams.put("signature", signStr);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_purchase_use!getPayConfig", paramStr, _callback, _tag);
	}

	public static void getModuleRights(String _userId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("termuserId", _userId);
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_module_rights!getLevelRightsByMember.action", paramStr, _callback, _tag);
	}
	
	/**
	 * The order id is sent under the key "id".
	 */
	public static void getBalanceOrderDetail(String memId, String orderId, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", memId);
		mapParams.put("id", orderId);
		
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!getRechargeDetail", paramStr, _callback, _tag);
	}
	
	/**
	 * Encrypts the order payment, including the pay password, through postWithRsa. Unlike
	 * savePayPwd, encryption failures are caught here, printed and passed to onError with a null
	 * request, so callers handle them like any network failure.
	 */
	public static void payOfflineConsumeOrder(String memId, String orderId, String pwd, String moduleName, String moduleType, final HttpManager.ResultCallback _callback, Object _tag) {
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("client", "android");
		mapParams.put("ecid", "690082");
		mapParams.put("memberId", memId);
		mapParams.put("id", orderId);
		mapParams.put("payPassword", pwd);
		mapParams.put("moduleType", moduleType);
		mapParams.put("ecname", moduleName);
		
		Gson gson = new Gson();
		String paramStr = gson.toJson(mapParams);
		
		try {
			McNetController.postWithRsa(HOST_ADDRESS + "app/mc_recharge!payOfflineConsumeOrder", paramStr, _callback, _tag);
		} catch (Exception e) {
			e.printStackTrace();
			// A null callback is allowed. Without this check, a failed encryption would end in a
			// NullPointerException here.
			if(_callback != null) {
				_callback.onError(null, e);
			}
		}
	}
	
	/**
	 * Opens the card explanation page through Engine.viewUrl, using the membership_card_explain
	 * string as the title. _mode fills the "type" parameter, and the card set id is appended
	 * without encoding.
	 */
	public static void viewCardDetail(Context context, String _cardSetId, int _mode) {
		StringBuilder builder = new StringBuilder("http://wap.service.example/");
		builder.append("wx/mc_weixin!memberExplain.action")
			   .append("?cardSetId=").append(_cardSetId)
			   .append("&ecid=").append("690082")
			   .append("&type=").append(_mode);
		
		Engine.viewUrl(context, builder.toString(), context.getString(R.string.membership_card_explain));
	}
	
	/**
	 * Returns null if encryption fails, so callers must check for null. Base64.DEFAULT inserts
	 * line breaks and ends with a newline, so the result can span several lines.
	 */
	public static String rsaEncodeByPubKeyBase64(String paramsStr) {
		String result = null;
		try {
			byte[] bytes = RSAUtils.encryptByPublicKey(paramsStr.getBytes(), PUBLIC_KEY);
			result = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
