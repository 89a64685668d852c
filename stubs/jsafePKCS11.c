/*
 * Stand-in for a PKCS#11 driver: the native library jsafePKCS11 behind
 * com.rsa.pkcs11.JP_PKCS11Session. No token is reached. A session keeps the
 * library path, token label and PIN it was opened with, a session handle of
 * its own and the address of this library's function list; closing it wipes
 * the PIN and frees it. The Java side holds the session as the bytes of its
 * address.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct Session Session;

typedef struct {
  Session *(*openSession)(const char *, const char *, const jbyte *, jsize);
  void (*closeSession)(Session *);
} FunctionList;

struct Session {
  char *libraryPath;
  char *tokenLabel;
  jbyte *pin;
  jsize pinLength;
  unsigned long handle;
  const FunctionList *functions;
};

static unsigned long nextHandle = 1;

static char *copyString(const char *s)
{
  return s == NULL ? NULL : strdup(s);
}

static Session *openSession(const char *libraryPath, const char *tokenLabel,
                            const jbyte *pin, jsize pinLength);
static void closeSession(Session *session);

static const FunctionList functionList = { openSession, closeSession };

static Session *openSession(const char *libraryPath, const char *tokenLabel,
                            const jbyte *pin, jsize pinLength)
{
  Session *session = calloc(1, sizeof(Session));
  if (session == NULL) {
    return NULL;
  }
  session->libraryPath = copyString(libraryPath);
  session->tokenLabel = copyString(tokenLabel);
  session->pinLength = pinLength;
  session->pin = malloc(pinLength > 0 ? pinLength : 1);
  if (pin != NULL) {
    memcpy(session->pin, pin, pinLength);
  }
  session->handle = __sync_fetch_and_add(&nextHandle, 1);
  session->functions = &functionList;
  return session;
}

static void closeSession(Session *session)
{
  memset(session->pin, 0, session->pinLength);
  free(session->pin);
  free(session->libraryPath);
  free(session->tokenLabel);
  free(session);
}

static jbyteArray toBytes(JNIEnv *env, const void *value, jsize length)
{
  jbyteArray bytes = (*env)->NewByteArray(env, length);
  if (bytes != NULL) {
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)value);
  }
  return bytes;
}

static Session *fromBytes(JNIEnv *env, jbyteArray nativeSession)
{
  Session *session = NULL;
  if (nativeSession != NULL
      && (*env)->GetArrayLength(env, nativeSession) == sizeof(Session *)) {
    (*env)->GetByteArrayRegion(env, nativeSession, 0, sizeof(Session *),
                               (jbyte *)&session);
  }
  return session;
}

static char *toChars(JNIEnv *env, jstring s)
{
  const char *utf;
  char *copy;
  if (s == NULL) {
    return NULL;
  }
  utf = (*env)->GetStringUTFChars(env, s, NULL);
  copy = copyString(utf);
  (*env)->ReleaseStringUTFChars(env, s, utf);
  return copy;
}

JNIEXPORT jbyteArray JNICALL
Java_com_rsa_pkcs11_JP_1PKCS11Session_nativeMakePKCS11Session(JNIEnv *env,
    jclass cls, jbyteArray nativeSession, jbyteArray nativeData,
    jstring libraryPath, jstring tokenLabel, jbyteArray userPIN)
{
  char *path = toChars(env, libraryPath);
  char *label = toChars(env, tokenLabel);
  jsize pinLength = userPIN == NULL ? 0 : (*env)->GetArrayLength(env, userPIN);
  jbyte *pin = userPIN == NULL ? NULL
                               : (*env)->GetByteArrayElements(env, userPIN, NULL);
  Session *session = functionList.openSession(path, label, pin, pinLength);
  if (pin != NULL) {
    memset(pin, 0, pinLength);
    (*env)->ReleaseByteArrayElements(env, userPIN, pin, JNI_ABORT);
  }
  free(path);
  free(label);
  return session == NULL ? NULL : toBytes(env, &session, sizeof(Session *));
}

JNIEXPORT jbyteArray JNICALL
Java_com_rsa_pkcs11_JP_1PKCS11Session_nativeGetSessionHandle(JNIEnv *env,
    jclass cls, jbyteArray nativeSession)
{
  Session *session = fromBytes(env, nativeSession);
  return session == NULL ? NULL
                         : toBytes(env, &session->handle, sizeof(session->handle));
}

JNIEXPORT jbyteArray JNICALL
Java_com_rsa_pkcs11_JP_1PKCS11Session_nativeGetCryptokiFunctions(JNIEnv *env,
    jclass cls, jbyteArray nativeSession)
{
  Session *session = fromBytes(env, nativeSession);
  return session == NULL ? NULL
                         : toBytes(env, &session->functions, sizeof(session->functions));
}

JNIEXPORT jstring JNICALL
Java_com_rsa_pkcs11_JP_1PKCS11Session_nativeGetTokenLabel(JNIEnv *env,
    jclass cls, jbyteArray nativeSession)
{
  Session *session = fromBytes(env, nativeSession);
  return session == NULL || session->tokenLabel == NULL
             ? NULL : (*env)->NewStringUTF(env, session->tokenLabel);
}

JNIEXPORT void JNICALL
Java_com_rsa_pkcs11_JP_1PKCS11Session_nativeCloseSession(JNIEnv *env,
    jobject self, jbyteArray nativeSession)
{
  Session *session = fromBytes(env, nativeSession);
  if (session != NULL) {
    session->functions->closeSession(session);
  }
}
