/*
 * A single shared object through which the engine drives the social platforms by number. Each
 * request method wraps its platform call in a Runnable, and onPlatform runs it on the activity's
 * UI thread, first initialising that platform with keys from the manifest meta-data if this is its
 * first use. Platforms report back through the PlatformsInfo callbacks, which are forwarded
 * unchanged to the native handlers. The activity field must already be set when onPlatform runs.
 * loginPlatforms, publish and savePicture set it, while getMyInfo, getFans, getFriends and both
 * instance face methods rely on an earlier call. Picture saves and face downloads run on threads
 * of their own.
 */
package com.norderia.sns.platforms.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.norderia.sns.platforms.fackbook.IVGFacebook;
import com.norderia.sns.platforms.kaixi.IVGKaixin;
import com.norderia.sns.platforms.me2day.IVGMe2day;
import com.norderia.sns.platforms.mixi.IVGMixi;
import com.norderia.sns.platforms.renren.IVGRenRen;
import com.norderia.sns.platforms.sina.IVGSina;
import com.norderia.sns.platforms.tencent.IVGTencent;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the engine's SNS calls to the platform it names, on the UI thread, and the platforms'
 * results back to the engine through the native callbacks below.
 */
public class PlatformsHelper implements IVGUtils.PlatformsInfo {
	/**
	 * These platform numbers are shared with the native side, and 3 has no platform. For an
	 * unknown number, onPlatform logs it once and the request's switch matches no case, so nothing
	 * is sent.
	 */
	public static final int FACEBOOK = 0;
	public static final int SINA = 1;
	public static final int RENREN = 2;
	public static final int ME2DAY = 4;
	public static final int KAIXIN = 5;
	public static final int MIXI = 6;
	public static final int TENCENT = 7;

	private static final String TAG = "PlatformsHelper";
	/**
	 * A timeout in milliseconds, 20 seconds, used for the network calls that take one and for
	 * picture downloads.
	 */
	private static final int TIMEOUT = 20000;
	/**
	 * The instance is created lazily in sharedPlatformsHelper, and the method is synchronized so
	 * that every thread gets the same instance.
	 */
	private static PlatformsHelper platformsHelper = null;

	/**
	 * Holds the latest activity passed in. onPlatform uses it to reach the UI thread, key uses it
	 * to read the meta-data, and Kaixin's publish uses it as well.
	 */
	private Activity activity = null;
	/**
	 * Holds the platform numbers already initialised. It is read and changed only inside
	 * onPlatform's UI-thread task, so a plain HashSet needs no locking.
	 */
	private final Set<Integer> initialised = new HashSet<Integer>();

	public static synchronized PlatformsHelper sharedPlatformsHelper() {
		if (platformsHelper == null) {
			platformsHelper = new PlatformsHelper();
		}
		return platformsHelper;
	}

	public void loginPlatforms(final int platform, Activity activity) {
		this.activity = activity;
		onPlatform(platform, new Runnable() {
			public void run() {
				switch (platform) {
				case FACEBOOK:
					IVGFacebook.sharedIVGFacebook().login();
					break;
				case SINA:
					IVGSina.sharedIVGSina().login();
					break;
				case ME2DAY:
					// Only me2day and Mixi take a timeout for login; the other platforms' login
					// calls don't take one.
					IVGMe2day.sharedIVGMe2day().login(TIMEOUT);
					break;
				case MIXI:
					IVGMixi.sharedIVGMixi().login(TIMEOUT);
					break;
				case RENREN:
					IVGRenRen.sharedIVGRenRen().login();
					break;
				case KAIXIN:
					IVGKaixin.sharedIVGKaixin().login();
					break;
				case TENCENT:
					IVGTencent.sharedIVGTencent().login();
					break;
				}
			}
		});
	}

	public void getMyInfo(final int platform) {
		onPlatform(platform, new Runnable() {
			public void run() {
				switch (platform) {
				case FACEBOOK:
					IVGFacebook.sharedIVGFacebook().getUID(TIMEOUT);
					break;
				case SINA:
					IVGSina.sharedIVGSina().getMeID(TIMEOUT);
					break;
				case ME2DAY:
					IVGMe2day.sharedIVGMe2day().getMe(TIMEOUT);
					break;
				case MIXI:
					IVGMixi.sharedIVGMixi().getMe(TIMEOUT);
					break;
				case RENREN:
					IVGRenRen.sharedIVGRenRen().getMyID(TIMEOUT);
					break;
				case KAIXIN:
					IVGKaixin.sharedIVGKaixin().getMe(TIMEOUT);
					break;
				case TENCENT:
					IVGTencent.sharedIVGTencent().getMyInfo();
					break;
				}
			}
		});
	}

