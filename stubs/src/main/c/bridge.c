/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): the C half.
 * JNI_OnLoad asks the Java half (com.fenmedor.crypto.stub.Bridge) for the native methods of
 * com.fenmedor.crypto.FSP11Crypt, makes one libffi closure for each and registers them. A closure
 * boxes its arguments into an Object[], calls Bridge.call with the receiver and unboxes the answer.
 * It also gives TokenObjects the PIN calls that the JDK's PKCS#11 wrapper lacks.
 */
#include <dlfcn.h>
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    ffi_cif cif;
    ffi_type **types;
    int index;
    int nargs;
    char ret;
    char *kinds;
} Entry;

static jclass bridge, objectClass, intClass, longClass, boolClass;
static jmethodID callId, intOf, longOf, boolOf, intValue, longValue, boolValue;

/* The kind of each JNI type: I, J, Z, V, or L for any reference. */
static char kindOf(const char **sig)
{
    char c = **sig;
    if (c == '[') {
        while (**sig == '[') (*sig)++;
        kindOf(sig);
        return 'L';
    }
    if (c == 'L') {
        *sig = strchr(*sig, ';') + 1;
        return 'L';
    }
    (*sig)++;
    return c;
}

static ffi_type *ffiOf(char kind)
{
    switch (kind) {
    case 'I': return &ffi_type_sint32;
    case 'J': return &ffi_type_sint64;
    case 'Z': return &ffi_type_uint8;
    case 'V': return &ffi_type_void;
    default: return &ffi_type_pointer;
    }
}

static void handler(ffi_cif *cif, void *ret, void **args, void *data)
{
    Entry *e = data;
    JNIEnv *env = *(JNIEnv **) args[0];
    jobject self = *(jobject *) args[1];
    jobjectArray boxed = (*env)->NewObjectArray(env, e->nargs, objectClass, NULL);
    for (int i = 0; i < e->nargs; i++) {
        void *a = args[i + 2];
        jobject o;
        switch (e->kinds[i]) {
        case 'I': o = (*env)->CallStaticObjectMethod(env, intClass, intOf, *(jint *) a); break;
        case 'J': o = (*env)->CallStaticObjectMethod(env, longClass, longOf, *(jlong *) a); break;
        case 'Z': o = (*env)->CallStaticObjectMethod(env, boolClass, boolOf, *(jboolean *) a); break;
        default: o = *(jobject *) a;
        }
        (*env)->SetObjectArrayElement(env, boxed, i, o);
    }
    jobject r = (*env)->CallStaticObjectMethod(env, bridge, callId, self, e->index, boxed);
    if ((*env)->ExceptionCheck(env)) r = NULL;
    switch (e->ret) {
    case 'V': break;
    case 'I': *(ffi_sarg *) ret = r ? (*env)->CallIntMethod(env, r, intValue) : 0; break;
    case 'J': *(jlong *) ret = r ? (*env)->CallLongMethod(env, r, longValue) : 0; break;
    case 'Z': *(ffi_arg *) ret = r ? (*env)->CallBooleanMethod(env, r, boolValue) : 0; break;
    default: *(jobject *) ret = r;
    }
}

