/*
 * obnoren_denoise: JNI noise suppression for CallNoiseSuppressor.
 *
 * Wraps the speexdsp preprocessor. Each state handles 480-sample mono frames
 * at 48 kHz (10 ms). nativeProcess denoises a direct ByteBuffer of 480
 * native-order floats on the PCM16 scale (-32768..32767) in place.
 */
#include <jni.h>
#include <stdint.h>
#include <speex/speex_preprocess.h>

#define FRAME_SIZE 480
#define SAMPLE_RATE 48000
#define NOISE_SUPPRESS_DB (-30)

JNIEXPORT jlong JNICALL
Java_com_obnoren_obnoren_1mobile_CallNoiseSuppressor_nativeCreate(JNIEnv *env, jclass cls)
{
    SpeexPreprocessState *st;
    spx_int32_t on = 1;
    spx_int32_t level = NOISE_SUPPRESS_DB;

    (void)env;
    (void)cls;
    st = speex_preprocess_state_init(FRAME_SIZE, SAMPLE_RATE);
    if (st == NULL)
        return 0;
    speex_preprocess_ctl(st, SPEEX_PREPROCESS_SET_DENOISE, &on);
    speex_preprocess_ctl(st, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &level);
    return (jlong)(intptr_t)st;
}

JNIEXPORT void JNICALL
Java_com_obnoren_obnoren_1mobile_CallNoiseSuppressor_nativeDestroy(JNIEnv *env, jclass cls, jlong state)
{
    (void)env;
    (void)cls;
    if (state != 0)
        speex_preprocess_state_destroy((SpeexPreprocessState *)(intptr_t)state);
}

JNIEXPORT jboolean JNICALL
Java_com_obnoren_obnoren_1mobile_CallNoiseSuppressor_nativeProcess(JNIEnv *env, jclass cls, jlong state,
                                                                  jobject buffer, jint frames)
{
    SpeexPreprocessState *st = (SpeexPreprocessState *)(intptr_t)state;
    spx_int16_t pcm[FRAME_SIZE];
    float *samples;
    jlong capacity;
    int i;

    (void)cls;
    if (st == NULL || buffer == NULL || frames != FRAME_SIZE)
        return JNI_FALSE;
    samples = (float *)(*env)->GetDirectBufferAddress(env, buffer);
    capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (samples == NULL || capacity < (jlong)(FRAME_SIZE * sizeof(float)))
        return JNI_FALSE;

    for (i = 0; i < FRAME_SIZE; i++) {
        float v = samples[i];
        if (v != v)                     /* NaN */
            v = 0.0f;
        else if (v < -32768.0f)
            v = -32768.0f;
        else if (v > 32767.0f)
            v = 32767.0f;
        pcm[i] = (spx_int16_t)(v < 0.0f ? v - 0.5f : v + 0.5f);
    }

    speex_preprocess_run(st, pcm);

    for (i = 0; i < FRAME_SIZE; i++)
        samples[i] = (float)pcm[i];
    return JNI_TRUE;
}
