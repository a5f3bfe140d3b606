/*
 * Stand-in for the game's native library (cocos2d-x C++ code): each JNI function that the Java side
 * calls reports its call and arguments through android.util.Log, tag "native".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "native");
	jstring msg = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, d, tag, msg);
}

static void report_result(JNIEnv *env, const char *name, jint result, jstring message, jstring orderId)
{
	const char *m = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
	const char *o = orderId ? (*env)->GetStringUTFChars(env, orderId, NULL) : NULL;
	char text[1024];
	snprintf(text, sizeof text, "%s(%d, %s, %s)", name, (int) result, m ? m : "null", o ? o : "null");
	if (m) (*env)->ReleaseStringUTFChars(env, message, m);
	if (o) (*env)->ReleaseStringUTFChars(env, orderId, o);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_weldenor_slly_slly_rechargeResultWO(JNIEnv *env, jobject self,
		jint result, jstring message, jstring orderId)
{
	report_result(env, "rechargeResultWO", result, message, orderId);
}

JNIEXPORT void JNICALL Java_com_weldenor_slly_slly_rechargeResultAiyouxi(JNIEnv *env, jobject self,
		jint result, jstring message, jstring orderId)
{
	report_result(env, "rechargeResultAiyouxi", result, message, orderId);
}

JNIEXPORT void JNICALL Java_com_weldenor_slly_YidongMMHelper_rechargeResultYidongMM(JNIEnv *env,
		jclass cls, jint result, jstring message, jstring orderId)
{
	report_result(env, "rechargeResultYidongMM", result, message, orderId);
}

JNIEXPORT void JNICALL Java_com_weldenor_slly_DataCollect_GameExit(JNIEnv *env, jobject self, jint choice)
{
	char text[64];
	snprintf(text, sizeof text, "GameExit(%d)", (int) choice);
	report(env, text);
}
