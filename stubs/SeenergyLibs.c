/*
 * Stand-in for the native library SeenergyLibs that core/NVRConnector loads; the real one is not
 * to be had. It does that library's work: a TCP client of the NVR at the address and port the app
 * passes, a reader thread, a queue of messages handed out by GetQueuedMessage as NVRMessageItem
 * (message id = NVRMsgEvent.MessageID ordinal, fields in the layouts NVRMsgEvent parses), and the
 * newest video frame handed out by ReadVideo. The wire protocol is the one of the NVR stand-in,
 * stubs/nvr/NvrStandIn.java: tab-separated lines, a video frame being a FRAME line and its bytes.
 * Discovery sends one datagram to NVR_DISCOVERY_ADDR (127.0.0.1 when unset), port 37000.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/time.h>

#define DISCOVERY_PORT 37000
#define LINE_MAX_LEN 65536

/* Reply keywords, in the order of NVRMsgEvent.MessageID, so the index is the message id. */
static const char *REPLIES[] = {"CONN", "SEARCH", "DETECT", "CHANNELS", "AUTH", "EVENTS", "GROUP", "PBDATA", "STATE"};
enum { MSG_CONN, MSG_SEARCH, MSG_DETECT };

typedef struct Msg { int id; int count; char **fields; struct Msg *next; } Msg;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Msg *head, *tail;
static int generation;      /* bumped by Init: threads of an earlier run queue nothing */
static int sock = -1;       /* the logged-in connection of ConnectNVR */
static unsigned char *frame;
static int frameLen, frameW, frameH, frameTime, frameNew;
static char dnsServers[4][64];
static int dnsCount;

static jclass itemClass;
static jmethodID itemInit;
static jfieldID itemMessage, itemData;
static jclass stringClass;

/* Queues one message whose fields are the tab-separated parts of text. */
static void push(int gen, int id, const char *text) {
    Msg *m = calloc(1, sizeof(Msg));
    char *copy = strdup(text), *p = copy;
    m->id = id;
    m->count = 1;
    for (char *c = copy; *c; c++) if (*c == '\t') m->count++;
    m->fields = calloc(m->count, sizeof(char *));
    for (int i = 0; i < m->count; i++) m->fields[i] = strdup(strsep(&p, "\t"));
    free(copy);
    pthread_mutex_lock(&lock);
    if (gen == generation) {
        if (tail) tail->next = m; else head = m;
        tail = m;
        m = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (m) { for (int i = 0; i < m->count; i++) free(m->fields[i]); free(m->fields); free(m); }
}

static void pushf(int gen, int id, const char *fmt, ...) {
    char text[LINE_MAX_LEN];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    push(gen, id, text);
}

static int connectTo(const char *host, int port, int timeoutSec) {
    struct addrinfo hints = {0}, *res;
    char service[16];
    int fd = -1;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    fd = socket(res->ai_family, SOCK_STREAM, 0);
    struct timeval tv = {timeoutSec, 0};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) { close(fd); fd = -1; }
    freeaddrinfo(res);
    return fd;
}

static int sendLine(int fd, const char *fmt, ...) {
    char line[LINE_MAX_LEN];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    line[n++] = '\n';
    return send(fd, line, n, MSG_NOSIGNAL) == n ? 0 : -1;
}

typedef struct { int fd; char buf[8192]; int len, pos; } Reader;

static int readByte(Reader *r) {
    if (r->pos == r->len) {
        r->len = recv(r->fd, r->buf, sizeof r->buf, 0);
        r->pos = 0;
        if (r->len <= 0) { r->len = 0; return -1; }
    }
    return (unsigned char) r->buf[r->pos++];
}

/* Reads one line without its newline; -1 at the end of the stream. */
static int readLine(Reader *r, char *line) {
    int n = 0, c;
    while ((c = readByte(r)) >= 0 && c != '\n') if (n < LINE_MAX_LEN - 1) line[n++] = (char) c;
    line[n] = 0;
    return c < 0 ? -1 : n;
}

static int replyId(const char *line) {
    for (int i = 0; i < (int) (sizeof REPLIES / sizeof *REPLIES); i++) {
        size_t n = strlen(REPLIES[i]);
        if (strncmp(line, REPLIES[i], n) == 0 && line[n] == '\t') return i;
    }
    return -1;
}

