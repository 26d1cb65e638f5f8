/*
 * Stand-in for the native media library IxroNo (media engine, video renderer and audio device)
 * behind com.ixrono.wrapper. It implements every native method the wrapper declares:
 * - RTP audio (MMSRtpStream audio, MMSAudioStream): G.711 mu-law/A-law in RTP over UDP, from the
 *   local port to the remote address and port the callers pass; received packets are decoded to
 *   PCM16 for the read calls. MMSAudioEnc encodes G.711.
 * - Audio devices (MMSOpenSLES, MMSAlsaDevice, MMSAudioEngine): no sound hardware; a thread calls
 *   recordCallback with silent frames and playCallback every 20 ms, and the played frames are
 *   dropped.
 * - Video (MMSRtpStream video, MMSRtspClient, MMSMjpegDecode, MMSRtpDecoder): no pictures are
 *   decoded. The RTSP client does DESCRIBE/SETUP/PLAY over TCP (interleaved), the MJPEG decoder an
 *   HTTP GET, the video RTP stream listens on its UDP port; each reports the frame size
 *   (perepairCallback) where it is known, startCallback when running and stopCallback when the
 *   stream ends or is closed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <errno.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>

#define PCM_MULAW 0x10006
#define PCM_ALAW 0x10007
#define RING_SAMPLES 16000
#define PERIOD_NS 20000000L

enum { K_RTP_AUDIO, K_RTP_VIDEO, K_RTSP, K_MJPEG, K_DECODER, K_AUDIO_DEV, K_ENC };

typedef struct {
    int kind;
    pthread_mutex_t lock;
    /* RTP */
    int enc_codec, dec_codec, enc_pt, dec_pt, lport, rport, rate, channels;
    char host[256];
    int fd;
    struct sockaddr_storage peer;
    socklen_t peer_len;
    uint16_t seq;
    uint32_t ts, ssrc;
    int16_t ring[RING_SAMPLES];
    int ring_head, ring_len;
    /* video and audio device threads */
    char url[2048];
    int width, height;
    jobject self;
    pthread_t thread;
    int has_thread;
    volatile int running;
    int sock;
    /* audio device */
    int player, capture, speaker;
    float player_volume, capture_volume;
} media_t;

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    srand((unsigned) time(NULL) ^ (unsigned) getpid());
    return JNI_VERSION_1_6;
}

static media_t *media_new(int kind) {
    media_t *m = calloc(1, sizeof(media_t));
    m->kind = kind;
    m->fd = -1;
    m->sock = -1;
    m->enc_pt = m->dec_pt = -1;
    m->player_volume = m->capture_volume = 1.0f;
    pthread_mutex_init(&m->lock, NULL);
    return m;
}

static media_t *M(jlong id) {
    return id == -1 || id == 0 ? NULL : (media_t *) (intptr_t) id;
}

