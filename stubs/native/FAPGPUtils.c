/*
 * Stand-in for FAPGPUtils, the Windows helper library whose functions
 * com.pelvelia.util.Native declares as native. Built as libFAPGPUtils.so for
 * Linux, with only the natives that the program calls:
 * - getLD: the folder of the licence files, under the user's home;
 * - getFileCreationTime / updateFileCreationTime: a file's birth time (statx);
 * - getHAddresses: the MAC address of each non-loopback interface;
 * - sendEmail: the mail client's "new message", printed to standard output;
 * - waitForOpenFileRequest: the shell's requests, one per line of standard input;
 * - the window functions of Windows, which do nothing here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define NATIVE(name) JNICALL Java_com_pelvelia_util_Native_##name

JNIEXPORT jstring NATIVE(getLD)(JNIEnv *env, jclass cls)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	jstring home = (*env)->CallStaticObjectMethod(env, system, getProperty,
		(*env)->NewStringUTF(env, "user.home"));
	const char *h = (*env)->GetStringUTFChars(env, home, NULL);
	char dir[4096];
	snprintf(dir, sizeof dir, "%s/.pelvelia", h);
	mkdir(dir, 0700);
	snprintf(dir, sizeof dir, "%s/.pelvelia/license", h);
	mkdir(dir, 0700);
	(*env)->ReleaseStringUTFChars(env, home, h);
	return (*env)->NewStringUTF(env, dir);
}

/* A new FileTime of the file's birth time; null when the file does not exist
 * or its file system keeps no birth time. */
JNIEXPORT jobject NATIVE(getFileCreationTime)(JNIEnv *env, jclass cls, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	struct statx st;
	int rc = statx(AT_FDCWD, p, 0, STATX_BTIME, &st);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc != 0 || !(st.stx_mask & STATX_BTIME))
		return NULL;
	jlong ms = (jlong) st.stx_btime.tv_sec * 1000 + st.stx_btime.tv_nsec / 1000000;
	jclass fileTime = (*env)->FindClass(env, "com/pelvelia/util/FileTime");
	jmethodID init = (*env)->GetMethodID(env, fileTime, "<init>", "(J)V");
	return (*env)->NewObject(env, fileTime, init, ms);
}

/* Gives the file a creation time of now by copying it to a new file that
 * replaces it. */
JNIEXPORT jboolean NATIVE(updateFileCreationTime)(JNIEnv *env, jclass cls, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char tmp[4096];
	snprintf(tmp, sizeof tmp, "%s.new", p);
	jboolean ok = JNI_FALSE;
	FILE *in = fopen(p, "rb"), *out = in ? fopen(tmp, "wb") : NULL;
	if (out) {
		char buf[8192];
		size_t n;
		while ((n = fread(buf, 1, sizeof buf, in)) > 0)
			fwrite(buf, 1, n, out);
		ok = fclose(out) == 0 && rename(tmp, p) == 0;
	}
	if (in)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ok;
}

JNIEXPORT void NATIVE(getHAddresses)(JNIEnv *env, jclass cls, jobject addresses)
{
	jclass vector = (*env)->GetObjectClass(env, addresses);
	jmethodID add = (*env)->GetMethodID(env, vector, "add", "(Ljava/lang/Object;)Z");
	struct ifaddrs *list, *ifa;
	if (getifaddrs(&list) != 0)
		return;
	for (ifa = list; ifa; ifa = ifa->ifa_next) {
		if (!ifa->ifa_addr || ifa->ifa_addr->sa_family != AF_PACKET || (ifa->ifa_flags & IFF_LOOPBACK))
			continue;
		struct sockaddr_ll *ll = (struct sockaddr_ll *) ifa->ifa_addr;
		jbyteArray b = (*env)->NewByteArray(env, ll->sll_halen);
		(*env)->SetByteArrayRegion(env, b, 0, ll->sll_halen, (const jbyte *) ll->sll_addr);
		(*env)->CallBooleanMethod(env, addresses, add, b);
	}
	freeifaddrs(list);
}

static void printList(JNIEnv *env, const char *title, jobjectArray list)
{
	jsize i, n = list ? (*env)->GetArrayLength(env, list) : 0;
	printf("%s:", title);
	for (i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, list, i);
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		printf(" %s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	printf("\n");
}

JNIEXPORT jint NATIVE(sendEmail)(JNIEnv *env, jclass cls, jobjectArray to, jobjectArray cc,
	jobjectArray bcc, jstring subject, jobjectArray files, jstring message, jboolean modal)
{
	const char *s = (*env)->GetStringUTFChars(env, subject, NULL);
	const char *m = (*env)->GetStringUTFChars(env, message, NULL);
	printf("New e-mail message\n");
	printList(env, "To", to);
	printList(env, "Cc", cc);
	printList(env, "Bcc", bcc);
	printf("Subject: %s\n", s);
	printList(env, "Attachments", files);
	printf("%s\n", m);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, subject, s);
	(*env)->ReleaseStringUTFChars(env, message, m);
	return 0;
}

/* The next request read from standard input, or null at its end. */
JNIEXPORT jstring NATIVE(waitForOpenFileRequest)(JNIEnv *env, jclass cls, jint hwnd, jint hidden)
{
	char *line = NULL;
	size_t size = 0;
	ssize_t n = getline(&line, &size, stdin);
	jstring request = NULL;
	if (n >= 0) {
		while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r'))
			line[--n] = 0;
		request = (*env)->NewStringUTF(env, line);
	}
	free(line);
	return request;
}

JNIEXPORT jint NATIVE(getHwnd)(JNIEnv *env, jclass cls, jstring title)
{
	return 0;
}

JNIEXPORT void NATIVE(setTopmost)(JNIEnv *env, jclass cls, jint hwnd)
{
}

JNIEXPORT void NATIVE(setNotTopmost)(JNIEnv *env, jclass cls, jint hwnd)
{
}

JNIEXPORT void NATIVE(setForegroundWindow__Ljava_lang_String_2)(JNIEnv *env, jclass cls, jstring title)
{
}

JNIEXPORT void NATIVE(setForegroundWindow__I)(JNIEnv *env, jclass cls, jint hwnd)
{
}
