/* Stand-in for the cg-transit engine library: group helpers and ImpFindDeparturesAlg natives. */
#include "cg.h"

#define DISP(cls, name) NAT(cls, name, jint h) { LK; R(ofree(h)); }
#define NEAR 1000

/* tts of a group base or comp, with global stop numbering */
int grp(int h, Grp *g)
{
	O *o = oget(h, 0);
	if (!o || (o->t != T_GBASE && o->t != T_GCOMP)) return 1;
	g->n = o->n;
	g->off[0] = 0;
	for (int i = 0; i < o->n; i++) {
		O *t = oget(o->a[i], o->t == T_GBASE ? T_BASE : T_COMP);
		if (!t) return 1;
		g->h[i] = t->h;
		g->bh[i] = o->t == T_GBASE ? t->h : t->v[0];
		g->d[i] = TT(t);
		g->off[i + 1] = g->off[i] + TT(t)->nstop;
	}
	return 0;
}

int gstop(Grp *g, int gs, int *ti)
{
	for (*ti = 0; *ti < g->n - 1 && gs >= g->off[*ti + 1]; (*ti)++);
	return gs - g->off[*ti];
}

int inrange(Grp *g, int day)
{
	for (int i = 0; i < g->n; i++) if (day >= g->d[i]->first && day <= g->d[i]->last) return 1;
	return 0;
}

/* par->a holds one params-tt handle per tt; their a lists forbidden vehicle categories */
int forb(O *par, int ti, int vcat)
{
	O *p = ti < par->n ? oget(par->a[ti], 0) : 0;
	for (int i = 0; p && i < p->n; i++) if (p->a[i] == vcat) return 1;
	return 0;
}

int gpoi_new(int gb, int id)
{
	Grp g;
	if (grp(gb, &g)) return 0;
	O *o = 0;
	for (int i = 0; i < g.n; i++) for (int p = 0; p < g.d[i]->npoi; p++) if (g.d[i]->poi[p].id == id) {
		if (!o) { o = onew(T_GPOI); o->v[0] = gb; o->v[1] = id; }
		O *q = onew(T_POI);
		q->v[0] = g.bh[i]; q->v[1] = g.d[i]->poi[p].cat; q->v[2] = g.d[i]->poi[p].ind;
		okid(o, q->h);
	}
	return o ? o->h : 0;
}

int gstop_new(Grp *g, int gs)
{
	int ti, s = gstop(g, gs, &ti);
	O *o = onew(T_STOP);
	o->v[0] = g->bh[ti];
	o->v[1] = s;
	return o->h;
}

int swt_new(Grp *g, EP *e)
{
	O *o = onew(T_SWT);
	okid(o, gstop_new(g, e->g));
	o->v[0] = e->walk;
	o->v[1] = e->dist;
	return o->h;
}

int ploc(Grp *g, int placeh, int *lat, int *lon)
{
	O *p = oget(placeh, T_PLACE), *q;
	if (!p) return 1;
	if (p->v[0] == 0) {
		O *gp = oget(p->k[0], T_GPOI), *poi = gp && gp->nk ? oget(gp->k[0], T_POI) : 0;
		for (int i = 0; poi && i < g->n; i++) if (g->bh[i] == poi->v[0]) {
			int x = poiat(g->d[i], poi->v[1], poi->v[2]);
			if (x < 0) return 1;
			*lat = g->d[i]->poi[x].lat;
			*lon = g->d[i]->poi[x].lon;
			return 0;
		}
		return 1;
	}
	if (!(q = oget(p->k[p->v[0] == 1 ? 0 : 1], T_PT))) return 1;
	*lat = q->v[0];
	*lon = q->v[1];
	return 0;
}

static int flagok(int departs, int f) { return departs < 0 || !(f & (departs ? 2 : 1)); }

