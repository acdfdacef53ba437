/*
 * Stand-in for the encryption SDK's native library (libvibesimplejava.so): the JNI natives of
 * com.renralia.toolkit.vtksimplejavaJNI that the Java layer calls. Keys are derived locally
 * from identities (and FPE format names); there is no key server, policy or network access.
 * FPE: keyed Feistel over the alphanumeric characters, keeping digits, lower and upper case
 * letters in their class and every other character in place. AES: AES-256 (CBC + HMAC, or
 * deterministic SIV-style CTR). Secure files: AES-256-CTR, content key wrapped per reader.
 * Built by build.sh against libcrypto.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <pthread.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/crypto.h>

#define FN(n) Java_com_renralia_toolkit_vtksimplejavaJNI_##n
#define CTXA JNIEnv *e, jclass jc, jlong h, jobject ho

/* error codes, equal to securedata.enterprise.ErrorCodes */
enum { E_GENERAL = 1, E_NULL_ARG = 8, E_NON_NULL_ARG = 9, E_INVALID_INPUT = 17, E_INVALID_INPUT_LENGTH = 18,
  E_BUFFER_TOO_SMALL = 22, E_INVALID_PARAMS = 31, E_FPE_LEN_ZERO = 76, E_FPE_TOO_SHORT = 77,
  E_INVALID_ALGORITHM = 557, E_CANNOT_VERIFY_CERT = 571, E_INPUT_NOT_FORMAT = 679, E_INVALID_ARG = 1600,
  E_INVALID_ENCODING = 1602, E_INVALID_KEYNUM = 1604, E_NULL_LIB_CTX = 1607, E_INVALID_AUTH = 1608,
  E_OP_PHASE = 1703, E_SF_VERSION = 1710, E_NO_IDENTITY = 1900 };

/* library constants of this stand-in */
#define F_NO_STORAGE 0x1
#define F_PW_STORAGE 0x2
#define F_FILE_POLICY 0x4
#define F_DEBUG_MEMORY 0x8
#define F_WEAK_SEED 0x10
#define F_NON_HW_RNG 0x20
#define F_NO_POLICY 0x40
#define F_MEMORY_STORAGE 0x80
#define F_FPE_ALL_BITSIZES 0x100
#define F_SSLTRACE 0x200
#define F_NO_IPC_SYNC 0x400
#define F_ALL 0x7ff
enum { MODE_PROTECT = 1, MODE_ACCESS = 2 };
enum { B64_NO_NEW_LINE = 1, B64_NEW_LINE_LF = 2, B64_NO_ERROR_CHECK = 4 };
enum { AES_EMES = 1, AES_CBC = 2 };
enum { D_MD5 = 1, D_SHA1, D_SHA224, D_SHA256, D_SHA384, D_SHA512, D_SHA1GEN };
enum { AUTH_SHARED_SECRET = 1, AUTH_USER_PASSWORD = 2 };
#define FMT_CUSTOM "CUSTOM"
#define VER_MAJOR 1
#define VER_MINOR 0
#define VER_PATCH 0
#define VER_STR "1.0.0-standin"

#define MAG_CTX 0x43545831u
#define MAG_FPE 0x46504531u
#define MAG_AES 0x41455331u
#define MAG_VER 0x56455231u

static __thread char last_err[512];
#define OOM(e) tkerr(e, E_GENERAL, "out of memory")

static void tkerr(JNIEnv *e, int code, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(last_err, sizeof last_err, fmt, ap);
    va_end(ap);
    if ((*e)->ExceptionCheck(e)) return;
    jclass c = (*e)->FindClass(e, "com/renralia/toolkit/ToolkitException");
    if (!c) return;
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;I)V");
    jstring s = m ? (*e)->NewStringUTF(e, last_err) : NULL;
    jobject o = s ? (*e)->NewObject(e, c, m, s, (jint)code) : NULL;
    if (o) (*e)->Throw(e, (jthrowable)o);
}

/* UTF-8 copy of a Java string; NULL for a null string. Returns -1 (exception pending) on failure. */
static int jstr(JNIEnv *e, jstring s, char **out)
{
    *out = NULL;
    if (!s) return 0;
    const char *u = (*e)->GetStringUTFChars(e, s, NULL);
    if (!u) return -1;
    *out = strdup(u);
    (*e)->ReleaseStringUTFChars(e, s, u);
    if (!*out) { OOM(e); return -1; }
    return 0;
}

static int jbytes(JNIEnv *e, jbyteArray a, unsigned char **out, size_t *len)
{
    *out = NULL; *len = 0;
    if (!a) return 0;
    jsize n = (*e)->GetArrayLength(e, a);
    *out = malloc(n ? n : 1);
    if (!*out) { OOM(e); return -1; }
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)*out);
    *len = n;
    return 0;
}

