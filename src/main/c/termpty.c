/*
 * libtermpty: native side of com.valmenex.terminal.transport.local.shell.PtyProcessHelper.
 * Runs a process on a new pseudo-terminal, sets the pty window size, waits for the process,
 * hangs up its process group and closes the pty.
 *
 * The Maven build compiles it for this machine into target/libtermpty.so (exec-maven-plugin, phase
 * compile), which the tests find on java.library.path; for a device it is built with the NDK for each ABI.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

static char **to_cstrings(JNIEnv *env, jobjectArray array)
{
    if (array == NULL) return NULL;
    jsize size = (*env)->GetArrayLength(env, array);
    char **result = calloc(size + 1, sizeof(char *));
    for (jsize i = 0; i < size; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, item, NULL);
        result[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, item, chars);
        (*env)->DeleteLocalRef(env, item);
    }
    return result;
}

static void free_cstrings(char **strings)
{
    if (strings == NULL) return;
    for (char **p = strings; *p != NULL; p++) free(*p);
    free(strings);
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on OpenJDK. */
static jfieldID descriptor_field(JNIEnv *env, jclass fdClass)
{
    jfieldID field = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    }
    return field;
}

static int get_fd(JNIEnv *env, jobject fileDescriptor)
{
    jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
    return (*env)->GetIntField(env, fileDescriptor, descriptor_field(env, cls));
}

static int create_subprocess(const char *cmd, char *const argv[], char *const envp[], pid_t *pid)
{
    int ptm = open("/dev/ptmx", O_RDWR | O_CLOEXEC);
    if (ptm < 0) return -1;

    char devname[64];
    if (grantpt(ptm) != 0 || unlockpt(ptm) != 0 || ptsname_r(ptm, devname, sizeof(devname)) != 0) {
        close(ptm);
        return -1;
    }

    pid_t child = fork();
    if (child < 0) {
        close(ptm);
        return -1;
    }

    if (child == 0) {
        close(ptm);
        setsid();
        int pts = open(devname, O_RDWR);
        if (pts < 0) _exit(127);
        dup2(pts, 0);
        dup2(pts, 1);
        dup2(pts, 2);
        if (pts > 2) close(pts);

        if (envp != NULL) {
            for (char *const *e = envp; *e != NULL; e++) putenv(*e);
        }
        execv(cmd, argv);
        _exit(127);
    }

    *pid = child;
    return ptm;
}

JNIEXPORT jobject JNICALL
Java_com_valmenex_terminal_transport_local_shell_PtyProcessHelper_createSubprocess(
        JNIEnv *env, jclass clazz, jstring cmd, jobjectArray args, jobjectArray envVars, jintArray processId)
{
    const char *cmd_chars = (*env)->GetStringUTFChars(env, cmd, NULL);
    char **argv = to_cstrings(env, args);
    char **envp = to_cstrings(env, envVars);

    pid_t pid = 0;
    int ptm = create_subprocess(cmd_chars, argv, envp, &pid);

    (*env)->ReleaseStringUTFChars(env, cmd, cmd_chars);
    free_cstrings(argv);
    free_cstrings(envp);

    if (ptm < 0) return NULL;

    if (processId != NULL && (*env)->GetArrayLength(env, processId) > 0) {
        jint value = (jint) pid;
        (*env)->SetIntArrayRegion(env, processId, 0, 1, &value);
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jobject result = (*env)->NewObject(env, fdClass, init);
    (*env)->SetIntField(env, result, descriptor_field(env, fdClass), ptm);
    return result;
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_local_shell_PtyProcessHelper_setPtyWindowSize(
        JNIEnv *env, jclass clazz, jobject fileDescriptor, jint cols, jint rows, jint xpixel, jint ypixel)
{
    struct winsize size;
    size.ws_row = (unsigned short) rows;
    size.ws_col = (unsigned short) cols;
    size.ws_xpixel = (unsigned short) xpixel;
    size.ws_ypixel = (unsigned short) ypixel;
    ioctl(get_fd(env, fileDescriptor), TIOCSWINSZ, &size);
}

JNIEXPORT jint JNICALL
Java_com_valmenex_terminal_transport_local_shell_PtyProcessHelper_waitFor(
        JNIEnv *env, jclass clazz, jint processId)
{
    int status;
    while (waitpid(processId, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return -WTERMSIG(status);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_local_shell_PtyProcessHelper_hangupProcessGroup(
        JNIEnv *env, jclass clazz, jint processId)
{
    kill(-processId, SIGHUP);
}

JNIEXPORT void JNICALL
Java_com_valmenex_terminal_transport_local_shell_PtyProcessHelper_close(
        JNIEnv *env, jclass clazz, jobject fileDescriptor)
{
    close(get_fd(env, fileDescriptor));
}