static void copy_string(JNIEnv *env, jstring s, char *dest, size_t size) {
    dest[0] = 0;
    if (s == NULL)
        return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dest, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---------------------------------------------------------------- G.711 */

static uint8_t lin2ulaw(int16_t pcm) {
    int v = pcm, sign = 0, exp = 7, mask;
    if (v < 0) {
        v = -v;
        sign = 0x80;
    }
    if (v > 32635)
        v = 32635;
    v += 0x84;
    for (mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1)
        exp--;
    return (uint8_t) ~(sign | (exp << 4) | ((v >> (exp + 3)) & 0x0F));
}

static int16_t ulaw2lin(uint8_t u) {
    int t;
    u = ~u;
    t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (int16_t) ((u & 0x80) ? (0x84 - t) : (t - 0x84));
}

static uint8_t lin2alaw(int16_t pcm) {
    static const int seg_end[8] = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    int v = pcm >> 3, mask, seg;
    uint8_t a;
    if (v >= 0) {
        mask = 0xD5;
    } else {
        mask = 0x55;
        v = -v - 1;
    }
    for (seg = 0; seg < 8 && v > seg_end[seg]; seg++)
        ;
    if (seg >= 8)
        return (uint8_t) (0x7F ^ mask);
    a = (uint8_t) (seg << 4);
    a |= (seg < 2 ? (v >> 1) : (v >> seg)) & 0x0F;
    return (uint8_t) (a ^ mask);
}

static int16_t alaw2lin(uint8_t a) {
    int t, seg;
    a ^= 0x55;
    t = (a & 0x0F) << 4;
    seg = (a & 0x70) >> 4;
    if (seg == 0)
        t += 8;
    else if (seg == 1)
        t += 0x108;
    else
        t = (t + 0x108) << (seg - 1);
    return (int16_t) ((a & 0x80) ? t : -t);
}

static int codec_supported(int codec) {
    return codec == PCM_MULAW || codec == PCM_ALAW;
}

/* PCM16 little-endian bytes to G.711; returns the number of bytes written to out. */
static int g711_encode(int codec, const jbyte *pcm, int len, uint8_t *out) {
    int n = len / 2;
    for (int i = 0; i < n; i++) {
        int16_t s = (int16_t) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        out[i] = codec == PCM_ALAW ? lin2alaw(s) : lin2ulaw(s);
    }
    return n;
}

/* ---------------------------------------------------------------- RTP audio */

static int rtp_open(media_t *m) {
    struct addrinfo hints, *res = NULL;
    struct sockaddr_in local;
    char port[16];
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0)
        return 0;
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    local.sin_port = htons(m->lport > 0 ? m->lport : 0);
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    if (bind(fd, (struct sockaddr *) &local, sizeof(local)) != 0) {
        close(fd);
        return 0;
    }
    if (m->rport > 0 && m->host[0]) {
        memset(&hints, 0, sizeof(hints));
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_DGRAM;
        snprintf(port, sizeof(port), "%d", m->rport);
        if (getaddrinfo(m->host, port, &hints, &res) != 0 || res == NULL) {
            close(fd);
            return 0;
        }
        memcpy(&m->peer, res->ai_addr, res->ai_addrlen);
        m->peer_len = res->ai_addrlen;
        freeaddrinfo(res);
    }
    pthread_mutex_lock(&m->lock);
    m->fd = fd;
    m->ring_head = m->ring_len = 0;
    m->seq = (uint16_t) rand();
    m->ts = (uint32_t) rand();
    m->ssrc = ((uint32_t) rand() << 16) ^ (uint32_t) rand();
    pthread_mutex_unlock(&m->lock);
    return 1;
}

static void rtp_close(media_t *m) {
    pthread_mutex_lock(&m->lock);
    if (m->fd >= 0)
        close(m->fd);
    m->fd = -1;
    pthread_mutex_unlock(&m->lock);
}

/* Encodes one PCM16 frame and sends it as one RTP packet; returns the bytes sent or -1. */
static int rtp_send(media_t *m, const jbyte *pcm, int len) {
    int n = len / 2, sent = -1;
    if (!codec_supported(m->enc_codec) || n <= 0)
        return -1;
    uint8_t *pkt = malloc(12 + n);
    pthread_mutex_lock(&m->lock);
    if (m->fd >= 0 && m->peer_len > 0) {
        pkt[0] = 0x80;
        pkt[1] = (uint8_t) ((m->enc_pt >= 0 ? m->enc_pt : (m->enc_codec == PCM_ALAW ? 8 : 0)) & 0x7F);
        pkt[2] = (uint8_t) (m->seq >> 8);
        pkt[3] = (uint8_t) m->seq;
        pkt[4] = (uint8_t) (m->ts >> 24);
        pkt[5] = (uint8_t) (m->ts >> 16);
        pkt[6] = (uint8_t) (m->ts >> 8);
        pkt[7] = (uint8_t) m->ts;
        pkt[8] = (uint8_t) (m->ssrc >> 24);
        pkt[9] = (uint8_t) (m->ssrc >> 16);
        pkt[10] = (uint8_t) (m->ssrc >> 8);
        pkt[11] = (uint8_t) m->ssrc;
        g711_encode(m->enc_codec, pcm, len, pkt + 12);
        sent = (int) sendto(m->fd, pkt, 12 + n, 0, (struct sockaddr *) &m->peer, m->peer_len);
        m->seq++;
        m->ts += n / (m->channels > 0 ? m->channels : 1);
    }
    pthread_mutex_unlock(&m->lock);
    free(pkt);
    return sent;
}

