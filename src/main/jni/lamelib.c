/* The natives of yuku.lamelib.LameLib over libmp3lame. LameLib's handle is an int, so the lame_t
 * pointers are kept in a table here and handed out as small numbers; 0 means init failed. */
#include <jni.h>
#include <lame/lame.h>
#include <pthread.h>

#define MAX_HANDLES 64

static lame_t handles[MAX_HANDLES + 1];
static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;

static lame_t get(jint gf) {
	return gf > 0 && gf <= MAX_HANDLES ? handles[gf] : NULL;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1init(JNIEnv *env, jclass cls) {
	lame_t gfp = lame_init();
	if (gfp == NULL) return 0;
	pthread_mutex_lock(&handles_lock);
	for (int i = 1; i <= MAX_HANDLES; i++) {
		if (handles[i] == NULL) {
			handles[i] = gfp;
			pthread_mutex_unlock(&handles_lock);
			return i;
		}
	}
	pthread_mutex_unlock(&handles_lock);
	lame_close(gfp);
	return 0;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1set_1num_1channels(JNIEnv *env, jclass cls, jint gf, jint nchans) {
	lame_t gfp = get(gf);
	return gfp ? lame_set_num_channels(gfp, nchans) : -1;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1set_1in_1samplerate(JNIEnv *env, jclass cls, jint gf, jint rate) {
	lame_t gfp = get(gf);
	return gfp ? lame_set_in_samplerate(gfp, rate) : -1;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1set_1brate(JNIEnv *env, jclass cls, jint gf, jint brate) {
	lame_t gfp = get(gf);
	return gfp ? lame_set_brate(gfp, brate) : -1;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1init_1params(JNIEnv *env, jclass cls, jint gf) {
	lame_t gfp = get(gf);
	return gfp ? lame_init_params(gfp) : -1;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1encode_1buffer(JNIEnv *env, jclass cls, jint gf,
		jshortArray buffer_l, jshortArray buffer_r, jint nsamples, jbyteArray mp3buf, jint mp3buf_size) {
	lame_t gfp = get(gf);
	if (gfp == NULL) return -1;
	jshort *l = (*env)->GetShortArrayElements(env, buffer_l, NULL);
	jshort *r = buffer_r ? (*env)->GetShortArrayElements(env, buffer_r, NULL) : NULL;
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	int res = lame_encode_buffer(gfp, l, r ? r : l, nsamples, (unsigned char *) out, mp3buf_size);
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	if (r) (*env)->ReleaseShortArrayElements(env, buffer_r, r, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, buffer_l, l, JNI_ABORT);
	return res;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1encode_1flush(JNIEnv *env, jclass cls, jint gf, jbyteArray mp3buf, jint size) {
	lame_t gfp = get(gf);
	if (gfp == NULL) return -1;
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	int res = lame_encode_flush(gfp, (unsigned char *) out, size);
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return res;
}

JNIEXPORT jint JNICALL Java_yuku_lamelib_LameLib_lame_1close(JNIEnv *env, jclass cls, jint gf) {
	pthread_mutex_lock(&handles_lock);
	lame_t gfp = get(gf);
	if (gfp) handles[gf] = NULL;
	pthread_mutex_unlock(&handles_lock);
	return gfp ? lame_close(gfp) : -1;
}