	/**
	 * Everyone who follows the player, where the platform keeps that list apart from the friends.
	 */
	public void getFans(final int platform) {
		// Only Sina and Tencent have a separate followers call. Every other number goes to
		// getFriends, so the caller gets the friend list instead.
		switch (platform) {
		case SINA:
			onPlatform(platform, new Runnable() {
				public void run() {
					IVGSina.sharedIVGSina().getFollowersFriends(TIMEOUT);
				}
			});
			break;
		case TENCENT:
			onPlatform(platform, new Runnable() {
				public void run() {
					IVGTencent.sharedIVGTencent().getFans();
				}
			});
			break;
		default:
			getFriends(platform);
		}
	}

	public void getFriends(final int platform) {
		onPlatform(platform, new Runnable() {
			public void run() {
				switch (platform) {
				case FACEBOOK:
					IVGFacebook.sharedIVGFacebook().getFriendsCount(TIMEOUT);
					break;
				case SINA:
					IVGSina.sharedIVGSina().getAllFriends(TIMEOUT);
					break;
				case ME2DAY:
					IVGMe2day.sharedIVGMe2day().getFriends(TIMEOUT);
					break;
				case MIXI:
					IVGMixi.sharedIVGMixi().getFriends(TIMEOUT);
					break;
				case RENREN:
					IVGRenRen.sharedIVGRenRen().getAllFriends(TIMEOUT);
					break;
				case KAIXIN:
					IVGKaixin.sharedIVGKaixin().getAllFriends(TIMEOUT);
					break;
				case TENCENT:
					IVGTencent.sharedIVGTencent().getFriends();
					break;
				}
			}
		});
	}

	public void getMeFace(final int platform, final String path) {
		onPlatform(platform, new Runnable() {
			public void run() {
				switch (platform) {
				case FACEBOOK:
					IVGFacebook.sharedIVGFacebook().getMeFace(path);
					break;
				case SINA:
					IVGSina.sharedIVGSina().getMeFace(path);
					break;
				case ME2DAY:
					IVGMe2day.sharedIVGMe2day().getMeFace(path);
					break;
				case MIXI:
					IVGMixi.sharedIVGMixi().getMeFace(path);
					break;
				case RENREN:
					IVGRenRen.sharedIVGRenRen().getMeFace(path);
					break;
				case KAIXIN:
					IVGKaixin.sharedIVGKaixin().getMeFace(path);
					break;
				case TENCENT:
					IVGTencent.sharedIVGTencent().getMeFace(path);
					break;
				}
			}
		});
	}

	public void getFriendsFace(final int platform, final String path) {
		onPlatform(platform, new Runnable() {
			public void run() {
				switch (platform) {
				case FACEBOOK:
					IVGFacebook.sharedIVGFacebook().getFriendsFace(path);
					break;
				case SINA:
					IVGSina.sharedIVGSina().getFriendsFace(path);
					break;
				case ME2DAY:
					IVGMe2day.sharedIVGMe2day().getFriendsFace(path);
					break;
				case MIXI:
					IVGMixi.sharedIVGMixi().getFriendsFace(path);
					break;
				case RENREN:
					IVGRenRen.sharedIVGRenRen().getFriendsFace(path);
					break;
				case KAIXIN:
					IVGKaixin.sharedIVGKaixin().getFriendsFace(path);
					break;
				case TENCENT:
					IVGTencent.sharedIVGTencent().getFriendsFace(path);
					break;
				}
			}
		});
	}

	/**
	 * ids names the friends to tell, where the platform takes them; title is the link's name.
	 */
	public void publish(Activity activity, final int platform, final String ids, final String title,
			final String content, final String link, final String photoPath) {
		// The Kaixin case reads this field when the task runs, not when publish is called, so a
		// later publish, login or save that sets another activity in between changes which one it
		// gets.
		this.activity = activity;
		onPlatform(platform, new Runnable() {
			public void run() {
				switch (platform) {
				case FACEBOOK:
					// Each platform takes a different subset of the arguments, in its own order.
					// Sina and Tencent get only the content and the photo, and only Facebook and
					// me2day receive ids.
					IVGFacebook.sharedIVGFacebook().publish(ids, photoPath, content, title, link, TIMEOUT);
					break;
				case SINA:
					IVGSina.sharedIVGSina().publish(content, photoPath, TIMEOUT);
					break;
				case ME2DAY:
					IVGMe2day.sharedIVGMe2day().publish(title, link, content, photoPath, ids, TIMEOUT);
					break;
				case MIXI:
					IVGMixi.sharedIVGMixi().publish(title, content, photoPath, TIMEOUT);
					break;
				case RENREN:
					IVGRenRen.sharedIVGRenRen().publish(title, content, link, photoPath, TIMEOUT);
					break;
				case KAIXIN:
					IVGKaixin.sharedIVGKaixin().add(PlatformsHelper.this.activity, content, photoPath, TIMEOUT);
					break;
				case TENCENT:
					IVGTencent.sharedIVGTencent().add(content, photoPath);
					break;
				}
			}
		});
	}