/* Reads every waiting packet into the ring of decoded samples. Called with the lock held. */
static void rtp_drain(media_t *m) {
    uint8_t pkt[2048];
    ssize_t len;
    while (m->fd >= 0 && (len = recv(m->fd, pkt, sizeof(pkt), MSG_DONTWAIT)) > 0) {
        if (len < 12 || (pkt[0] >> 6) != 2)
            continue;
        int pt = pkt[1] & 0x7F;
        if (m->dec_pt >= 0 && pt != m->dec_pt)
            continue;
        int off = 12 + 4 * (pkt[0] & 0x0F);
        if ((pkt[0] & 0x10) && off + 4 <= len)
            off += 4 + 4 * ((pkt[off + 2] << 8) | pkt[off + 3]);
        int end = (int) len;
        if ((pkt[0] & 0x20) && end > off)
            end -= pkt[end - 1];
        for (int i = off; i < end; i++) {
            int16_t s = m->dec_codec == PCM_ALAW ? alaw2lin(pkt[i]) : ulaw2lin(pkt[i]);
            if (m->ring_len == RING_SAMPLES) {
                /* full: the oldest sample goes */
                m->ring_head = (m->ring_head + 1) % RING_SAMPLES;
                m->ring_len--;
            }
            m->ring[(m->ring_head + m->ring_len) % RING_SAMPLES] = s;
            m->ring_len++;
        }
    }
}

/* Copies decoded PCM16 into buf: the whole buffer (whole = 1) or what there is; returns bytes. */
static int rtp_read(JNIEnv *env, media_t *m, jbyteArray buffer, int whole) {
    int len = (*env)->GetArrayLength(env, buffer) / 2 * 2, n;
    pthread_mutex_lock(&m->lock);
    if (m->fd < 0 || !codec_supported(m->dec_codec)) {
        pthread_mutex_unlock(&m->lock);
        return -1;
    }
    rtp_drain(m);
    n = m->ring_len * 2 < len ? m->ring_len * 2 : len;
    if (whole && n < len)
        n = 0;
    if (n > 0) {
        jbyte *out = malloc(n);
        for (int i = 0; i < n / 2; i++) {
            int16_t s = m->ring[m->ring_head];
            out[2 * i] = (jbyte) (s & 0xFF);
            out[2 * i + 1] = (jbyte) ((s >> 8) & 0xFF);
            m->ring_head = (m->ring_head + 1) % RING_SAMPLES;
        }
        m->ring_len -= n / 2;
        (*env)->SetByteArrayRegion(env, buffer, 0, n, out);
        free(out);
    }
    pthread_mutex_unlock(&m->lock);
    return n;
}

static int rtp_write(JNIEnv *env, media_t *m, jbyteArray buffer) {
    int len = (*env)->GetArrayLength(env, buffer);
    jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
    int sent = rtp_send(m, pcm, len);
    (*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
    return sent;
}

/* ---------------------------------------------------------------- Java up-calls */

static JNIEnv *attach(void) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    return env;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call_void(JNIEnv *env, jobject self, const char *name) {
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, c, name, "()V");
    if (mid != NULL)
        (*env)->CallVoidMethod(env, self, mid);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, c);
}

static void call_prepare(JNIEnv *env, media_t *m) {
    jclass c = (*env)->GetObjectClass(env, m->self);
    jmethodID mid = (*env)->GetMethodID(env, c, "perepairCallback", "(II)Ljava/nio/ByteBuffer;");
    if (mid != NULL) {
        jobject buffer = (*env)->CallObjectMethod(env, m->self, mid, m->width, m->height);
        if (buffer != NULL)
            (*env)->DeleteLocalRef(env, buffer);
    }
    clear_exception(env);
    (*env)->DeleteLocalRef(env, c);
}

/* ---------------------------------------------------------------- network helpers */

typedef struct {
    char host[256];
    char path[1024];
    int port;
} url_t;

