/* Stand-in for the cg-transit engine library: ImpUtility, ImpTtDef, ImpTtBase and ImpTtComp natives. */
#include "cg.h"
#include <stdio.h>

static int S(const char *x) { return mkstr(x ? x : "", x ? (int)strlen(x) : 0); }
static char buf[512];
static Poi *P;
static Note *N;
static Trip *TR;
static O *Q;
static int LV[64];

static int txt(const char *raw, int lang) { part(raw, lang, buf, sizeof buf); return S(buf); }

static int bytes(JNIEnv *env, jbyteArray b, const unsigned char *src, int n)
{
	int len = b ? (*env)->GetArrayLength(env, b) : 0;
	if (len > n) len = n;
	if (len > 0) (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *)src);
	return 0;
}

static int okdate(int d, int m, int y)
{
	static const char dm[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	return y >= 1970 && y <= 4000 && m >= 1 && m <= 12 && d >= 1 && d <= dm[m - 1] + (m == 2 && y % 4 == 0 && (y % 100 || y % 400 == 0));
}

NAT(Utility, UtilityXGetDMYXDate, jint d, jint m, jint y, jobject out)
{
	return okdate(d, m, y) ? seti(env, out, days(y, m, d)) : 1;
}

NAT(Utility, UtilityXGetDMYXHMXDateTime, jint d, jint m, jint y, jint hh, jint mi, jobject out)
{
	return okdate(d, m, y) && IN(hh, 24) && IN(mi, 60) ? seti(env, out, days(y, m, d) * 1440 + hh * 60 + mi) : 1;
}

NAT(Utility, UtilityXGetDateXDMY, jint z, jobject d, jobject m, jobject y)
{
	int yy, mm, dd;
	if (z < 0 || z > days(4000, 12, 31)) return 1;
	civil(z, &yy, &mm, &dd);
	return seti(env, d, dd) | seti(env, m, mm) | seti(env, y, yy);
}

NAT(Utility, UtilityXGetDateTimeXDMYXHM, jint t, jobject d, jobject m, jobject y, jobject hh, jobject mi)
{
	int yy, mm, dd;
	if (t < 0 || t / 1440 > days(4000, 12, 31)) return 1;
	civil(t / 1440, &yy, &mm, &dd);
	return seti(env, d, dd) | seti(env, m, mm) | seti(env, y, yy) | seti(env, hh, t % 1440 / 60) | seti(env, mi, t % 60);
}

NAT(Utility, UtilityXCheckSameHash, jint fs, jbyteArray hash, jobject out)
{
	LK;
	long n;
	unsigned char *b = cstr(fs) ? readfile(cstr(fs), &n) : 0, h[16], g[16] = { 0 };
	if (!cstr(fs)) R(1);
	if (b) md5(b, n, h);
	int len = hash ? (*env)->GetArrayLength(env, hash) : 0;
	if (len == 16) (*env)->GetByteArrayRegion(env, hash, 0, 16, (jbyte *)g);
	free(b);
	R(setb(env, out, b && len == 16 && !memcmp(g, h, 16)));
}

NAT(Utility, UtilityXCheckTimetableCRC, jint fs, jobject out)
{
	LK;
	long n;
	unsigned char *b = cstr(fs) ? readfile(cstr(fs), &n) : 0;
	if (!cstr(fs)) R(1);
	int ok = b && !ttcheck(b, n);
	free(b);
	R(setb(env, out, ok));
}

UNSUP(Utility, UtilityXGetHMXTime)
UNSUP(Utility, UtilityXGetTimeXHM)

/* image containers of all three layers hold the file's IMG records, one version each */
#define IV (IN(i, TT(o)->nimg) && v == 0)
#define IMGS(cls, P, T) \
G(cls, P##XImageContXGetLengh, T, 1, TT(o)->nimg) \
G(cls, P##XImageContXGetVersionsLength, T, IN(i, TT(o)->nimg), 1, jint i,) \
G(cls, P##XImageContXGetResolutionType, T, IV, TT(o)->img[i].res, jint i, jint v,) \
G(cls, P##XImageContXGetPixelWidth, T, IV, TT(o)->img[i].w, jint i, jint v,) \
G(cls, P##XImageContXGetImageDataLength, T, IV, TT(o)->img[i].len, jint i, jint v,) \
G(cls, P##XImageContXGetHashLength, T, IV, 16, jint i, jint v,) \
NAT(cls, P##XImageContXGetImageData, jint h, jint i, jint v, jbyteArray b) \
	{ LK; O *o = oget(h, T); if (!o || !IV) R(1); R(bytes(env, b, TT(o)->img[i].data, TT(o)->img[i].len)); } \
NAT(cls, P##XImageContXGetHash, jint h, jint i, jint v, jbyteArray b) \
	{ LK; O *o = oget(h, T); if (!o || !IV) R(1); R(bytes(env, b, TT(o)->img[i].md5, 16)); }

/* TtDef: fileNameS, app version x3, platform name/version, user name, instance id, out head error, out handle */
NAT(TtDef, TtDefXCreate, jint fs, jint a1, jint a2, jint a3, jint pn, jint pv, jint un, jint inst, jobject err, jobject out)
{
	LK;
	int e;
	if (!cstr(fs)) R(1);
	Tt *t = ttload(cstr(fs), 1, &e);
	if (!t) R(seti(env, err, e) | seti(env, out, 0));
	O *o = onew(T_DEF);
	o->p = t;
	okid(o, mkms(""));
	R(seti(env, err, 0) | seti(env, out, o->h));
}
NAT(TtDef, TtDefXDispose, jint h) { LK; R(ofree(h)); }
NAT(TtDef, TtDefXGetHash, jint h, jbyteArray b) { LK; O *o = oget(h, T_DEF); if (!o) R(1); R(bytes(env, b, TT(o)->hash, 16)); }
G(TtDef, TtDefXGetHashLength, T_DEF, 1, 16)
G(TtDef, TtDefXGetAbbrev, T_DEF, 1, mkms(TT(o)->abbrev))
G(TtDef, TtDefXGetName, T_DEF, 1, mkms(TT(o)->name))
G(TtDef, TtDefXGetProviderName, T_DEF, 1, mkms(TT(o)->provider))
G(TtDef, TtDefXGetTtCatName, T_DEF, 1, mkms(TT(o)->catName))
G(TtDef, TtDefXGetDataCompatibilityMessage, T_DEF, 1, o->k[0])
G(TtDef, TtDefXGetDataCompatibilityType, T_DEF, 1, 0)
G(TtDef, TtDefXGetDataFormatVersionMajor, T_DEF, 1, 7)
G(TtDef, TtDefXGetIdent, T_DEF, 1, S(TT(o)->ident))
G(TtDef, TtDefXGetIdentGroup, T_DEF, 1, S(TT(o)->group))
G(TtDef, TtDefXGetProductId, T_DEF, 1, S(TT(o)->product))
G(TtDef, TtDefXGetVersionDateTime, T_DEF, 1, TT(o)->ver)
G(TtDef, TtDefXGetFirstDay, T_DEF, 1, TT(o)->first)
G(TtDef, TtDefXGetLastDay, T_DEF, 1, TT(o)->last)
G(TtDef, TtDefXGetLastDayBeforeChange, T_DEF, 1, TT(o)->lastBefore)
G(TtDef, TtDefXGetFlags, T_DEF, 1, TT(o)->flags)
G(TtDef, TtDefXGetTtType, T_DEF, 1, TT(o)->type)
G(TtDef, TtDefXGetTtCatId, T_DEF, 1, TT(o)->catId)
G(TtDef, TtDefXGetTtCatOrderKey, T_DEF, 1, TT(o)->catOrder)
G(TtDef, TtDefXGetTtIconIndex, T_DEF, 1, TT(o)->icon)
G(TtDef, TtDefXGetTtZoomLevel, T_DEF, 1, TT(o)->zoom)
G(TtDef, TtDefXGetTtLocPoint, T_DEF, 1, mkpt(TT(o)->lat, TT(o)->lon))
G(TtDef, TtDefXGetMemBytesCount, T_DEF, 1, (int)TT(o)->mem)
GB(TtDef, TtDefXGetTtContainsLocPoint, T_DEF, (Q = oget(pt, T_PT)) != 0, Q->v[0] >= TT(o)->bbox[0] - 200000
	&& Q->v[0] <= TT(o)->bbox[2] + 200000 && Q->v[1] >= TT(o)->bbox[1] - 300000 && Q->v[1] <= TT(o)->bbox[3] + 300000, jint pt,)
G(TtDef, TtDefXLangsXGetLength, T_DEF, 1, TT(o)->nlang)
G(TtDef, TtDefXLangsXGetAbbrev, T_DEF, IN(i, TT(o)->nlang), S(TT(o)->langs[i]), jint i,)
G(TtDef, TtDefXSmsTicketsXGetInmiteArea, T_DEF, 1, S(TT(o)->smsArea ? TT(o)->smsArea : ""))
IMGS(TtDef, TtDef, T_DEF)
UNSUP(TtDef, TtDefXGetDataFormatVersionMinor)
UNSUP(TtDef, TtDefXGetProviderIconIndex)
UNSUP(TtDef, TtDefXLangsXGetName)
UNSUP(TtDef, TtDefXProviderInfoXGetProviderInfoKey)
UNSUP(TtDef, TtDefXProviderInfoXGetProviderInfoLength)
UNSUP(TtDef, TtDefXProviderInfoXGetProviderInfoValue)
UNSUP(TtDef, TtDefXSmsTicketsXGetBody)
UNSUP(TtDef, TtDefXSmsTicketsXGetDesc)
UNSUP(TtDef, TtDefXSmsTicketsXGetLength)
UNSUP(TtDef, TtDefXSmsTicketsXGetPhoneNumber)
UNSUP(TtDef, TtDefXSmsTicketsXGetPrice)
UNSUP(TtDef, TtDefXSmsTicketsXGetTitle)

/* TtBase: the file without trips; must be the same file the def was read from */
static int layer(int parent, int pt, int fs, int level, int t, JNIEnv *env, jobject out)
{
	O *p = oget(parent, pt);
	int e;
	Tt *d = p && cstr(fs) ? ttload(cstr(fs), level, &e) : 0;
	if (!d || memcmp(d->hash, TT(p)->hash, 16)) { ttfree(d); return 1; }
	O *o = onew(t);
	o->p = d;
	o->v[0] = parent;
	return seti(env, out, o->h);
}
NAT(TtBase, TtBaseXCreate, jint def, jint fs, jobject out) { LK; R(layer(def, T_DEF, fs, 1, T_BASE, env, out)); }
NAT(TtBase, TtBaseXDispose, jint h) { LK; R(ofree(h)); }

static int mkpoi(O *b, int g)
{
	O *o = onew(T_POI);
	o->v[0] = b->h;
	o->v[1] = TT(b)->poi[g].cat;
	o->v[2] = TT(b)->poi[g].ind;
	return o->h;
}
static Poi *pp(O *o, int c, int p) { int g = poiat(TT(o), c, p); return g < 0 ? 0 : &TT(o)->poi[g]; }

/* lines with a stop of POI g on their path */
static int plines(Tt *t, int g)
{
	int n = 0;
	for (int l = 0; l < t->nline && n < 64; l++) {
		int hit = 0;
		for (int d = 0; d < 2; d++) for (int i = 0; i < t->line[l].np[d]; i++) {
			Stop *s = &t->stop[t->line[l].path[d][i]];
			hit |= s->poi == g || s->station == g;
		}
		if (hit) LV[n++] = l;
	}
	return n;
}

/* notes of an owner and trip stop (-1 = whole trip); i < 0 counts, else finds the i-th into N */
static int nn(Note *a, int n, int owner, int k, int i)
{
	int c = 0;
	for (int j = 0; j < n; j++) if (a[j].owner == owner && a[j].k == k) {
		if (c++ == i) { N = &a[j]; return 1; }
	}
	return i < 0 ? c : 0;
}

static int tns(int color, int a)
{
	switch (a) {
	case 1: case 8: return -1;
	case 4: case 5: case 6: case 7: return 2;
	case 11: case 12: case 14: return 1;
	case 13: return 14;
	case 16: case 20: return 3;
	case 17: return 12;
	case 21: return 64;
	case 0x10000: case 0x10001: case 0x10002: case 0x10004: return color;
	case 0x10003: return 0x00404040;
	default: return 0;
	}
}

static void stopname(Tt *t, int s, int lang, char *out)
{
	part(t->poi[t->stop[s].poi].name, lang, out, 160);
}

static int vehname(Tt *t, int li, int lang, int tag)
{
	Line *n = &t->line[li];
	char a[160], b[160];
	int d = n->np[0] ? 0 : 1;
	if (tag < 1000) return S(n->name);
	if (tag == 20001 && n->np[d]) {
		stopname(t, n->path[d][0], lang, a);
		stopname(t, n->path[d][n->np[d] - 1], lang, b);
		snprintf(buf, sizeof buf, "%s - %s", a, b);
	} else if (tag == 30001) part(t->name, lang, buf, sizeof buf);
	else {
		part(t->vcat[n->vcat].name, lang, a, sizeof a);
		snprintf(buf, sizeof buf, "%s %s", a, n->name);
	}
	return S(buf);
}

int tripname(Tt *t, int tri, int lang, int tag, char *out, int cap)
{
	Trip *r = &t->trip[tri];
	Pat *p = &t->pat[r->pat];
	Line *n = &t->line[r->line];
	char a[160], b[160];
	if (tag < 1000) snprintf(out, cap, r->delay ? "%s %d" : "%s", n->name, r->num);
	else if (tag == 20002) {
		stopname(t, p->stop[0], lang, a);
		stopname(t, p->stop[p->n - 1], lang, b);
		snprintf(out, cap, "%s - %s", a, b);
	} else if (tag == 30002) part(t->name, lang, out, cap);
	else {
		part(t->vcat[n->vcat].name, lang, a, sizeof a);
		snprintf(out, cap, "%s %s (%d)", a, n->name, r->num);
	}
	return 0;
}

static int vpath(O *b, int li)
{
	Tt *t = TT(b);
	Line *n = &t->line[li];
	O *vp = onew(T_VPATH);
	vp->v[0] = li;
	for (int d = 0; d < 2; d++) {
		O *pd = onew(T_VPDIR);
		okid(vp, pd->h);
		for (int i = 0; i < n->np[d]; i++) {
			int s = n->path[d][i];
			O *sd = onew(T_VSDIR);
			okid(pd, sd->h);
			sd->v[0] = s;
			sd->v[1] = t->poi[t->stop[s].poi].cat;
			sd->v[2] = t->poi[t->stop[s].poi].ind;
			if (i + 1 < n->np[d]) {
				O *sp = onew(T_VSPATH);
				okid(sd, sp->h);
				sp->v[0] = 1;
				sp->v[1] = s;
				sp->v[2] = sp->v[3] = n->path[d][i + 1];
			}
		}
	}
	return vp->h;
}

#define ST IN(i, TT(o)->nstop)
#define SP(i) TT(o)->poi[TT(o)->stop[i].poi]
G(TtBase, TtBaseXStopsXGetLength, T_BASE, 1, TT(o)->nstop)
G(TtBase, TtBaseXStopsXGetFlags, T_BASE, ST, TT(o)->stop[i].flags, jint i,)
G(TtBase, TtBaseXStopsXGetPoiCatInd, T_BASE, ST, SP(i).cat, jint i,)
G(TtBase, TtBaseXStopsXGetPoiInd, T_BASE, ST, SP(i).ind, jint i,)
G(TtBase, TtBaseXStopsXGetStationPoi, T_BASE, ST, mkpoi(o, TT(o)->stop[i].station >= 0 ? TT(o)->stop[i].station : TT(o)->stop[i].poi), jint i,)
G(TtBase, TtBaseXPoiCatsXGetTypeFlags, T_BASE, IN(i, TT(o)->npcat), TT(o)->pcat[i].flags, jint i,)
G(TtBase, TtBaseXPoiCatsXGetIconIndex, T_BASE, IN(i, TT(o)->npcat), TT(o)->pcat[i].icon, jint i,)
#define PP (P = pp(o, c, p)) != 0
#define PN (PP && nn(TT(o)->pnote, TT(o)->npnote, P - TT(o)->poi, -1, i))
G(TtBase, TtBaseXPoiCatsXPoisXGetId, T_BASE, PP, P->id, jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXGenerateFullName, T_BASE, PP, txt(P->name, l), jint c, jint p, jint l,)
G(TtBase, TtBaseXPoiCatsXPoisXGenerateDescName, T_BASE, PP, txt(P->desc, l), jint c, jint p, jint l,)
G(TtBase, TtBaseXPoiCatsXPoisXGetLocation, T_BASE, PP, mkpt(P->lat, P->lon), jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXGetPriority, T_BASE, PP, P->prio, jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXGetPrimColor, T_BASE, PP, P->prim, jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXGetSecColor, T_BASE, PP, P->sec, jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXGetTripNameStyleInd, T_BASE, PP, -1, jint c, jint p, jint tag,)
G(TtBase, TtBaseXPoiCatsXPoisXVehiclesXGetLength, T_BASE, PP, plines(TT(o), P - TT(o)->poi), jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXVehiclesXGetVehicleInd, T_BASE, PP && IN(i, plines(TT(o), P - TT(o)->poi)), LV[i], jint c, jint p, jint i,)
G(TtBase, TtBaseXPoiCatsXPoisXVehiclesXGetTnsTag, T_BASE, PP && IN(i, plines(TT(o), P - TT(o)->poi)), 2, jint c, jint p, jint i,)
/* the lower three bits: spaces before the vehicle in the stop's list, one after the first */
G(TtBase, TtBaseXPoiCatsXPoisXVehiclesXGetFlags, T_BASE, PP && IN(i, plines(TT(o), P - TT(o)->poi)), i > 0, jint c, jint p, jint i,)
G(TtBase, TtBaseXPoiCatsXPoisXZoomLevelsXGetLength, T_BASE, PP, P->nz, jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXZoomLevelsXGetZoomLevel, T_BASE, PP && IN(i, P->nz), P->z[i], jint c, jint p, jint i,)
G(TtBase, TtBaseXPoiCatsXPoisXNotesXGetLength, T_BASE, PP, nn(TT(o)->pnote, TT(o)->npnote, P - TT(o)->poi, -1, -1), jint c, jint p,)
G(TtBase, TtBaseXPoiCatsXPoisXNotesXGetSymbol, T_BASE, PN, mkms(N->sym), jint c, jint p, jint i,)
G(TtBase, TtBaseXPoiCatsXPoisXNotesXGetText, T_BASE, PN, mkms(N->text), jint c, jint p, jint i,)
G(TtBase, TtBaseXPoiCatsXPoisXNotesXGetIconIndex, T_BASE, PN, N->icon, jint c, jint p, jint i,)
G(TtBase, TtBaseXPoiCatsXPoisXNotesXGetTtFontChar, T_BASE, PN, 0, jint c, jint p, jint i,)
G(TtBase, TtBaseXPoiCatsXPoisXNotesXGetFlags, T_BASE, PN, N->flags, jint c, jint p, jint i,)
#define VC IN(i, TT(o)->nvcat)
G(TtBase, TtBaseXVehicleCatsXGetLength, T_BASE, 1, TT(o)->nvcat)
G(TtBase, TtBaseXVehicleCatsXGetId, T_BASE, VC, TT(o)->vcat[i].id, jint i,)
G(TtBase, TtBaseXVehicleCatsXGetColor, T_BASE, VC, TT(o)->vcat[i].color, jint i,)
G(TtBase, TtBaseXVehicleCatsXGetIconIndex, T_BASE, VC, TT(o)->vcat[i].icon, jint i,)
G(TtBase, TtBaseXVehicleCatsXGenerateName, T_BASE, VC, txt(tag < 1000 ? TT(o)->vcat[i].abbr : TT(o)->vcat[i].name, l), jint i, jint l, jint tag,)
G(TtBase, TtBaseXVehicleCatsXGetTripNameStyleInd, T_BASE, VC, i, jint i, jint tag,)
G(TtBase, TtBaseXVehicleCatsXGetOrderKey, T_BASE, VC, TT(o)->vcat[i].order, jint i,)
G(TtBase, TtBaseXVehicleCatsXGetCategoryId, T_BASE, VC, TT(o)->vcat[i].catId, jint i,)
G(TtBase, TtBaseXVehicleCatsXGetCategory, T_BASE, VC, mkms(TT(o)->vcat[i].cat), jint i,)
#define LN IN(i, TT(o)->nline)
G(TtBase, TtBaseXVehiclesXGetLength, T_BASE, 1, TT(o)->nline)
G(TtBase, TtBaseXVehiclesXGetId, T_BASE, LN, TT(o)->line[i].id, jint i,)
G(TtBase, TtBaseXVehiclesXGetVehicleCatIndex, T_BASE, LN, TT(o)->line[i].vcat, jint i,)
G(TtBase, TtBaseXVehiclesXGetTripNameStyleInd, T_BASE, LN, TT(o)->line[i].vcat, jint i, jint tag,)
G(TtBase, TtBaseXVehiclesXGenerateName, T_BASE, LN, vehname(TT(o), i, l, tag), jint i, jint l, jint tag,)
G(TtBase, TtBaseXVehiclesXGenerateVehPath, T_BASE, LN, vpath(o, i), jint i,)
G(TtBase, TtBaseXVehiclesXGetIntermLine, T_BASE, LN && IN(a, TT(o)->nstop) && IN(b, TT(o)->nstop),
	mkline(TT(o)->stop[a].lat, TT(o)->stop[a].lon, TT(o)->stop[b].lat, TT(o)->stop[b].lon), jint i, jint a, jint b,)
G(TtBase, TtBaseXTripNameStylesXGetAttr, T_BASE, IN(i, TT(o)->nvcat), tns(TT(o)->vcat[i].color, a), jint i, jint a,)
G(TtBase, TtBaseXTripNameStylesXGetTagByCaseInd, T_BASE, IN(i, 16), i, jint i,)
IMGS(TtBase, TtBase, T_BASE)
UNSUP(TtBase, TtBaseXGetTtDefPtr)
UNSUP(TtBase, TtBaseXPoiCatsXGetId)
UNSUP(TtBase, TtBaseXPoiCatsXGetLength)
UNSUP(TtBase, TtBaseXPoiCatsXPoisXGetLength)
UNSUP(TtBase, TtBaseXStopsXRideEdgesXGetDistance)
UNSUP(TtBase, TtBaseXStopsXRideEdgesXGetLength)
UNSUP(TtBase, TtBaseXStopsXRideEdgesXGetStopToIndex)
UNSUP(TtBase, TtBaseXStopsXRideEdgesXLinePointsXGetLatitude)
UNSUP(TtBase, TtBaseXStopsXRideEdgesXLinePointsXGetLength)
UNSUP(TtBase, TtBaseXStopsXRideEdgesXLinePointsXGetLongitude)
UNSUP(TtBase, TtBaseXTripNameStylesXGetId)
UNSUP(TtBase, TtBaseXTripNameStylesXGetLength)
UNSUP(TtBase, TtBaseXTripNameStylesXGetTag)

/* TtComp: the whole file, trips included; only reachable from here */
NAT(TtComp, TtCompXCreate, jint base, jint fs, jint stc, jobject out) { LK; R(layer(base, T_BASE, fs, 2, T_COMP, env, out)); }
NAT(TtComp, TtCompXDispose, jint h) { LK; R(ofree(h)); }

static int tdist(Tt *t, Pat *p, int a, int b)
{
	int d = 0;
	for (int i = a < b ? a : b; i < (a < b ? b : a); i++) {
		Stop *x = &t->stop[p->stop[i]], *y = &t->stop[p->stop[i + 1]];
		d += dist(x->lat, x->lon, y->lat, y->lon);
	}
	return d;
}

#define TRI (IN(i, TT(o)->ntrip) && (TR = &TT(o)->trip[i]))
#define PT_ (&TT(o)->pat[TR->pat])
#define TS (TRI && IN(k, PT_->n))
#define TN (TRI && nn(TT(o)->note, TT(o)->nnote, TR->pat, -1, j))
#define SN (TS && nn(TT(o)->note, TT(o)->nnote, TR->pat, k, j))
#define SL(k) TT(o)->stop[PT_->stop[k]]
G(TtComp, TtCompXTripsXGetVehicleIndex, T_COMP, TRI, TR->line, jint i,)
GB(TtComp, TtCompXTripsXGetHasDelayInfo, T_COMP, TRI, TR->delay, jint i,)
G(TtComp, TtCompXTripsXGenerateName, T_COMP, TRI, (tripname(TT(o), i, l, tag, buf, sizeof buf), S(buf)), jint i, jint l, jint tag,)
G(TtComp, TtCompXTripsXGetTripNameStyleInd, T_COMP, TRI, TT(o)->line[TR->line].vcat, jint i, jint tag,)
G(TtComp, TtCompXTripsXNotesXGetLength, T_COMP, TRI, nn(TT(o)->note, TT(o)->nnote, TR->pat, -1, -1), jint i,)
G(TtComp, TtCompXTripsXNotesXGetSymbol, T_COMP, TN, mkms(N->sym), jint i, jint j,)
G(TtComp, TtCompXTripsXNotesXGetText, T_COMP, TN, mkms(N->text), jint i, jint j,)
G(TtComp, TtCompXTripsXNotesXGetIconIndex, T_COMP, TN, N->icon, jint i, jint j,)
G(TtComp, TtCompXTripsXNotesXGetTtFontChar, T_COMP, TN, 0, jint i, jint j,)
G(TtComp, TtCompXTripsXNotesXGetFlags, T_COMP, TN, N->flags, jint i, jint j,)
G(TtComp, TtCompXTripsXStopsXGetLength, T_COMP, TRI, PT_->n, jint i,)
G(TtComp, TtCompXTripsXStopsXGetStopIndex, T_COMP, TS, PT_->stop[k], jint i, jint k,)
G(TtComp, TtCompXTripsXStopsXGetInTime, T_COMP, TS, TR->start + PT_->arr[k], jint i, jint k,)
G(TtComp, TtCompXTripsXStopsXGetOutTime, T_COMP, TS, TR->start + PT_->dep[k], jint i, jint k,)
G(TtComp, TtCompXTripsXStopsXGetDistanceBetweenStops, T_COMP, TRI && IN(a, PT_->n) && IN(b, PT_->n), tdist(TT(o), PT_, a, b), jint i, jint a, jint b,)
G(TtComp, TtCompXTripsXStopsXGetTimeSpanBetweenStops, T_COMP, TRI && IN(a, PT_->n) && IN(b, PT_->n), PT_->arr[b] - PT_->dep[a], jint i, jint a, jint b,)
G(TtComp, TtCompXTripsXStopsXGetIntermLineNext, T_COMP, TS, k + 1 < PT_->n ? mkline(SL(k).lat, SL(k).lon, SL(k + 1).lat, SL(k + 1).lon) : 0, jint i, jint k,)
G(TtComp, TtCompXTripsXStopsXNotesXGetLength, T_COMP, TS, nn(TT(o)->note, TT(o)->nnote, TR->pat, k, -1), jint i, jint k,)
G(TtComp, TtCompXTripsXStopsXNotesXGetSymbol, T_COMP, SN, mkms(N->sym), jint i, jint k, jint j,)
G(TtComp, TtCompXTripsXStopsXNotesXGetText, T_COMP, SN, mkms(N->text), jint i, jint k, jint j,)
G(TtComp, TtCompXTripsXStopsXNotesXGetIconIndex, T_COMP, SN, N->icon, jint i, jint k, jint j,)
G(TtComp, TtCompXTripsXStopsXNotesXGetTtFontChar, T_COMP, SN, 0, jint i, jint k, jint j,)
G(TtComp, TtCompXTripsXStopsXNotesXGetFlags, T_COMP, SN, N->flags, jint i, jint k, jint j,)
IMGS(TtComp, TtComp, T_COMP)
UNSUP(TtComp, TtCompXGetTtBasePtr)
UNSUP(TtComp, TtCompXTripsXGetCalendarPtr)
UNSUP(TtComp, TtCompXTripsXGetLength)
UNSUP(TtComp, TtCompXTripsXStopsXGetDistance)
