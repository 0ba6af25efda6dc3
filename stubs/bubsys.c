/*
 * Stand-in for the ground middleware's native library (libBubSysJNI), which can't be had here.
 * It implements the natives that com.meldenix.bubsys.api.NativeFunctions declares and passes
 * messages between banks through a store on disk: the folder named by BUBSYS_SPOOL (by default
 * bubsys-spool under $TMPDIR, or /tmp), with a folder per bank and queue and one file per
 * committed message, so that what one process commits another receives, oldest first.
 * What a connection sends or receives belongs to its transaction until MB_COMMIT or MB_ROLLBACK.
 * Byte strings are GBK and zero-terminated; failures are thrown with the codes below.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define BANK_MAX 13 /* a bank code buffer, with its terminating zero */

enum { BAD_BANK = 1001, BAD_HANDLE, NO_MSG, TOO_SMALL, DAMAGED, STORE_FAILED };

/* A message sent (path: its queue folder, data: the file to store) or taken (path: its file
 * without the extension) in the current transaction. */
struct item {
	struct item *next;
	char *path, *data;
	size_t len;
};

struct conn {
	char bank[BANK_MAX];
	struct item *sent, *taken;
};

static struct conn **conns; /* by handle - 1; handles are not used again */
static int connCount;
static long long lastStamp;

/* A new byte array holding n bytes of s and a terminating zero. */
static jbyteArray cbytes(JNIEnv *env, const char *s, size_t n) {
	jbyteArray a = (*env)->NewByteArray(env, n + 1);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	return a;
}

static jbyteArray info(JNIEnv *env, const char *text) {
	return cbytes(env, text, strlen(text));
}

/* Throws the exception class name of com.meldenix.bubsys.api, made with the constructor sig. */
static void raise(JNIEnv *env, const char *name, const char *sig, ...) {
	char cls[80];
	va_list args;
	snprintf(cls, sizeof cls, "com/meldenix/bubsys/api/%s", name);
	jclass c = (*env)->FindClass(env, cls);
	va_start(args, sig);
	(*env)->Throw(env, (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), args));
	va_end(args);
}

static void fail(JNIEnv *env, int code, const char *text) {
	raise(env, "NativeFunctionException", "(I[B)V", code, info(env, text));
}

/* A zero-terminated copy of a, or NULL when a is null. */
static char *cstring(JNIEnv *env, jbyteArray a) {
	if (!a)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, a);
	char *s = calloc(n + 1, 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s);
	return s;
}

/* Copies a bank code into out; refuses an empty or too long one. */
static int bankCode(JNIEnv *env, jbyteArray a, char out[BANK_MAX]) {
	char *s = cstring(env, a);
	int ok = s && *s && strlen(s) < BANK_MAX;
	if (ok)
		strcpy(out, s);
	else
		fail(env, BAD_BANK, "bank code is empty or longer than 12 bytes");
	free(s);
	return ok;
}

static struct conn *find(JNIEnv *env, jint hcnnt) {
	if (hcnnt > 0 && hcnnt <= connCount && conns[hcnnt - 1])
		return conns[hcnnt - 1];
	if (env)
		fail(env, BAD_HANDLE, "unknown or disconnected connection handle");
	return NULL;
}

/* The folder of a bank's queue: the bank code in hex, then '.' and the queue name in hex for a
 * named queue. */
static char *queueDir(const char *bank, const char *queue) {
	const char *spool = getenv("BUBSYS_SPOOL"), *tmp = getenv("TMPDIR");
	const char *root = spool ? spool : tmp ? tmp : "/tmp";
	char *path = malloc(strlen(root) + 16 + 2 * strlen(bank) + (queue ? 2 * strlen(queue) : 0));
	char *p = path + sprintf(path, spool ? "%s/" : "%s/bubsys-spool/", root);
	for (; *bank; bank++)
		p += sprintf(p, "%02x", (unsigned char) *bank);
	if (queue)
		for (p += sprintf(p, "."); *queue; queue++)
			p += sprintf(p, "%02x", (unsigned char) *queue);
	return path;
}

static int makeDirs(char *path) {
	for (char *p = path + 1;; p++)
		if (*p == '/' || !*p) {
			char c = *p;
			*p = 0;
			if (mkdir(path, 0777) && errno != EEXIST)
				return -1;
			if (!(*p = c))
				return 0;
		}
}

