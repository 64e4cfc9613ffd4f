/*
 * libcacao_cacao.so: the container's native runtime library (JNI).
 * User lookups through the system's password database, and syslog output.
 */
#include <jni.h>
#include <pwd.h>
#include <string.h>
#include <syslog.h>

/* uid of the named user, -1 when the user is unknown */
static long lookup_uid(JNIEnv *env, jstring name)
{
    const char *user;
    struct passwd *pw;
    long uid = -1;

    if (name == NULL) {
        return -1;
    }
    user = (*env)->GetStringUTFChars(env, name, NULL);
    if (user == NULL) {
        return -1;
    }
    pw = getpwnam(user);
    if (pw != NULL) {
        uid = (long) pw->pw_uid;
    }
    (*env)->ReleaseStringUTFChars(env, name, user);
    return uid;
}

JNIEXPORT jlong JNICALL
Java_com_sun_cacao_agent_auth_AssertMechanism_getUid(JNIEnv *env, jclass cls, jstring name)
{
    return (jlong) lookup_uid(env, name);
}

JNIEXPORT jint JNICALL
Java_com_sun_cacao_agent_auth_UserPrincipal_getUid(JNIEnv *env, jclass cls, jstring name)
{
    return (jint) lookup_uid(env, name);
}

JNIEXPORT jboolean JNICALL
Java_com_sun_cacao_agent_auth_RootAccessController_isRoot(JNIEnv *env, jobject obj, jstring name)
{
    return lookup_uid(env, name) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_sun_cacao_logging_SyslogHandler_doSyslog(JNIEnv *env, jclass cls, jstring message,
                                                  jstring name, jint pri)
{
    /* openlog keeps the pointer it is given, so the ident lives in a static buffer */
    static char ident[64];
    const char *msg;
    const char *id;

    if (message == NULL || name == NULL) {
        return;
    }
    id = (*env)->GetStringUTFChars(env, name, NULL);
    if (id == NULL) {
        return;
    }
    if (strncmp(ident, id, sizeof(ident) - 1) != 0) {
        strncpy(ident, id, sizeof(ident) - 1);
        openlog(ident, LOG_PID, LOG_DAEMON);
    }
    (*env)->ReleaseStringUTFChars(env, name, id);

    msg = (*env)->GetStringUTFChars(env, message, NULL);
    if (msg == NULL) {
        return;
    }
    syslog(LOG_DAEMON | (pri & LOG_PRIMASK), "%s", msg);
    (*env)->ReleaseStringUTFChars(env, message, msg);
}