	/**
	 * Saves the picture at source, a local path or a URL, into the device's picture gallery under
	 * the file name of name.
	 */
	public void savePicture(final Activity activity, final String source, final String name) {
		this.activity = activity;
		// The copy runs on a new thread, which keeps network and disk work off the caller's
		// thread.
		new Thread(new Runnable() {
			public void run() {
				File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// Only the last segment of name is kept, so "shots/a.png" is saved as a.png
				// directly in the public Pictures folder.
				File picture = new File(gallery, new File(name).getName());
				String url = Uri.parse(source).getScheme() == null ? Uri.fromFile(new File(source)).toString() : source;
				try {
					// saveMyBitmap's result is not checked, so a source that gives no bytes still
					// leaves an empty file and still sends the scan request.
					IVGUtils.saveMyBitmap(activity, url, picture.getPath(), TIMEOUT);
					// Asks the media scanner to index the new file so that gallery apps list it.
					activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(picture)));
					Log.d(TAG, "savePicture -> " + picture);
				} catch (IOException e) {
					Log.d(TAG, "savePicture " + source + " -> " + e);
				}
			}
		}).start();
	}

	/**
	 * initialised.add returns true only the first time a number is seen, so each platform's init
	 * runs once per process, on the UI thread, before its first request. Unknown numbers are added
	 * too, so their log line also appears only once.
	 */
	private void onPlatform(final int platform, final Runnable call) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (initialised.add(platform)) {
					switch (platform) {
					case FACEBOOK:
						initFacebook();
						break;
					case SINA:
						initSina();
						break;
					case ME2DAY:
						IVGMe2day.sharedIVGMe2day().initIVGMe2day(activity, PlatformsHelper.this, key("ME2DAY_APP_KEY"));
						break;
					case MIXI:
						IVGMixi.sharedIVGMixi().initIVGMixi(activity, PlatformsHelper.this, key("MIXI_CONSUMER_KEY"), key("MIXI_CONSUMER_SECRET"));
						break;
					case RENREN:
						IVGRenRen.sharedIVGRenRen().initIVGRenren(activity, PlatformsHelper.this, key("RENREN_API_KEY"), key("RENREN_SECRET_KEY"), key("RENREN_APP_ID"));
						break;
					case KAIXIN:
						IVGKaixin.sharedIVGKaixin().initIVGKaixin(activity, PlatformsHelper.this, key("KAIXIN_API_KEY"), key("KAIXIN_SECRET_KEY"), key("KAIXIN_CALLBACK_URL"));
						break;
					case TENCENT:
						IVGTencent.sharedIVGTencent().initIVGTencent(activity, PlatformsHelper.this, key("TENCENT_APP_KEY"), key("TENCENT_APP_SECRET"));
						break;
					default:
						Log.d(TAG, "no platform " + platform);
					}
				}
				// The request runs in the same UI-thread task, right after any init, so it never
				// reaches a platform that hasn't been initialised.
				call.run();
			}
		});
	}

	private void initFacebook() {
		IVGFacebook.sharedIVGFacebook().initIVGFacebook(activity, this, key("FACEBOOK_APP_ID"));
	}

	private void initSina() {
		IVGSina.sharedIVGSina().initIVGSina(activity, this, key("SINA_APP_KEY"), key("SINA_APP_SECRET"), key("SINA_REDIRECT_URL"));
	}

	private String key(String name) {
		try {
			// Returns null for a name that the meta-data doesn't hold, and each platform's init
			// then receives that null.
			return activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Downloads the player's face from faceUrl into the file path, on a thread of its own.
	 */
	public static void getMeFace(Activity activity, final int platform, final String path, final String faceUrl,
			final IVGUtils.PlatformsInfo platformsInfo) {
		// Unlike the instance getMeFace, this one is given the face's URL and reports through
		// platformsInfo. It always downloads on a new thread.
		new Thread(new Runnable() {
			public void run() {
				saveFace(platform, faceUrl, path, platformsInfo);
			}
		}).start();
	}

	/**
	 * Downloads the face of each friend in friends, {"uid","name","face"} in JSON, into the folder,
	 * named by uid; friends with no face are left out.
	 */
	public static void getFriendsFace(Activity activity, final int platform, final List<String> friends,
			final String folder, final IVGUtils.PlatformsInfo platformsInfo) {
		// A null list reports a single non-timeout face error and starts no thread.
		if (friends == null) {
			platformsInfo.getFaceError(platform, false);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				for (String friend : friends) {
					try {
						JSONObject json = new JSONObject(friend);
						// optString gives "" for a friend with no "face", so that friend is
						// skipped silently. A friend with no "uid", or a string that isn't JSON,
						// throws here and reports a non-timeout error, and the loop goes on to the
						// next friend.
						if (!"".equals(json.optString("face"))) {
							// Each file is named after the uid, so uid "42" in folder "/f" is
							// saved as "/f/42.png". Every friend with a face produces one getFace
							// or one getFaceError callback.
							saveFace(platform, json.getString("face"), new File(folder, json.getString("uid") + ".png").getPath(), platformsInfo);
						}
					} catch (JSONException e) {
						platformsInfo.getFaceError(platform, false);
					}
				}
			}
		}).start();
	}

	private static void saveFace(int platform, String faceUrl, String path, IVGUtils.PlatformsInfo platformsInfo) {
		try {
			// Success needs a non-empty URL and a result of 0, which means some bytes were
			// written. An empty URL, a result of -1 or any other IOException ends in
			// getFaceError(platform, false).
			if (!"".equals(faceUrl) && IVGUtils.saveMyBitmap(null, faceUrl, path, TIMEOUT) == 0) {
				platformsInfo.getFace(platform, path);
				return;
			}
		} catch (SocketTimeoutException e) {
			platformsInfo.getFaceError(platform, true);
			return;
		} catch (IOException e) {
			Log.d(TAG, "getFace " + faceUrl + " -> " + e);
		}
		platformsInfo.getFaceError(platform, false);
	}

	/**
	 * The app's icon, drawn into a bitmap; the system's default icon when the app has none.
	 */
	public static Bitmap getAppIcon(Context context) {
		Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
		// getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no size, and
		// createBitmap rejects sizes below 1, so such an icon is drawn into a 1x1 bitmap.
		int width = Math.max(1, icon.getIntrinsicWidth());
		int height = Math.max(1, icon.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, width, height);
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Each callback forwards its arguments to its native handler on whatever thread the platform
	 * calls from. getFace and getFaceError arrive from the download threads above.
	 */
	public void login(int platform) {
		handleLogin(platform);
	}

	public void loginError(int platform, boolean timeout) {
		handleLoginError(platform, timeout);
	}

	public void getMe(int platform, String meJson, String accessToken) {
		handleGetMe(platform, meJson, accessToken);
	}

	public void getMeError(int platform, boolean timeout) {
		handleGetMeError(platform, timeout);
	}

	public void getTotalFriends(int platform, List<String> friends) {
		handleTotalFriends(platform, friends);
	}

	public void getFriendsError(int platform, boolean timeout) {
		handleFriendsError(platform, timeout);
	}

	public void publishOk(int platform) {
		handlePublishOk(platform);
	}

	public void publishError(int platform, boolean timeout) {
		handlePublishError(platform, timeout);
	}

	public void logout(int platform) {
		handleLogout(platform);
	}

	public void getFace(int platform, String path) {
		handleFace(platform, path);
	}

	public void getFaceError(int platform, boolean timeout) {
		handleFaceError(platform, timeout);
	}

	// native methods for JNI
	public static native void handleLogin(int platform);
	/**
	 * JNI binds each of these methods by its class and method name, so renaming or moving any of
	 * them breaks its link to the native code.
	 */
	public static native void handleLoginError(int platform, boolean timeout);
	public static native void handleGetMe(int platform, String meJson, String accessToken);
	public static native void handleGetMeError(int platform, boolean timeout);
	public static native void handleTotalFriends(int platform, List<String> friends);
	public static native void handleFriendsError(int platform, boolean timeout);
	public static native void handlePublishOk(int platform);
	public static native void handlePublishError(int platform, boolean timeout);
	public static native void handleLogout(int platform);
	public static native void handleFace(int platform, String path);
	public static native void handleFaceError(int platform, boolean timeout);
}
