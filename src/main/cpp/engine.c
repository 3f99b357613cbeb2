/*
 * native-lib engine: the SQLite store (files/biotrace.db) and the HTTP calls to the health
 * authority's server, following the protocol at the top of stubs/server/standin/HealthServer.java.
 * About twenty Java threads call in at once: every store access holds one (recursive) mutex;
 * the HTTP calls run outside it.
 */
#define _GNU_SOURCE
#include "engine.h"

#include <curl/curl.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

static pthread_mutex_t mu = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pthread_mutex_t upmu = PTHREAD_MUTEX_INITIALIZER; /* one upload at a time */
static pthread_once_t once = PTHREAD_ONCE_INIT;
static sqlite3 *db;

/* The same schema as assets/biotrace.db, applied when the asset copy is missing. */
static const char *SCHEMA =
    "CREATE TABLE IF NOT EXISTS kv(name TEXT PRIMARY KEY, value TEXT);"
    "CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY, level TEXT, date TEXT,"
    " major TEXT, minor TEXT, distance REAL, lon REAL, lat REAL, sent INTEGER DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS locations(id INTEGER PRIMARY KEY, kind TEXT, timestamp TEXT,"
    " lon REAL, lat REAL, sent INTEGER DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS location_events(id INTEGER PRIMARY KEY, state TEXT,"
    " timestamp TEXT, sent INTEGER DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS heartbeats(id INTEGER PRIMARY KEY, timestamp TEXT,"
    " sent INTEGER DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS breaches(id INTEGER PRIMARY KEY, timestamp TEXT, lon REAL,"
    " lat REAL, sent INTEGER DEFAULT 0);";

static void global_init(void) { curl_global_init(CURL_GLOBAL_DEFAULT); }

void eng_init(void) { pthread_once(&once, global_init); }

static char *dup_or(const char *s, const char *def) { return s ? strdup(s) : def ? strdup(def) : NULL; }

/* A reply, or a copy of fail when there is none. */
static char *reply_or(char *r, const char *fail) { return r ? r : dup_or(fail, NULL); }

/* ---- store ---- */

/* Runs one statement; fmt gives the bound parameters: 's' text, 'd' double, 'i' integer. */
static int db_exec(const char *sql, const char *fmt, ...)
{
    sqlite3_stmt *st;
    int rc = SQLITE_ERROR;
    va_list ap;
    pthread_mutex_lock(&mu);
    if (db && sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
        va_start(ap, fmt);
        for (int i = 0; fmt[i]; i++) {
            if (fmt[i] == 's') sqlite3_bind_text(st, i + 1, va_arg(ap, const char *), -1, SQLITE_TRANSIENT);
            else if (fmt[i] == 'd') sqlite3_bind_double(st, i + 1, va_arg(ap, double));
            else sqlite3_bind_int64(st, i + 1, va_arg(ap, long long));
        }
        va_end(ap);
        rc = sqlite3_step(st);
        sqlite3_finalize(st);
    }
    pthread_mutex_unlock(&mu);
    return rc == SQLITE_DONE || rc == SQLITE_ROW ? 0 : -1;
}

/* First column of the first row, with one optional text parameter. */
static char *db_text(const char *sql, const char *param)
{
    sqlite3_stmt *st;
    char *r = NULL;
    pthread_mutex_lock(&mu);
    if (db && sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
        if (param) sqlite3_bind_text(st, 1, param, -1, SQLITE_TRANSIENT);
        if (sqlite3_step(st) == SQLITE_ROW) r = dup_or((const char *)sqlite3_column_text(st, 0), NULL);
        sqlite3_finalize(st);
    }
    pthread_mutex_unlock(&mu);
    return r;
}

char *kv_get(const char *name) { return db_text("SELECT value FROM kv WHERE name=?", name); }

void kv_set(const char *name, const char *value)
{
    db_exec("INSERT OR REPLACE INTO kv(name, value) VALUES(?, ?)", "ss", name, value ? value : "");
}

/* The stored value, or def when none or empty (NULL def gives NULL). */
char *kv_or(const char *name, const char *def)
{
    char *v = kv_get(name);
    if (v && *v) return v;
    free(v);
    return dup_or(def, NULL);
}