/* FNV-1a over the source bank and the message, to find a damaged file. */
static unsigned checksum(const char *bank, size_t bankLen, const char *msg, size_t msgLen) {
	unsigned h = 2166136261u;
	for (size_t i = 0; i < bankLen + msgLen; i++)
		h = (h ^ (unsigned char) (i < bankLen ? bank[i] : msg[i - bankLen])) * 16777619u;
	return h;
}

/* Writes a sent message into its queue folder under a name that sorts after the older ones. */
static int store(struct item *it) {
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	long long stamp = ts.tv_sec * 1000000000LL + ts.tv_nsec;
	lastStamp = stamp > lastStamp ? stamp : lastStamp + 1;
	char tmp[strlen(it->path) + 40], done[sizeof tmp];
	sprintf(tmp, "%s/%020lld-%010d.tmp", it->path, lastStamp, (int) getpid());
	sprintf(done, "%s/%020lld-%010d.msg", it->path, lastStamp, (int) getpid());
	FILE *f = fopen(tmp, "wb");
	if (!f && errno == ENOENT && !makeDirs(it->path))
		f = fopen(tmp, "wb");
	if (!f)
		return -1;
	size_t written = fwrite(it->data, 1, it->len, f);
	return fclose(f) || written != it->len || rename(tmp, done) ? -1 : 0;
}

static void freeFirst(struct item **list) {
	struct item *it = *list;
	*list = it->next;
	free(it->path);
	free(it->data);
	free(it);
}

/* Ends the transaction. Commit stores what was sent, in order, and deletes what was taken;
 * rollback drops what was sent and puts what was taken back in its place. -1 when a message can't
 * be stored: it and those after it stay pending. */
static int end(struct conn *c, int commit) {
	for (; c->sent; freeFirst(&c->sent))
		if (commit && store(c->sent))
			return -1;
	for (; c->taken; freeFirst(&c->taken)) {
		char held[strlen(c->taken->path) + 6], queued[sizeof held];
		sprintf(held, "%s.held", c->taken->path);
		sprintf(queued, "%s.msg", c->taken->path);
		if (commit)
			unlink(held);
		else
			rename(held, queued);
	}
	return 0;
}

/* The oldest committed message in dir, as its path without ".msg", or NULL when there is none. */
static char *oldest(const char *dir) {
	DIR *d = opendir(dir);
	struct dirent *e;
	char *best = NULL;
	while (d && (e = readdir(d))) {
		size_t n = strlen(e->d_name);
		if (n > 4 && !strcmp(e->d_name + n - 4, ".msg") && (!best || strcmp(e->d_name, best) < 0)) {
			free(best);
			best = strdup(e->d_name);
		}
	}
	if (d)
		closedir(d);
	if (!best)
		return NULL;
	char *base = malloc(strlen(dir) + strlen(best) + 2);
	sprintf(base, "%s/%.*s", dir, (int) strlen(best) - 4, best);
	free(best);
	return base;
}

/* The whole file at path, with a zero after it; nothing when it can't be read (taken as damaged). */
static char *readAll(const char *path, size_t *size) {
	FILE *f = fopen(path, "rb");
	long n = f && !fseek(f, 0, SEEK_END) ? ftell(f) : -1;
	char *data = n > 0 ? calloc(n + 1, 1) : NULL;
	*size = data && !fseek(f, 0, SEEK_SET) && fread(data, 1, n, f) == (size_t) n ? n : 0;
	if (f)
		fclose(f);
	if (!*size) {
		free(data);
		data = calloc(1, 1);
	}
	return data;
}

JNIEXPORT jstring JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_getAPIStringEncoding(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "GBK");
}

JNIEXPORT jint JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_getBankCodeMaxLength(JNIEnv *env, jclass cls) {
	return BANK_MAX;
}

JNIEXPORT jint JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_MB_1CONNECT(JNIEnv *env, jclass cls, jbyteArray thisBank) {
	char bank[BANK_MAX];
	if (!bankCode(env, thisBank, bank))
		return 0;
	struct conn *c = calloc(1, sizeof *c);
	strcpy(c->bank, bank);
	conns = realloc(conns, (connCount + 1) * sizeof *conns);
	conns[connCount++] = c;
	return connCount;
}

JNIEXPORT void JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_MB_1DISCONNECT(JNIEnv *env, jclass cls, jint hcnnt) {
	struct conn *c = find(NULL, hcnnt);
	if (c) {
		end(c, 0);
		free(c);
		conns[hcnnt - 1] = NULL;
	}
}

