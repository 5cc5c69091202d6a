/* Stand-in for the cg-transit engine library: handle table, JNI helpers, strings, dates, checksums, geometry. */
#include "cg.h"

pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
static O **slot;
static int *gen, cap, used, *fq, fqh, fqt, fqcap;

/* handle = generation << 20 | slot + 1; freed slots wait in a FIFO so numbers come back late */
O *onew(int t)
{
	int s;
	if (fqt - fqh > 256 || used >= 0xFFFFE) s = fq[fqh++];
	else {
		if (used == cap) {
			cap = cap ? cap * 2 : 4096;
			slot = realloc(slot, cap * sizeof(O *));
			gen = realloc(gen, cap * sizeof(int));
		}
		gen[used] = 0;
		s = used++;
	}
	gen[s] = gen[s] % 2047 + 1;
	O *o = calloc(1, sizeof(O));
	o->t = t;
	o->h = gen[s] << 20 | (s + 1);
	slot[s] = o;
	return o;
}

O *oget(int h, int t)
{
	int s = (h & 0xFFFFF) - 1;
	if (h <= 0 || s < 0 || s >= used || !slot[s] || slot[s]->h != h) return 0;
	return !t || slot[s]->t == t ? slot[s] : 0;
}

int ofree(int h)
{
	O *o = oget(h, 0);
	if (!o) return 1;
	for (int i = 0; i < o->nk; i++) if (o->k[i]) ofree(o->k[i]);
	if (o->t == T_DEF || o->t == T_BASE || o->t == T_COMP) ttfree(o->p);
	else free(o->p);
	free(o->a);
	free(o->k);
	slot[(h & 0xFFFFF) - 1] = 0;
	if (fqt == fqcap) {
		if (fqh) { memmove(fq, fq + fqh, (fqt - fqh) * sizeof(int)); fqt -= fqh; fqh = 0; }
		else { fqcap = fqcap ? fqcap * 2 : 1024; fq = realloc(fq, fqcap * sizeof(int)); }
	}
	fq[fqt++] = (h & 0xFFFFF) - 1;
	free(o);
	return 0;
}

int okid(O *o, int h)
{
	if (!(o->nk & 7)) o->k = realloc(o->k, (o->nk + 8) * sizeof(int));
	return o->k[o->nk++] = h;
}

void oset(O *o, const int *a, int n)
{
	o->a = malloc((n + 1) * sizeof(int));
	if (n) memcpy(o->a, a, n * sizeof(int));
	o->n = n;
}

static int setf(JNIEnv *env, jobject out, const char *sig, int v)
{
	if (!out) return 1;
	jclass c = (*env)->GetObjectClass(env, out);
	jfieldID f = (*env)->GetFieldID(env, c, "value", sig);
	(*env)->DeleteLocalRef(env, c);
	if (!f) return 1;
	if (*sig == 'I') (*env)->SetIntField(env, out, f, v);
	else (*env)->SetBooleanField(env, out, f, v ? JNI_TRUE : JNI_FALSE);
	return 0;
}
int seti(JNIEnv *env, jobject out, int v) { return setf(env, out, "I", v); }
int setb(JNIEnv *env, jobject out, int v) { return setf(env, out, "Z", v); }

int *jints(JNIEnv *env, jintArray a, int n, int *cnt)
{
	int len = a ? (*env)->GetArrayLength(env, a) : 0;
	*cnt = n < 0 ? 0 : n < len ? n : len;
	int *r = calloc(*cnt + 1, sizeof(int));
	if (*cnt) (*env)->GetIntArrayRegion(env, a, 0, *cnt, r);
	return r;
}

int mkstr(const char *s, int len)
{
	O *o = onew(T_STR);
	o->p = calloc(len + 1, 1);
	memcpy(o->p, s, len);
	o->n = len;
	return o->h;
}

