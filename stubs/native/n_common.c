/* Stand-in for the cg-transit engine library: ImpCommon and ImpGroups natives. */
#include "cg.h"

#define K0(i) (IN(i, o->nk) ? o->k[i] : 0)
#define DISP(cls, name) NAT(cls, name, jint h) { LK; R(ofree(h)); }

NAT(Common, StringXCreate, jbyteArray b, jint len, jobject out)
{
	LK;
	int n = b ? (*env)->GetArrayLength(env, b) : 0;
	if (len < n) n = len < 0 ? 0 : len;
	char *s = calloc(n + 1, 1);
	if (n) (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)s);
	int h = mkstr(s, n);
	free(s);
	R(seti(env, out, h));
}
G(Common, StringXGetStringLength, T_STR, 1, o->n)
NAT(Common, StringXGetString, jint h, jbyteArray b)
{
	LK;
	O *o = oget(h, T_STR);
	if (!o) R(1);
	int n = b ? (*env)->GetArrayLength(env, b) : 0;
	if (n > o->n) n = o->n;
	if (n) (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)o->p);
	R(0);
}
DISP(Common, StringXDispose)
DISP(Common, LocationXDispose)
DISP(Common, MStringXDispose)
NAT(Common, LocationXLocPointXCreate, jint lat, jint lon, jobject out) { LK; R(seti(env, out, mkpt(lat, lon))); }
G(Common, LocationXLocPointXGetLatitude, T_PT, 1, o->v[0])
G(Common, LocationXLocPointXGetLongitude, T_PT, 1, o->v[1])
G(Common, LocationXLocLineXGetLocPointsCount, T_LINE, 1, o->nk)
G(Common, LocationXLocLineXGetLocPointAt, T_LINE, IN(i, o->nk), o->k[i], jint i,)
G(Common, MStringXGetTranslationByLang, T_MSTR, 1, K0(l), jint l,)
G(Common, MStringXGetStringInLang, T_MSTR, 1, K0(l) ? K0(l) : K0(0), jint l,)

NAT(Common, StopXCreate, jint b, jint i, jobject out)
{
	LK;
	O *t = oget(b, T_BASE);
	if (!t || !IN(i, TT(t)->nstop)) R(1);
	O *o = onew(T_STOP);
	o->v[0] = b;
	o->v[1] = i;
	R(seti(env, out, o->h));
}
G(Common, StopXGetStopIndex, T_STOP, 1, o->v[1])
G(Common, StopXGetTtBase, T_STOP, 1, o->v[0])
DISP(Common, StopXDispose)

NAT(Common, StopWithTransferXCreate2, jint stop, jint ts32, jint d, jobject out)
{
	LK;
	O *s = oget(stop, T_STOP);
	if (!s) R(1);
	O *c = onew(T_STOP), *o = onew(T_SWT);
	memcpy(c->v, s->v, sizeof c->v);
	okid(o, c->h);
	o->v[0] = ts32;
	o->v[1] = d;
	R(seti(env, out, o->h));
}
G(Common, StopWithTransferXGetStopPtr, T_SWT, 1, o->k[0])
G(Common, StopWithTransferXGetTimeSpan32, T_SWT, 1, o->v[0])
G(Common, StopWithTransferXGetDistance, T_SWT, 1, o->v[1])
DISP(Common, StopWithTransferXDispose)

G(Common, PoiXGetTtBase, T_POI, 1, o->v[0])
G(Common, PoiXGetPoiCatIndex, T_POI, 1, o->v[1])
G(Common, PoiXGetPoiIndex, T_POI, 1, o->v[2])
DISP(Common, PoiXDispose)

NAT(Common, GroupPoiXGroupPoiGroupXCreate, jint gb, jint id, jobject out)
{
	LK;
	int h = gpoi_new(gb, id);
	R(h ? seti(env, out, h) : 1);
}
G(Common, GroupPoiXGetPoisCount, T_GPOI, 1, o->nk)
G(Common, GroupPoiXGetPoiAt, T_GPOI, IN(i, o->nk), o->k[i], jint i,)
DISP(Common, GroupPoiXDispose)
G(Common, GroupPoiWithTransferXGetGroupPoiPtr, T_GPWT, 1, o->k[0])

G(Common, TripXGetTripIndex, T_TRIP, 1, o->v[1])
G(Common, TripXGetTtComp, T_TRIP, 1, o->v[0])
G(Common, VehicleXGetVehicleIndex, T_VEH, 1, o->v[1])
G(Common, VehicleXGetTtBase, T_VEH, 1, o->v[0])

G(Common, VehPathXGetVehPathFw, T_VPATH, 1, o->k[0])
G(Common, VehPathXGetVehPathBw, T_VPATH, 1, o->k[1])
DISP(Common, VehPathXDispose)
G(Common, VehPathDirXGetVehStopDirCount, T_VPDIR, 1, o->nk)
G(Common, VehPathDirXGetVehStopDirAt, T_VPDIR, IN(i, o->nk), o->k[i], jint i,)
G(Common, VehStopDirXGetVehStopInd, T_VSDIR, 1, o->v[0])
G(Common, VehStopDirXGetPoiCatInd, T_VSDIR, 1, o->v[1])
G(Common, VehStopDirXGetPoiInd, T_VSDIR, 1, o->v[2])
G(Common, VehStopDirXGetVehStopPathCount, T_VSDIR, 1, o->nk)
G(Common, VehStopDirXGetVehStopPathAt, T_VSDIR, IN(i, o->nk), o->k[i], jint i,)
G(Common, VehStopPathXGetVehStopDirIndOffset, T_VSPATH, 1, o->v[0])
G(Common, VehStopPathXGetStopFromInd, T_VSPATH, 1, o->v[1])
G(Common, VehStopPathXGetStopToInd, T_VSPATH, 1, o->v[2])
G(Common, VehStopPathXGetVehStopPathInd, T_VSPATH, 1, o->v[3])