int cfg_int(const char *name, int def, int min)
{
    char *v = kv_get(name);
    int r = v && *v ? (int)strtod(v, NULL) : def;
    free(v);
    return r < min ? def : r;
}

double cfg_double(const char *name, double def)
{
    char *v = kv_get(name);
    double r = v && *v ? strtod(v, NULL) : def;
    free(v);
    return r;
}

int cfg_bool(const char *name)
{
    char *v = kv_get(name);
    int r = v && (!strcasecmp(v, "true") || !strcmp(v, "1"));
    free(v);
    return r;
}

/* The person's confinement radius when > 0, else the configured one, else -1. */
int perimeter(void)
{
    int p = cfg_int("p.perimeter", -1, -1);
    return p > 0 ? p : cfg_int("c.perimeter", -1, -1);
}

/* Stores the "name=value" lines after a record reply's status line, each under prefix+name. */
static void store_lines(const char *prefix, const char *reply)
{
    const char *line = strchr(reply, '\n');
    pthread_mutex_lock(&mu);
    if (db) sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
    while (line) {
        line++;
        const char *end = strchr(line, '\n'), *eq = strchr(line, '=');
        size_t len = end ? (size_t)(end - line) : strlen(line);
        if (eq && eq < line + len) {
            char *name, *value;
            if (asprintf(&name, "%s%.*s", prefix, (int)(eq - line), line) >= 0) {
                value = strndup(eq + 1, line + len - eq - 1);
                if (value && *value && value[strlen(value) - 1] == '\r') value[strlen(value) - 1] = 0;
                kv_set(name, value);
                free(value);
                free(name);
            }
        }
        line = end;
    }
    if (db) sqlite3_exec(db, "COMMIT", NULL, NULL, NULL);
    pthread_mutex_unlock(&mu);
}

void eng_open(const char *path)
{
    eng_init();
    pthread_mutex_lock(&mu);
    if (db) sqlite3_close(db);
    db = NULL;
    if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX,
                        NULL) != SQLITE_OK) {
        fprintf(stderr, "native-lib: cannot open %s: %s\n", path, sqlite3_errmsg(db));
        sqlite3_close(db);
        db = NULL;
    } else {
        sqlite3_busy_timeout(db, 5000);
        sqlite3_exec(db, SCHEMA, NULL, NULL, NULL);
        char *dev = kv_get("deviceId");
        if (!dev || !*dev) { /* a fresh store is a fresh device: 32 random hex digits */
            unsigned char b[16];
            char hex[33];
            FILE *f = fopen("/dev/urandom", "rb");
            if (!f || fread(b, 1, sizeof b, f) != sizeof b) {
                srand((unsigned)time(NULL) ^ (unsigned)(size_t)&b);
                for (int i = 0; i < 16; i++) b[i] = (unsigned char)rand();
            }
            if (f) fclose(f);
            for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", b[i]);
            kv_set("deviceId", hex);
        }
        free(dev);
    }
    pthread_mutex_unlock(&mu);
}

/* ---- local records ---- */

void log_contact(const char *level, double lon, double lat, double dist, const char *date,
                 const char *minor, const char *major)
{
    db_exec("INSERT INTO contacts(level, date, major, minor, distance, lon, lat) VALUES(?,?,?,?,?,?,?)",
            "ssssddd", level, date, major, minor, dist, lon, lat);
}

void log_location(const char *kind, double lon, double lat, const char *ts)
{
    db_exec("INSERT INTO locations(kind, timestamp, lon, lat) VALUES(?,?,?,?)", "ssdd", kind, ts, lon, lat);
}

void log_event(const char *state, const char *ts)
{
    db_exec("INSERT INTO location_events(state, timestamp) VALUES(?,?)", "ss", state, ts);
}

void log_beat(const char *ts) { db_exec("INSERT INTO heartbeats(timestamp) VALUES(?)", "s", ts); }

void log_breach(double lon, double lat, const char *ts)
{
    db_exec("INSERT INTO breaches(timestamp, lon, lat) VALUES(?,?,?)", "sdd", ts, lon, lat);
}

