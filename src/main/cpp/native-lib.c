/*
 * native-lib: the JNI entry points of the app (package com.briretix.ehteraz). Each one converts
 * its arguments and hands on to engine.c; the Q/V/D variants of one operation differ only in the
 * idType they send ("5" QID, "6" visa, else the document type they are given).
 */
#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#include "engine.h"

#define J(ret, cls, name) JNIEXPORT ret JNICALL Java_com_briretix_ehteraz_##cls##_##name

/* A Java string as a malloc'd C string ("" for null). */
static char *js(JNIEnv *e, jstring s)
{
    const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* A malloc'd UTF-8 string as a Java string (freed here; NULL gives Java null). Decoded to UTF-16
 * by hand, since NewStringUTF takes modified UTF-8 and server texts may hold any character. */
static jstring jout(JNIEnv *e, char *s)
{
    if (!s) return NULL;
    const unsigned char *p = (const unsigned char *)s;
    jchar *u = malloc((strlen(s) + 1) * sizeof(jchar));
    jsize k = 0;
    while (u && *p) {
        unsigned c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (more) c &= 0x3Fu >> more;
        for (; more && (*p & 0xC0) == 0x80; more--) c = (c << 6) | (*p++ & 0x3F);
        if (c >= 0x10000) {
            c -= 0x10000;
            u[k++] = (jchar)(0xD800 + (c >> 10));
            u[k++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else u[k++] = (jchar)c;
    }
    jstring r = u ? (*e)->NewString(e, u, k) : NULL;
    free(u);
    free(s);
    return r;
}

/* ---- operations with an identity: (url, id) for QID and visa, (url, id, type) for a document */

typedef char *(*idop)(const char *base, const char *type, const char *id);

static jstring run(JNIEnv *e, idop f, jstring base, const char *type, jstring jtype, jstring id)
{
    char *b = js(e, base), *i = js(e, id), *t = type ? strdup(type) : js(e, jtype);
    char *r = f(b, t, i);
    free(b), free(i), free(t);
    return jout(e, r);
}

#define IDQ(cls, name, f) J(jstring, cls, name)(JNIEnv *e, jobject o, jstring u, jstring id) \
    { return run(e, f, u, "5", NULL, id); }
#define IDV(cls, name, f) J(jstring, cls, name)(JNIEnv *e, jobject o, jstring u, jstring id) \
    { return run(e, f, u, "6", NULL, id); }
#define IDD(cls, name, f) J(jstring, cls, name)(JNIEnv *e, jobject o, jstring u, jstring id, jstring t) \
    { return run(e, f, u, NULL, t, id); }
#define ID3(cls, q, v, d, f) IDQ(cls, q, f) IDV(cls, v, f) IDD(cls, d, f)

ID3(Application, verifyQID, verifyVisa, verifyDoc, op_verify)
IDQ(VerifyOTP, getQR, op_profile)
IDV(VerifyOTPVisa, getQRVisa, op_profile)
IDD(VerifyDocOtp, getQR, op_profile)
IDQ(VerifyOTP, getCounter, op_counter)
IDV(VerifyOTPVisa, getVisaCounter, op_counter)
IDD(VerifyDocOtp, getDocCounter, op_counter)
ID3(Threads_GetGeoSyncStatus, getCounter, getVisaCounter, getDocCounter, op_counter)
ID3(Threads_GetGeoSyncStatus, getGeoSyncStatusQID, getGeoSyncStatusVISA, getGeoSyncStatusDoc, op_syncstatus)
ID3(Threads_GetConfinementDetails, getQIDDetails, getVISADetails, getDocDetails, op_details)
ID3(Threads_CheckCredentials, getCredentialsQID, getCredentialsVisa, getCredentialsDoc, op_credentials)
ID3(Threads_GetPhoneStatus, getStatusQID, getStatusVisa, getStatusDoc, op_phone)
ID3(Threads_GetNotifications, getQIDNot, getVisaNot, getDocNot, op_notifications)
ID3(Fragments_Notification, getNotificationQID, getNotificationVISA, getNotificationDOC, op_notifications)
ID3(Threads_SyncProximity, syncProxQID, syncProxVisa, syncProxDoc, up_contacts)
ID3(Threads_SyncGeoLocation, syncLocQID, syncLocVisa, syncLocDoc, up_locations)
ID3(Threads_SyncLocationOffBreach, syncBreachDataQID, syncBreachDataVisa, syncBreachDataDoc, up_events)
ID3(Threads_SyncHeartBeat, syncBeatQID, syncBeatVisa, syncBeatDoc, up_beats)
ID3(Threads_SyncConfBreach, syncQIDBreach, syncVisaBreach, syncDocBreach, up_breaches)

/* getVaccination takes the type before the id ("5", "6" or the document type). */
J(jstring, Threads_GetVaccinationDetails, getVaccination)(JNIEnv *e, jobject o, jstring u, jstring t, jstring id)
{
    return run(e, op_vaccination, u, NULL, t, id);
}

/* SetHomeActivity */
static jstring save(JNIEnv *e, jstring base, const char *type, jstring jtype, jstring id, double lon, double lat)
{
    char *b = js(e, base), *i = js(e, id), *t = type ? strdup(type) : js(e, jtype);
    char *r = op_savehome(b, t, i, lon, lat);
    free(b), free(i), free(t);
    return jout(e, r);
}

J(jstring, SetHomeActivity, saveQIDLoc)(JNIEnv *e, jobject o, jstring u, jstring id, jdouble lon, jdouble lat)
{
    return save(e, u, "5", NULL, id, lon, lat);
}
J(jstring, SetHomeActivity, saveVisaLoc)(JNIEnv *e, jobject o, jstring u, jstring id, jdouble lon, jdouble lat)
{
    return save(e, u, "6", NULL, id, lon, lat);
}
J(jstring, SetHomeActivity, saveDocLoc)(JNIEnv *e, jobject o, jstring u, jstring id, jstring t, jdouble lon, jdouble lat)
{
    return save(e, u, NULL, t, id, lon, lat);
}

/* BLEScanner: whether the peer beacon (major, minor) belongs to a yellow or red person. */
static jstring contact(JNIEnv *e, const char *level, jstring base, const char *type, jstring jtype,
                       jstring id, jstring maj, jstring min)
{
    char *b = js(e, base), *i = js(e, id), *t = type ? strdup(type) : js(e, jtype);
    char *ma = js(e, maj), *mi = js(e, min);
    char *r = op_contact(b, t, i, ma, mi, level);
    free(b), free(i), free(t), free(ma), free(mi);
    return jout(e, r);
}

#define VC(name, level, type) J(jstring, Threads_BLEScanner, name)(JNIEnv *e, jobject o, jstring u, \
    jstring id, jstring ma, jstring mi) { return contact(e, level, u, type, NULL, id, ma, mi); }
#define VCD(name, level) J(jstring, Threads_BLEScanner, name)(JNIEnv *e, jobject o, jstring u, \
    jstring id, jstring t, jstring ma, jstring mi) { return contact(e, level, u, NULL, t, id, ma, mi); }
VC(verifyYellowQID, "yellow", "5")
VC(verifyYellowVisa, "yellow", "6")
VCD(verifyYellowDoc, "yellow")
VC(verifyRedQID, "red", "5")
VC(verifyRedVisa, "red", "6")
VCD(verifyRedDoc, "red")

/* ---- OTP requests and registrations ---- */

static jstring otp(JNIEnv *e, jstring base, const char *type, jstring jtype, jstring phone, jstring id,
                   jstring code, const char *xname, jstring xval, jstring subtype)
{
    char *b = js(e, base), *t = type ? strdup(type) : js(e, jtype), *p = js(e, phone), *i = js(e, id);
    char *c = code ? js(e, code) : NULL, *x = js(e, xval), *s = subtype ? js(e, subtype) : NULL;
    char *r = op_otp(b, t, i, p, c, xname, x, s);
    free(b), free(t), free(p), free(i), free(c), free(x), free(s);
    return jout(e, r);
}

#define OTPQ(cls) J(jstring, cls, getOTPQID)(JNIEnv *e, jobject o, jstring u, jstring phone, jstring id, \
    jstring date) { return otp(e, u, "5", NULL, phone, id, NULL, "expiry", date, NULL); }