/* texts are "lang0~lang1~..."; a missing translation is a 0 child */
int mkms(const char *raw)
{
	O *o = onew(T_MSTR);
	for (const char *p = raw ? raw : "";;) {
		const char *e = strchr(p, '~');
		int len = e ? (int)(e - p) : (int)strlen(p);
		okid(o, len || !o->nk ? mkstr(p, len) : 0);
		if (!e) break;
		p = e + 1;
	}
	return o->h;
}

int mkpt(int lat, int lon)
{
	O *o = onew(T_PT);
	o->v[0] = lat;
	o->v[1] = lon;
	return o->h;
}

int mkline(int lat1, int lon1, int lat2, int lon2)
{
	O *o = onew(T_LINE);
	okid(o, mkpt(lat1, lon1));
	okid(o, mkpt(lat2, lon2));
	return o->h;
}

char *cstr(int h)
{
	O *o = oget(h, T_STR);
	return o ? o->p : 0;
}

void part(const char *raw, int lang, char *out, int cap)
{
	const char *p = raw ? raw : "", *s = p;
	for (int i = 0; i < lang && s; i++) if ((s = strchr(s, '~'))) s++;
	if (!s || *s == '~' || !*s) s = p;
	int len = strcspn(s, "~");
	if (len >= cap) len = cap - 1;
	memcpy(out, s, len);
	out[len] = 0;
}

/* days since 1970-01-01 */
int days(int y, int m, int d)
{
	y -= m <= 2;
	int era = (y >= 0 ? y : y - 399) / 400;
	unsigned yoe = y - era * 400, doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
	return era * 146097 + (int)(yoe * 365 + yoe / 4 - yoe / 100 + doy) - 719468;
}

void civil(int z, int *y, int *m, int *d)
{
	z += 719468;
	int era = (z >= 0 ? z : z - 146096) / 146097;
	unsigned doe = z - era * 146097, yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
	unsigned doy = doe - (365 * yoe + yoe / 4 - yoe / 100), mp = (5 * doy + 2) / 153;
	*d = doy - (153 * mp + 2) / 5 + 1;
	*m = mp < 10 ? mp + 3 : mp - 9;
	*y = (int)yoe + era * 400 + (*m <= 2);
}

unsigned crc(const unsigned char *p, long n, unsigned c)
{
	static unsigned tab[256];
	if (!tab[1]) for (unsigned i = 0; i < 256; i++) {
		unsigned x = i;
		for (int k = 0; k < 8; k++) x = x & 1 ? 0xEDB88320u ^ x >> 1 : x >> 1;
		tab[i] = x;
	}
	c = ~c;
	while (n-- > 0) c = tab[(c ^ *p++) & 0xFF] ^ c >> 8;
	return ~c;
}

static const unsigned MK[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };
static const unsigned char MS[16] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

void md5(const unsigned char *p, long n, unsigned char out[16])
{
	unsigned h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
	long total = (n + 8) / 64 * 64 + 64;
	for (long off = 0; off < total; off += 64) {
		unsigned char b[64];
		unsigned w[16], a = h[0], bb = h[1], c = h[2], d = h[3];
		for (int i = 0; i < 64; i++) {
			long j = off + i;
			b[i] = j < n ? p[j] : j == n ? 0x80 : 0;
		}
		if (off + 64 == total) for (int i = 0; i < 8; i++) b[56 + i] = (unsigned char)((unsigned long long)n * 8 >> 8 * i);
		for (int i = 0; i < 16; i++) w[i] = b[4 * i] | b[4 * i + 1] << 8 | b[4 * i + 2] << 16 | (unsigned)b[4 * i + 3] << 24;
		for (int i = 0; i < 64; i++) {
			unsigned f; int g;
			if (i < 16) { f = (bb & c) | (~bb & d); g = i; }
			else if (i < 32) { f = (d & bb) | (~d & c); g = (5 * i + 1) & 15; }
			else if (i < 48) { f = bb ^ c ^ d; g = (3 * i + 5) & 15; }
			else { f = c ^ (bb | ~d); g = (7 * i) & 15; }
			unsigned x = a + f + MK[i] + w[g], s = MS[i / 16 * 4 + i % 4];
			a = d; d = c; c = bb;
			bb += x << s | x >> (32 - s);
		}
		h[0] += a; h[1] += bb; h[2] += c; h[3] += d;
	}
	for (int i = 0; i < 16; i++) out[i] = (unsigned char)(h[i / 4] >> 8 * (i % 4));
}