char *last_breach(void)
{
    char *r = db_text("SELECT timestamp FROM breaches ORDER BY id DESC LIMIT 1", NULL);
    return r ? r : strdup("");
}

/* ---- HTTP ---- */

struct buf { char *p; size_t n; };

static size_t on_data(char *d, size_t s, size_t n, void *u)
{
    struct buf *b = u;
    char *q = realloc(b->p, b->n + s * n + 1);
    if (!q) return 0;
    memcpy(q + b->n, d, s * n);
    b->n += s * n;
    q[b->n] = 0;
    b->p = q;
    return s * n;
}

static void add(struct buf *b, const char *s) { on_data((char *)s, 1, strlen(s), b); }

/* POSTs the NULL-terminated name/value list f to base+op. The reply body with trailing blanks
 * removed, or NULL when the server cannot be reached or answers other than 200. */
static char *http_post(const char *base, const char *op, const char *const *f)
{
    CURL *c = curl_easy_init();
    struct buf body = {calloc(1, 1), 0}, out = {NULL, 0};
    char *url = NULL;
    long code = 0;
    if (!c || !body.p) goto done;
    for (int i = 0; f && f[i]; i += 2) {
        char *v = curl_easy_escape(c, f[i + 1] ? f[i + 1] : "", 0);
        if (i) add(&body, "&");
        add(&body, f[i]);
        add(&body, "=");
        if (v) add(&body, v);
        curl_free(v);
    }
    if (asprintf(&url, "%s%s", base ? base : "", op) < 0) { url = NULL; goto done; }
    curl_easy_setopt(c, CURLOPT_URL, url);
    curl_easy_setopt(c, CURLOPT_POSTFIELDS, body.p);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, on_data);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &out);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 5L);
    curl_easy_setopt(c, CURLOPT_TIMEOUT, 15L);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    if (curl_easy_perform(c) == CURLE_OK) curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &code);
    if (code == 200 && !out.p) out.p = strdup("");
    if (code != 200) { free(out.p); out.p = NULL; }
    for (size_t n = out.p ? strlen(out.p) : 0; n && strchr(" \t\r\n", out.p[n - 1]); n--) out.p[n - 1] = 0;
done:
    if (!out.p && code != 200) fprintf(stderr, "native-lib: %s%s unreachable\n", base ? base : "", op);
    free(url);
    free(body.p);
    if (c) curl_easy_cleanup(c);
    return out.p;
}

/* Whether the reply's first line is s. */
static int status_is(const char *r, const char *s)
{
    size_t n = strlen(s);
    return r && !strncasecmp(r, s, n) && (r[n] == 0 || r[n] == '\n' || r[n] == '\r');
}

/* An AUTH operation: sends idType, id and key (and deviceId when dev) before the extra pairs.
 * On KEYERROR it asks RenewKey for a new key and still returns KEYERROR (see the protocol). */
static char *auth_post(const char *base, const char *op, const char *type, const char *id, int dev,
                       const char *const *extra)
{
    char *key = kv_get("key"), *devid = kv_get("deviceId");
    const char *f[24] = {"idType", type, "id", id, "key", key ? key : ""};
    int n = 6;
    if (dev) { f[n++] = "deviceId"; f[n++] = devid ? devid : ""; }
    for (int i = 0; extra && extra[i] && n < 22; i++) f[n++] = extra[i];
    f[n] = NULL;
    char *r = http_post(base, op, f);
    if (r && !strcmp(r, "KEYERROR")) {
        const char *g[] = {"idType", type, "id", id, "deviceId", devid ? devid : "", NULL};
        char *k = http_post(base, "RenewKey", g);
        if (status_is(k, "true")) store_lines("", k);
        fprintf(stderr, "native-lib: KEYERROR on %s, requested new Key\n", op);
        free(k);
    }
    free(key);
    free(devid);
    return r;
}

/* A record reply: on status ok its lines are stored under prefix and ok is returned; other
 * replies are returned as they are; a transport failure gives fail (NULL: Java null). */
static char *record(char *r, const char *prefix, const char *ok, const char *fail)
{
    if (!r || !status_is(r, ok)) return reply_or(r, fail);
    store_lines(prefix, r);
    free(r);
    return strdup(ok);
}

