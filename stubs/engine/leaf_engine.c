/*
 * A plain stand-in for the VPN engine, the native library that RelyVpnService loads (System.loadLibrary
 * "leaf_engine"); the engine itself is not served. It keeps the engine's JNI surface and does, plainly, what
 * the app sees of a running engine: it reports its setup phases, opens its HTTP and SOCKS inbounds (two
 * loopback listeners), resolves a name and sends a DNS query outside the tunnel through the app, connects its
 * data transport and reports it, signs with the hardware device key when that is the key it was given,
 * reports readiness with its inbound ports, protects one socket of its own through the method the plugin
 * registered, then reads packets from the TUN descriptor and writes them back, counting the bytes, until it is
 * stopped or the TUN is gone. It parses nothing it does not need (not the config).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static atomic_int stopping;
static atomic_llong rx_bytes, tx_bytes;
static jobject protect_target;
static jmethodID protect_method;

/* A DNS query for "localhost", type A. */
static const jbyte LOCALHOST_QUERY[] = {
    0x52, 0x4c, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
    9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0, 0, 1, 0, 1,
};

/* Calls one of the plugin's companion notify functions (a void method). */
static void notify_plugin(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, "tech/branolix/relyvpn_kit/RelyVpnKitPlugin");
    jfieldID field = (*env)->GetStaticFieldID(env, cls, "Companion",
                                              "Ltech/branolix/relyvpn_kit/RelyVpnKitPlugin$Companion;");
    jobject companion = (*env)->GetStaticObjectField(env, cls, field);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, companion), name, signature);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, companion, m, args);
    va_end(args);
}

static void setup_progress(JNIEnv *env, const char *phase) {
    notify_plugin(env, "notifySetupProgress", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, phase));
}

static int listen_loopback(int *port) {
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t len = sizeof addr;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *)&addr, len) < 0 || listen(fd, 8) < 0 ||
        getsockname(fd, (struct sockaddr *)&addr, &len) < 0) {
        if (fd >= 0) close(fd);
        return -1;
    }
    *port = ntohs(addr.sin_port);
    return fd;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Resolves, connects and reports the data transport; returns the connect time in ms, or an error text. */
static const char *connect_transport(JNIEnv *env, jobject service, jclass cls, int port, jlong *connect_ms) {
    jstring addresses = (*env)->CallObjectMethod(
        env, service, (*env)->GetMethodID(env, cls, "resolveOutsideTunnel", "(Ljava/lang/String;)Ljava/lang/String;"),
        (*env)->NewStringUTF(env, "localhost"));
    if ((*env)->ExceptionCheck(env)) return "";
    jbyteArray query = (*env)->NewByteArray(env, sizeof LOCALHOST_QUERY);
    (*env)->SetByteArrayRegion(env, query, 0, sizeof LOCALHOST_QUERY, LOCALHOST_QUERY);
    jbyteArray answer = (*env)->CallObjectMethod(
        env, service, (*env)->GetMethodID(env, cls, "rawQueryOutsideTunnel", "([B)[B"), query);
    if ((*env)->ExceptionCheck(env)) return "";
    if (addresses == NULL || answer == NULL) return "DnsSetupFailed: localhost not resolved outside the tunnel";

    char first[64] = {0};
    const char *text = (*env)->GetStringUTFChars(env, addresses, NULL);
    strncpy(first, text, sizeof first - 1);
    (*env)->ReleaseStringUTFChars(env, addresses, text);
    first[strcspn(first, ",")] = 0;
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port)};
    if (inet_pton(AF_INET, first, &addr.sin_addr) != 1) return "DnsSetupFailed: no IPv4 address for localhost";

    long long start = now_ms();
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int connected = fd >= 0 && connect(fd, (struct sockaddr *)&addr, sizeof addr) == 0;
    if (fd >= 0) close(fd);
    if (!connected) return "LeafStartFailed: transport connect failed";
    *connect_ms = now_ms() - start;

    notify_plugin(env, "notifyDataTransportEvent", "(Ljava/lang/String;J)V", (*env)->NewStringUTF(env, "tcp"), (jlong)0);
    return NULL;
}