#define OTPV(cls) J(jstring, cls, getOTPVisa)(JNIEnv *e, jobject o, jstring u, jstring phone, jstring id, \
    jstring nat) { return otp(e, u, "6", NULL, phone, id, NULL, "nat", nat, NULL); }
#define OTPD(cls) J(jstring, cls, getOTPDOC)(JNIEnv *e, jobject o, jstring u, jstring phone, jstring id, \
    jstring t, jstring nat, jstring sub) { return otp(e, u, NULL, t, phone, id, NULL, "nat", nat, sub); }
OTPQ(ReqOTPActivity)
OTPQ(VerifyOTP)
OTPV(ReqVisaOTP)
OTPV(VerifyOTPVisa)
OTPD(ReqDocOTP)
OTPD(VerifyDocOtp)

J(jstring, VerifyOTP, registerPhone)(JNIEnv *e, jobject o, jstring u, jstring phone, jstring id, jstring code,
                                     jstring date)
{
    return otp(e, u, "5", NULL, phone, id, code, "expiry", date, NULL);
}
J(jstring, VerifyOTPVisa, registerVisa)(JNIEnv *e, jobject o, jstring u, jstring phone, jstring id, jstring code,
                                        jstring nat)
{
    return otp(e, u, "6", NULL, phone, id, code, "nat", nat, NULL);
}
J(jstring, VerifyDocOtp, registerPhone)(JNIEnv *e, jobject o, jstring u, jstring phone, jstring id, jstring code,
                                        jstring t, jstring nat, jstring sub)
{
    return otp(e, u, NULL, t, phone, id, code, "nat", nat, sub);
}

