/*
 * Exercises McNetController, HttpManager and the signing and encryption helpers against the
 * CardBackend that Backend.start routes the JVM's HTTPS traffic to before each test. Each network
 * test posts through McNetController with a Reply subclass. It then idles the Robolectric main
 * looper until a result or error arrives, and checks what the backend echoed: posted fields, the
 * MD5 signature, or an encrypted body's length. The URL tests check built addresses and the
 * started VIEW intent without any network.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.evdazo.f3.android.corea.entity.Response4Java;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.corea.personalcentre.mc.bean.ShopBean;
import com.evdazo.f3.android.util.MD5Utils;
import com.evdazo.f3.android.util.RSAUtils;
import com.evdazo.f3.ec690082.android.R;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class McNetControllerTest {

	/** Records what reaches it; subclassed anonymously so that its type argument is the one parsed into. */
	private static class Reply<T> extends HttpManager.ResultCallback<T> {
		T mResponse;
		Exception mError;
		boolean mOnMainThread;

		@Override
		public void onError(Request _request, Exception _exception) {
			mError = _exception;
		}

		@Override
		public void onResponse(T _response) {
			mResponse = _response;
			// Recording the thread lets tests assert that replies arrive through the main-looper
			// Handler and not on OkHttp's worker thread.
			mOnMainThread = Looper.myLooper() == Looper.getMainLooper();
		}

		boolean await() throws InterruptedException {
			// Waits at most 250 rounds of 20 ms, about five seconds, for either outcome.
			return Backend.await(() -> mResponse != null || mError != null);
		}
	}

	@Before
	public void setUp() throws Exception {
		Backend.start();
	}

	@Test
	public void jsonCallPostsItsFieldsToItsPath() throws Exception {
		// The trailing {} makes an anonymous subclass, so ResultCallback captures
		// Response4Java<Map<String, String>> and Gson parses data as a map.
		Reply<Response4Java<Map<String, String>>> reply = new Reply<Response4Java<Map<String, String>>>() {};
		McNetController.getOrderHistory(2, "m7", "1", reply, this);
		assertTrue(reply.await());
		assertTrue(reply.mOnMainThread);
		assertEquals("mc_recharge!listRechargeRecord 成功", reply.mResponse.getMessage());
		// The backend echoes the posted JSON fields, so this checks the exact body getOrderHistory
		// built: the fixed client and ecid, the arguments, page 2 and a page size of 10.
		assertEquals(Map.of("client", "android", "ecid", "690082", "memberId", "m7", "type", "1", "curPage", "2", "pageSize", "10"), reply.mResponse.getData());
	}

	@Test
	public void unreadableOrFailedReplyReachesOnError() throws Exception {
		Reply<Response4Java<ShopBean>> unreadable = new Reply<Response4Java<ShopBean>>() {};
		McNetController.getManual("1", unreadable, this);
		Reply<Response4Java<String>> failed = new Reply<Response4Java<String>>() {};
		HttpManager.postAsync("https://api.service.example/missing", "{}", failed, this);
		// Both requests are in flight together. The first is answered, but its explanation text
		// cannot become a ShopBean. The second path lies outside app/, gets a 404, and so becomes
		// an IOException.
		assertTrue(unreadable.await() && failed.await());
		assertNull(unreadable.mResponse);
		assertTrue(unreadable.mError instanceof JsonSyntaxException);
		assertNull(failed.mResponse);
		assertTrue(failed.mError instanceof IOException);
	}

	@Test
	public void signedRequestCarriesTheSignatureOfItsFields() throws Exception {
		Reply<Response4Java<Map<String, String>>> reply = new Reply<Response4Java<Map<String, String>>>() {};
		McNetController.getPurchaseBalanceInfoNew("u1", "12.50", 1, reply, this);
		assertTrue(reply.await());
		Map<String, String> fields = new HashMap<String, String>(reply.mResponse.getData());
		String signature = fields.remove("signature");
		// The echoed fields minus the signature must hash to it. Feeding them in reverse key order
		// must give the same digest, since md5Signature sorts the keys.
		assertEquals(MD5Utils.md5Signature(fields), signature);
		assertEquals(signature, MD5Utils.md5Signature(new LinkedHashMap<String, String>(new TreeMap<String, String>(fields).descendingMap())));
		// Changing one amount by a cent must change the signature.
		fields.put("shouldPayMoney", "12.51");
		assertNotEquals(signature, MD5Utils.md5Signature(fields));
	}

	@Test
	public void encryptedRequestsCarryRsaCiphertextOfWholeBlocks() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key gives 128-byte ciphertext blocks holding at most 128 - 11 = 117 plaintext
		// bytes. So the 300 bytes split into 117, 117 and 66 and encrypt to 384 bytes.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		byte[] plain = new byte[300];
		new java.util.Random(1).nextBytes(plain);
		byte[] sealed = RSAUtils.encryptByPublicKey(plain, Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		ByteArrayOutputStream opened = new ByteArrayOutputStream();
		// Decrypts each 128-byte block on its own, mirroring how encryptByPublicKey splits its
		// input.
		for (int offset = 0; offset < sealed.length; offset += 128) {
			opened.write(cipher.doFinal(sealed, offset, 128));
		}
		assertArrayEquals(plain, opened.toByteArray());

		Reply<Response4Java<Integer>> saved = new Reply<Response4Java<Integer>>() {};
		McNetController.savePayPwd("member-0001", "135790", "135790", "8888", saved, this);
		Reply<Response4Java<Integer>> paid = new Reply<Response4Java<Integer>>() {};
		McNetController.payOfflineConsumeOrder("member-0001", "order-42", "135790", "门店", "2", paid, this);
		assertTrue(saved.await() && paid.await());
		// For a non-JSON body the backend replies with its length. One block from the app's key is
		// 128 bytes (checked below), so 256 means two whole blocks.
		assertEquals(256, (int) saved.mResponse.getData());
		assertEquals(256, (int) paid.mResponse.getData());
		// A short JSON fits in one block, and its Base64 decodes to 128 bytes, which is the
		// modulus length of a 1024-bit key.
		assertEquals(128, Base64.decode(McNetController.rsaEncodeByPubKeyBase64("{\"payPassword\":\"135790\"}"), Base64.DEFAULT).length);
	}

	@Test
	public void aliPayUrlNamesTheOrder() {
		assertEquals("https://api.service.example/app/mc_recharge!alipayOrder?client=android&ecid=690082&orderId=A100", McNetController.createAliPayUrl("A100"));
	}

	@Test
	public void cardDetailOpensTheWapPageWithItsTitle() {
		Application app = RuntimeEnvironment.getApplication();
		McNetController.viewCardDetail(app, "5", 2);
		// Robolectric records started activities instead of launching them, so this reads back the
		// intent viewCardDetail started.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://wap.service.example/wx/mc_weixin!memberExplain.action?cardSetId=5&ecid=690082&type=2", opened.getDataString());
		// The title extra is the membership_card_explain string resource, not a literal.
		assertEquals(app.getString(R.string.membership_card_explain), opened.getStringExtra(Intent.EXTRA_TITLE));
	}
}
