/*
 * Stand-in for the native download engine (the libraries xlcommon, xlxml, download_engine and
 * xunlei_cloud_android that DownloadEngine loads; no registry serves them). The build compiles
 * this one file into each of the four. It answers every native method that DownloadEngine
 * declares, and downloads nothing: there are no local tasks, and every call succeeds (0).
 * Keys and hashes are stable hex digests of their inputs (64-bit FNV-1a, seeded per 16 digits),
 * so the same input always gives the same key.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FNV_OFFSET 14695981039346656037ULL
#define FNV_PRIME 1099511628211ULL

static unsigned long long fnv(unsigned long long h, const char *s) {
	while (*s) {
		h ^= (unsigned char) *s++;
		h *= FNV_PRIME;
	}
	return h;
}

/* digits hex digits (a multiple of 8, at most 64) of text into out. */
static void digest(const char *text, int digits, char *out) {
	int i;
	out[0] = '\0';
	for (i = 0; i < digits; i += 16) {
		char part[17];
		unsigned long long h = fnv(FNV_OFFSET + (unsigned long long) i, text);
		snprintf(part, sizeof part, "%016llX", h);
		strncat(out, part, (size_t) (digits - i < 16 ? digits - i : 16));
	}
}

static const char *chars(JNIEnv *env, jstring s) {
	return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
	if (s != NULL && c != NULL) {
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

JNIEXPORT jint JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_initJniFields(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT void JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_sendMessageHandler(JNIEnv *env, jclass cls,
		jint callbackId, jint param) {
}

/* No server session here: the cookie is empty. */
JNIEXPORT jstring JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_getServerCookie(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "");
}

/* The key that AccountAesUtil encrypts saved accounts with: fixed for this stand-in. */
JNIEXPORT jstring JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_getAccountKey(JNIEnv *env, jclass cls) {
	char key[17];
	digest("account key", 16, key);
	return (*env)->NewStringUTF(env, key);
}

/* A 32-digit key over all five inputs (VodPlayManager lower-cases it). */
JNIEXPORT jstring JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_getCheckKey(JNIEnv *env, jclass cls,
		jlong fileSize, jstring url, jstring peerId, jint blockSize, jint blockCount) {
	const char *u = chars(env, url);
	const char *p = chars(env, peerId);
	char text[4096];
	char key[33];
	snprintf(text, sizeof text, "%lld|%s|%s|%d|%d", (long long) fileSize, u ? u : "", p ? p : "",
			(int) blockSize, (int) blockCount);
	release(env, url, u);
	release(env, peerId, p);
	digest(text, 32, key);
	return (*env)->NewStringUTF(env, key);
}

/* A 40-digit hash of the address and block size. */
JNIEXPORT jstring JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_getUrlHashByUrl(JNIEnv *env, jobject self,
		jstring url, jint blockSize) {
	const char *u = chars(env, url);
	char text[4096];
	char hash[41];
	snprintf(text, sizeof text, "%s|%d", u ? u : "", (int) blockSize);
	release(env, url, u);
	digest(text, 40, hash);
	return (*env)->NewStringUTF(env, hash);
}

/* No local tasks: nothing is added to the task list. */
JNIEXPORT jint JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_getAllLocalTasks(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_getTaskInfoByTaskId(JNIEnv *env, jobject self,
		jint taskId) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_pauseTask(JNIEnv *env, jobject self,
		jint taskId) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvolio_cloud_service_DownloadEngine_setNetType(JNIEnv *env, jobject self,
		jint netType) {
	return 0;
}
