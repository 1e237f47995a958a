/*
 * Singleton entry point that posts a purchase outcome to Config.mmCallback on an AsyncTask
 * background thread. It then hands the reply to NetworkHelper.checkResult on the main thread,
 * which calls the listener. Calling initNetwork first sets the uuid the helper adds to each post.
 */
package com.norderia.network;

import android.os.AsyncTask;

import com.norderia.mm.Config;

import java.util.HashMap;
import java.util.Map;

public class Network {

	public static Network network = null;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static Network sharedNetwork() {
		if (network == null) {
			network = new Network();
		}
		return network;
	}

	public void initNetwork(String uuid) {
		NetworkHelper.sharedNetwork().initNetworkHelper(uuid);
	}

	public void sendMMResult(final String uid, final String gid,
			final String itemID, final String numOfItem, final String amount,
			final String purchaseState, final INetworkListener listener) {
		AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// NetworkHelper.dopost adds a uuid entry to this map before posting it.
				Map<String, String> parmas = new HashMap<String, String>();
				parmas.put("uid", uid);
				parmas.put("gid", gid);
				parmas.put("itemid", itemID);
				parmas.put("amount", amount);
				parmas.put("status", purchaseState);
				System.out.println("sendMMResult Config.mmCallback = "
						+ Config.mmCallback);
				// A timeout of 0 leaves the HTTP client's default timeouts in place.
				String result = NetworkHelper.sharedNetwork().dopost(
						Config.mmCallback, parmas, 0);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Runs on the main thread; null and the NetworkErrors strings go to onError, and
				// any other reply goes to onComplete.
				NetworkHelper.sharedNetwork().checkResult(result, listener);
			}
		};
		at.execute();
	}
}