typedef struct { int gen, port; char host[256], user[128], password[128]; } Request;

static Request *request(int gen, JNIEnv *env, jstring host, int port, jstring user, jstring password) {
    Request *q = calloc(1, sizeof(Request));
    const char *s;
    q->gen = gen;
    q->port = port;
    s = (*env)->GetStringUTFChars(env, host, NULL); snprintf(q->host, sizeof q->host, "%s", s); (*env)->ReleaseStringUTFChars(env, host, s);
    s = (*env)->GetStringUTFChars(env, user, NULL); snprintf(q->user, sizeof q->user, "%s", s); (*env)->ReleaseStringUTFChars(env, user, s);
    s = (*env)->GetStringUTFChars(env, password, NULL); snprintf(q->password, sizeof q->password, "%s", s); (*env)->ReleaseStringUTFChars(env, password, s);
    return q;
}

static void startThread(void *(*run)(void *), void *arg) {
    pthread_t t;
    pthread_create(&t, NULL, run, arg);
    pthread_detach(t);
}

/* Logs in, then reads the connection until it ends: replies become messages, frames the newest frame. */
static void *connectThread(void *arg) {
    Request *q = arg;
    Reader *r = calloc(1, sizeof(Reader));
    pushf(q->gen, MSG_CONN, "8");
    r->fd = connectTo(q->host, q->port, 10);
    if (r->fd < 0 || sendLine(r->fd, "LOGIN\t%s\t%s", q->user, q->password) != 0) {
        if (r->fd >= 0) close(r->fd);
        pushf(q->gen, MSG_CONN, "0");
        free(q); free(r);
        return NULL;
    }
    pushf(q->gen, MSG_CONN, "16");
    char *reply = malloc(LINE_MAX_LEN);
    int status = readLine(r, reply) >= 0 && replyId(reply) == MSG_CONN ? atoi(reply + 5) : 0;
    pthread_mutex_lock(&lock);
    int current = q->gen == generation;
    if (current && status == 9) sock = r->fd;
    pthread_mutex_unlock(&lock);
    pushf(q->gen, MSG_CONN, "%d", status);
    while (current && status == 9 && readLine(r, reply) >= 0) {
        int w, h, t, len;
        if (sscanf(reply, "FRAME\t%d\t%d\t%d\t%d", &w, &h, &t, &len) == 4) {
            unsigned char *data = malloc(len);
            int i = 0, c = 0;
            while (i < len && (c = readByte(r)) >= 0) data[i++] = (unsigned char) c;
            if (c < 0) { free(data); break; }
            pthread_mutex_lock(&lock);
            free(frame);
            frame = data; frameLen = len; frameW = w; frameH = h; frameTime = t; frameNew = 1;
            pthread_mutex_unlock(&lock);
        } else if (replyId(reply) >= 0) {
            push(q->gen, replyId(reply), strchr(reply, '\t') + 1);
        }
    }
    pthread_mutex_lock(&lock);
    int dropped = sock == r->fd;   /* not closed by DisconnectNVR or Init */
    if (dropped) sock = -1;
    pthread_mutex_unlock(&lock);
    if (dropped) pushf(q->gen, MSG_CONN, "0");
    close(r->fd);
    free(reply); free(q); free(r);
    return NULL;
}

