/*
 * Stand-in for the native library IOHelper (com.prirotix.io.IONative loads it): the panel's serial
 * ports, GPIO pins and TV input are devices this machine lacks.
 * - IOSerialStream: opens the device path it is given (a real tty or one end of a pseudo-terminal
 *   pair) with termios and does the reads, writes, baud changes and flushes asked for; in blocking
 *   mode a read waits at most 100 ms for the first byte and then takes the burst that follows.
 *   With an RS-485 direction pin set, the pin is high while a write goes out.
 * - IOGpio: pins kept in memory by name; every handle on one name sees the same level.
 * - IOTVInput: a plain handle that opens.
 * - DnsResolver.nativeCheckInternet: true when the routing table holds a default route.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

typedef struct {
    char name[64];
    int level;
} pin_t;

typedef struct {
    pin_t *pin;
    int opened;
} gpio_t;

typedef struct {
    int fd;
    int blocking;
    gpio_t *direction;
} serial_t;

#define MAX_PINS 128
static pin_t pins[MAX_PINS];
static int pinCount = 0;
static pthread_mutex_t pinLock = PTHREAD_MUTEX_INITIALIZER;

static speed_t to_speed(int baud) {
    switch (baud) {
        case 50: return B50;
        case 75: return B75;
        case 110: return B110;
        case 134: return B134;
        case 150: return B150;
        case 200: return B200;
        case 300: return B300;
        case 600: return B600;
        case 1200: return B1200;
        case 1800: return B1800;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
    }
    return 0;
}

static int set_speed(int fd, int baud) {
    struct termios tio;
    speed_t speed = to_speed(baud);
    if (speed == 0 || tcgetattr(fd, &tio) != 0) return 0;
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    return tcsetattr(fd, TCSANOW, &tio) == 0;
}

/* Waits up to ms for input; 1 when there is some. */
static int wait_input(int fd, int ms) {
    struct pollfd p = {fd, POLLIN, 0};
    return poll(&p, 1, ms) > 0 && (p.revents & POLLIN);
}

static int read_some(serial_t *s, unsigned char *buf, int len) {
    int total = 0;
    if (s->fd < 0 || len <= 0) return -1;
    if (s->blocking && !wait_input(s->fd, 100)) return 0;
    while (total < len) {
        int n = read(s->fd, buf + total, len - total);
        if (n > 0) {
            total += n;
        } else if (n == 0 || errno != EAGAIN) {
            return total > 0 ? total : -1;
        }
        /* the rest of a burst follows within a few milliseconds */
        if (!s->blocking || !wait_input(s->fd, 10)) break;
    }
    return total;
}

JNIEXPORT jlong JNICALL Java_com_prirotix_io_IOSerialStream_NCreate(JNIEnv *env, jobject self) {
    serial_t *s = calloc(1, sizeof(serial_t));
    s->fd = -1;
    return (jlong) (intptr_t) s;
}

JNIEXPORT jboolean JNICALL Java_com_prirotix_io_IOSerialStream_NOpen(JNIEnv *env, jobject self, jlong id,
        jstring port, jint baud, jint parity, jint dataBits, jint stopBits, jboolean blocking) {
    serial_t *s = (serial_t *) (intptr_t) id;
    struct termios tio;
    const char *path;
    if (s == NULL || port == NULL) return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, port, NULL);
    s->fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, port, path);
    if (s->fd < 0) return JNI_FALSE;
    s->blocking = blocking;
    if (tcgetattr(s->fd, &tio) == 0) {
        cfmakeraw(&tio);
        tio.c_cflag |= CLOCAL | CREAD;
        tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CMSPAR | CSTOPB | CRTSCTS);
        tio.c_cflag |= dataBits == 5 ? CS5 : dataBits == 6 ? CS6 : dataBits == 7 ? CS7 : CS8;
        /* Parity ordinals: Even, Mark, None, Odd, Parity, Space */
        switch (parity) {
            case 0: tio.c_cflag |= PARENB; break;
            case 1: tio.c_cflag |= PARENB | PARODD | CMSPAR; break;
            case 3: tio.c_cflag |= PARENB | PARODD; break;
            case 5: tio.c_cflag |= PARENB | CMSPAR; break;
        }
        /* StopBits ordinals: None, One, OnePointFive, Two */
        if (stopBits >= 2) tio.c_cflag |= CSTOPB;
        tio.c_cc[VMIN] = 0;
        tio.c_cc[VTIME] = 0;
        if (to_speed(baud) != 0) {
            cfsetispeed(&tio, to_speed(baud));
            cfsetospeed(&tio, to_speed(baud));
        }
        tcsetattr(s->fd, TCSANOW, &tio);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_prirotix_io_IOSerialStream_NClose(JNIEnv *env, jobject self, jlong id) {
    serial_t *s = (serial_t *) (intptr_t) id;
    if (s == NULL || s->fd < 0) return JNI_FALSE;
    close(s->fd);
    s->fd = -1;
    return JNI_TRUE;
}