/* ---- operations without an identity ---- */

static jstring plain(JNIEnv *e, char *(*f)(const char *), jstring base)
{
    char *b = js(e, base), *r = f(b);
    free(b);
    return jout(e, r);
}

J(jstring, Threads_CheckAppUpdate, getBuild)(JNIEnv *e, jobject o, jstring u) { return plain(e, op_build, u); }
J(jstring, Threads_GetTime, getTime)(JNIEnv *e, jobject o, jstring u) { return plain(e, op_time, u); }
J(jstring, Threads_GetStatistics, getStats)(JNIEnv *e, jobject o, jstring u) { return plain(e, op_stats, u); }

J(jboolean, Threads_GetConfigurations, getConfigurations)(JNIEnv *e, jclass c, jstring u)
{
    char *b = js(e, u);
    int ok = op_config(b);
    free(b);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- Application ---- */

J(void, Application, init)(JNIEnv *e, jobject o) { eng_init(); }

J(void, Application, initEngine)(JNIEnv *e, jobject o, jstring path)
{
    char *p = js(e, path);
    eng_open(p);
    free(p);
}

/* ---- what the store keeps ---- */

#define KEPT(cls, name, key, def) J(jstring, cls, name)(JNIEnv *e, jobject o) { return jout(e, kv_or(key, def)); }
KEPT(Fragments_Notification, getDBNot, "notifications", "")
KEPT(Threads_GetNotifications, getDBNot, "notifications", "")
KEPT(Fragments_Info, getDBStat, "statistics", "")
KEPT(Threads_GetVaccinationDetails, getOldVaccination, "vaccination", "-1")
KEPT(Fragments_VaccinationFragment, getOldVaccination, "vaccination", "-1")

/* ---- local records ---- */

static void push(JNIEnv *e, const char *level, double lon, double lat, double dist, jstring date, jstring minor,
                 jstring major)
{
    char *d = js(e, date), *mi = js(e, minor), *ma = js(e, major);
    log_contact(level, lon, lat, dist, d, mi, ma);
    free(d), free(mi), free(ma);
}

#define PUSH(name, level) J(void, Utils_DBAccess, name)(JNIEnv *e, jclass c, jdouble lon, jdouble lat, \
    jdouble dist, jstring date, jstring minor, jstring major) { push(e, level, lon, lat, dist, date, minor, major); }
PUSH(pushToDB, "normal")
PUSH(pushYellowToDB, "yellow")
PUSH(pushRedToDB, "red")

static void event(JNIEnv *e, const char *state, jstring date)
{
    char *d = js(e, date);
    if (state) log_event(state, d);
    else log_beat(d);
    free(d);
}

J(void, Threads_CheckLocationON, logLocationBreach)(JNIEnv *e, jobject o, jstring d) { event(e, "off", d); }
J(void, Threads_CheckLocationON, logLocationBreachOut)(JNIEnv *e, jobject o, jstring d) { event(e, "on", d); }
J(void, Threads_LogHeartBeat, logBeatDB)(JNIEnv *e, jobject o, jstring d) { event(e, NULL, d); }

/* kind "new" / "update" for a location, NULL for a confinement breach */
static void place(JNIEnv *e, const char *kind, double lon, double lat, jstring ts)
{
    char *t = js(e, ts);
    if (kind) log_location(kind, lon, lat, t);
    else log_breach(lon, lat, t);
    free(t);
}