static void *detectThread(void *arg) {
    Request *q = arg;
    Reader *r = calloc(1, sizeof(Reader));
    char *reply = malloc(LINE_MAX_LEN);
    struct timeval tv = {90, 0};
    r->fd = connectTo(q->host, q->port, 10);
    if (r->fd >= 0) setsockopt(r->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (r->fd >= 0 && sendLine(r->fd, "DETECT\t%s\t%s", q->user, q->password) == 0
            && readLine(r, reply) >= 0 && replyId(reply) == MSG_DETECT)
        pushf(q->gen, MSG_DETECT, "%s\t%s", q->host, reply + 7);
    else
        pushf(q->gen, MSG_DETECT, "%s\t%d\t0\t-1", q->host, q->port);
    if (r->fd >= 0) close(r->fd);
    free(reply); free(q); free(r);
    return NULL;
}

/* Sends one discovery datagram and lists every device that answers within a second. */
static void *searchThread(void *arg) {
    int gen = (int) (long) arg, count = 0;
    const char *addr = getenv("NVR_DISCOVERY_ADDR");
    struct sockaddr_in to = {0}, from;
    char reply[1024], *devices = calloc(1, LINE_MAX_LEN), ip[INET_ADDRSTRLEN];
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    struct timeval tv = {1, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    to.sin_family = AF_INET;
    to.sin_port = htons(DISCOVERY_PORT);
    inet_pton(AF_INET, addr && *addr ? addr : "127.0.0.1", &to.sin_addr);
    sendto(fd, "SEARCH", 6, 0, (struct sockaddr *) &to, sizeof to);
    for (;;) {
        socklen_t fromLen = sizeof from;
        int n = recvfrom(fd, reply, sizeof reply - 1, 0, (struct sockaddr *) &from, &fromLen);
        if (n < 0) break;
        reply[n] = 0;
        if (strncmp(reply, "DEVICE\t", 7) != 0) continue;
        inet_ntop(AF_INET, &from.sin_addr, ip, sizeof ip);
        size_t used = strlen(devices);
        snprintf(devices + used, LINE_MAX_LEN - used, "\t%s\t%s", ip, reply + 7);
        count++;
    }
    close(fd);
    pushf(gen, MSG_SEARCH, "%d%s", count, devices);
    free(devices);
    return NULL;
}

/* Sends a command on the logged-in connection: 0 when sent, -1 without a connection. */
static int command(const char *fmt, ...) {
    char line[LINE_MAX_LEN];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&lock);
    int rc = sock >= 0 ? sendLine(sock, "%s", line) : -1;
    pthread_mutex_unlock(&lock);
    return rc;
}

static int currentGeneration(void) {
    pthread_mutex_lock(&lock);
    int gen = generation;
    pthread_mutex_unlock(&lock);
    return gen;
}

/* Closes the logged-in connection; reports 0 when there was one. */
static int closeConnection(void) {
    pthread_mutex_lock(&lock);
    int had = sock >= 0;
    if (had) shutdown(sock, SHUT_RDWR);
    sock = -1;
    pthread_mutex_unlock(&lock);
    return had;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    itemClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "mobile/android/seenergy/core/NVRMessageItem"));
    itemInit = (*env)->GetMethodID(env, itemClass, "<init>", "()V");
    itemMessage = (*env)->GetFieldID(env, itemClass, "m_nMessage", "I");
    itemData = (*env)->GetFieldID(env, itemClass, "m_vecData", "[Ljava/lang/String;");
    stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    return JNI_VERSION_1_6;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_mobile_android_seenergy_core_NVRConnector_##name

NATIVE(void, Init)(JNIEnv *env, jobject self) {
    closeConnection();
    pthread_mutex_lock(&lock);
    generation++;
    while (head) {
        Msg *m = head;
        head = m->next;
        for (int i = 0; i < m->count; i++) free(m->fields[i]);
        free(m->fields);
        free(m);
    }
    tail = NULL;
    frameNew = 0;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, AddDNSServers)(JNIEnv *env, jobject self, jstring server) {
    const char *s = (*env)->GetStringUTFChars(env, server, NULL);
    if (dnsCount < 4) snprintf(dnsServers[dnsCount++], sizeof dnsServers[0], "%s", s);
    (*env)->ReleaseStringUTFChars(env, server, s);
}

NATIVE(void, DetectNVR)(JNIEnv *env, jobject self, jstring ip, jint port, jstring user, jstring password) {
    startThread(detectThread, request(currentGeneration(), env, ip, port, user, password));
}

NATIVE(void, ConnectNVR)(JNIEnv *env, jobject self, jint type, jstring ip, jint port, jstring user, jstring password) {
    closeConnection();
    startThread(connectThread, request(currentGeneration(), env, ip, port, user, password));
}

NATIVE(void, DisconnectNVR)(JNIEnv *env, jobject self) {
    if (closeConnection()) pushf(currentGeneration(), MSG_CONN, "0");
}

NATIVE(void, SearchStart)(JNIEnv *env, jobject self) {
    startThread(searchThread, (void *) (long) currentGeneration());
}

NATIVE(jint, GetUserAuthority)(JNIEnv *env, jobject self) { return command("AUTH"); }
NATIVE(jint, GetChannelSettings)(JNIEnv *env, jobject self) { return command("CHANNELS"); }
NATIVE(jint, GetChannelStatesNotify)(JNIEnv *env, jobject self) { return command("STATES"); }
NATIVE(jint, RequestPlayback)(JNIEnv *env, jobject self) { return command("PLAYBACK"); }

