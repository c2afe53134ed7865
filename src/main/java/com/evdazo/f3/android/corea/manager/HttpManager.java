/*
 * Sends POST requests through one shared OkHttp client and hands each outcome to a ResultCallback
 * on the main thread. postAsync builds a JSON or octet-stream request tagged with the caller's
 * object. post enqueues it, turns a non-2xx status into an IOException, and parses the body with
 * Gson into the type the callback subclass captured. deliver posts the outcome to the main-looper
 * Handler under the request's tag. That lets cancelTag both cancel in-flight calls and drop
 * deliveries still queued.
 */
package com.evdazo.f3.android.corea.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class HttpManager {
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	
	private static final MediaType STREAM = MediaType.parse("application/octet-stream");
	
	private static final OkHttpClient mOkHttpClient = new OkHttpClient();
	
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	
	private static final Gson mGson = new Gson();

	public static abstract class ResultCallback<T> {
		private final Type mType;
		
		public ResultCallback() {
			Type superclass = getClass().getGenericSuperclass();
			// Only a subclass that fixes T, such as new Foo<Bar>() {}, has a ParameterizedType
			// superclass. Any other subclass falls back to Object, and Gson then builds plain maps
			// and lists instead of T.
			mType = superclass instanceof ParameterizedType ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
		}
		
		public abstract void onError(Request _request, Exception _exception);
		
		public abstract void onResponse(T _response);
	}
	
	public static void postAsync(String _url, String _json, ResultCallback _callback, Object _tag) {
		post(new Request.Builder().url(_url).post(RequestBody.create(JSON, _json)).tag(_tag).build(), _callback);
	}
	
	public static void postAsync(String _url, byte[] _data, ResultCallback _callback, Object _tag) {
		post(new Request.Builder().url(_url).post(RequestBody.create(STREAM, _data)).tag(_tag).build(), _callback);
	}
	
	/** Cancels the requests under that tag, and drops their replies that wait for the main looper. */
	public static void cancelTag(Object _tag) {
		mOkHttpClient.cancel(_tag);
		mHandler.removeCallbacksAndMessages(_tag);
	}
	
	private static void post(final Request _request, final ResultCallback _callback) {
		final Call call = mOkHttpClient.newCall(_request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request _failed, IOException _exception) {
				deliver(call, _request, _callback, null, _exception);
			}

			@Override
			public void onResponse(Response _response) {
				try {
					if (!_response.isSuccessful()) {
						// Closes the unread body so its connection is released before the error is
						// reported.
						_response.body().close();
						throw new IOException("HTTP " + _response.code());
					}
					// A parse failure such as JsonSyntaxException is caught below and reported
					// through onError as well.
					deliver(call, _request, _callback, mGson.fromJson(_response.body().string(), _callback.mType), null);
				} catch (Exception e) {
					deliver(call, _request, _callback, null, e);
				}
			}
		});
	}
	
	private static void deliver(final Call _call, final Request _request, final ResultCallback _callback, final Object _result, final Exception _exception) {
		// The request's tag is used as the Handler token, which is what lets
		// removeCallbacksAndMessages in cancelTag drop this Runnable before it runs.
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				// This check runs on the main thread at delivery time, so a call cancelled after
				// its reply was queued is still suppressed.
				if (_call.isCanceled()) {
					return;
				}
				if (_exception != null) {
					_callback.onError(_request, _exception);
				} else {
					_callback.onResponse(_result);
				}
			}
		}, _request.tag(), SystemClock.uptimeMillis());
	}
}