#define LOCMGR(cls) \
J(void, cls, logLocation)(JNIEnv *e, jobject o, jdouble lon, jdouble lat, jstring ts) { place(e, "new", lon, lat, ts); } \
J(void, cls, logUpdateLocation)(JNIEnv *e, jobject o, jdouble lon, jdouble lat, jstring ts) \
    { place(e, "update", lon, lat, ts); } \
J(void, cls, logBreach)(JNIEnv *e, jobject o, jdouble lon, jdouble lat, jstring ts) { place(e, NULL, lon, lat, ts); } \
J(jstring, cls, getOldBreach)(JNIEnv *e, jobject o) { return jout(e, last_breach()); } \
J(jdouble, cls, getBreachThreshold)(JNIEnv *e, jobject o) { return cfg_double("c.breachThreshold", 15.0); }
LOCMGR(LocationServices_HuaweiLocationManager)
LOCMGR(LocationServices_GoogleLocationManager)

/* ---- Utils.Configuration: defaults usable before anything is stored (Java's own defaults;
 * frequencies at least 1, N never 0, no key -> null, no QR -> "false") ---- */

#define CFG_INT(name, key, def, min) J(jint, Utils_Configuration, name)(JNIEnv *e, jclass c) \
    { return cfg_int(key, def, min); }
#define CFG_DBL(name, key, def) J(jdouble, Utils_Configuration, name)(JNIEnv *e, jclass c) \
    { return cfg_double(key, def); }
#define CFG_BOOL(name, key) J(jboolean, Utils_Configuration, name)(JNIEnv *e, jclass c) \
    { return cfg_bool(key) ? JNI_TRUE : JNI_FALSE; }
#define CFG_STR(name, key, def) J(jstring, Utils_Configuration, name)(JNIEnv *e, jclass c) \
    { return jout(e, kv_or(key, def)); }

CFG_DBL(getThreshold, "c.threshold", 2.0)
CFG_INT(getScanFreq, "c.scanFreq", 60, 1)
CFG_INT(getScanTime, "c.scanTime", 1, 1)
CFG_INT(getSyncFreq, "c.syncFreq", 2, 1)
CFG_INT(getPersonInfoFrequency, "c.personInfoFrequency", 1, 1)
CFG_INT(getPersonVarFrequency, "c.personVarFrequency", 1, 1)
CFG_INT(getRetryFrequency, "c.retryFrequency", 10, 1)
CFG_INT(getCredTime, "c.credTime", 1, 1)
CFG_INT(getDistanceThreshold, "c.distanceThreshold", 10, 0)
CFG_BOOL(getEnableGeoTracing, "c.enableGeoTracing")
CFG_BOOL(getEnablePersonalGeoTracing, "c.enablePersonalGeoTracing")
CFG_BOOL(getdisableGeoTracing, "c.disableGeoTracing")
CFG_BOOL(getEnableAlert, "c.enableAlert")
CFG_BOOL(getEnableHB, "c.enableHB")
CFG_STR(getMinor, "minor", "0")
CFG_STR(getMajor, "major", "0")
CFG_STR(getDocumentNumber, "documentNumber", "")
CFG_STR(getDocumentType, "documentType", "")
CFG_STR(getDocumentSubType, "documentSubType", "")
CFG_STR(getKey, "key", NULL)
CFG_STR(getNameE, "p.nameE", "")
CFG_STR(getNameA, "p.nameA", "")
CFG_STR(getColor, "p.color", "")
CFG_INT(getConfFlag, "p.confFlag", 0, INT_MIN)
CFG_DBL(getConfLat, "p.confLat", 0.0)
CFG_DBL(getConfLong, "p.confLong", 0.0)
CFG_BOOL(getVaccineStatus, "p.didVaccine")
CFG_STR(getHCNO, "p.hcno", "")
CFG_STR(getLastSwap, "p.lastSwap", "")
CFG_STR(getLastResult, "p.lastResult", "")
CFG_STR(getImunity, "p.immunity", "")
CFG_STR(getQR, "p.qr", "false")

J(jdouble, Utils_Configuration, getN)(JNIEnv *e, jclass c)
{
    double n = cfg_double("c.N", 3.0);
    return n > 0 ? n : 3.0;
}

J(jint, Utils_Configuration, getPerimeter)(JNIEnv *e, jclass c) { return perimeter(); }