/* The handle's few bytes stay allocated, so a reader thread still inside NRead never touches freed memory. */
JNIEXPORT void JNICALL Java_com_prirotix_io_IOSerialStream_NRelease(JNIEnv *env, jobject self, jlong id) {
    serial_t *s = (serial_t *) (intptr_t) id;
    if (s != NULL && s->fd >= 0) {
        close(s->fd);
        s->fd = -1;
    }
}

JNIEXPORT jint JNICALL Java_com_prirotix_io_IOSerialStream_NRead__J(JNIEnv *env, jobject self, jlong id) {
    unsigned char b;
    serial_t *s = (serial_t *) (intptr_t) id;
    if (s == NULL || s->fd < 0) return -1;
    if (s->blocking && !wait_input(s->fd, 100)) return -1;
    return read(s->fd, &b, 1) == 1 ? b : -1;
}

JNIEXPORT jint JNICALL Java_com_prirotix_io_IOSerialStream_NRead__J_3BII(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer, jint off, jint len) {
    serial_t *s = (serial_t *) (intptr_t) id;
    unsigned char *tmp;
    int n;
    if (s == NULL || len <= 0) return -1;
    tmp = malloc(len);
    n = read_some(s, tmp, len);
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, off, n, (jbyte *) tmp);
    free(tmp);
    return n;
}

JNIEXPORT jint JNICALL Java_com_prirotix_io_IOSerialStream_NWrite(JNIEnv *env, jobject self, jlong id,
        jbyteArray buffer, jint off, jint len) {
    serial_t *s = (serial_t *) (intptr_t) id;
    unsigned char *tmp;
    int total = 0;
    if (s == NULL || s->fd < 0 || len <= 0) return -1;
    tmp = malloc(len);
    (*env)->GetByteArrayRegion(env, buffer, off, len, (jbyte *) tmp);
    if (s->direction != NULL) s->direction->pin->level = 1;
    while (total < len) {
        int n = write(s->fd, tmp + total, len - total);
        if (n > 0) {
            total += n;
        } else if (n < 0 && errno == EAGAIN) {
            struct pollfd p = {s->fd, POLLOUT, 0};
            poll(&p, 1, 100);
        } else {
            break;
        }
    }
    if (s->direction != NULL) {
        tcdrain(s->fd);
        s->direction->pin->level = 0;
    }
    free(tmp);
    return total > 0 ? total : -1;
}

JNIEXPORT jint JNICALL Java_com_prirotix_io_IOSerialStream_NAvailable(JNIEnv *env, jobject self, jlong id) {
    serial_t *s = (serial_t *) (intptr_t) id;
    int n = 0;
    if (s == NULL || s->fd < 0 || ioctl(s->fd, FIONREAD, &n) != 0) return -1;
    return n;
}