/* With the hardware key the engine has the app sign for it. */
static const char *sign_with_device_key(JNIEnv *env, jstring key_source) {
    const char *source = (*env)->GetStringUTFChars(env, key_source, NULL);
    int hardware = strcmp(source, "hardware") == 0;
    (*env)->ReleaseStringUTFChars(env, key_source, source);
    if (!hardware) return NULL;
    jclass cls = (*env)->FindClass(env, "tech/branolix/relyvpn_kit/LeafDeviceKey");
    jobject key = (*env)->GetStaticObjectField(
        env, cls, (*env)->GetStaticFieldID(env, cls, "INSTANCE", "Ltech/branolix/relyvpn_kit/LeafDeviceKey;"));
    jbyteArray payload = (*env)->NewByteArray(env, 4);
    (*env)->SetByteArrayRegion(env, payload, 0, 4, (const jbyte *)"leaf");
    jobject signature = (*env)->CallObjectMethod(env, key, (*env)->GetMethodID(env, cls, "signForLeaf", "([B)[B"), payload);
    if ((*env)->ExceptionCheck(env)) return "";
    return signature == NULL ? "LeafStartFailed: device key did not sign" : NULL;
}

JNIEXPORT jstring JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_runEngine(
    JNIEnv *env, jobject service, jbyteArray config, jint tun, jstring key_source, jstring key_spki) {
    atomic_store(&stopping, 0);
    atomic_store(&rx_bytes, 0);
    atomic_store(&tx_bytes, 0);
    jclass cls = (*env)->GetObjectClass(env, service);
    const char *error = NULL;
    int http_port = -1, socks_port = -1;
    jlong connect_ms = -1;
    int http = listen_loopback(&http_port), socks = listen_loopback(&socks_port);
    if (http < 0 || socks < 0) {
        error = "LeafStartFailed: inbound listeners";
        goto out;
    }
    setup_progress(env, "inbounds");
    if ((error = connect_transport(env, service, cls, socks_port, &connect_ms)) != NULL) goto out;
    setup_progress(env, "transport");
    if ((error = sign_with_device_key(env, key_source)) != NULL) goto out;
    (*env)->CallVoidMethod(env, service, (*env)->GetMethodID(env, cls, "onEngineReady", "(IIJ)V"), http_port,
                           socks_port, connect_ms);
    if ((*env)->ExceptionCheck(env)) goto out;

    if (protect_target != NULL) {
        int speedtest = socket(AF_INET, SOCK_STREAM, 0);
        (*env)->CallBooleanMethod(env, protect_target, protect_method, speedtest);
        close(speedtest);
        if ((*env)->ExceptionCheck(env)) goto out;
    }

    struct pollfd fds[3] = {{.fd = tun, .events = POLLIN}, {.fd = http, .events = POLLIN}, {.fd = socks, .events = POLLIN}};
    static char packet[65536];
    while (!atomic_load(&stopping)) {
        if (poll(fds, 3, 100) <= 0) continue;
        if (fds[0].revents) {
            ssize_t n = read(tun, packet, sizeof packet);
            if (n <= 0) break; /* the TUN is gone: the engine exits */
            atomic_fetch_add(&tx_bytes, n);
            if (write(tun, packet, n) == n) atomic_fetch_add(&rx_bytes, n);
        }
        for (int i = 1; i < 3; i++) {
            if (fds[i].revents & POLLIN) {
                int client = accept(fds[i].fd, NULL, NULL);
                if (client >= 0) close(client);
            }
        }
    }
out:
    if (http >= 0) close(http);
    if (socks >= 0) close(socks);
    if (error == NULL || (*env)->ExceptionCheck(env)) return NULL;
    return (*env)->NewStringUTF(env, error);
}

JNIEXPORT void JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_stopEngine(JNIEnv *env, jobject service) {
    atomic_store(&stopping, 1);
}

JNIEXPORT void JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_setClusterEnabled(JNIEnv *env, jobject service,
                                                                                         jboolean enabled) {
    notify_plugin(env, "notifyVpnNotice", "(Ljava/lang/String;Ljava/lang/String;)V",
                  (*env)->NewStringUTF(env, "cluster_mode"), (*env)->NewStringUTF(env, enabled ? "enabled" : "disabled"));
}

JNIEXPORT jlong JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_engineRxBytes(JNIEnv *env, jobject service) {
    return atomic_load(&rx_bytes);
}

JNIEXPORT jlong JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_engineTxBytes(JNIEnv *env, jobject service) {
    return atomic_load(&tx_bytes);
}

JNIEXPORT void JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnKitPlugin_setSpeedtestProtectSocketCallback(
    JNIEnv *env, jobject plugin, jstring method_name) {
    const char *name = (*env)->GetStringUTFChars(env, method_name, NULL);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, plugin), name, "(I)Z");
    (*env)->ReleaseStringUTFChars(env, method_name, name);
    if (method == NULL) return;
    if (protect_target != NULL) (*env)->DeleteGlobalRef(env, protect_target);
    protect_target = (*env)->NewGlobalRef(env, plugin);
    protect_method = method;
}
