/*
 * Stand-in for the kernel's TUN device, for ShadowTunBuilder (VpnService.Builder.establish() under
 * Robolectric): a connected pair of packet sockets, one end for the VPN app, the other for the network side.
 */
#include <jni.h>
#include <sys/socket.h>

JNIEXPORT jintArray JNICALL Java_tech_branolix_relyvpn_host_ShadowTunBuilder_socketPair(JNIEnv *env, jclass cls) {
    jint fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0) return NULL;
    jintArray pair = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, pair, 0, 2, fds);
    return pair;
}