/* stops of a place: a group POI's own stops (accurate), else stops within radius (walking) */
int place_eps(Grp *g, int placeh, int pi, int radius, int departs, EP *ep, int cap, int *n)
{
	O *p = oget(placeh, T_PLACE), *gp = p && !p->v[0] ? oget(p->k[0], T_GPOI) : 0;
	int n0 = *n, lat, lon;
	if (!p || (!p->v[0] && !gp)) return 1;
	for (int i = 0; gp && i < g->n; i++) for (int s = 0; s < g->d[i]->nstop; s++) {
		Stop *st = &g->d[i]->stop[s];
		if ((g->d[i]->poi[st->poi].id == gp->v[1] || (st->station >= 0 && g->d[i]->poi[st->station].id == gp->v[1]))
			&& flagok(departs, st->flags) && *n < cap) ep[(*n)++] = (EP){ g->off[i] + s, 0, 0, pi, 1 };
	}
	if (*n > n0) return 0;
	if (ploc(g, placeh, &lat, &lon)) return 1;
	for (int i = 0; i < g->n; i++) for (int s = 0; s < g->d[i]->nstop; s++) {
		Stop *st = &g->d[i]->stop[s];
		int d = dist(lat, lon, st->lat, st->lon), j = *n;
		if (d > radius || !flagok(departs, st->flags) || *n >= cap) continue;
		for (; j > n0 && ep[j - 1].dist > d; j--) ep[j] = ep[j - 1];
		ep[j] = (EP){ g->off[i] + s, walk(d), d, pi, 0 };
		(*n)++;
	}
	return 0;
}

int swt_eps(Grp *g, int swth, int pi, EP *ep, int cap, int *n)
{
	O *w = oget(swth, T_SWT), *s = w ? oget(w->k[0], T_STOP) : 0;
	for (int i = 0; s && i < g->n; i++) if (g->bh[i] == s->v[0]) {
		if (*n < cap) ep[(*n)++] = (EP){ g->off[i] + s->v[1], w->v[0] < 0 ? 0 : w->v[0], w->v[1], pi, 1 };
		return 0;
	}
	return 1;
}

static int inep(EP *e, int n, int gs)
{
	for (int i = 0; i < n; i++) if (e[i].g == gs) return 1;
	return 0;
}

typedef struct { int ti, tri, day, k, dk, t; } Dep;
static int cmpdep(const void *a, const void *b)
{
	const Dep *x = a, *y = b;
	return x->t != y->t ? (x->t > y->t) - (x->t < y->t) : x->ti != y->ti ? x->ti - y->ti : x->tri - y->tri;
}

/* trip calls at stops S from time T (par: v2 start, v3 arrivals, v4 forwards, v5 optional veh/stop/dir id) */
static int fdscan(Grp *g, EP *S, int ns, EP *D, int nd, O *par, int fwd, int lim, Dep **out)
{
	int T = par->v[2], arr = par->v[3], n = 0, cap = 64, dT = T >= 0 ? T / 1440 : -1;
	O *vsd = par->t == T_FDPAR && par->v[5] ? oget(par->v[5], T_FDVSD) : 0;
	Dep *r = malloc(cap * sizeof(Dep));
	for (int ti = 0; ti < g->n; ti++) {
		Tt *t = g->d[ti];
		for (int tri = 0; tri < t->ntrip; tri++) {
			Trip *tr = &t->trip[tri];
			Pat *p = &t->pat[tr->pat];
			if (forb(par, ti, t->line[tr->line].vcat)) continue;
			if (vsd && (vsd->v[0] != ti || vsd->v[1] != tr->line || (vsd->v[3] >= 0 && vsd->v[3] != tr->dir))) continue;
			for (int day = dT - 8; day <= dT + 8; day++) {
				if (!valid(t, tr, day)) continue;
				for (int k = 0; k < p->n; k++) {
					int s = p->stop[k], f = t->stop[s].flags, tm = day * 1440 + tr->start + (arr ? p->arr[k] : p->dep[k]), dk = arr ? -1 : p->n - 1;
					if (!inep(S, ns, g->off[ti] + s) || (arr ? k == 0 || f & 1 : k == p->n - 1 || f & 2) || (vsd && vsd->v[2] != s)) continue;
					if (fwd ? tm < T || tm >= T + 7 * 1440 : tm > T || tm <= T - 7 * 1440) continue;
					if (nd) {
						dk = -2;
						for (int j = 0; j < p->n; j++) if ((arr ? j < k : j > k) && inep(D, nd, g->off[ti] + p->stop[j]) && (arr || dk == -2)) dk = j;
						if (dk == -2) continue;
					}
					if (n == cap) r = realloc(r, (cap *= 2) * sizeof(Dep));
					r[n++] = (Dep){ ti, tri, day, k, dk, tm };
					break;
				}
			}
		}
	}
	qsort(r, n, sizeof(Dep), cmpdep);
	if (n > lim) {
		if (!fwd) memmove(r, r + n - lim, lim * sizeof(Dep));
		n = lim;
	}
	*out = r;
	return n;
}

