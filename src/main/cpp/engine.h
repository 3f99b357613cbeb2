/*
 * native-lib engine: the local store (SQLite) and the calls to the health authority's server
 * (HTTP, form-encoded POST), as laid down at the top of stubs/server/standin/HealthServer.java.
 * Plain C without JNI; native-lib.c binds it to the Java natives.
 * Every function returning char* returns a malloc'd string the caller frees, or NULL.
 * idType ("type") is "5" for a QID, "6" for a visa, else the document type code.
 */
#ifndef ENGINE_H
#define ENGINE_H

void eng_init(void);
void eng_open(const char *path);

/* key/value store (profile "p.*", configuration "c.*", lists, identity) */
char *kv_get(const char *name);
void kv_set(const char *name, const char *value);
char *kv_or(const char *name, const char *def);
int cfg_int(const char *name, int def, int min);
double cfg_double(const char *name, double def);
int cfg_bool(const char *name);
int perimeter(void);

/* local records */
void log_contact(const char *level, double lon, double lat, double dist, const char *date,
                 const char *minor, const char *major);
void log_location(const char *kind, double lon, double lat, const char *ts);
void log_event(const char *state, const char *ts);
void log_beat(const char *ts);
void log_breach(double lon, double lat, const char *ts);
char *last_breach(void);

/* server operations with an identity: (base URL, idType, id) */
char *op_verify(const char *base, const char *type, const char *id);
char *op_profile(const char *base, const char *type, const char *id);
char *op_syncstatus(const char *base, const char *type, const char *id);
char *op_counter(const char *base, const char *type, const char *id);
char *op_details(const char *base, const char *type, const char *id);
char *op_credentials(const char *base, const char *type, const char *id);
char *op_phone(const char *base, const char *type, const char *id);
char *op_notifications(const char *base, const char *type, const char *id);
char *op_vaccination(const char *base, const char *type, const char *id);
char *up_contacts(const char *base, const char *type, const char *id);
char *up_locations(const char *base, const char *type, const char *id);
char *up_events(const char *base, const char *type, const char *id);
char *up_beats(const char *base, const char *type, const char *id);
char *up_breaches(const char *base, const char *type, const char *id);
char *op_savehome(const char *base, const char *type, const char *id, double lon, double lat);
char *op_contact(const char *base, const char *type, const char *id, const char *major,
                 const char *minor, const char *level);
/* RequestOTP (otp == NULL) or Register; xname is "expiry" or "nat"; subtype NULL unless doc */
char *op_otp(const char *base, const char *type, const char *id, const char *phone,
             const char *otp, const char *xname, const char *xval, const char *subtype);

/* server operations without an identity */
int op_config(const char *base);
char *op_build(const char *base);
char *op_time(const char *base);
char *op_stats(const char *base);

#endif