NATIVE(jint, ConnectVideo)(JNIEnv *env, jobject self, jint channel, jint group) {
    return command("VIDEO\t%d\t%d", channel, group);
}
NATIVE(jint, DisconnectVideo)(JNIEnv *env, jobject self, jint channel, jint group) {
    return command("NOVIDEO\t%d\t%d", channel, group);
}
NATIVE(jint, ConnectAudio)(JNIEnv *env, jobject self, jint channel, jint group) {
    return command("AUDIO\t%d\t%d", channel, group);
}
NATIVE(jint, DisconnectAudio)(JNIEnv *env, jobject self, jint channel, jint group) {
    return command("NOAUDIO\t%d\t%d", channel, group);
}
NATIVE(jint, CameraAction)(JNIEnv *env, jobject self, jint channel, jint action, jint p1, jint p2) {
    return command("CAMERA\t%d\t%d\t%d\t%d", channel, action, p1, p2);
}
NATIVE(jint, PlaybackAddChannel)(JNIEnv *env, jobject self, jint group, jint channel) {
    return command("PBADD\t%d\t%d", group, channel);
}
NATIVE(jint, PlaybackRemoveChannel)(JNIEnv *env, jobject self, jint group, jint channel) {
    return command("PBREM\t%d\t%d", group, channel);
}
NATIVE(jint, PlaybackRemoveGroup)(JNIEnv *env, jobject self, jint group) {
    return command("PBDEL\t%d", group);
}
/* Callers pass (group, control, direction, time). */
NATIVE(jint, PlaybackControl)(JNIEnv *env, jobject self, jint group, jint control, jint direction, jint time) {
    return command("PBCTL\t%d\t%d\t%d\t%d", group, control, direction, time);
}
/* Callers pass (channel, start, end, segments). */
NATIVE(jint, RequestPlaybackData)(JNIEnv *env, jobject self, jint channel, jint start, jint end, jint segments) {
    return command("PBDATA\t%d\t%d\t%d\t%d", channel, start, end, segments);
}

/* Callers pass (channels, start, count, direction, order). */
NATIVE(jint, QueryEvents)(JNIEnv *env, jobject self, jintArray channels, jint start, jint count, jint direction, jint order) {
    char list[1024] = "";
    jsize n = (*env)->GetArrayLength(env, channels);
    jint *ch = (*env)->GetIntArrayElements(env, channels, NULL);
    for (int i = 0; i < n; i++) {
        size_t used = strlen(list);
        snprintf(list + used, sizeof list - used, i ? ",%d" : "%d", ch[i]);
    }
    (*env)->ReleaseIntArrayElements(env, channels, ch, JNI_ABORT);
    return command("EVENTS\t%s\t%d\t%d\t%d\t%d", list, start, count, direction, order);
}

NATIVE(jobject, GetQueuedMessage)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    Msg *m = head;
    if (m) { head = m->next; if (!head) tail = NULL; }
    pthread_mutex_unlock(&lock);
    if (!m) return NULL;
    jobject item = (*env)->NewObject(env, itemClass, itemInit);
    jobjectArray data = (*env)->NewObjectArray(env, m->count, stringClass, NULL);
    for (int i = 0; i < m->count; i++) {
        jstring s = (*env)->NewStringUTF(env, m->fields[i]);
        (*env)->SetObjectArrayElement(env, data, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(m->fields[i]);
    }
    (*env)->SetIntField(env, item, itemMessage, m->id);
    (*env)->SetObjectField(env, item, itemData, data);
    free(m->fields);
    free(m);
    return item;
}

/* The newest frame not yet read, as RGB bytes, with rect = {width, height, time}; else null. */
NATIVE(jbyteArray, ReadVideo)(JNIEnv *env, jobject self, jintArray rect) {
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    if (frameNew) {
        jint size[3] = {frameW, frameH, frameTime};
        out = (*env)->NewByteArray(env, frameLen);
        (*env)->SetByteArrayRegion(env, out, 0, frameLen, (jbyte *) frame);
        (*env)->SetIntArrayRegion(env, rect, 0, 3, size);
        frameNew = 0;
    }
    pthread_mutex_unlock(&lock);
    return out;
}