static int fdtrip(Grp *g, Dep *d)
{
	O *o = onew(T_FDTRIP), *t = onew(T_TRIP);
	t->v[0] = g->h[d->ti];
	t->v[1] = d->tri;
	okid(o, t->h);
	o->v[0] = d->day;
	o->v[1] = d->k;
	o->v[2] = d->dk;
	return o->h;
}

static int fdres(JNIEnv *env, Grp *g, EP *S, int ns, EP *D, int nd, O *par, jobject out)
{
	O *o = onew(T_FDRES);
	Dep *r = 0;
	int n = 0;
	if (!inrange(g, par->v[2] < 0 ? -1 : par->v[2] / 1440)) o->v[0] = 2;
	else if (!ns) o->v[0] = 4;
	else if (!(n = fdscan(g, S, ns, D, nd, par, par->v[4], 20, &r))) o->v[0] = 1;
	for (int i = 0; i < n; i++) okid(o, fdtrip(g, &r[i]));
	free(r);
	return seti(env, out, o->h);
}

/* one preview per stop (or per stop place), with its next trips; pages of 6 */
static int previews(JNIEnv *env, Grp *g, EP *S, int ns, EP *D, int nd, O *par, int page, jobject more, jobject out)
{
	O *o = onew(T_FDSPR);
	int cnt = 0;
	if (!inrange(g, par->v[2] < 0 ? -1 : par->v[2] / 1440)) o->v[0] = 2;
	else if (!ns) o->v[0] = 4;
	for (int u = 0; u < ns && !o->v[0]; u++) {
		EP U[64];
		int nu = 0, ti, tj, su = gstop(g, S[u].g, &ti), pu = g->d[ti]->poi[g->d[ti]->stop[su].poi].id;
		for (int j = 0; j < ns; j++) {
			int sj = gstop(g, S[j].g, &tj), same = par->v[4] ? j == u : g->d[tj]->poi[g->d[tj]->stop[sj].poi].id == pu;
			if (same && j < u) break;
			if (same && nu < 64) U[nu++] = S[j];
		}
		if (!nu) continue;
		Dep *r;
		int n = fdscan(g, U, nu, D, nd, par, 1, 3, &r);
		if (n && cnt++ / 6 == page) {
			O *p = onew(T_FDSP);
			okid(p, swt_new(g, &S[u]));
			for (int i = 0; i < n; i++) okid(p, fdtrip(g, &r[i]));
			okid(o, p->h);
		}
		free(r);
	}
	if (!o->v[0] && !cnt) o->v[0] = 1;
	return setb(env, more, cnt > (page + 1) * 6) | seti(env, out, o->h);
}

#define EPS 256
NAT(FindDeparturesAlg, FindDeparturesAlgXCreate, jint gc, jobject out)
{
	LK;
	if (!oget(gc, T_GCOMP)) R(1);
	O *o = onew(T_FDALG);
	o->v[0] = gc;
	R(seti(env, out, o->h));
}
DISP(FindDeparturesAlg, FindDeparturesAlgXDispose)

#define FDIN(PT) O *a = oget(alg, T_FDALG), *par = oget(ph, PT); Grp g; EP S[EPS], D[EPS]; int ns = 0, nd = 0; \
	if (!a || !par || grp(a->v[0], &g)) R(1)
NAT(FindDeparturesAlg, FindDeparturesAlgXFindDepartures, jint alg, jint ph, jobject out)
{
	LK;
	FDIN(T_FDPAR);
	if (place_eps(&g, par->v[0], 0, NEAR, !par->v[3], S, EPS, &ns) || (par->v[1] && place_eps(&g, par->v[1], 0, NEAR, -1, D, EPS, &nd))) R(1);
	R(fdres(env, &g, S, ns, D, nd, par, out));
}

static int swts(JNIEnv *env, Grp *g, jintArray a, int n, EP *e, int *ne)
{
	int cnt, *v = jints(env, a, n, &cnt), bad = 0;
	for (int i = 0; i < cnt; i++) bad |= swt_eps(g, v[i], 0, e, EPS, ne);
	free(v);
	return bad;
}

NAT(FindDeparturesAlg, FindDeparturesAlgXFindDepartures2, jint alg, jint ph, jintArray sa, jint sn, jintArray da, jint dn, jobject out)
{
	LK;
	FDIN(T_FDPAR);
	if (swts(env, &g, sa, sn, S, &ns) || swts(env, &g, da, dn, D, &nd)) R(1);
	R(fdres(env, &g, S, ns, D, nd, par, out));
}