static int parse_url(const char *url, int default_port, url_t *u) {
    const char *p = strstr(url, "://"), *host, *end, *at, *colon;
    if (p == NULL)
        return 0;
    host = p + 3;
    end = strchr(host, '/');
    if (end == NULL)
        end = host + strlen(host);
    at = memchr(host, '@', end - host);
    if (at != NULL)
        host = at + 1;
    colon = memchr(host, ':', end - host);
    u->port = colon ? atoi(colon + 1) : default_port;
    snprintf(u->host, sizeof(u->host), "%.*s", (int) ((colon ? colon : end) - host), host);
    snprintf(u->path, sizeof(u->path), "%s", *end ? end : "/");
    return u->host[0] != 0;
}

static int tcp_connect(const url_t *u) {
    struct addrinfo hints, *res = NULL;
    struct timeval tv = {5, 0};
    char port[16];
    int fd;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof(port), "%d", u->port);
    if (getaddrinfo(u->host, port, &hints, &res) != 0 || res == NULL)
        return -1;
    fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Reads a response head up to the blank line; returns the status code or -1. */
static int read_head(int fd, char *head, int size) {
    int n = 0, code = -1;
    while (n < size - 1) {
        if (recv(fd, head + n, 1, 0) != 1)
            return -1;
        n++;
        if (n >= 4 && memcmp(head + n - 4, "\r\n\r\n", 4) == 0)
            break;
    }
    head[n] = 0;
    if (sscanf(head, "%*s %d", &code) != 1)
        return -1;
    return code;
}

/* Value of a header in a response head, or an empty string. */
static void header_value(const char *head, const char *name, char *out, int size) {
    const char *p = head;
    size_t len = strlen(name);
    out[0] = 0;
    while ((p = strstr(p, "\r\n")) != NULL) {
        p += 2;
        if (strncasecmp(p, name, len) == 0 && p[len] == ':') {
            p += len + 1;
            while (*p == ' ')
                p++;
            int n = (int) strcspn(p, "\r\n");
            snprintf(out, size, "%.*s", n, p);
            return;
        }
    }
}

/* ---------------------------------------------------------------- video sources */

static int rtsp_request(media_t *m, const char *method, const char *url, int cseq, const char *extra,
                        char *head, int head_size, char *body, int body_size) {
    char req[8192], value[64];
    int len = snprintf(req, sizeof(req), "%s %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: IxroNo\r\n%s\r\n",
                       method, url, cseq, extra);
    if (send(m->sock, req, len, MSG_NOSIGNAL) != len)
        return -1;
    int code = read_head(m->sock, head, head_size);
    header_value(head, "Content-Length", value, sizeof(value));
    int clen = atoi(value), got = 0;
    while (code > 0 && got < clen) {
        char c;
        if (recv(m->sock, &c, 1, 0) != 1)
            return -1;
        if (got < body_size - 1)
            body[got] = c;
        got++;
    }
    if (body_size > 0)
        body[got < body_size ? got : body_size - 1] = 0;
    return code;
}

/* DESCRIBE, SETUP of the first video track (RTP interleaved on the same connection) and PLAY. */
static int rtsp_start(media_t *m) {
    char head[4096], sdp[8192], base[2048], control[1024], track[4096], session[256], extra[512];
    const char *video, *p;
    url_t u;
    if (!parse_url(m->url, 554, &u) || (m->sock = tcp_connect(&u)) < 0)
        return 0;
    if (rtsp_request(m, "DESCRIBE", m->url, 1, "Accept: application/sdp\r\n", head, sizeof(head),
                     sdp, sizeof(sdp)) != 200)
        return 0;
    header_value(head, "Content-Base", base, sizeof(base));
    if (!base[0])
        snprintf(base, sizeof(base), "%s", m->url);
    video = strstr(sdp, "m=video");
    if (video == NULL)
        video = sdp;
    control[0] = 0;
    if ((p = strstr(video, "a=control:")) != NULL)
        snprintf(control, sizeof(control), "%.*s", (int) strcspn(p + 10, "\r\n"), p + 10);
    if ((p = strstr(video, "a=x-dimensions:")) != NULL)
        sscanf(p + 15, "%d,%d", &m->width, &m->height);
    else if ((p = strstr(video, "a=framesize:")) != NULL)
        sscanf(p + 12, "%*d %d-%d", &m->width, &m->height);
    if (strncmp(control, "rtsp://", 7) == 0)
        snprintf(track, sizeof(track), "%s", control);
    else if (!control[0] || strcmp(control, "*") == 0)
        snprintf(track, sizeof(track), "%s", base);
    else
        snprintf(track, sizeof(track), "%s%s%s", base, base[strlen(base) - 1] == '/' ? "" : "/", control);
    if (rtsp_request(m, "SETUP", track, 2, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", head,
                     sizeof(head), NULL, 0) != 200)
        return 0;
    header_value(head, "Session", session, sizeof(session));
    session[strcspn(session, ";")] = 0;
    snprintf(extra, sizeof(extra), "Session: %s\r\nRange: npt=0.000-\r\n", session);
    return rtsp_request(m, "PLAY", base, 3, extra, head, sizeof(head), NULL, 0) == 200;
}

