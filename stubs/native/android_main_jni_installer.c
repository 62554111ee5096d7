/*
 * Stand-in for the printer's native library android_main_jni_installer (the device's shutdown and
 * reboot). It does not stop anything: it records the shutdown type it receives (0 shutdown,
 * 1 reboot), one line per call, in the file named by ANDROID_SHUTDOWN_RECORD, or in
 * /tmp/android_main_jni_installer.shutdown when that is not set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT void JNICALL
Java_jp_co_velralio_advop_installer_jni_JniWrapper_androidStartShutdown(JNIEnv *env, jclass cls, jint type)
{
    const char *path = getenv("ANDROID_SHUTDOWN_RECORD");
    FILE *f = fopen(path ? path : "/tmp/android_main_jni_installer.shutdown", "a");
    if (f) {
        fprintf(f, "%d\n", (int) type);
        fclose(f);
    }
}
