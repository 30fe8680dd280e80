/*
 * Stand-in for the native library jnizayan, the maker's binary, which can't be had: the natives
 * that RtpPlayer calls, for RTP with G.711 (PCMU, PCMA) and RFC 4733 events over UDP. No cipher.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

#define RTP_HEADER 12
#define MAX_SESSIONS 64

struct session {
    int used;
    int pt;
    int sock;
    struct sockaddr_storage addr;
    socklen_t addrlen;
    uint16_t seq;
    uint32_t timestamp;
    uint32_t event_timestamp;
    uint32_t ssrc;
};

static struct session sessions[MAX_SESSIONS];

static struct session *get(jint handle)
{
    if (handle < 0 || handle >= MAX_SESSIONS || !sessions[handle].used)
        return NULL;
    return &sessions[handle];
}

static uint8_t linear_to_ulaw(int sample)
{
    int sign = sample < 0 ? 0x80 : 0;
    int exponent = 7;

    if (sign)
        sample = -sample;
    if (sample > 32635)
        sample = 32635;
    sample += 0x84;
    for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
        exponent--;
    return ~(sign | (exponent << 4) | ((sample >> (exponent + 3)) & 0x0f));
}

static int16_t ulaw_to_linear(uint8_t u)
{
    int t;

    u = ~u;
    t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (u & 0x80) ? 0x84 - t : t - 0x84;
}

static uint8_t linear_to_alaw(int sample)
{
    int mask = 0xd5, seg = 0;

    sample >>= 3;
    if (sample < 0) {
        mask = 0x55;
        sample = -sample - 1;
    }
    while (seg < 8 && sample >= (0x20 << seg))
        seg++;
    if (seg == 8)
        return 0x7f ^ mask;
    return ((seg << 4) | ((sample >> (seg < 2 ? 1 : seg)) & 0x0f)) ^ mask;
}

static int16_t alaw_to_linear(uint8_t a)
{
    int t, seg;

    a ^= 0x55;
    t = (a & 0x0f) << 4;
    seg = (a & 0x70) >> 4;
    if (seg == 0)
        t += 8;
    else
        t = (t + 0x108) << (seg - 1);
    return (a & 0x80) ? t : -t;
}

/* Writes an RTP header with the session's next sequence number. */
static void put_header(struct session *s, uint8_t *p, int pt, int marker, uint32_t timestamp)
{
    p[0] = 0x80;
    p[1] = (marker ? 0x80 : 0) | (pt & 0x7f);
    p[2] = s->seq >> 8;
    p[3] = s->seq;
    s->seq++;
    for (int i = 0; i < 4; i++) {
        p[4 + i] = timestamp >> (24 - 8 * i);
        p[8 + i] = s->ssrc >> (24 - 8 * i);
    }
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jobject obj, jobject context,
        jshortArray key)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jobject obj, jint pt, jint local_port,
        jint arg, jstring addr)
{
    struct addrinfo hints = { .ai_socktype = SOCK_DGRAM }, *res;
    const char *host = (*env)->GetStringUTFChars(env, addr, NULL);
    char port[12];
    int rc, handle = 0;

    snprintf(port, sizeof port, "%d", local_port);
    rc = getaddrinfo(host, port, &hints, &res);
    (*env)->ReleaseStringUTFChars(env, addr, host);
    if (rc != 0)
        return -1;
    while (handle < MAX_SESSIONS && sessions[handle].used)
        handle++;
    struct session *s = &sessions[handle];
    if (handle == MAX_SESSIONS || (s->sock = socket(res->ai_family, SOCK_DGRAM, 0)) < 0) {
        freeaddrinfo(res);
        return -1;
    }
    memcpy(&s->addr, res->ai_addr, res->ai_addrlen);
    s->addrlen = res->ai_addrlen;
    freeaddrinfo(res);
    s->pt = pt & 0x7f;
    s->seq = arc4random();
    s->timestamp = arc4random();
    s->ssrc = arc4random();
    s->used = 1;
    return handle;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jobject obj, jint handle,
        jshortArray lin, jint offset, jbyteArray encoded, jint size, jint outsize, jint arg)
{
    struct session *s = get(handle);
    int n = size < 1 ? 0 : size;

    if (!s)
        return -1;
    jshort *in = (*env)->GetShortArrayElements(env, lin, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
    put_header(s, (uint8_t *) out, s->pt, 0, s->timestamp);
    for (int i = 0; i < n; i++)
        out[RTP_HEADER + i] = s->pt == 8 ? linear_to_alaw(in[offset + i]) : linear_to_ulaw(in[offset + i]);
    s->timestamp += n;
    (*env)->ReleaseShortArrayElements(env, lin, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return RTP_HEADER + n;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jobject obj, jint handle,
        jbyteArray encoded, jshortArray lin, jint arg)
{
    int codec = arg >> 16, n = (arg & 0xffff) - RTP_HEADER;

    if (n > (*env)->GetArrayLength(env, encoded) - RTP_HEADER)
        n = (*env)->GetArrayLength(env, encoded) - RTP_HEADER;
    if (n > (*env)->GetArrayLength(env, lin))
        n = (*env)->GetArrayLength(env, lin);
    if (n <= 0)
        return 0;
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, lin, NULL);
    for (int i = 0; i < n; i++)
        out[i] = codec == 8 ? alaw_to_linear(in[RTP_HEADER + i]) : ulaw_to_linear(in[RTP_HEADER + i]);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, lin, out, 0);
    return n;
}

/* One RFC 4733 event packet: end_flag 2 starts an event (marker bit), 1 ends it (end bit). */
JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_senddtmf__IISCBB(JNIEnv *env, jobject obj, jint handle,
        jint event, jshort code, jchar duration, jbyte end_flag, jbyte volume)
{
    struct session *s = get(handle);
    uint8_t p[RTP_HEADER + 4];

    if (!s)
        return -1;
    if (end_flag == 2)
        s->event_timestamp = s->timestamp;
    put_header(s, p, event, end_flag == 2, s->event_timestamp);
    p[RTP_HEADER] = code;
    p[RTP_HEADER + 1] = (end_flag == 1 ? 0x80 : 0) | (volume & 0x3f);
    p[RTP_HEADER + 2] = duration >> 8;
    p[RTP_HEADER + 3] = duration;
    return sendto(s->sock, p, sizeof p, 0, (struct sockaddr *) &s->addr, s->addrlen);
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jobject obj, jint handle)
{
    struct session *s = get(handle);

    if (!s)
        return -1;
    close(s->sock);
    s->used = 0;
    return 0;
}