/* HTTP GET of the MJPEG stream; the frame size comes from the first JPEG's SOF marker. */
static int mjpeg_start(media_t *m) {
    char head[4096], req[2048];
    url_t u;
    if (!parse_url(m->url, 80, &u) || (m->sock = tcp_connect(&u)) < 0)
        return 0;
    int len = snprintf(req, sizeof(req), "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", u.path, u.host);
    if (send(m->sock, req, len, MSG_NOSIGNAL) != len)
        return 0;
    return read_head(m->sock, head, sizeof(head)) == 200;
}

static void find_jpeg_size(media_t *m, const uint8_t *data, int len) {
    for (int i = 0; i + 8 < len; i++) {
        if (data[i] == 0xFF && (data[i + 1] == 0xC0 || data[i + 1] == 0xC2)) {
            m->height = (data[i + 5] << 8) | data[i + 6];
            m->width = (data[i + 7] << 8) | data[i + 8];
            return;
        }
    }
}

static void *video_thread(void *arg) {
    media_t *m = arg;
    JNIEnv *env = attach();
    uint8_t data[65536];
    int ok = 1, known = m->width > 0 && m->height > 0;
    struct timeval tv = {0, 200000};

    if (m->kind == K_RTSP)
        ok = rtsp_start(m);
    else if (m->kind == K_MJPEG)
        ok = mjpeg_start(m);
    if (ok && m->running) {
        known = m->width > 0 && m->height > 0;
        if (known)
            call_prepare(env, m);
        call_void(env, m->self, "startCallback");
        if (m->sock >= 0)
            setsockopt(m->sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        while (m->running) {
            if (m->sock >= 0 || m->fd >= 0) {
                ssize_t n = recv(m->sock >= 0 ? m->sock : m->fd, data, sizeof(data), 0);
                if (n == 0 && m->sock >= 0)
                    break;
                if (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR)
                    break;
                if (n > 0 && !known && m->kind == K_MJPEG) {
                    find_jpeg_size(m, data, (int) n);
                    if ((known = m->width > 0 && m->height > 0))
                        call_prepare(env, m);
                }
            } else {
                usleep(50000);
            }
        }
    }
    m->running = 0;
    call_void(env, m->self, "stopCallback");
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void video_stop(JNIEnv *env, media_t *m) {
    if (m->has_thread) {
        m->running = 0;
        if (m->sock >= 0)
            shutdown(m->sock, SHUT_RDWR);
        pthread_join(m->thread, NULL);
        m->has_thread = 0;
    }
    if (m->sock >= 0)
        close(m->sock);
    m->sock = -1;
    if (m->self != NULL) {
        (*env)->DeleteGlobalRef(env, m->self);
        m->self = NULL;
    }
    if (m->kind == K_RTP_VIDEO)
        rtp_close(m);
}

static int video_open(JNIEnv *env, jobject self, media_t *m) {
    video_stop(env, m);
    if (m->kind == K_RTP_VIDEO && m->lport > 0) {
        struct timeval tv = {0, 200000};
        if (!rtp_open(m))
            return 0;
        setsockopt(m->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    }
    m->self = (*env)->NewGlobalRef(env, self);
    m->running = 1;
    m->has_thread = pthread_create(&m->thread, NULL, video_thread, m) == 0;
    return m->has_thread;
}

/* ---------------------------------------------------------------- audio devices */

static void *audio_thread(void *arg) {
    media_t *m = arg;
    JNIEnv *env = attach();
    int frame = m->rate / 50 * (m->channels > 0 ? m->channels : 1) * 2;
    jclass c = (*env)->GetObjectClass(env, m->self);
    jmethodID play = (*env)->GetMethodID(env, c, "playCallback", "([B)Z");
    jmethodID record = (*env)->GetMethodID(env, c, "recordCallback", "([B)Z");
    jbyteArray play_buffer = (*env)->NewByteArray(env, frame);
    jbyteArray record_buffer = (*env)->NewByteArray(env, frame);
    jbyte *silence = calloc(frame, 1);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (m->running) {
        if (m->capture && record != NULL) {
            (*env)->SetByteArrayRegion(env, record_buffer, 0, frame, silence);
            (*env)->CallBooleanMethod(env, m->self, record, record_buffer);
            clear_exception(env);
        }
        if (m->player && play != NULL) {
            (*env)->CallBooleanMethod(env, m->self, play, play_buffer);
            clear_exception(env);
        }
        next.tv_nsec += PERIOD_NS;
        if (next.tv_nsec >= 1000000000L) {
            next.tv_nsec -= 1000000000L;
            next.tv_sec++;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    free(silence);
    (*env)->DeleteLocalRef(env, play_buffer);
    (*env)->DeleteLocalRef(env, record_buffer);
    (*env)->DeleteLocalRef(env, c);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static int audio_open(JNIEnv *env, jobject self, media_t *m, int rate, int channels, int player, int capture) {
    if (m == NULL || m->running || rate <= 0)
        return 0;
    m->rate = rate;
    m->channels = channels;
    m->player = player;
    m->capture = capture;
    m->self = (*env)->NewGlobalRef(env, self);
    m->running = 1;
    if (pthread_create(&m->thread, NULL, audio_thread, m) != 0) {
        m->running = 0;
        return 0;
    }
    m->has_thread = 1;
    return 1;
}

static int audio_close(JNIEnv *env, media_t *m) {
    if (m == NULL)
        return 0;
    m->running = 0;
    if (m->has_thread)
        pthread_join(m->thread, NULL);
    m->has_thread = 0;
    if (m->self != NULL)
        (*env)->DeleteGlobalRef(env, m->self);
    m->self = NULL;
    return 1;
}

static void media_free(JNIEnv *env, media_t *m) {
    if (m == NULL)
        return;
    if (m->kind == K_AUDIO_DEV)
        audio_close(env, m);
    else if (m->kind == K_RTP_AUDIO)
        rtp_close(m);
    else if (m->kind != K_ENC)
        video_stop(env, m);
    pthread_mutex_destroy(&m->lock);
    free(m);
}

/* ---------------------------------------------------------------- MMSVideoPreview */

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSVideoPreview_nOpen(JNIEnv *env, jobject self, jlong id) {
    media_t *m = M(id);
    if (m == NULL)
        return 0;
    if (m->kind == K_RTP_AUDIO)
        return rtp_open(m);
    return video_open(env, self, m);
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSVideoPreview_nClose(JNIEnv *env, jobject self, jlong id) {
    media_t *m = M(id);
    if (m == NULL)
        return 0;
    if (m->kind == K_RTP_AUDIO)
        rtp_close(m);
    else
        video_stop(env, m);
    return 1;
}

JNIEXPORT void JNICALL Java_com_ixrono_wrapper_MMSVideoPreview_nRelease(JNIEnv *env, jobject self, jlong id) {
    media_free(env, M(id));
}

/* ---------------------------------------------------------------- MMSRtpStream */

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSRtpStream_nCreate(JNIEnv *env, jobject self,
        jint stream_type, jint codec, jint codec_param, jint local_port, jint remote_port, jstring address,
        jint enc_pt, jint dec_pt, jint rate, jint channels, jint fmt, jint hal_format) {
    media_t *m = media_new(stream_type == 1 ? K_RTP_AUDIO : K_RTP_VIDEO);
    m->enc_codec = codec;
    m->dec_codec = codec_param;
    m->lport = local_port;
    m->rport = remote_port;
    m->enc_pt = enc_pt;
    m->dec_pt = dec_pt;
    m->rate = rate;
    m->channels = channels;
    copy_string(env, address, m->host, sizeof(m->host));
    return (jlong) (intptr_t) m;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSRtpStream_nAudioEncode(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer, jboolean copy) {
    media_t *m = M(id);
    return m != NULL && m->kind == K_RTP_AUDIO ? rtp_write(env, m, buffer) : -1;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSRtpStream_nAudioDecode(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer) {
    media_t *m = M(id);
    return m != NULL && m->kind == K_RTP_AUDIO ? rtp_read(env, m, buffer, 1) : -1;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSRtpStream_nAudioDecodeTrack(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer) {
    media_t *m = M(id);
    return m != NULL && m->kind == K_RTP_AUDIO ? rtp_read(env, m, buffer, 0) : -1;
}

/* ---------------------------------------------------------------- RTSP client and decoders */

static jlong url_source(JNIEnv *env, int kind, jstring url) {
    media_t *m = media_new(kind);
    copy_string(env, url, m->url, sizeof(m->url));
    return (jlong) (intptr_t) m;
}

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSRtspClient_nCreate(JNIEnv *env, jobject self, jstring url,
        jint pixel_format, jint hal_format) {
    return url_source(env, K_RTSP, url);
}

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSMjpegDecode_nCreate(JNIEnv *env, jobject self, jstring url,
        jint format, jint surface_format) {
    return url_source(env, K_MJPEG, url);
}

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSRtpDecoder_nCreate(JNIEnv *env, jobject self, jint codec,
        jint width, jint height, jint format) {
    media_t *m = media_new(K_DECODER);
    m->width = width;
    m->height = height;
    return (jlong) (intptr_t) m;
}

/* ---------------------------------------------------------------- MMSOpenSLES */

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) media_new(K_AUDIO_DEV);
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nOpen(JNIEnv *env, jobject self, jlong id, jint rate,
        jint channels, jboolean player, jboolean capture) {
    return audio_open(env, self, M(id), rate, channels, player, capture);
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nClose(JNIEnv *env, jobject self, jlong id) {
    return audio_close(env, M(id));
}

JNIEXPORT jboolean JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nIsOpened(JNIEnv *env, jobject self, jlong id) {
    return M(id) != NULL && M(id)->running;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nPlayerVolume(JNIEnv *env, jobject self, jlong id,
        jfloat volume) {
    if (M(id) == NULL)
        return 0;
    M(id)->player_volume = volume;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nCaptureVolume(JNIEnv *env, jobject self, jlong id,
        jfloat volume) {
    if (M(id) == NULL)
        return 0;
    M(id)->capture_volume = volume;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nRelease(JNIEnv *env, jobject self, jlong id) {
    media_free(env, M(id));
    return 1;
}

JNIEXPORT void JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nSpeakerChannel(JNIEnv *env, jobject self, jlong id,
        jint speaker) {
    if (M(id) != NULL)
        M(id)->speaker = speaker;
}

JNIEXPORT jboolean JNICALL Java_com_ixrono_wrapper_MMSOpenSLES_nHasEcho(JNIEnv *env, jobject self, jlong id) {
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- MMSAlsaDevice */

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSAlsaDevice_nCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) media_new(K_AUDIO_DEV);
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAlsaDevice_nRelease(JNIEnv *env, jobject self, jlong id) {
    media_free(env, M(id));
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_ixrono_wrapper_MMSAlsaDevice_nIsOpened(JNIEnv *env, jobject self, jlong id) {
    return M(id) != NULL && M(id)->running;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAlsaDevice_nOpen(JNIEnv *env, jobject self, jlong id, jint rate,
        jint channels, jboolean playback, jboolean capture) {
    return audio_open(env, self, M(id), rate, channels, playback, capture);
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAlsaDevice_nClose(JNIEnv *env, jobject self, jlong id) {
    return audio_close(env, M(id));
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAlsaDevice_nPlayerVolume(JNIEnv *env, jobject self, jlong id,
        jfloat level) {
    if (M(id) == NULL)
        return 0;
    M(id)->player_volume = level;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAlsaDevice_nCaptureVolume(JNIEnv *env, jobject self, jlong id,
        jfloat level) {
    if (M(id) == NULL)
        return 0;
    M(id)->capture_volume = level;
    return 1;
}

/* ---------------------------------------------------------------- MMSAudioEngine */

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSAudioEngine_native_1create(JNIEnv *env, jobject self,
        jint rate, jint channels, jint bit_depth, jint audio_format, jint frames) {
    media_t *m = media_new(K_AUDIO_DEV);
    if (!audio_open(env, self, m, rate, channels, 1, 1)) {
        media_free(env, m);
        return -1;
    }
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_ixrono_wrapper_MMSAudioEngine_native_1playerVolume(JNIEnv *env, jobject self,
        jlong id, jfloat volume) {
    if (M(id) != NULL)
        M(id)->player_volume = volume;
}

JNIEXPORT void JNICALL Java_com_ixrono_wrapper_MMSAudioEngine_native_1captureVolume(JNIEnv *env, jobject self,
        jlong id, jfloat volume) {
    if (M(id) != NULL)
        M(id)->capture_volume = volume;
}

JNIEXPORT void JNICALL Java_com_ixrono_wrapper_MMSAudioEngine_native_1release(JNIEnv *env, jobject self, jlong id) {
    media_free(env, M(id));
}

/* ---------------------------------------------------------------- MMSAudioStream */

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSAudioStream_nCreate(JNIEnv *env, jobject self,
        jint src_codec, jint src_rate, jint src_channels, jint src_bits, jint port, jint dest_codec,
        jint dest_rate, jint dest_channels, jint dest_bits, jstring remote_host, jint remote_port,
        jint rtcp_port, jboolean multicast) {
    media_t *m = media_new(K_RTP_AUDIO);
    m->enc_codec = m->dec_codec = dest_codec;
    m->enc_pt = m->dec_pt = dest_codec == PCM_ALAW ? 8 : 0;
    m->lport = port;
    m->rport = remote_port;
    m->rate = dest_rate;
    m->channels = dest_channels;
    copy_string(env, remote_host, m->host, sizeof(m->host));
    return (jlong) (intptr_t) m;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAudioStream_nEncode(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer) {
    return M(id) != NULL ? rtp_write(env, M(id), buffer) : -1;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAudioStream_nDecode(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer) {
    return M(id) != NULL ? rtp_read(env, M(id), buffer, 1) : -1;
}

JNIEXPORT void JNICALL Java_com_ixrono_wrapper_MMSAudioStream_nRelease(JNIEnv *env, jobject self, jlong id) {
    media_free(env, M(id));
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAudioStream_nOpen(JNIEnv *env, jobject self, jlong id) {
    return M(id) != NULL ? rtp_open(M(id)) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixrono_wrapper_MMSAudioStream_nClose(JNIEnv *env, jobject self, jlong id) {
    if (M(id) == NULL)
        return 0;
    rtp_close(M(id));
    return 1;
}

/* ---------------------------------------------------------------- MMSAudioEnc */

JNIEXPORT jlong JNICALL Java_com_ixrono_wrapper_MMSAudioEnc_nCreate(JNIEnv *env, jobject self, jint codec,
        jint rate, jint channels, jint bits) {
    media_t *m = media_new(K_ENC);
    m->enc_codec = codec;
    m->rate = rate;
    m->channels = channels;
    return (jlong) (intptr_t) m;
}

JNIEXPORT jbyteArray JNICALL Java_com_ixrono_wrapper_MMSAudioEnc_nEncode(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer) {
    media_t *m = M(id);
    if (m == NULL || !codec_supported(m->enc_codec))
        return NULL;
    int len = (*env)->GetArrayLength(env, buffer);
    jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
    uint8_t *out = malloc(len / 2 + 1);
    int n = g711_encode(m->enc_codec, pcm, len, out);
    (*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_ixrono_wrapper_MMSAudioEnc_nRelease(JNIEnv *env, jobject self, jlong id) {
    media_free(env, M(id));
}