JNIEXPORT jint JNICALL Java_com_prirotix_io_IOSerialStream_NFlush(JNIEnv *env, jobject self, jlong id, jint mode) {
    serial_t *s = (serial_t *) (intptr_t) id;
    if (s == NULL || s->fd < 0) return -1;
    return tcflush(s->fd, mode == 0 ? TCIFLUSH : mode == 1 ? TCOFLUSH : TCIOFLUSH) == 0 ? 1 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_prirotix_io_IOSerialStream_NSetBaudrate(JNIEnv *env, jobject self, jlong id, jint baud) {
    serial_t *s = (serial_t *) (intptr_t) id;
    return s != NULL && s->fd >= 0 && set_speed(s->fd, baud) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_prirotix_io_IOSerialStream_NSetFlowControl(JNIEnv *env, jobject self, jlong id, jint mode) {
    serial_t *s = (serial_t *) (intptr_t) id;
    struct termios tio;
    if (s == NULL || s->fd < 0 || tcgetattr(s->fd, &tio) != 0) return -1;
    tio.c_cflag &= ~CRTSCTS;
    tio.c_iflag &= ~(IXON | IXOFF);
    if (mode == 1) tio.c_iflag |= IXON | IXOFF;
    if (mode == 2) tio.c_cflag |= CRTSCTS;
    return tcsetattr(s->fd, TCSANOW, &tio) == 0 ? 1 : -1;
}

JNIEXPORT void JNICALL Java_com_prirotix_io_IOSerialStream_NSetGPIO(JNIEnv *env, jobject self, jlong id, jlong gpio) {
    serial_t *s = (serial_t *) (intptr_t) id;
    if (s != NULL) s->direction = (gpio_t *) (intptr_t) gpio;
}

JNIEXPORT jlong JNICALL Java_com_prirotix_gpio_IOGpio_nativeCreate(JNIEnv *env, jobject self, jint type, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    gpio_t *g = NULL;
    int i;
    pthread_mutex_lock(&pinLock);
    for (i = 0; i < pinCount && strcmp(pins[i].name, n) != 0; i++);
    if (i == pinCount && pinCount < MAX_PINS) {
        snprintf(pins[i].name, sizeof(pins[i].name), "%s", n);
        pins[i].level = 0;
        pinCount++;
    }
    if (i < pinCount) {
        g = calloc(1, sizeof(gpio_t));
        g->pin = &pins[i];
    }
    pthread_mutex_unlock(&pinLock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return (jlong) (intptr_t) g;
}

JNIEXPORT jboolean JNICALL Java_com_prirotix_gpio_IOGpio_nativeOpen(JNIEnv *env, jobject self, jlong id) {
    gpio_t *g = (gpio_t *) (intptr_t) id;
    if (g == NULL) return JNI_FALSE;
    g->opened = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_prirotix_gpio_IOGpio_nativeRelease(JNIEnv *env, jobject self, jlong id) {
    gpio_t *g = (gpio_t *) (intptr_t) id;
    if (g != NULL) g->opened = 0;
}

JNIEXPORT jboolean JNICALL Java_com_prirotix_gpio_IOGpio_nativeGet(JNIEnv *env, jobject self, jlong id) {
    gpio_t *g = (gpio_t *) (intptr_t) id;
    return g != NULL && g->pin->level ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_prirotix_gpio_IOGpio_nativePut(JNIEnv *env, jobject self, jlong id, jboolean value) {
    gpio_t *g = (gpio_t *) (intptr_t) id;
    if (g != NULL && g->opened) g->pin->level = value ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_com_prirotix_camera_IOTVInput_nativeCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT jboolean JNICALL Java_com_prirotix_camera_IOTVInput_nativeOpen(JNIEnv *env, jobject self, jlong id) {
    int *opened = (int *) (intptr_t) id;
    if (opened == NULL) return JNI_FALSE;
    *opened = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_net_DnsResolver_nativeCheckInternet(JNIEnv *env, jclass cls, jint timeoutSeconds) {
    char line[256], iface[64];
    unsigned long dest;
    int found = 0;
    FILE *f = fopen("/proc/net/route", "r");
    if (f == NULL) return JNI_FALSE;
    while (!found && fgets(line, sizeof(line), f) != NULL) {
        if (sscanf(line, "%63s %lx", iface, &dest) == 2 && dest == 0) found = 1;
    }
    fclose(f);
    return found ? JNI_TRUE : JNI_FALSE;
}
