/* Stand-in for the cg-transit engine library: shared declarations. */
#ifndef CG_H
#define CG_H
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#pragma GCC visibility push(hidden)

enum { T_STR = 1, T_MSTR, T_PT, T_LINE, T_DEF, T_BASE, T_COMP, T_GDEF, T_GBASE, T_GCOMP, T_STOP, T_POI, T_GPOI, T_SWT,
	T_GPWT, T_TRIP, T_VEH, T_VPATH, T_VPDIR, T_VSDIR, T_VSPATH, T_PLACE, T_FJPL, T_FJPTT, T_FJPAR, T_FJALG, T_FJRES,
	T_FJJ, T_FJSEC, T_FJPSR, T_FJSL, T_FJSWT, T_FDALG, T_FDPTT, T_FDPAR, T_FDVSD, T_FDSPP, T_FDRES, T_FDTRIP, T_FDSPR,
	T_FDSP, T_FDSAR, T_FDSTAR, T_ACALG, T_ACLIST, T_ACSUG, T_VAALG, T_VALIST, T_VASUG, T_PMALG, T_PMRES };

/* One native object: v = type fields, a = int list (values or borrowed handles), k = owned children */
typedef struct O { int t, h, v[10], n, nk, *a, *k; void *p; } O;

typedef struct { int id, cat, ind, lat, lon, prio, prim, sec, nz, z[4]; char *name, *desc; } Poi;
typedef struct { int flags, icon; } PCat;
typedef struct { int poi, station, flags, lat, lon; } Stop;
typedef struct { int id, catId, order, color, icon; char *abbr, *name, *cat; } VCat;
typedef struct { int id, vcat, np[2], *path[2]; char *name; } Line;
typedef struct { char *key; int from, to, mask; } Cal;
typedef struct { int n, *stop, *arr, *dep; } Pat;
typedef struct { int line, dir, cal, pat, num, start, delay; } Trip;
typedef struct { int owner, k, flags, icon; char *sym, *text; } Note;
typedef struct { int res, w, len; unsigned char *data, md5[16]; } Img;

typedef struct Tt {
	int level, nlang, ver, first, last, lastBefore, type, flags, catId, catOrder, icon, lat, lon, zoom, bbox[4];
	int nimg, npcat, npoi, nstop, nvcat, nline, ncal, npat, ntrip, nnote, npnote;
	long mem;
	char *buf, *ident, *group, *product, *name, *abbrev, *catName, *provider, *smsArea, *langs[8];
	unsigned char hash[16];
	Img *img; PCat *pcat; Poi *poi; Stop *stop; VCat *vcat; Line *line; Cal *cal; Pat *pat; Trip *trip; Note *note, *pnote;
} Tt;

extern pthread_mutex_t mx;
#define NAT(cls, name, ...) JNIEXPORT jint JNICALL Java_com_bellenor_tt_cg_an_imp_Imp##cls##_##name(JNIEnv *env, jclass jc_, __VA_ARGS__)
#define UNSUP(cls, name) JNIEXPORT jint JNICALL Java_com_bellenor_tt_cg_an_imp_Imp##cls##_##name(JNIEnv *env, jclass jc_) { return 5; }
#define LK pthread_mutex_lock(&mx)
#define R(x) do { int r_ = (x); pthread_mutex_unlock(&mx); return r_; } while (0)
#define IN(i, n) ((i) >= 0 && (i) < (n))
/* getter on object h of type T: fails unless chk holds, else returns expr through the holder */
#define G(cls, name, T, chk, expr, ...) NAT(cls, name, jint h, __VA_ARGS__ jobject out) \
	{ LK; O *o = oget(h, T); if (!o || !(chk)) R(1); R(seti(env, out, (expr))); }
#define GB(cls, name, T, chk, expr, ...) NAT(cls, name, jint h, __VA_ARGS__ jobject out) \
	{ LK; O *o = oget(h, T); if (!o || !(chk)) R(1); R(setb(env, out, (expr))); }
#define TT(o) ((Tt *)(o)->p)
#define MAXD 0x7fffffff

/* core.c */
O *onew(int t);
O *oget(int h, int t);
int ofree(int h);
int okid(O *o, int h);
void oset(O *o, const int *a, int n);
int seti(JNIEnv *env, jobject out, int v);
int setb(JNIEnv *env, jobject out, int v);
int *jints(JNIEnv *env, jintArray a, int n, int *cnt);
int mkstr(const char *s, int len);
int mkms(const char *raw);
int mkpt(int lat, int lon);
int mkline(int lat1, int lon1, int lat2, int lon2);
char *cstr(int h);
int days(int y, int m, int d);
void civil(int z, int *y, int *m, int *d);
unsigned crc(const unsigned char *p, long n, unsigned c);
void md5(const unsigned char *p, long n, unsigned char out[16]);
int dist(int lat1, int lon1, int lat2, int lon2);
int walk(int meters);
void part(const char *raw, int lang, char *out, int cap);
int match(const char *text, const char *name);
int mkplace(int kind, const int *src, int n);
int copyplace(int h);

/* ttfile.c */
Tt *ttload(const char *file, int level, int *err);
void ttfree(Tt *t);
unsigned char *readfile(const char *file, long *n);
int ttcheck(const unsigned char *b, long n);
int poiat(Tt *t, int cat, int ind);
int poibyid(Tt *t, int id);
int stoppoi(Tt *t, int s);
int valid(Tt *t, Trip *tr, int day);

/* search helpers shared by the algorithms (n_fd.c) */
typedef struct { int n, h[8], bh[8], off[9]; Tt *d[8]; } Grp;
typedef struct { int g, walk, dist, place, acc; } EP;
int grp(int h, Grp *g);
int gstop(Grp *g, int gs, int *ti);
int gpoi_new(int gbase, int id);
int ploc(Grp *g, int placeh, int *lat, int *lon);
int place_eps(Grp *g, int placeh, int pi, int radius, int departs, EP *ep, int cap, int *n);
int swt_eps(Grp *g, int swth, int pi, EP *ep, int cap, int *n);
int swt_new(Grp *g, EP *e);
int gstop_new(Grp *g, int gs);
int inrange(Grp *g, int day);
int forb(O *par, int ti, int vcat);
int tripname(Tt *t, int tri, int lang, int tag, char *out, int cap);
#endif