/* A list reply ("[...]") is kept under name for the fragments and the next start. */
static char *keep_list(char *r, const char *name, const char *fail)
{
    if (!r) return strdup(fail);
    if (r[0] == '[') kv_set(name, r);
    return r;
}

/* ---- operations ---- (the failure replies are chosen from each Java caller) */

/* Application: "error" makes it start unverified; "temper" comes from the server only. */
char *op_verify(const char *base, const char *type, const char *id)
{
    char *devid = kv_get("deviceId");
    const char *f[] = {"idType", type, "id", id, "deviceId", devid ? devid : "", NULL};
    char *r = http_post(base, "Verify", f);
    free(devid);
    return reply_or(r, "error");
}

/* getQR*: "false" shows the registration error dialog (null would end the activity). */
char *op_profile(const char *base, const char *type, const char *id)
{
    return record(auth_post(base, "Profile", type, id, 0, NULL), "p.", "true", "false");
}

/* GetGeoSyncStatus: "error" waits PersonInfoFrequency like any other unknown reply. */
char *op_syncstatus(const char *base, const char *type, const char *id)
{
    char *v = kv_or("p.version", "-1");
    const char *x[] = {"version", v, NULL};
    char *r = record(auth_post(base, "SyncStatus", type, id, 0, x), "p.", "changed", "error");
    free(v);
    return r;
}

/* Counters: "error" is the callers' own failure case (LOC_PREF false). */
char *op_counter(const char *base, const char *type, const char *id)
{
    return reply_or(auth_post(base, "Counter", type, id, 0, NULL), "error");
}

/* GetConfinementDetails: null is caught there and waits retryTimer; any string would keep
 * the previous sleep (1 s at first) and poll an unreachable server every second. */
char *op_details(const char *base, const char *type, const char *id)
{
    return record(auth_post(base, "Details", type, id, 0, NULL), "p.", "true", NULL);
}

/* CheckCredentials: anything but "true" means not verified. */
char *op_credentials(const char *base, const char *type, const char *id)
{
    return reply_or(auth_post(base, "Credentials", type, id, 1, NULL), "error");
}

/* GetPhoneStatus: only "false" unregisters, so a failure must not be "false". */
char *op_phone(const char *base, const char *type, const char *id)
{
    return reply_or(auth_post(base, "PhoneStatus", type, id, 1, NULL), "error");
}

/* Notifications: "" leaves both lists as they are. */
char *op_notifications(const char *base, const char *type, const char *id)
{
    return keep_list(auth_post(base, "Notifications", type, id, 0, NULL), "notifications", "");
}

/* getVaccination: "false" retries in 20 s; anything else ends the loop. */
char *op_vaccination(const char *base, const char *type, const char *id)
{
    return keep_list(auth_post(base, "Vaccination", type, id, 0, NULL), "vaccination", "false");
}

/* SetHomeActivity: "" changes nothing. */
char *op_savehome(const char *base, const char *type, const char *id, double lon, double lat)
{
    char slon[40], slat[40];
    snprintf(slon, sizeof slon, "%.8f", lon);
    snprintf(slat, sizeof slat, "%.8f", lat);
    const char *x[] = {"lon", slon, "lat", slat, NULL};
    return reply_or(auth_post(base, "SaveHome", type, id, 0, x), "");
}

/* BLEScanner: only "true" alerts. */
char *op_contact(const char *base, const char *type, const char *id, const char *major,
                 const char *minor, const char *level)
{
    const char *x[] = {"major", major, "minor", minor, "level", level, NULL};
    return reply_or(auth_post(base, "VerifyContact", type, id, 0, x), "");
}

/* OTP request and registration: "" is the callers' own error case (otpReqError / regEr).
 * Registration stores key, major, minor and the document lines; refusals are shown as sent. */