NAT(FindDeparturesAlg, FindDeparturesAlgXGetStopPreviews, jint alg, jint ph, jint page, jobject more, jobject out)
{
	LK;
	FDIN(T_FDSPP);
	if (place_eps(&g, par->v[0], 0, NEAR, !par->v[3], S, EPS, &ns) || (par->v[1] && place_eps(&g, par->v[1], 0, NEAR, -1, D, EPS, &nd))) R(1);
	R(previews(env, &g, S, ns, D, nd, par, page, more, out));
}

NAT(FindDeparturesAlg, FindDeparturesAlgXGetStopPreviews3, jint alg, jint ph, jintArray sa, jint sn, jintArray da, jint dn, jint page, jobject more, jobject out)
{
	LK;
	FDIN(T_FDSPP);
	if (swts(env, &g, sa, sn, S, &ns) || swts(env, &g, da, dn, D, &nd)) R(1);
	R(previews(env, &g, S, ns, D, nd, par, page, more, out));
}

NAT(FindDeparturesAlg, FindDeparturesAlgXFindStopsAround1, jint gb, jint place, jboolean departs, jobject out)
{
	LK;
	Grp g;
	EP S[EPS];
	int ns = 0;
	if (grp(gb, &g) || place_eps(&g, place, 0, NEAR, departs ? 1 : 0, S, EPS, &ns)) R(1);
	O *o = onew(T_FDSAR);
	for (int i = 0; i < ns; i++) okid(o, swt_new(&g, &S[i]));
	R(seti(env, out, o->h));
}

NAT(FindDeparturesAlg, FindDeparturesAlgXFindStationsAround, jint gb, jint place, jobject out)
{
	LK;
	Grp g;
	int lat, lon, id[64], dd[64], n = 0;
	if (grp(gb, &g) || ploc(&g, place, &lat, &lon)) R(1);
	for (int i = 0; i < g.n; i++) for (int p = 0; p < g.d[i]->npoi; p++) {
		Poi *q = &g.d[i]->poi[p];
		int d = dist(lat, lon, q->lat, q->lon), j = n, dup = 0;
		for (int k = 0; k < n; k++) dup |= id[k] == q->id;
		if (dup || d > 2 * NEAR || !(g.d[i]->pcat[q->cat].flags & 1) || n == 64) continue;
		for (; j > 0 && dd[j - 1] > d; j--) { id[j] = id[j - 1]; dd[j] = dd[j - 1]; }
		id[j] = q->id;
		dd[j] = d;
		n++;
	}
	O *o = onew(T_FDSTAR);
	o->v[0] = !n;
	for (int i = 0; i < n; i++) {
		O *w = onew(T_GPWT);
		okid(w, gpoi_new(gb, id[i]));
		w->v[0] = walk(dd[i]);
		w->v[1] = dd[i];
		okid(o, w->h);
	}
	R(seti(env, out, o->h));
}

NAT(FindDeparturesAlg, FdParamsTtXCreate, jintArray a, jint n, jobject out)
{
	LK;
	O *o = onew(T_FDPTT);
	o->a = jints(env, a, n, &o->n);
	R(seti(env, out, o->h));
}
DISP(FindDeparturesAlg, FdParamsTtXDispose)

static int fdpar(JNIEnv *env, int t, const int *v, int nv, jintArray a, int n, jobject out)
{
	O *o = onew(t);
	memcpy(o->v, v, nv * sizeof(int));
	o->a = jints(env, a, n, &o->n);
	return seti(env, out, o->h);
}
NAT(FindDeparturesAlg, FdParamsXCreate, jint place, jint dir, jint dt, jboolean arr, jboolean fwd, jintArray a, jint n, jint vsd, jobject out)
{
	LK;
	int v[] = { place, dir, dt, arr, fwd, vsd };
	R(fdpar(env, T_FDPAR, v, 6, a, n, out));
}
DISP(FindDeparturesAlg, FdParamsXDispose)
NAT(FindDeparturesAlg, FdStopPreviewParamsXCreate2, jint place, jint dir, jint dt, jboolean arr, jboolean bystop, jintArray a, jint n, jobject out)
{
	LK;
	int v[] = { place, dir, dt, arr, bystop };
	R(fdpar(env, T_FDSPP, v, 5, a, n, out));
}
DISP(FindDeparturesAlg, FdStopPreviewParamsXDispose)
NAT(FindDeparturesAlg, FdVehStopDirIdXCreate, jint ti, jint veh, jint vs, jint dir, jobject out)
{
	LK;
	int v[] = { ti, veh, vs, dir };
	R(fdpar(env, T_FDVSD, v, 4, 0, 0, out));
}
DISP(FindDeparturesAlg, FdVehStopDirIdXDispose)