UNSUP(Common, CalendarXDispose)
UNSUP(Common, CalendarXGetDateNote)
UNSUP(Common, CalendarXGetFirstDate)
UNSUP(Common, CalendarXGetIsValidOn)
UNSUP(Common, CalendarXGetLastDate)
UNSUP(Common, GroupPoiNoteXCreate)
UNSUP(Common, GroupPoiNoteXDispose)
UNSUP(Common, GroupPoiNoteXGetPoiNoteAt)
UNSUP(Common, GroupPoiNoteXGetPoiNoteCount)
UNSUP(Common, GroupPoiWithTransferXGetDistance)
UNSUP(Common, GroupPoiWithTransferXGetTimeSpan32)
UNSUP(Common, GroupPoiXGetGroupPoiType)
UNSUP(Common, GroupPoiXGetId)
UNSUP(Common, GroupPoiXGroupPoiGroupXGetGroupBase)
UNSUP(Common, GroupPoiXGroupPoiTtXCreate)
UNSUP(Common, GroupPoiXGroupPoiTtXGetTtBase)
UNSUP(Common, LocationXGetCenterLocPoint)
UNSUP(Common, LocationXGetLocationType)
UNSUP(Common, LocationXLocLineXCreate)
UNSUP(Common, LocationXLocPolygonXCreate)
UNSUP(Common, LocationXLocPolygonXGetLocPointAt)
UNSUP(Common, LocationXLocPolygonXGetLocPointsCount)
UNSUP(Common, MStringXCreate)
UNSUP(Common, MStringXGetDefaultString)
UNSUP(Common, MStringXGetTranslationAt)
UNSUP(Common, MStringXGetTranslationsCount)
UNSUP(Common, PoiNoteXGetPoiCatIndex)
UNSUP(Common, PoiNoteXGetPoiIndex)
UNSUP(Common, PoiNoteXGetPoiNoteIndex)
UNSUP(Common, PoiNoteXGetTtBase)
UNSUP(Common, PoiXCreate)
UNSUP(Common, StopWithTransferXCreate)
UNSUP(Common, StopWithTransferXGetTimeSpan)
UNSUP(Common, TranslationXCreate)
UNSUP(Common, TranslationXDispose)
UNSUP(Common, TranslationXGetLangIndex)
UNSUP(Common, TranslationXGetString)
UNSUP(Common, TripXCreate)
UNSUP(Common, TripXDispose)
UNSUP(Common, VehPathXGetVehInd)
UNSUP(Common, VehicleCatXCreate)
UNSUP(Common, VehicleCatXDispose)
UNSUP(Common, VehicleCatXGetTtBase)
UNSUP(Common, VehicleCatXGetVehicleCatIndex)
UNSUP(Common, VehicleXCreate)
UNSUP(Common, VehicleXDispose)

/* groups: ordered tt lists */
static int group(JNIEnv *env, int parent, int pt, jintArray a, int n, int t, int et, jobject out)
{
	int cnt, *v = jints(env, a, n, &cnt), ok = cnt > 0 && cnt <= 8 && (!pt || oget(parent, pt));
	for (int i = 0; i < cnt; i++) ok &= oget(v[i], et) != 0;
	if (!ok) { free(v); return 1; }
	O *o = onew(t);
	o->a = v;
	o->n = cnt;
	o->v[0] = parent;
	return seti(env, out, o->h);
}
NAT(Groups, GroupDefXCreate, jintArray a, jint n, jobject out) { LK; R(group(env, 0, 0, a, n, T_GDEF, T_DEF, out)); }
NAT(Groups, GroupBaseXCreate, jint gd, jintArray a, jint n, jobject out) { LK; R(group(env, gd, T_GDEF, a, n, T_GBASE, T_BASE, out)); }
NAT(Groups, GroupCompXCreate, jint gb, jintArray a, jint n, jobject out) { LK; R(group(env, gb, T_GBASE, a, n, T_GCOMP, T_COMP, out)); }
DISP(Groups, GroupDefXDispose)
DISP(Groups, GroupBaseXDispose)
DISP(Groups, GroupCompXDispose)
NAT(Groups, GroupBaseXCheckPoiExistsById, jint h, jint id, jobject out)
{
	LK;
	Grp g;
	if (grp(h, &g)) R(1);
	int hit = 0;
	for (int i = 0; i < g.n; i++) hit |= poibyid(g.d[i], id) >= 0;
	R(setb(env, out, hit));
}
UNSUP(Groups, GroupBaseXGetGroupDef)
UNSUP(Groups, GroupBaseXGetTtBaseAt)
UNSUP(Groups, GroupBaseXGetTtBaseCount)
UNSUP(Groups, GroupCompXGetGroupBase)
UNSUP(Groups, GroupCompXGetTtCompAt)
UNSUP(Groups, GroupCompXGetTtCompCount)
UNSUP(Groups, GroupDefXGetTtDefAt)
UNSUP(Groups, GroupDefXGetTtDefCount)