char *op_otp(const char *base, const char *type, const char *id, const char *phone,
             const char *otp, const char *xname, const char *xval, const char *subtype)
{
    char *devid = kv_get("deviceId");
    const char *f[20] = {"idType", type, "id", id, "phone", phone};
    int n = 6;
    if (otp) { f[n++] = "otp"; f[n++] = otp; f[n++] = "deviceId"; f[n++] = devid ? devid : ""; }
    f[n++] = xname; f[n++] = xval;
    if (subtype) { f[n++] = "subtype"; f[n++] = subtype; }
    f[n] = NULL;
    char *r = http_post(base, otp ? "Register" : "RequestOTP", f);
    free(devid);
    return otp ? record(r, "", "true", "") : reply_or(r, "");
}

/* GetConfigurations: false waits retryTimer. */
int op_config(const char *base)
{
    char *r = record(http_post(base, "Configuration", NULL), "c.", "true", NULL);
    int ok = status_is(r, "true");
    free(r);
    return ok;
}

/* CheckAppUpdate: "" fails the JSON parse, which is caught. */
char *op_build(const char *base) { return reply_or(http_post(base, "Build", NULL), ""); }

/* GetTime: "false" waits retryTimer. */
char *op_time(const char *base) { return reply_or(http_post(base, "Time", NULL), "false"); }

/* GetStatistics ignores the reply; the list is kept for Info. */
char *op_stats(const char *base) { return keep_list(http_post(base, "Statistics", NULL), "statistics", ""); }

/* ---- uploads ---- */

/* Sends the unsent rows of table (cols in the upload's field order) and marks exactly those sent
 * on "true": rows are never deleted, so the ids up to the max captured with them are the rows
 * sent; uploads run one at a time, so no row goes out twice. fail: "error" makes the Sync* loops wait retryTimer; for SyncConfBreach only null does
 * (a string would keep its previous sleep, 1 s at first). */
static char *upload(const char *base, const char *type, const char *id, const char *op,
                    const char *table, const char *cols, const char *fail)
{
    char *sql, *data = NULL;
    long long max = 0;
    size_t len = 0, rows = 0;
    sqlite3_stmt *st;
    FILE *mem = open_memstream(&data, &len);
    if (!mem) return dup_or(fail, NULL);
    pthread_mutex_lock(&upmu);
    pthread_mutex_lock(&mu);
    if (db && asprintf(&sql, "SELECT id, %s FROM %s WHERE sent=0 ORDER BY id", cols, table) >= 0) {
        if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
            while (sqlite3_step(st) == SQLITE_ROW) {
                max = sqlite3_column_int64(st, 0);
                if (rows++) fputc('\n', mem);
                for (int i = 1; i < sqlite3_column_count(st); i++) {
                    const unsigned char *v = sqlite3_column_text(st, i);
                    fprintf(mem, "%s%s", i > 1 ? "," : "", v ? (const char *)v : "");
                }
            }
            sqlite3_finalize(st);
        }
        free(sql);
    }
    pthread_mutex_unlock(&mu);
    fclose(mem);
    const char *x[] = {"data", data ? data : "", NULL};
    char *r = auth_post(base, op, type, id, 0, x);
    free(data);
    if (r && !strcmp(r, "true") && max > 0 && asprintf(&sql, "UPDATE %s SET sent=1 WHERE sent=0 AND id<=?", table) >= 0) {
        db_exec(sql, "i", max);
        free(sql);
    }
    pthread_mutex_unlock(&upmu);
    return reply_or(r, fail);
}

char *up_contacts(const char *b, const char *t, const char *id)
{
    return upload(b, t, id, "UploadContacts", "contacts", "level, date, major, minor, distance, lon, lat", "error");
}

char *up_locations(const char *b, const char *t, const char *id)
{
    return upload(b, t, id, "UploadLocations", "locations", "kind, timestamp, lon, lat", "error");
}

char *up_events(const char *b, const char *t, const char *id)
{
    return upload(b, t, id, "UploadLocationEvents", "location_events", "state, timestamp", "error");
}

char *up_beats(const char *b, const char *t, const char *id)
{
    return upload(b, t, id, "UploadHeartbeats", "heartbeats", "timestamp", "error");
}

char *up_breaches(const char *b, const char *t, const char *id)
{
    return upload(b, t, id, "UploadBreaches", "breaches", "timestamp, lon, lat", NULL);
}
