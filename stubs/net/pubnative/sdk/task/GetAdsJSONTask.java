// Stand-in for PubNative's GetAdsJSONTask, not the real SDK: no ad is ever served, every
// execute ends in onAsyncTaskFailure, posted on the main looper.
package net.pubnative.sdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.sdk.model.request.AdRequest;

import org.droidparts.concurrent.task.AsyncTaskResultListener;
import org.json.JSONObject;

public class GetAdsJSONTask {

	private final AsyncTaskResultListener<JSONObject> listener;

	public GetAdsJSONTask(Context context, AdRequest request, AsyncTaskResultListener<JSONObject> listener) {
		this.listener = listener;
	}

	public void execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAsyncTaskFailure(new Exception("No ads"));
				}
			}
		});
	}
}
