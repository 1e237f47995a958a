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
