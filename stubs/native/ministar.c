/*
 * Stand-in for the game's native engine: implements the native methods that the Java side
 * declares and prints, through System.out, what arrived.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_norderia_jni_JNIUtils_handlePurchaseResponse(JNIEnv *env, jclass cls, jint code)
{
	char text[64];
	snprintf(text, sizeof text, "handlePurchaseResponse %d", code);
	say(env, text);
}

JNIEXPORT jstring JNICALL Java_com_norderia_ads_AdMobHelper_getAppId(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "engine-ad-unit-placeholder");
}

JNIEXPORT jstring JNICALL Java_com_norderia_ads_AdMobHelper_getUserId(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "engine-user-placeholder");
}

/* The SNS results that PlatformsHelper hands over: "name platform" and what came with it. */
static void sayResult(JNIEnv *env, const char *name, jint platform, jobject first, jobject second)
{
	char head[64];
	jobject values[2] = {first, second};
	jclass strings = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, strings, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jmethodID concat = (*env)->GetMethodID(env, strings, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring text;
	const char *chars;
	int i;
	snprintf(head, sizeof head, "%s %d", name, platform);
	text = (*env)->NewStringUTF(env, head);
	for (i = 0; i < 2; i++) {
		if (values[i] != NULL) {
			text = (*env)->CallObjectMethod(env, text, concat, (*env)->NewStringUTF(env, " "));
			text = (*env)->CallObjectMethod(env, text, concat, (*env)->CallStaticObjectMethod(env, strings, valueOf, values[i]));
		}
	}
	chars = (*env)->GetStringUTFChars(env, text, NULL);
	say(env, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

static jobject timeoutText(JNIEnv *env, jboolean timeout)
{
	return (*env)->NewStringUTF(env, timeout ? "timeout" : "error");
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleLogin(JNIEnv *env, jclass cls, jint platform)
{
	sayResult(env, "login", platform, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleLoginError(JNIEnv *env, jclass cls, jint platform, jboolean timeout)
{
	sayResult(env, "loginError", platform, timeoutText(env, timeout), NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleGetMe(JNIEnv *env, jclass cls, jint platform, jstring meJson, jstring accessToken)
{
	sayResult(env, "getMe", platform, meJson, accessToken);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleGetMeError(JNIEnv *env, jclass cls, jint platform, jboolean timeout)
{
	sayResult(env, "getMeError", platform, timeoutText(env, timeout), NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleTotalFriends(JNIEnv *env, jclass cls, jint platform, jobject friends)
{
	sayResult(env, "getTotalFriends", platform, friends, NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleFriendsError(JNIEnv *env, jclass cls, jint platform, jboolean timeout)
{
	sayResult(env, "getFriendsError", platform, timeoutText(env, timeout), NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handlePublishOk(JNIEnv *env, jclass cls, jint platform)
{
	sayResult(env, "publishOk", platform, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handlePublishError(JNIEnv *env, jclass cls, jint platform, jboolean timeout)
{
	sayResult(env, "publishError", platform, timeoutText(env, timeout), NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleLogout(JNIEnv *env, jclass cls, jint platform)
{
	sayResult(env, "logout", platform, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleFace(JNIEnv *env, jclass cls, jint platform, jstring path)
{
	sayResult(env, "getFace", platform, path, NULL);
}

JNIEXPORT void JNICALL Java_com_norderia_sns_platforms_helper_PlatformsHelper_handleFaceError(JNIEnv *env, jclass cls, jint platform, jboolean timeout)
{
	sayResult(env, "getFaceError", platform, timeoutText(env, timeout), NULL);
}