/* metres between E7 points, equirectangular; no libm */
int dist(int lat1, int lon1, int lat2, int lon2)
{
	double r = 3.14159265358979 / 180e7, la = (lat1 + (double)lat2) / 2 * r, c = 1, t = 1;
	for (int i = 1; i < 8; i++) { t *= -la * la / ((2 * i - 1) * (2 * i)); c += t; }
	double dy = (lat2 - (double)lat1) * r, dx = (lon2 - (double)lon1) * r * c, q = dx * dx + dy * dy, s = q > 1 ? q : 1;
	if (q == 0) return 0;
	for (int i = 0; i < 60; i++) s = (s + q / s) / 2;
	return (int)(s * 6371000 + 0.5);
}

/* walking seconds at 1.2 m/s */
int walk(int m) { return m < 0 ? -1 : (m * 10 + 11) / 12; }

static int wch(unsigned char c) { return c >= 0x80 || (c >= '0' && c <= '9') || ((c | 32) >= 'a' && (c | 32) <= 'z'); }
static int low(unsigned char c) { return c >= 'A' && c <= 'Z' ? c | 32 : c; }

/* 0 no match, 1 every word of text starts a word of name, 2 name starts with text; empty text matches */
int match(const char *text, const char *name)
{
	const unsigned char *t = (const unsigned char *)text, *n = (const unsigned char *)name;
	int i = 0;
	while (t[i] && n[i] && low(t[i]) == low(n[i])) i++;
	int pre = !t[i];
	for (const unsigned char *w = t;;) {
		while (*w && !wch(*w)) w++;
		if (!*w) return pre ? 2 : 1;
		int len = 0, ok = 0;
		while (wch(w[len])) len++;
		for (const unsigned char *m = n; *m && !ok;) {
			while (*m && !wch(*m)) m++;
			int j = 0;
			while (j < len && m[j] && low(m[j]) == low(w[j])) j++;
			ok = j == len;
			while (wch(*m)) m++;
		}
		if (!ok) return 0;
		w += len;
	}
}

static int gpoi_copy(int h)
{
	O *g = oget(h, T_GPOI);
	if (!g) return 0;
	O *c = onew(T_GPOI);
	c->v[0] = g->v[0];
	c->v[1] = g->v[1];
	for (int i = 0; i < g->nk; i++) {
		O *p = oget(g->k[i], T_POI), *q = onew(T_POI);
		memcpy(q->v, p->v, sizeof q->v);
		okid(c, q->h);
	}
	return c->h;
}

static int cp(int h, int t)
{
	O *o = oget(h, t);
	if (!o) return 0;
	if (t == T_STR) return mkstr(o->p, o->n);
	return t == T_PT ? mkpt(o->v[0], o->v[1]) : gpoi_copy(h);
}

/* places: v0 kind (0 group POI, 1 location, 2 named, 3 custom), children copied from src */
int mkplace(int kind, const int *src, int n)
{
	static const int kt[4][3] = { { T_GPOI }, { T_PT }, { T_STR, T_PT, T_STR }, { T_STR, T_PT } };
	if (!IN(kind, 4) || n > 3) return 0;
	for (int i = 0; i < n; i++) if (!oget(src[i], kt[kind][i])) return 0;
	O *c = onew(T_PLACE);
	c->v[0] = kind;
	for (int i = 0; i < n; i++) okid(c, cp(src[i], kt[kind][i]));
	return c->h;
}

int copyplace(int h)
{
	O *o = oget(h, T_PLACE), *c = o ? oget(mkplace(o->v[0], o->k, o->nk), T_PLACE) : 0;
	if (!c) return 0;
	oset(c, o->a, o->n);
	return c->h;
}