static jbyteArray mkbytes(JNIEnv *e, const unsigned char *p, size_t n)
{
    jbyteArray a = (*e)->NewByteArray(e, (jsize)n);
    if (a) (*e)->SetByteArrayRegion(e, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

static jobjectArray mkstrs(JNIEnv *e, char **v, int n)
{
    jclass sc = (*e)->FindClass(e, "java/lang/String");
    jobjectArray a = sc ? (*e)->NewObjectArray(e, n, sc, NULL) : NULL;
    for (int i = 0; a && i < n; i++) {
        jstring s = (*e)->NewStringUTF(e, v[i]);
        if (!s) return NULL;
        (*e)->SetObjectArrayElement(e, a, i, s);
        (*e)->DeleteLocalRef(e, s);
    }
    return a;
}

static int empty(const char *s) { return !s || !*s; }

static void wipe(char *sec, char *user, char *pw)
{
    if (sec) OPENSSL_cleanse(sec, strlen(sec));
    if (pw) OPENSSL_cleanse(pw, strlen(pw));
    free(sec); free(user); free(pw);
}

static void kdf(const char *label, const char *a, const char *b, unsigned char out[32])
{
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_DigestInit_ex(c, EVP_sha256(), NULL);
    EVP_DigestUpdate(c, label, strlen(label) + 1);
    EVP_DigestUpdate(c, a, strlen(a) + 1);
    if (b) EVP_DigestUpdate(c, b, strlen(b) + 1);
    EVP_DigestFinal_ex(c, out, NULL);
    EVP_MD_CTX_free(c);
}

static void hmac(const unsigned char *k, const void *d, size_t n, unsigned char out[32])
{
    HMAC(EVP_sha256(), k, 32, d, n, out, NULL);
}

/* credentials for an auth method type: 1 = shared secret, 2 = username + password */
static int check_auth(JNIEnv *e, int type, const char *secret, const char *user, const char *pw)
{
    if ((type == AUTH_SHARED_SECRET && !empty(secret)) || (type == AUTH_USER_PASSWORD && !empty(user) && !empty(pw)))
        return 0;
    tkerr(e, E_INVALID_AUTH, "missing or invalid authentication (method %d)", type);
    return -1;
}

/* ---------------- constants ---------------- */
#define CL(n, v) JNIEXPORT jlong JNICALL FN(LibraryContext_1##n##_1get)(JNIEnv *e, jclass c) { return (v); }
#define CS(n, v) JNIEXPORT jstring JNICALL FN(LibraryContext_1##n##_1get)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, v); }

JNIEXPORT jint JNICALL FN(VSK_1USE_1SWIG_1EXCEPTION_1SUPPORT_1get)(JNIEnv *e, jclass c) { return 1; }
CL(LIB_1CTX_1NO_1STORAGE, F_NO_STORAGE)
CL(LIB_1CTX_1PASSWORD_1PROTECTED_1STORAGE, F_PW_STORAGE)
CL(LIB_1CTX_1FILE_1POLICY, F_FILE_POLICY)
CL(LIB_1CTX_1DEBUG_1MEMORY, F_DEBUG_MEMORY)
CL(LIB_1CTX_1ALLOW_1WEAK_1RANDOM_1SEED, F_WEAK_SEED)
CL(LIB_1CTX_1ALLOW_1NON_1HARDWARE_1RNG, F_NON_HW_RNG)
CL(LIB_1CTX_1NO_1POLICY, F_NO_POLICY)
CL(LIB_1CTX_1MEMORY_1STORAGE, F_MEMORY_STORAGE)
CL(LIB_1CTX_1FPE_1ALL_1BITSIZES, F_FPE_ALL_BITSIZES)
CL(LIB_1CTX_1SSLTRACE, F_SSLTRACE)
CL(LIB_1CTX_1NO_1INTER_1PROCESS_1SYNC, F_NO_IPC_SYNC)
CL(CHARACTER_1SET_1STORED, 0)
CL(CHARACTER_1SET_1ASCII, 1)
CL(CHARACTER_1SET_1EBCDIC_1500, 2)
CL(CHARACTER_1SET_1EBCDIC_11047, 3)
CL(LIBRARY_1VERSION_1VIBECRYPTO, 1)
CL(LIBRARY_1VERSION_1VIBE, 2)
CL(LIBRARY_1VERSION_1VIBEPROVIDERS, 3)
CL(SECURE_1FILE_1VERSION_11, 1)
CL(SECURE_1FILE_1VERSION_12, 2)
CL(MODE_1PROTECT, MODE_PROTECT)
CL(MODE_1ACCESS, MODE_ACCESS)
CL(BASE64_1NO_1NEW_1LINE, B64_NO_NEW_LINE)
CL(BASE64_1NEW_1LINE_1LF, B64_NEW_LINE_LF)
CL(BASE64_1NO_1ERROR_1CHECK, B64_NO_ERROR_CHECK)
CL(IBSE_1AES_1EMES, AES_EMES)
CL(IBSE_1AES_1CBC, AES_CBC)
CL(VE_1IBSE_1AES_1EMES, AES_EMES)
CL(VE_1IBSE_1AES_1CBC, AES_CBC)
CL(DIGEST_1MD5, D_MD5)
CL(DIGEST_1SHA1, D_SHA1)
CL(DIGEST_1SHA224, D_SHA224)
CL(DIGEST_1SHA256, D_SHA256)
CL(DIGEST_1SHA384, D_SHA384)
CL(DIGEST_1SHA512, D_SHA512)
CL(DIGEST_1SHA1GEN, D_SHA1GEN)
CS(FPE_1FORMAT_1LETTERS_1NUMBERS, "LETTERS_NUMBERS")
CS(FPE_1FORMAT_1SPECIFIED_1FORMAT, "SPECIFIED_FORMAT")
CS(FPE_1FORMAT_1NUMBER, "NUMBER")
CS(FPE_1FORMAT_1CREDIT_1CARD, "CREDIT_CARD")
CS(FPE_1FORMAT_1SSN, "SSN")
CS(FPE_1FORMAT_1DATE, "DATE")
CS(FPE_1FORMAT_1SPECIFIED_1CHARS, "SPECIFIED_CHARS")
CS(FPE_1FORMAT_1PACKED, "PACKED")
CS(FPE_1FORMAT_1INTEGER, "INTEGER")
CS(FPE_1FORMAT_1CUSTOM, FMT_CUSTOM)
CS(FPE_1FORMAT_1SPECIFIED_1IO, "SPECIFIED_IO")
CS(AUTH_1METHOD_1SHARED_1SECRET, "SHARED_SECRET")
CS(AUTH_1METHOD_1USER_1PASSWORD, "USER_PASSWORD")
CL(CLIENT_1ID_1PRODUCT, 1)
CL(CLIENT_1ID_1OPERATING_1SYSTEM, 2)
CL(CLIENT_1ID_1DEVICE, 3)
CL(ERROR_1GENERAL, E_GENERAL)
CL(ERROR_1NULL_1ARG, E_NULL_ARG)
CL(ERROR_1INVALID_1INPUT, E_INVALID_INPUT)
CL(ERROR_1INVALID_1INPUT_1LENGTH, E_INVALID_INPUT_LENGTH)
CL(ERROR_1BUFFER_1TOO_1SMALL, E_BUFFER_TOO_SMALL)
CL(ERROR_1INVALID_1PARAMS, E_INVALID_PARAMS)
CL(ERROR_1FPE_1INPUT_1LENGTH_1ZERO, E_FPE_LEN_ZERO)
CL(ERROR_1FPE_1INPUT_1LENGTH_1TOO_1SHORT, E_FPE_TOO_SHORT)
CL(ERROR_1CANNOT_1VERIFY_1CERT, E_CANNOT_VERIFY_CERT)
CL(ERROR_1NO_1IDENTITY_1OBJECT, E_NO_IDENTITY)

/* ---------------- library context ---------------- */
typedef struct {
    uint32_t magic;
    long flags, charset;
    pthread_mutex_t mu;
    char client[3][2][129];
} ctx_t;

static ctx_t *getctx(JNIEnv *e, jlong h)
{
    ctx_t *c = (ctx_t *)(intptr_t)h;
    if (!c || c->magic != MAG_CTX) { tkerr(e, E_NULL_ARG, "invalid or deleted library context"); return NULL; }
    return c;
}

JNIEXPORT jlong JNICALL FN(new_1LibraryContext)(JNIEnv *e, jclass jc, jlong flags, jlong charset, jstring policy,
    jstring home, jstring app, jstring pw, jstring logpath)
{
    if (flags & ~(jlong)F_ALL) { tkerr(e, E_INVALID_ARG, "unknown library context flags 0x%llx", (long long)flags); return 0; }
    if ((flags & F_NO_STORAGE) && (flags & F_MEMORY_STORAGE)) { tkerr(e, E_INVALID_ARG, "conflicting storage flags"); return 0; }
    if (charset < 0 || charset > 3) { tkerr(e, E_INVALID_ARG, "unknown character set %lld", (long long)charset); return 0; }
    if (!(flags & F_NO_POLICY)) {
        if (!policy) { tkerr(e, E_NULL_ARG, "policy location is null"); return 0; }
        if ((*e)->GetStringLength(e, policy) == 0) { tkerr(e, E_INVALID_ARG, "policy location is empty"); return 0; }
    }
    ctx_t *c = calloc(1, sizeof *c);
    if (!c) { OOM(e); return 0; }
    c->magic = MAG_CTX; c->flags = (long)flags; c->charset = (long)charset;
    pthread_mutex_init(&c->mu, NULL);
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL FN(delete_1LibraryContext)(JNIEnv *e, jclass jc, jlong h)
{
    ctx_t *c = (ctx_t *)(intptr_t)h;
    if (!c || c->magic != MAG_CTX) return;
    c->magic = 0;
    pthread_mutex_destroy(&c->mu);
    free(c);
}

JNIEXPORT jstring JNICALL FN(LibraryContext_1GetLastError)(CTXA)
{
    if (!getctx(e, h)) return NULL;
    return (*e)->NewStringUTF(e, last_err);
}

static int field_ok(const char *s)
{
    if (strlen(s) > 128) return 0;
    for (; *s; s++) if (*s < 32 || *s > 126) return 0;
    return 1;
}

JNIEXPORT void JNICALL FN(LibraryContext_1SetClientIdField)(CTXA, jlong idx, jstring jname, jstring jver)
{
    ctx_t *c = getctx(e, h);
    char *name = NULL, *ver = NULL;
    if (!c || jstr(e, jname, &name) || jstr(e, jver, &ver)) goto out;
    if (idx < 1 || idx > 3) { tkerr(e, E_INVALID_ARG, "unknown client id field %lld", (long long)idx); goto out; }
    if (!name || !ver) { tkerr(e, E_NULL_ARG, "client id field name or version is null"); goto out; }
    if (!*name || !field_ok(name) || !field_ok(ver)) { tkerr(e, E_INVALID_ARG, "invalid client id field value"); goto out; }
    pthread_mutex_lock(&c->mu);
    strcpy(c->client[idx - 1][0], name);
    strcpy(c->client[idx - 1][1], ver);
    pthread_mutex_unlock(&c->mu);
out:
    free(name); free(ver);
}

/* ---------------- base64 ---------------- */
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

JNIEXPORT jbyteArray JNICALL FN(LibraryContext_1Base64Encode)(CTXA, jlong opt, jbyteArray jd)
{
    unsigned char *d, *o;
    size_t n, k = 0;
    jbyteArray r = NULL;
    if (!getctx(e, h) || jbytes(e, jd, &d, &n)) return NULL;
    if (!jd) { tkerr(e, E_NULL_ARG, "input data is null"); return NULL; }
    const char *nl = (opt & B64_NO_NEW_LINE) ? "" : (opt & B64_NEW_LINE_LF) ? "\n" : "\r\n";
    size_t q = (n + 2) / 3 * 4;
    o = malloc(q + q / 64 * 2 + 1);
    if (!o) { OOM(e); goto out; }
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
        if (i && i % 48 == 0) for (const char *p = nl; *p; p++) o[k++] = *p;
        o[k++] = B64[v >> 18 & 63];
        o[k++] = B64[v >> 12 & 63];
        o[k++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
        o[k++] = i + 2 < n ? B64[v & 63] : '=';
    }
    r = mkbytes(e, o, k);
out:
    free(d); free(o);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(LibraryContext_1Base64Decode)(CTXA, jlong opt, jbyteArray jd)
{
    unsigned char *d, *o = NULL;
    size_t n, k = 0, sig = 0, pad = 0;
    uint32_t acc = 0;
    jbyteArray r = NULL;
    int strict = !(opt & B64_NO_ERROR_CHECK);
    if (!getctx(e, h) || jbytes(e, jd, &d, &n)) return NULL;
    if (!jd) { tkerr(e, E_NULL_ARG, "input data is null"); return NULL; }
    o = malloc(n / 4 * 3 + 3);
    if (!o) { OOM(e); goto out; }
    for (size_t i = 0; i < n; i++) {
        int c = d[i];
        const char *p = c ? strchr(B64, c) : NULL;
        if (c == '\r' || c == '\n' || c == ' ' || c == '\t') continue;
        if (c == '=') { pad++; continue; }
        if (!p || pad) {
            if (!strict) { if (pad) break; continue; }
            tkerr(e, E_INVALID_ENCODING, "invalid Base64 character at offset %zu", i);
            goto out;
        }
        acc = acc << 6 | (uint32_t)(p - B64);
        if (++sig % 4 == 0) { o[k++] = acc >> 16; o[k++] = acc >> 8; o[k++] = acc; acc = 0; }
    }
    if (strict && (sig % 4 == 1 || (sig + pad) % 4 || pad > 2)) {
        tkerr(e, E_INVALID_ENCODING, "invalid Base64 length or padding");
        goto out;
    }
    if (sig % 4 == 2) o[k++] = acc >> 4;
    else if (sig % 4 == 3) { o[k++] = acc >> 10; o[k++] = acc >> 2; }
    r = mkbytes(e, o, k);
out:
    free(d); free(o);
    return r;
}

/* ---------------- digests ---------------- */
static int sha1gen(const unsigned char *st, const unsigned char *d, size_t n, unsigned char *out)
{
    /* SHA-1 whose chaining value starts from the given 20-byte (big-endian words) state */
    uint32_t H[5], W[80];
    uint64_t bits = (uint64_t)n * 8;
    size_t tot = (n + 9 + 63) / 64 * 64;
    unsigned char *m = calloc(1, tot);
    if (!m) return -1;
    memcpy(m, d, n);
    m[n] = 0x80;
    for (int i = 0; i < 8; i++) m[tot - 1 - i] = (unsigned char)(bits >> (8 * i));
    for (int i = 0; i < 5; i++) H[i] = (uint32_t)st[4 * i] << 24 | st[4 * i + 1] << 16 | st[4 * i + 2] << 8 | st[4 * i + 3];
#define ROL(x, s) ((x) << (s) | (x) >> (32 - (s)))
    for (size_t b = 0; b < tot; b += 64) {
        for (int t = 0; t < 16; t++)
            W[t] = (uint32_t)m[b + 4 * t] << 24 | m[b + 4 * t + 1] << 16 | m[b + 4 * t + 2] << 8 | m[b + 4 * t + 3];
        for (int t = 16; t < 80; t++) W[t] = ROL(W[t - 3] ^ W[t - 8] ^ W[t - 14] ^ W[t - 16], 1);
        uint32_t a = H[0], bb = H[1], c = H[2], dd = H[3], ee = H[4], f, k, x;
        for (int t = 0; t < 80; t++) {
            if (t < 20) { f = (bb & c) | (~bb & dd); k = 0x5A827999; }
            else if (t < 40) { f = bb ^ c ^ dd; k = 0x6ED9EBA1; }
            else if (t < 60) { f = (bb & c) | (bb & dd) | (c & dd); k = 0x8F1BBCDC; }
            else { f = bb ^ c ^ dd; k = 0xCA62C1D6; }
            x = ROL(a, 5) + f + ee + k + W[t];
            ee = dd; dd = c; c = ROL(bb, 30); bb = a; a = x;
        }
        H[0] += a; H[1] += bb; H[2] += c; H[3] += dd; H[4] += ee;
    }
    for (int i = 0; i < 20; i++) out[i] = (unsigned char)(H[i / 4] >> (24 - 8 * (i % 4)));
    free(m);
    return 0;
}

/* Digest(options, initialState, data): the enterprise layer passes the data in the last slot. */
JNIEXPORT jbyteArray JNICALL FN(LibraryContext_1Digest)(CTXA, jlong opt, jbyteArray jstate, jbyteArray jdata)
{
    unsigned char *st = NULL, *d = NULL, md[EVP_MAX_MD_SIZE];
    size_t sn, n;
    unsigned int mdn = 0;
    jbyteArray r = NULL;
    const EVP_MD *alg = NULL;
    if (!getctx(e, h) || jbytes(e, jstate, &st, &sn) || jbytes(e, jdata, &d, &n)) goto out;
    if (!jdata) { tkerr(e, E_NULL_ARG, "input data is null"); goto out; }
    switch (opt) {
    case D_MD5: alg = EVP_md5(); break;
    case D_SHA1: alg = EVP_sha1(); break;
    case D_SHA224: alg = EVP_sha224(); break;
    case D_SHA256: alg = EVP_sha256(); break;
    case D_SHA384: alg = EVP_sha384(); break;
    case D_SHA512: alg = EVP_sha512(); break;
    case D_SHA1GEN:
        if (!jstate) { tkerr(e, E_NULL_ARG, "the initial SHA1GEN state is null"); goto out; }
        if (sn != 20) { tkerr(e, E_INVALID_INPUT_LENGTH, "the initial SHA1GEN state must be 20 bytes, got %zu", sn); goto out; }
        if (sha1gen(st, d, n, md)) { OOM(e); goto out; }
        r = mkbytes(e, md, 20);
        goto out;
    default:
        tkerr(e, E_INVALID_ALGORITHM, "unknown digest algorithm %lld", (long long)opt);
        goto out;
    }
    if (jstate && sn) { tkerr(e, E_NON_NULL_ARG, "an initial state is only allowed for SHA1GEN"); goto out; }
    if (!EVP_Digest(d, n, md, &mdn, alg, NULL)) { tkerr(e, E_GENERAL, "digest failed"); goto out; }
    r = mkbytes(e, md, mdn);
out:
    free(st); free(d);
    return r;
}

/* ---------------- FPE ---------------- */
typedef struct {
    uint32_t magic;
    int mode, short_ok;
    unsigned char key[32];
    char *identity;
} fpe_t;

#define ROUNDS 10
static const int RADIX[3] = { 10, 26, 26 };

/* Feistel over two halves of the symbol string; each round adds a keyed function of one half to
 * the other, digit-wise modulo each symbol's radix. dir > 0 protects, dir < 0 accesses. */
static int feistel(const unsigned char *key, unsigned char *v, const unsigned char *cl, int m, int dir)
{
    int a = m / 2;
    unsigned char *msg = malloc(2 * (size_t)m + 12), seed[32], blk[32];
    if (!msg) return -1;
    for (int k = 0; k < ROUNDS; k++) {
        int r = dir > 0 ? k : ROUNDS - 1 - k;
        int s0 = r & 1 ? a : 0, sn = r & 1 ? m - a : a, d0 = r & 1 ? 0 : a, dn = r & 1 ? a : m - a;
        if (!dn) continue;
        size_t l = 0;
        msg[l++] = 'F'; msg[l++] = (unsigned char)r;
        for (int i = 0; i < 4; i++) msg[l++] = (unsigned char)(m >> (8 * i));
        memcpy(msg + l, cl, m); l += m;
        memcpy(msg + l, v + s0, sn); l += sn;
        hmac(key, msg, l, seed);
        for (int j = 0; j < dn; j++) {
            if (j % 4 == 0) {
                unsigned char in[36];
                memcpy(in, seed, 32);
                for (int i = 0; i < 4; i++) in[32 + i] = (unsigned char)((j / 4) >> (8 * i));
                EVP_Digest(in, sizeof in, blk, NULL, EVP_sha256(), NULL);
            }
            uint64_t x = 0;
            for (int i = 0; i < 8; i++) x = x << 8 | blk[(j % 4) * 8 + i];
            int rad = RADIX[cl[d0 + j]], add = (int)(x % (uint64_t)rad);
            v[d0 + j] = (unsigned char)((v[d0 + j] + (dir > 0 ? add : rad - add)) % rad);
        }
    }
    free(msg);
    return 0;
}

static fpe_t *getfpe(JNIEnv *e, jlong h, int need)
{
    fpe_t *f = (fpe_t *)(intptr_t)h;
    if (!f || f->magic != MAG_FPE) { tkerr(e, E_NULL_ARG, "invalid or deleted FPE object"); return NULL; }
    if (need && !(f->mode & need)) {
        tkerr(e, E_OP_PHASE, "FPE object was created for %s only", f->mode == MODE_PROTECT ? "protect" : "access");
        return NULL;
    }
    return f;
}

static jstring fpe_run(JNIEnv *e, fpe_t *f, jstring in, int dir)
{
    if (!in) { tkerr(e, E_NULL_ARG, "FPE input is null"); return NULL; }
    jsize n = (*e)->GetStringLength(e, in);
    if (n == 0) { tkerr(e, E_FPE_LEN_ZERO, "FPE input length is zero"); return NULL; }
    jchar *s = malloc(n * sizeof(jchar));
    int *pos = malloc(n * sizeof(int));
    unsigned char *v = malloc(n), *cl = malloc(n);
    jstring r = NULL;
    int m = 0;
    if (!s || !pos || !v || !cl) { OOM(e); goto out; }
    (*e)->GetStringRegion(e, in, 0, n, s);
    for (int i = 0; i < n; i++) {
        jchar c = s[i];
        int k = c >= '0' && c <= '9' ? 0 : c >= 'a' && c <= 'z' ? 1 : c >= 'A' && c <= 'Z' ? 2 : -1;
        if (k < 0) continue;
        pos[m] = i; cl[m] = (unsigned char)k; v[m] = (unsigned char)(c - (k == 0 ? '0' : k == 1 ? 'a' : 'A')); m++;
    }
    if (!m) { tkerr(e, E_INPUT_NOT_FORMAT, "FPE input has no letters or digits"); goto out; }
    if (!f->short_ok) {
        double dom = 1;
        for (int j = 0; j < m && dom < 1e6; j++) dom *= RADIX[cl[j]];
        if (dom < 1e6) { tkerr(e, E_FPE_TOO_SHORT, "FPE input too short (short FPE is not allowed)"); goto out; }
    }
    if (feistel(f->key, v, cl, m, dir)) { OOM(e); goto out; }
    for (int j = 0; j < m; j++) s[pos[j]] = (jchar)(v[j] + (cl[j] == 0 ? '0' : cl[j] == 1 ? 'a' : 'A'));
    r = (*e)->NewString(e, s, n);
out:
    free(s); free(pos); free(v); free(cl);
    return r;
}

/* Positions as the enterprise layer passes them: identity, format type, "formatName=<name>",
 * auth method type, shared secret, username, password, mode. */
JNIEXPORT jlong JNICALL FN(new_1FPE_1_1SWIG_11)(CTXA, jlong profile, jstring jid, jstring jftype, jstring jfname,
    jint auth, jstring jsecret, jstring juser, jstring jpw, jint mode)
{
    ctx_t *c = (ctx_t *)(intptr_t)h;
    char *id = NULL, *ft = NULL, *fn = NULL, *sec = NULL, *us = NULL, *pw = NULL;
    fpe_t *f = NULL;
    if (!c) { tkerr(e, E_NULL_LIB_CTX, "null library context"); return 0; }
    if (!getctx(e, h) || jstr(e, jid, &id) || jstr(e, jftype, &ft) || jstr(e, jfname, &fn) ||
        jstr(e, jsecret, &sec) || jstr(e, juser, &us) || jstr(e, jpw, &pw)) goto out;
    if (mode != MODE_PROTECT && mode != MODE_ACCESS) { tkerr(e, E_INVALID_ARG, "unknown FPE mode %d", mode); goto out; }
    if (empty(id)) { tkerr(e, E_NO_IDENTITY, "no identity set for FPE"); goto out; }
    if (!ft || strcmp(ft, FMT_CUSTOM)) { tkerr(e, E_INVALID_ARG, "unsupported FPE format type"); goto out; }
    const char *name = fn ? fn : "";
    if (!strncmp(name, "formatName=", 11)) name += 11;
    if (!*name) { tkerr(e, E_INVALID_ARG, "empty FPE format name"); goto out; }
    if (check_auth(e, auth, sec, us, pw)) goto out;
    f = calloc(1, sizeof *f);
    if (!f) { OOM(e); goto out; }
    f->magic = MAG_FPE; f->mode = mode; f->short_ok = !!(c->flags & F_FPE_ALL_BITSIZES);
    kdf("fpe-key-v1", id, name, f->key);
    f->identity = id; id = NULL;
out:
    free(id); free(ft); free(fn);
    wipe(sec, us, pw);

    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL FN(delete_1FPE)(JNIEnv *e, jclass jc, jlong h)
{
    fpe_t *f = (fpe_t *)(intptr_t)h;
    if (!f || f->magic != MAG_FPE) return;
    free(f->identity);
    OPENSSL_cleanse(f, sizeof *f);
    free(f);
}

JNIEXPORT jstring JNICALL FN(FPE_1Protect)(CTXA, jstring d)
{
    fpe_t *f = getfpe(e, h, MODE_PROTECT);
    return f ? fpe_run(e, f, d, 1) : NULL;
}

/* this stand-in holds a single key, number 1; 0 selects the current key */
#define KEYNUM 1
JNIEXPORT jstring JNICALL FN(FPE_1Protect_1_1)(CTXA, jstring d, jint keynum)
{
    fpe_t *f = getfpe(e, h, MODE_PROTECT);
    if (!f) return NULL;
    if (keynum != 0 && keynum != KEYNUM) { tkerr(e, E_INVALID_KEYNUM, "key number %d is not available", keynum); return NULL; }
    return fpe_run(e, f, d, 1);
}

JNIEXPORT jstring JNICALL FN(FPE_1Access)(CTXA, jstring d)
{
    fpe_t *f = getfpe(e, h, MODE_ACCESS);
    return f ? fpe_run(e, f, d, -1) : NULL;
}

static jobjectArray fpe_list(JNIEnv *e, jlong h, jobjectArray in, int dir)
{
    fpe_t *f = getfpe(e, h, dir > 0 ? MODE_PROTECT : MODE_ACCESS);
    if (!f) return NULL;
    if (!in) { tkerr(e, E_NULL_ARG, "data list is null"); return NULL; }
    jsize n = (*e)->GetArrayLength(e, in);
    jclass sc = (*e)->FindClass(e, "java/lang/String");
    jobjectArray out = sc ? (*e)->NewObjectArray(e, n, sc, NULL) : NULL;
    for (jsize i = 0; out && i < n; i++) {
        jstring s = (jstring)(*e)->GetObjectArrayElement(e, in, i);
        jstring t = fpe_run(e, f, s, dir);
        if (!t) return NULL;
        (*e)->SetObjectArrayElement(e, out, i, t);
        (*e)->DeleteLocalRef(e, s);
        (*e)->DeleteLocalRef(e, t);
    }
    return out;
}

JNIEXPORT jobjectArray JNICALL FN(FPE_1ProtectDataRanges)(CTXA, jobjectArray d) { return fpe_list(e, h, d, 1); }
JNIEXPORT jobjectArray JNICALL FN(FPE_1AccessDataRanges)(CTXA, jobjectArray d) { return fpe_list(e, h, d, -1); }

JNIEXPORT jstring JNICALL FN(FPE_1GetFullIdentity)(CTXA)
{
    fpe_t *f = getfpe(e, h, 0);
    return f ? (*e)->NewStringUTF(e, f->identity) : NULL;
}

JNIEXPORT jint JNICALL FN(FPE_1PrepGetKeyNumbers)(CTXA) { return getfpe(e, h, 0) ? 1 : 0; }
JNIEXPORT jint JNICALL FN(FPE_1GetCurrentKeyNumber)(CTXA) { return getfpe(e, h, 0) ? KEYNUM : 0; }
JNIEXPORT jint JNICALL FN(FPE_1GetKeyNumber)(CTXA, jint i)
{
    if (!getfpe(e, h, 0)) return 0;
    if (i != 0) { tkerr(e, E_INVALID_KEYNUM, "key index %d out of range", i); return 0; }
    return KEYNUM;
}

/* ---------------- AES ---------------- */
typedef struct {
    uint32_t magic;
    int mode, alg;
    unsigned char kenc[32], kmac[32];
} aes_t;

static int cipher(const EVP_CIPHER *ci, int enc, const unsigned char *k, const unsigned char *iv,
    const unsigned char *in, size_t n, unsigned char *out, size_t *on)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int l1 = 0, l2 = 0, ok = c && EVP_CipherInit_ex(c, ci, NULL, k, iv, enc) &&
        EVP_CipherUpdate(c, out, &l1, in, (int)n) && EVP_CipherFinal_ex(c, out + l1, &l2);
    EVP_CIPHER_CTX_free(c);
    *on = (size_t)l1 + l2;
    return ok ? 0 : -1;
}

/* Positions as the enterprise layer passes them: identity, auth method type, shared secret,
 * username, password, algorithm, mode. */
JNIEXPORT jlong JNICALL FN(new_1AES_1_1SWIG_11)(CTXA, jstring jid, jint auth, jstring jsecret, jstring juser,
    jstring jpw, jlong alg, jlong mode)
{
    char *id = NULL, *sec = NULL, *us = NULL, *pw = NULL;
    aes_t *a = NULL;
    unsigned char k[32];
    if (!h) { tkerr(e, E_NULL_LIB_CTX, "null library context"); return 0; }
    if (!getctx(e, h) || jstr(e, jid, &id) || jstr(e, jsecret, &sec) || jstr(e, juser, &us) || jstr(e, jpw, &pw)) goto out;
    if (mode != MODE_PROTECT && mode != MODE_ACCESS) { tkerr(e, E_INVALID_ARG, "unknown AES mode %lld", (long long)mode); goto out; }
    if (alg != AES_EMES && alg != AES_CBC) { tkerr(e, E_INVALID_ALGORITHM, "unknown AES algorithm %lld", (long long)alg); goto out; }
    if (empty(id)) { tkerr(e, E_NO_IDENTITY, "no identity set for AES"); goto out; }
    if (check_auth(e, auth, sec, us, pw)) goto out;
    a = calloc(1, sizeof *a);
    if (!a) { OOM(e); goto out; }
    a->magic = MAG_AES; a->mode = (int)mode; a->alg = (int)alg;
    kdf("aes-key-v1", id, NULL, k);
    hmac(k, "enc", 3, a->kenc);
    hmac(k, "mac", 3, a->kmac);
    OPENSSL_cleanse(k, 32);
out:
    wipe(sec, us, pw);
    free(id);
    return (jlong)(intptr_t)a;
}

JNIEXPORT void JNICALL FN(delete_1AES)(JNIEnv *e, jclass jc, jlong h)
{
    aes_t *a = (aes_t *)(intptr_t)h;
    if (!a || a->magic != MAG_AES) return;
    OPENSSL_cleanse(a, sizeof *a);
    free(a);
}

static aes_t *getaes(JNIEnv *e, jlong h, int need)
{
    aes_t *a = (aes_t *)(intptr_t)h;
    if (!a || a->magic != MAG_AES) { tkerr(e, E_NULL_ARG, "invalid or deleted AES object"); return NULL; }
    if (a->mode != need) { tkerr(e, E_OP_PHASE, "AES object was created for the other operation"); return NULL; }
    return a;
}

/* ciphertext: version(1) alg(1) iv(16) body [tag(16), CBC only]
 * CBC: random IV, AES-256-CBC, HMAC-SHA256 tag over everything before it.
 * EMES: deterministic; IV = HMAC(header || plaintext), AES-256-CTR, IV checked on access. */
JNIEXPORT jbyteArray JNICALL FN(AES_1Protect)(CTXA, jbyteArray jd)
{
    aes_t *a = getaes(e, h, MODE_PROTECT);
    unsigned char *d = NULL, *o = NULL, *t2, t[32];
    size_t n, on;
    jbyteArray r = NULL;
    if (!a || jbytes(e, jd, &d, &n)) return NULL;
    if (!jd) { tkerr(e, E_NULL_ARG, "input data is null"); return NULL; }
    if (!(o = malloc(n + 64)) || !(t2 = realloc(d, n + 2))) { OOM(e); goto out; }
    d = t2;
    o[0] = 1; o[1] = (unsigned char)a->alg;
    if (a->alg == AES_CBC) {
        if (RAND_bytes(o + 2, 16) != 1) { tkerr(e, E_GENERAL, "random generator failed"); goto out; }
        if (cipher(EVP_aes_256_cbc(), 1, a->kenc, o + 2, d, n, o + 18, &on)) { tkerr(e, E_GENERAL, "encryption failed"); goto out; }
        hmac(a->kmac, o, 18 + on, t);
        memcpy(o + 18 + on, t, 16);
        on += 34;
    } else {
        memmove(d + 2, d, n); d[0] = o[0]; d[1] = o[1];
        hmac(a->kmac, d, n + 2, t);
        memcpy(o + 2, t, 16);
        if (cipher(EVP_aes_256_ctr(), 1, a->kenc, o + 2, d + 2, n, o + 18, &on)) { tkerr(e, E_GENERAL, "encryption failed"); goto out; }
        on += 18;
    }
    r = mkbytes(e, o, on);
out:
    free(d); free(o);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(AES_1Access)(CTXA, jbyteArray jd)
{
    aes_t *a = getaes(e, h, MODE_ACCESS);
    unsigned char *d = NULL, *o = NULL, t[32];
    size_t n, on;
    jbyteArray r = NULL;
    if (!a || jbytes(e, jd, &d, &n)) return NULL;
    if (!jd) { tkerr(e, E_NULL_ARG, "input data is null"); return NULL; }
    if (n < 18 || d[0] != 1 || (d[1] != AES_EMES && d[1] != AES_CBC) || (d[1] == AES_CBC && (n < 50 || (n - 34) % 16))) {
        tkerr(e, E_INVALID_INPUT, "not a ciphertext of this library");
        goto out;
    }
    if (!(o = malloc(n + 2))) { OOM(e); goto out; }
    if (d[1] == AES_CBC) {
        hmac(a->kmac, d, n - 16, t);
        if (CRYPTO_memcmp(t, d + n - 16, 16) || cipher(EVP_aes_256_cbc(), 0, a->kenc, d + 2, d + 18, n - 34, o, &on)) {
            tkerr(e, E_INVALID_INPUT, "ciphertext authentication failed (wrong identity or corrupted data)");
            goto out;
        }
    } else {
        o[0] = d[0]; o[1] = d[1];
        cipher(EVP_aes_256_ctr(), 0, a->kenc, d + 2, d + 18, n - 18, o + 2, &on);
        hmac(a->kmac, o, on + 2, t);
        if (CRYPTO_memcmp(t, d + 2, 16)) {
            tkerr(e, E_INVALID_INPUT, "ciphertext authentication failed (wrong identity or corrupted data)");
            goto out;
        }
        memmove(o, o + 2, on);
    }
    r = mkbytes(e, o, on);
out:
    free(d); free(o);
    return r;
}

/* ---------------- secure files ----------------
 * layout: "SDSF" ver(1) nonce(16) nreaders(4) {len(2) id wrapped(32)}* len(2) signer
 *         ciphertext(AES-256-CTR) tag(32) = HMAC(kmac, header || SHA-256(ciphertext))
 * The random content key is XOR-wrapped per reader with HMAC(readerKey, nonce || id), where
 * readerKey is derived locally from the reader identity. */
typedef struct {
    unsigned char *hdr;
    size_t hlen;
    int ver, n;
    char **ids;
    unsigned char (*wrap)[32];
} sfh_t;

static void sfh_free(sfh_t *s)
{
    for (int i = 0; s->ids && i < s->n; i++) free(s->ids[i]);
    free(s->ids); free(s->wrap); free(s->hdr);
}

static int hput(sfh_t *s, const void *p, size_t n)
{
    unsigned char *q = realloc(s->hdr, s->hlen + n);
    if (!q) return -1;
    memcpy(q + s->hlen, p, n);
    s->hdr = q; s->hlen += n;
    return 0;
}

static int hget(sfh_t *s, FILE *f, void *p, size_t n)
{
    return fread(p, 1, n, f) == n ? hput(s, p, n) : -1;
}

static int sf_read_header(JNIEnv *e, FILE *f, sfh_t *s)
{
    unsigned char b[21], l[2];
    memset(s, 0, sizeof *s);
    if (hget(s, f, b, 4 + 1 + 16) || memcmp(b, "SDSF", 4) || hget(s, f, b, 4)) goto bad;
    s->ver = ((unsigned char *)s->hdr)[4];
    if (s->ver != 1 && s->ver != 2) { tkerr(e, E_SF_VERSION, "unsupported secure file version %d", s->ver); return -1; }
    uint32_t n = (uint32_t)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
    if (n == 0 || n > 65535) goto bad;
    s->ids = calloc(n, sizeof *s->ids);
    s->wrap = malloc(n * sizeof *s->wrap);
    if (!s->ids || !s->wrap) goto bad;
    s->n = (int)n;
    for (int i = 0; i < s->n; i++) {
        if (hget(s, f, l, 2)) goto bad;
        size_t k = (size_t)l[0] << 8 | l[1];
        if (!(s->ids[i] = calloc(1, k + 1)) || hget(s, f, s->ids[i], k) || hget(s, f, s->wrap[i], 32)) goto bad;
    }
    if (hget(s, f, l, 2)) goto bad;
    for (size_t k = (size_t)l[0] << 8 | l[1]; k; k--) if (hget(s, f, b, 1)) goto bad;
    return 0;
bad:
    tkerr(e, E_INVALID_INPUT, "not a secure file of this library, or truncated");
    return -1;
}

static void sf_keys(const unsigned char *K, unsigned char *kenc, unsigned char *kmac)
{
    hmac(K, "enc", 3, kenc);
    hmac(K, "mac", 3, kmac);
}

static void sf_wrapkey(const char *id, const unsigned char *nonce, unsigned char *pad)
{
    unsigned char rk[32], *m = malloc(16 + strlen(id));
    kdf("sf-reader-v1", id, NULL, rk);
    memcpy(m, nonce, 16); memcpy(m + 16, id, strlen(id));
    hmac(rk, m, 16 + strlen(id), pad);
    free(m);
}

/* streams in -> out through AES-256-CTR, hashing the ciphertext side */
static int sf_stream(FILE *in, FILE *out, long long len, const unsigned char *kenc, const unsigned char *iv,
    int enc, unsigned char *ctdigest)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    unsigned char *b = malloc(65536), *o = malloc(65536);
    int ok = c && md && b && o && EVP_CipherInit_ex(c, EVP_aes_256_ctr(), NULL, kenc, iv, enc) &&
        EVP_DigestInit_ex(md, EVP_sha256(), NULL);
    while (ok && (len < 0 || len > 0)) {
        size_t want = len < 0 || len > 65536 ? 65536 : (size_t)len, got = fread(b, 1, want, in);
        int ol = 0;
        if (got == 0) { ok = len < 0 && !ferror(in); break; }
        if (len > 0) len -= got;
        if (out) ok = EVP_CipherUpdate(c, o, &ol, b, (int)got) && fwrite(o, 1, ol, out) == (size_t)ol;
        if (ok) ok = EVP_DigestUpdate(md, enc ? o : b, got);
    }
    if (ok) ok = EVP_DigestFinal_ex(md, ctdigest, NULL);
    EVP_CIPHER_CTX_free(c); EVP_MD_CTX_free(md); free(b); free(o);
    return ok ? 0 : -1;
}

static void sf_tag(const unsigned char *kmac, sfh_t *s, const unsigned char *dg, unsigned char *tag)
{
    unsigned char *m = malloc(s->hlen + 32);
    memcpy(m, s->hdr, s->hlen); memcpy(m + s->hlen, dg, 32);
    hmac(kmac, m, s->hlen + 32, tag);
    free(m);
}

/* Positions as the enterprise layer passes them: version, inPath, outPath, readers, reader
 * count, signer identity, auth method type, shared secret, username, password. */
JNIEXPORT void JNICALL FN(LibraryContext_1CreateSecureFile_1_1SWIG_11)(CTXA, jlong ver, jstring jin, jstring jout,
    jobjectArray jreaders, jlong cnt, jstring jsigner, jint auth, jstring jsecret, jstring juser, jstring jpw)
{
    char *in = NULL, *outp = NULL, *signer = NULL, *sec = NULL, *us = NULL, *pw = NULL, *id = NULL;
    FILE *fi = NULL, *fo = NULL;
    sfh_t s;
    unsigned char K[32], kenc[32], kmac[32], nonce[16], pad[32], w[32], dg[32], tag[32], b[4];
    memset(&s, 0, sizeof s);
    if (!getctx(e, h) || jstr(e, jin, &in) || jstr(e, jout, &outp) || jstr(e, jsigner, &signer) ||
        jstr(e, jsecret, &sec) || jstr(e, juser, &us) || jstr(e, jpw, &pw)) goto out;
    if (ver != 1 && ver != 2) { tkerr(e, E_SF_VERSION, "unsupported secure file version %lld", (long long)ver); goto out; }
    if (empty(in) || empty(outp) || !jreaders) { tkerr(e, E_NULL_ARG, "input path, output path and readers are required"); goto out; }
    if (!strcmp(in, outp)) { tkerr(e, E_INVALID_ARG, "input and output path are the same"); goto out; }
    jsize n = (*e)->GetArrayLength(e, jreaders);
    if (n == 0 || n > 65535 || cnt != n) { tkerr(e, E_INVALID_ARG, "reader count %lld does not match the %d readers", (long long)cnt, n); goto out; }
    if (ver == 1 && empty(signer)) { tkerr(e, E_INVALID_ARG, "a version 1 secure file needs a signer identity"); goto out; }
    if (!empty(signer) && check_auth(e, auth, sec, us, pw)) goto out;
    if (RAND_bytes(K, 32) != 1 || RAND_bytes(nonce, 16) != 1) { tkerr(e, E_GENERAL, "random generator failed"); goto out; }
    sf_keys(K, kenc, kmac);
    b[0] = b[1] = b[2] = 0; b[3] = (unsigned char)ver;
    if (hput(&s, "SDSF", 4) || hput(&s, b + 3, 1) || hput(&s, nonce, 16)) goto oom;
    b[0] = 0; b[1] = 0; b[2] = (unsigned char)(n >> 8); b[3] = (unsigned char)n;
    if (hput(&s, b, 4)) goto oom;
    for (jsize i = 0; i < n; i++) {
        jstring r = (jstring)(*e)->GetObjectArrayElement(e, jreaders, i);
        free(id); id = NULL;
        if (jstr(e, r, &id)) goto out;
        (*e)->DeleteLocalRef(e, r);
        if (empty(id) || strlen(id) > 65535) { tkerr(e, E_INVALID_ARG, "reader %d is null, empty or too long", i); goto out; }
        size_t l = strlen(id);
        b[0] = (unsigned char)(l >> 8); b[1] = (unsigned char)l;
        sf_wrapkey(id, nonce, pad);
        for (int j = 0; j < 32; j++) w[j] = K[j] ^ pad[j];
        if (hput(&s, b, 2) || hput(&s, id, l) || hput(&s, w, 32)) goto oom;
    }
    size_t sl = signer ? strlen(signer) : 0;
    if (sl > 65535) { tkerr(e, E_INVALID_ARG, "signer identity too long"); goto out; }
    b[0] = (unsigned char)(sl >> 8); b[1] = (unsigned char)sl;
    if (hput(&s, b, 2) || (sl && hput(&s, signer, sl))) goto oom;
    if (!(fi = fopen(in, "rb"))) { tkerr(e, E_INVALID_ARG, "cannot open %s: %s", in, strerror(errno)); goto out; }
    if (!(fo = fopen(outp, "wb"))) { tkerr(e, E_INVALID_ARG, "cannot create %s: %s", outp, strerror(errno)); goto out; }
    if (fwrite(s.hdr, 1, s.hlen, fo) != s.hlen || sf_stream(fi, fo, -1, kenc, nonce, 1, dg)) goto ioerr;
    sf_tag(kmac, &s, dg, tag);
    if (fwrite(tag, 1, 32, fo) != 32) goto ioerr;
    if (fclose(fo)) { fo = NULL; goto ioerr; }
    fo = NULL;
    goto out;
oom:
    OOM(e);
    goto out;
ioerr:
    tkerr(e, E_GENERAL, "I/O error writing %s", outp);
    if (fo) fclose(fo);
    fo = NULL;
    remove(outp);
out:
    if (fi) fclose(fi);
    if (fo) fclose(fo);
    OPENSSL_cleanse(K, 32); OPENSSL_cleanse(kenc, 32); OPENSSL_cleanse(kmac, 32);
    wipe(sec, us, pw);
    free(in); free(outp); free(signer);  free(id);
    sfh_free(&s);
}

/* Positions as the enterprise layer passes them: version, inPath, outPath, reader identity,
 * its length, auth method type, shared secret, username, password. Returns the access list. */
JNIEXPORT jobjectArray JNICALL FN(LibraryContext_1ReadSecureFile_1_1SWIG_11)(CTXA, jlong ver, jstring jin, jstring jout,
    jstring jreader, jlong rlen, jint auth, jstring jsecret, jstring juser, jstring jpw)
{
    char *in = NULL, *outp = NULL, *rd = NULL, *sec = NULL, *us = NULL, *pw = NULL;
    FILE *fi = NULL, *fo = NULL;
    sfh_t s;
    unsigned char K[32], kenc[32], kmac[32], pad[32], dg[32], tag[32], ftag[32];
    jobjectArray r = NULL;
    int idx = -1;
    memset(&s, 0, sizeof s);
    if (!getctx(e, h) || jstr(e, jin, &in) || jstr(e, jout, &outp) || jstr(e, jreader, &rd) ||
        jstr(e, jsecret, &sec) || jstr(e, juser, &us) || jstr(e, jpw, &pw)) goto out;
    if (ver != 1 && ver != 2) { tkerr(e, E_SF_VERSION, "unsupported secure file version %lld", (long long)ver); goto out; }
    if (empty(in) || empty(outp)) { tkerr(e, E_NULL_ARG, "input and output path are required"); goto out; }
    if (!strcmp(in, outp)) { tkerr(e, E_INVALID_ARG, "input and output path are the same"); goto out; }
    if (empty(rd)) { tkerr(e, E_NO_IDENTITY, "no reader identity"); goto out; }
    if (rlen != (*e)->GetStringLength(e, jreader)) { tkerr(e, E_INVALID_ARG, "reader identity length mismatch"); goto out; }
    if (check_auth(e, auth, sec, us, pw)) goto out;
    if (!(fi = fopen(in, "rb"))) { tkerr(e, E_INVALID_ARG, "cannot open %s: %s", in, strerror(errno)); goto out; }
    if (sf_read_header(e, fi, &s)) goto out;
    for (int i = 0; i < s.n && idx < 0; i++) if (!strcmp(s.ids[i], rd)) idx = i;
    if (idx < 0) { tkerr(e, E_INVALID_AUTH, "identity %s is not on the access list of this secure file", rd); goto out; }
    sf_wrapkey(rd, s.hdr + 5, pad);
    for (int j = 0; j < 32; j++) K[j] = s.wrap[idx][j] ^ pad[j];
    sf_keys(K, kenc, kmac);
    long long start = (long long)s.hlen;
    if (fseeko(fi, 0, SEEK_END)) goto bad;
    long long len = (long long)ftello(fi) - start - 32;
    if (len < 0 || fseeko(fi, start + len, SEEK_SET) || fread(ftag, 1, 32, fi) != 32 || fseeko(fi, start, SEEK_SET) ||
        sf_stream(fi, NULL, len, kenc, s.hdr + 5, 0, dg)) goto bad;
    sf_tag(kmac, &s, dg, tag);
    if (CRYPTO_memcmp(tag, ftag, 32)) goto bad;
    if (fseeko(fi, start, SEEK_SET)) goto bad;
    if (!(fo = fopen(outp, "wb"))) { tkerr(e, E_INVALID_ARG, "cannot create %s: %s", outp, strerror(errno)); goto out; }
    if (sf_stream(fi, fo, len, kenc, s.hdr + 5, 0, dg) || fclose(fo)) {
        fo = NULL; remove(outp);
        tkerr(e, E_GENERAL, "I/O error writing %s", outp);
        goto out;
    }
    fo = NULL;
    r = mkstrs(e, s.ids, s.n);
    goto out;
bad:
    tkerr(e, E_INVALID_INPUT, "secure file is corrupted or was not created for this reader");
out:
    if (fi) fclose(fi);
    if (fo) fclose(fo);
    OPENSSL_cleanse(K, 32); OPENSSL_cleanse(kenc, 32); OPENSSL_cleanse(kmac, 32);
    wipe(sec, us, pw);
    free(in); free(outp); free(rd);
    sfh_free(&s);
    return r;
}

JNIEXPORT jobjectArray JNICALL FN(LibraryContext_1GetSecureFileAccessList)(CTXA, jlong ver, jstring jin)
{
    char *in = NULL;
    FILE *fi = NULL;
    sfh_t s;
    jobjectArray r = NULL;
    memset(&s, 0, sizeof s);
    if (!getctx(e, h) || jstr(e, jin, &in)) goto out;
    if (ver != 1 && ver != 2) { tkerr(e, E_SF_VERSION, "unsupported secure file version %lld", (long long)ver); goto out; }
    if (empty(in)) { tkerr(e, E_NULL_ARG, "input path is required"); goto out; }
    if (!(fi = fopen(in, "rb"))) { tkerr(e, E_INVALID_ARG, "cannot open %s: %s", in, strerror(errno)); goto out; }
    if (!sf_read_header(e, fi, &s)) r = mkstrs(e, s.ids, s.n);
out:
    if (fi) fclose(fi);
    free(in);
    sfh_free(&s);
    return r;
}

/* ---------------- version ---------------- */
typedef struct { uint32_t magic; int number; char text[48]; } ver_t;

JNIEXPORT jlong JNICALL FN(new_1VeVersion)(JNIEnv *e, jclass jc)
{
    ver_t *v = calloc(1, sizeof *v);
    if (!v) { OOM(e); return 0; }
    v->magic = MAG_VER;
    v->number = VER_MAJOR * 10000 + VER_MINOR * 100 + VER_PATCH;
    snprintf(v->text, sizeof v->text, "%s (local-key stand-in)", VER_STR);
    return (jlong)(intptr_t)v;
}

JNIEXPORT void JNICALL FN(delete_1VeVersion)(JNIEnv *e, jclass jc, jlong h)
{
    ver_t *v = (ver_t *)(intptr_t)h;
    if (!v || v->magic != MAG_VER) return;
    v->magic = 0;
    free(v);
}

static ver_t *getver(JNIEnv *e, jlong h)
{
    ver_t *v = (ver_t *)(intptr_t)h;
    if (!v || v->magic != MAG_VER) { tkerr(e, E_NULL_ARG, "invalid or deleted version object"); return NULL; }
    return v;
}

JNIEXPORT jstring JNICALL FN(VeVersion_1GetVersion)(CTXA)
{
    ver_t *v = getver(e, h);
    return v ? (*e)->NewStringUTF(e, v->text) : NULL;
}

JNIEXPORT jint JNICALL FN(VeVersion_1GetVersionNumber)(CTXA)
{
    ver_t *v = getver(e, h);
    return v ? v->number : 0;
}
