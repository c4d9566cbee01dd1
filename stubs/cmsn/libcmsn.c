/*
 * Stand-in for the headband's native SDK, libcmsn (a device's SDK, not to be had here). It keeps
 * each device's callbacks, its contact state, the log level and the log callback, and its device
 * side (the stub_ functions) delivers the readings that it is given, as a headband would: to the
 * callback registered for that device and kind, or to nobody when none is.
 *
 * A device's handle is a small number, not an address, so that it fits in a Dart int of 32 bits as
 * on a 32-bit phone, and both forms of devicePointer can be tried.
 */
#include <stdint.h>
#include <stdio.h>

typedef struct { float x, y, z; } Point3D;
typedef struct { int sequence_num; Point3D *data; int size; } Samples;
typedef struct { float *yaw, *pitch, *roll; int size; } EulerAngles;
typedef struct { Samples acc_data, gyro_data; EulerAngles *euler_angle_data; } IMUData;
typedef struct { int sequence_num; float *eeg_data; int eeg_size; } EEGData;

typedef void (*float_cb)(const char *, float);
typedef void (*int_cb)(const char *, int);
typedef void (*struct_cb)(const char *, void *);
typedef void (*lead_off_cb)(const char *, int, int, int);

/* The kinds that share a callback type, in the order of the stub_ functions' kind argument. */
enum { ATTENTION, STABLE_ATTENTION, MEDITATION, SOCIAL_ENGAGEMENT, SCORES };
enum { SIGNAL_QUALITY_WARNING, ORIENTATION_CHANGE, CONTACT_STATE_CHANGE, INTS };
enum { EEG_DATA, EEG_STATS, IMU_DATA, STRUCTS };

typedef struct {
    char id[32];
    int contact_state;
    float_cb scores[SCORES];
    int_cb ints[INTS];
    struct_cb structs[STRUCTS];
    lead_off_cb lead_off;
} Device;

#define MAX_DEVICES 256
static Device devices[MAX_DEVICES];
static int device_count;
static int log_level;
static void (*log_callback)(const char *);

static Device *device(void *handle) { return &devices[(intptr_t) handle - 1]; }

void cmsn_set_log_level(int level) { log_level = level; }
void cmsn_set_log_callback(void (*callback)(const char *)) { log_callback = callback; }
int cmsn_get_contact_state(void *handle) { return device(handle)->contact_state; }

#define SETTER(name, slot, type) \
    void cmsn_set_##name##_callback(void *handle, type callback) { device(handle)->slot = callback; }
SETTER(attention, scores[ATTENTION], float_cb)
SETTER(stable_attention, scores[STABLE_ATTENTION], float_cb)
SETTER(meditation, scores[MEDITATION], float_cb)
SETTER(social_engagement, scores[SOCIAL_ENGAGEMENT], float_cb)
SETTER(signal_quality_warning, ints[SIGNAL_QUALITY_WARNING], int_cb)
SETTER(orientation_change, ints[ORIENTATION_CHANGE], int_cb)
SETTER(contact_state_change, ints[CONTACT_STATE_CHANGE], int_cb)
SETTER(eeg_data, structs[EEG_DATA], struct_cb)
SETTER(eeg_stats, structs[EEG_STATS], struct_cb)
SETTER(imu_data, structs[IMU_DATA], struct_cb)
SETTER(lead_off_status, lead_off, lead_off_cb)

/* The device side. */

void *stub_create_device(const char *id) {
    if (device_count == MAX_DEVICES) return NULL;
    snprintf(devices[device_count].id, sizeof devices[0].id, "%s", id);
    return (void *) (intptr_t) ++device_count;
}

void stub_score(void *handle, int kind, float value) {
    Device *d = device(handle);
    if (d->scores[kind]) d->scores[kind](d->id, value);
}

/* A contact state change is kept as the device's state before it is delivered. */
void stub_int(void *handle, int kind, int value) {
    Device *d = device(handle);
    if (kind == CONTACT_STATE_CHANGE) d->contact_state = value;
    if (d->ints[kind]) d->ints[kind](d->id, value);
}

static void deliver(Device *d, int kind, void *data) {
    if (d->structs[kind]) d->structs[kind](d->id, data);
}

void stub_eeg_data(void *handle, int sequence_num, float *samples, int size) {
    EEGData data = { sequence_num, samples, size };
    deliver(device(handle), EEG_DATA, &data);
}

/* stats: alpha, theta, delta, gamma, lowBeta, highBeta. */
void stub_eeg_stats(void *handle, float *stats) { deliver(device(handle), EEG_STATS, stats); }

/*
 * acc and gyro hold size samples of x, y, z each; euler, when not NULL, holds size yaws, then size
 * pitches, then size rolls.
 */
void stub_imu_data(void *handle, int sequence_num, float *acc, float *gyro, int size, float *euler) {
    EulerAngles angles = { 0 };
    if (euler) angles = (EulerAngles) { euler, euler + size, euler + 2 * size, size };
    IMUData data = { { sequence_num, (Point3D *) acc, size }, { sequence_num, (Point3D *) gyro, size },
                     euler ? &angles : NULL };
    deliver(device(handle), IMU_DATA, &data);
}

void stub_lead_off(void *handle, int status, int center, int side) {
    Device *d = device(handle);
    if (d->lead_off) d->lead_off(d->id, status, center, side);
}

void stub_log(int level, const char *line) {
    if (log_callback && level >= log_level) log_callback(line);
}