NAT(FindDeparturesAlg, FdPlaceXGroupPoiXCreate, jint gp, jobject out) { LK; int h = mkplace(0, &gp, 1); R(h ? seti(env, out, h) : 1); }
NAT(FindDeparturesAlg, FdPlaceXLocationXCreate, jint pt, jobject out) { LK; int h = mkplace(1, &pt, 1); R(h ? seti(env, out, h) : 1); }
G(FindDeparturesAlg, FdPlaceXGroupPoiXGetGroupPoi, T_PLACE, !o->v[0], o->k[0])
DISP(FindDeparturesAlg, FdPlaceXDispose)
G(FindDeparturesAlg, FdResultXGetFdErrorCode, T_FDRES, 1, o->v[0])
G(FindDeparturesAlg, FdResultXGetFdTripsCount, T_FDRES, 1, o->nk)
G(FindDeparturesAlg, FdResultXGetFdTripAt, T_FDRES, IN(i, o->nk), o->k[i], jint i,)
DISP(FindDeparturesAlg, FdResultXDispose)
G(FindDeparturesAlg, FdTripXGetTrip, T_FDTRIP, 1, o->k[0])
G(FindDeparturesAlg, FdTripXGetBaseDate, T_FDTRIP, 1, o->v[0])
G(FindDeparturesAlg, FdTripXGetTripStopIndex, T_FDTRIP, 1, o->v[1])
G(FindDeparturesAlg, FdTripXGetDirTripStopIndex, T_FDTRIP, 1, o->v[2])
G(FindDeparturesAlg, FdStopPreviewResultXGetFdErrorCode, T_FDSPR, 1, o->v[0])
G(FindDeparturesAlg, FdStopPreviewResultXGetFdStopPreviewCount, T_FDSPR, 1, o->nk)
G(FindDeparturesAlg, FdStopPreviewResultXGetFdStopPreviewAt, T_FDSPR, IN(i, o->nk), o->k[i], jint i,)
DISP(FindDeparturesAlg, FdStopPreviewResultXDispose)
G(FindDeparturesAlg, FdStopPreviewXGetStopWithTransfer, T_FDSP, 1, o->k[0])
G(FindDeparturesAlg, FdStopPreviewXGetFdTripCount, T_FDSP, 1, o->nk - 1)
G(FindDeparturesAlg, FdStopPreviewXGetFdTripAt, T_FDSP, IN(i, o->nk - 1), o->k[i + 1], jint i,)
G(FindDeparturesAlg, FdStopAroundResultXGetStopWithTransferCount, T_FDSAR, 1, o->nk)
G(FindDeparturesAlg, FdStopAroundResultXGetStopWithTransferAt, T_FDSAR, IN(i, o->nk), o->k[i], jint i,)
DISP(FindDeparturesAlg, FdStopAroundResultXDispose)
G(FindDeparturesAlg, FdStationAroundResultXGetErrorCode, T_FDSTAR, 1, o->v[0])
G(FindDeparturesAlg, FdStationAroundResultXGetStationWithTransferCount, T_FDSTAR, 1, o->nk)
G(FindDeparturesAlg, FdStationAroundResultXGetStationWithTransferAt, T_FDSTAR, IN(i, o->nk), o->k[i], jint i,)
DISP(FindDeparturesAlg, FdStationAroundResultXDispose)
UNSUP(FindDeparturesAlg, FdPlaceXGetFdPlaceType)
UNSUP(FindDeparturesAlg, FdPlaceXLocationXGetLocation)
UNSUP(FindDeparturesAlg, FdResultXGetJourneyPathWtErrorInd)
UNSUP(FindDeparturesAlg, FdStopPreviewParamsXCreate)
UNSUP(FindDeparturesAlg, FdStopPreviewXDispose)
UNSUP(FindDeparturesAlg, FdTripXGetDistance)
UNSUP(FindDeparturesAlg, FdTripXGetTimeSpan)
UNSUP(FindDeparturesAlg, FindDeparturesAlgXFindNextDepartures)
UNSUP(FindDeparturesAlg, FindDeparturesAlgXFindPrevDepartures)
UNSUP(FindDeparturesAlg, FindDeparturesAlgXGetStopPreviews2)