JNIEXPORT void JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_MB_1COMMIT(JNIEnv *env, jclass cls, jint hcnnt) {
	struct conn *c = find(env, hcnnt);
	if (c && end(c, 1))
		fail(env, STORE_FAILED, "a message could not be written to the store");
}

JNIEXPORT void JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_MB_1ROLLBACK(JNIEnv *env, jclass cls, jint hcnnt) {
	struct conn *c = find(env, hcnnt);
	if (c)
		end(c, 0);
}

JNIEXPORT void JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_MB_1SENDMSG(JNIEnv *env, jclass cls, jint hcnnt,
		jbyteArray destBank, jbyteArray msg, jbyteArray queueUsage) {
	struct conn *c = find(env, hcnnt);
	char dest[BANK_MAX];
	if (!c || !bankCode(env, destBank, dest))
		return;
	if (!msg) {
		fail(env, NO_MSG, "message is null");
		return;
	}
	char *text = cstring(env, msg), *queue = cstring(env, queueUsage);
	size_t bankLen = strlen(c->bank), msgLen = strlen(text);
	struct item *it = calloc(1, sizeof *it), **last = &c->sent;
	it->path = queueDir(dest, queue);
	it->data = malloc(bankLen + msgLen + 48);
	it->len = sprintf(it->data, "%zu %zu %08x\n", bankLen, msgLen, checksum(c->bank, bankLen, text, msgLen));
	memcpy(it->data + it->len, c->bank, bankLen);
	memcpy(it->data + it->len + bankLen, text, msgLen);
	it->len += bankLen + msgLen;
	while (*last)
		last = &(*last)->next;
	*last = it;
	free(text);
	free(queue);
}

JNIEXPORT jboolean JNICALL Java_com_meldenix_bubsys_api_NativeFunctions_MB_1RECVMSG(JNIEnv *env, jclass cls, jint hcnnt,
		jbyteArray fromBank, jbyteArray msg, jbyteArray queueUsage) {
	struct conn *c = find(env, hcnnt);
	if (!c)
		return JNI_FALSE;
	char *queue = cstring(env, queueUsage), *dir = queueDir(c->bank, queue), *base;
	jboolean got = JNI_FALSE;
	free(queue);
	/* Another process may take the oldest message first: then the next one is tried. A file that
	 * can't be read is taken as damaged. */
	while (!got && !(*env)->ExceptionCheck(env) && (base = oldest(dir))) {
		char queued[strlen(base) + 6], held[sizeof queued];
		sprintf(queued, "%s.msg", base);
		sprintf(held, "%s.held", base);
		size_t size = 0, bankLen = 0, msgLen = 0;
		unsigned sum = 0;
		int header = 0;
		char *data = readAll(queued, &size);
		if (sscanf(data, "%zu %zu %8x%n", &bankLen, &msgLen, &sum, &header) != 3 || data[header++] != '\n')
			header = bankLen = 0;
		if (bankLen > size - header)
			bankLen = size - header;
		int damaged = !header || header + bankLen + msgLen != size
				|| sum != checksum(data + header, bankLen, data + header + bankLen, msgLen);
		msgLen = size - header - bankLen;
		if (!damaged && (size_t) (*env)->GetArrayLength(env, msg) < msgLen + 1)
			raise(env, "BufferTooSmallNativeException", "(I[BI)V", TOO_SMALL, info(env, "message buffer is too small"),
				(jint) (msgLen + 1));
		else if (!rename(queued, held)) {
			struct item *it = calloc(1, sizeof *it);
			it->path = base;
			base = NULL;
			it->next = c->taken;
			c->taken = it;
			if (damaged)
				raise(env, "WithDataNativeException", "(I[B[B[B)V", DAMAGED, info(env, "stored message is damaged"),
					cbytes(env, data + header, bankLen), cbytes(env, data + header + bankLen, msgLen));
			else {
				if (fromBank) {
					(*env)->SetByteArrayRegion(env, fromBank, 0, bankLen, (const jbyte *) data + header);
					(*env)->SetByteArrayRegion(env, fromBank, bankLen, 1, (const jbyte *) "");
				}
				(*env)->SetByteArrayRegion(env, msg, 0, msgLen + 1, (const jbyte *) data + header + bankLen);
				got = JNI_TRUE;
			}
		}
		free(data);
		free(base);
	}
	free(dir);
	return got;
}