static jclass global(JNIEnv *env, const char *name)
{
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass target = (*env)->FindClass(env, "com/fenmedor/crypto/FSP11Crypt");
    if (target == NULL || (bridge = global(env, "com/fenmedor/crypto/stub/Bridge")) == NULL) return JNI_ERR;
    objectClass = global(env, "java/lang/Object");
    intClass = global(env, "java/lang/Integer");
    longClass = global(env, "java/lang/Long");
    boolClass = global(env, "java/lang/Boolean");
    intOf = (*env)->GetStaticMethodID(env, intClass, "valueOf", "(I)Ljava/lang/Integer;");
    longOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    boolOf = (*env)->GetStaticMethodID(env, boolClass, "valueOf", "(Z)Ljava/lang/Boolean;");
    intValue = (*env)->GetMethodID(env, intClass, "intValue", "()I");
    longValue = (*env)->GetMethodID(env, longClass, "longValue", "()J");
    boolValue = (*env)->GetMethodID(env, boolClass, "booleanValue", "()Z");
    callId = (*env)->GetStaticMethodID(env, bridge, "call", "(Ljava/lang/Object;I[Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID list = (*env)->GetStaticMethodID(env, bridge, "natives", "(Ljava/lang/Class;)[Ljava/lang/String;");
    jobjectArray found = (*env)->CallStaticObjectMethod(env, bridge, list, target);
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;

    /* Each entry reads "number name signature"; the number is the one Bridge.call takes. */
    jsize n = (*env)->GetArrayLength(env, found);
    JNINativeMethod *methods = calloc(n, sizeof(JNINativeMethod));
    for (jsize i = 0; i < n; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, found, i);
        const char *chars = (*env)->GetStringUTFChars(env, js, NULL);
        char *name;
        Entry *e = calloc(1, sizeof(Entry));
        e->index = (int) strtol(chars, &name, 10);
        name = strdup(name + 1);
        (*env)->ReleaseStringUTFChars(env, js, chars);
        char *sig = strchr(name, ' ');
        *sig++ = 0;
        const char *p = sig + 1;
        e->kinds = calloc(strlen(sig) + 1, 1);
        while (*p != ')') e->kinds[e->nargs++] = kindOf(&p);
        p++;
        e->ret = kindOf(&p);
        e->types = calloc(e->nargs + 2, sizeof(ffi_type *));
        e->types[0] = &ffi_type_pointer;
        e->types[1] = &ffi_type_pointer;
        for (int k = 0; k < e->nargs; k++) e->types[k + 2] = ffiOf(e->kinds[k]);
        void *code;
        ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &code);
        if (closure == NULL
            || ffi_prep_cif(&e->cif, FFI_DEFAULT_ABI, e->nargs + 2, ffiOf(e->ret), e->types) != FFI_OK
            || ffi_prep_closure_loc(closure, &e->cif, handler, e, code) != FFI_OK) return JNI_ERR;
        methods[i].name = name;
        methods[i].signature = sig;
        methods[i].fnPtr = code;
    }
    if ((*env)->RegisterNatives(env, target, methods, n) != 0) return JNI_ERR;
    return JNI_VERSION_1_8;
}

/* C_SetPIN(session, old, pin), or C_InitPIN(session, pin) when old is null, in the module the JDK's
 * wrapper has loaded from that path; answers the CKR value. */
JNIEXPORT jlong JNICALL Java_com_fenmedor_crypto_stub_TokenObjects_pin(JNIEnv *env, jclass c, jstring module, jlong session,
                                                                     jbyteArray old, jbyteArray pin)
{
    const char *path = (*env)->GetStringUTFChars(env, module, NULL);
    void *lib = dlopen(path, RTLD_NOW | RTLD_NOLOAD);
    (*env)->ReleaseStringUTFChars(env, module, path);
    void *fn = lib ? dlsym(lib, old ? "C_SetPIN" : "C_InitPIN") : NULL;
    if (fn == NULL) return 0x6; /* CKR_FUNCTION_FAILED */
    jbyte *p = (*env)->GetByteArrayElements(env, pin, NULL);
    unsigned long n = (*env)->GetArrayLength(env, pin), rv;
    if (old) {
        jbyte *o = (*env)->GetByteArrayElements(env, old, NULL);
        rv = ((unsigned long (*)(unsigned long, jbyte *, unsigned long, jbyte *, unsigned long)) fn)(
            session, o, (*env)->GetArrayLength(env, old), p, n);
        (*env)->ReleaseByteArrayElements(env, old, o, JNI_ABORT);
    } else {
        rv = ((unsigned long (*)(unsigned long, jbyte *, unsigned long)) fn)(session, p, n);
    }
    (*env)->ReleaseByteArrayElements(env, pin, p, JNI_ABORT);
    dlclose(lib);
    return rv;
}
