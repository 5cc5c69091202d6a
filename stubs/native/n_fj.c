/* Stand-in for the cg-transit engine library: ImpFindJourneysAlg natives (round-based earliest-arrival search). */
#include "cg.h"

#define DISP(cls, name) NAT(cls, name, jint h) { LK; R(ofree(h)); }
#define INF 0x3fffffff
#define MAXP 6
#define EPS 256
#define HOR (30 * 3600)

typedef struct { int ti, tri, day, bj, aj, l0, s0; } Par;
typedef struct {
	Grp g;
	O *par;
	int P, L, K, S, T, maxtr;
	EP *E[MAXP];
	int ne[MAXP], ph[MAXP][EPS];
	int *arr, *rdy, *src;
	Par *pa;
} Fj;
#define IX(k, l, s) (((k) * f->L + (l)) * f->S + (s))

/* per tt params: v0 min interchange (min), v1 max walking transfer (s), v2 max walk at begin/end (s) */
static int ptt(Fj *f, int ti, int i, int def)
{
	O *p = ti < f->par->n - f->par->v[3] ? oget(f->par->a[f->par->v[3] + ti], T_FJPTT) : 0;
	return p && p->v[i] >= 0 ? p->v[i] : def;
}

static Stop *st(Fj *f, int gs, Tt **t)
{
	int ti, s = gstop(&f->g, gs, &ti);
	*t = f->g.d[ti];
	return &(*t)->stop[s];
}

/* stops of one place, or of one station, are linked by walking */
static int walkto(Fj *f, int a, int b)
{
	Tt *ta, *tb;
	Stop *x = st(f, a, &ta), *y = st(f, b, &tb);
	int pa = ta->poi[x->station >= 0 ? x->station : x->poi].id, pb = tb->poi[y->station >= 0 ? y->station : y->poi].id;
	int d = dist(x->lat, x->lon, y->lat, y->lon);
	return pa == pb && a != b ? walk(d) : -1;
}

static void relax(Fj *f, int k, int l, int s, int t, Par p)
{
	if (t < f->arr[IX(k, l, s)]) { f->arr[IX(k, l, s)] = t; f->pa[IX(k, l, s)] = p; }
}

/* one search from time T (minutes); returns the best target EP index, sets *bk and *bs */
static int search(Fj *f, int T, int *bk, int *bs)
{
	int n = (f->K + 1) * f->L * f->S, best = INF, bi = -1, dT = T / 1440;
	for (int i = 0; i < n; i++) f->arr[i] = f->rdy[i] = INF;
	for (int i = 0; i < f->ne[0]; i++) if (f->E[0][i].walk < f->rdy[IX(0, 0, f->E[0][i].g)]) {
		f->rdy[IX(0, 0, f->E[0][i].g)] = f->E[0][i].walk;
		f->src[IX(0, 0, f->E[0][i].g)] = i;
	}
	for (int k = 1; k <= f->K; k++) {
		for (int ti = 0; ti < f->g.n; ti++) {
			Tt *t = f->g.d[ti];
			for (int tri = 0; tri < t->ntrip; tri++) {
				Trip *tr = &t->trip[tri];
				Pat *p = &t->pat[tr->pat];
				if (forb(f->par, f->par->v[3] + ti, t->line[tr->line].vcat)) continue;
				for (int day = dT - 1; day <= dT + 1; day++) {
					if (!valid(t, tr, day)) continue;
					int base = (day * 1440 + tr->start - T) * 60;
					for (int l = 0; l < f->L; l++) {
						int bj = -1, cl = l, s0 = 0;
						for (int j = 0; j < p->n; j++) {
							int s = f->g.off[ti] + p->stop[j], fl = t->stop[p->stop[j]].flags;
							if (bj >= 0) {
								int at = base + p->arr[j] * 60;
								Par pr = { ti, tri, day, bj, j, l, s0 };
								if (!(fl & 1)) relax(f, k, cl, s, at, pr);
								for (int e = 0; cl + 1 < f->L && e < f->ne[cl + 1]; e++) if (f->E[cl + 1][e].g == s) {
									relax(f, k, ++cl, s, at, pr);
									break;
								}
							} else if (j < p->n - 1 && !(fl & 2)) {
								int dt = base + p->dep[j] * 60;
								if (dt >= 0 && dt <= HOR && f->rdy[IX(k - 1, l, s)] <= dt) { bj = j; s0 = s; }
							}
						}
					}
				}
			}
		}
		for (int l = 0; l < f->L; l++) for (int s = 0; s < f->S; s++) {
			int a = f->arr[IX(k, l, s)], ti;
			if (a >= INF) continue;
			gstop(&f->g, s, &ti);
			int mc = ptt(f, ti, 0, 2) * 60;
			if (a + mc < f->rdy[IX(k, l, s)]) { f->rdy[IX(k, l, s)] = a + mc; f->src[IX(k, l, s)] = s; }
			for (int s2 = 0; s2 < f->S; s2++) {
				int w = walkto(f, s, s2);
				if (w < 0 || w > ptt(f, ti, 1, 600)) continue;
				if (a + (w > mc ? w : mc) < f->rdy[IX(k, l, s2)]) { f->rdy[IX(k, l, s2)] = a + (w > mc ? w : mc); f->src[IX(k, l, s2)] = s; }
			}
		}
		for (int i = 0; i < f->ne[f->P - 1]; i++) {
			EP *e = &f->E[f->P - 1][i];
			int a = f->arr[IX(k, f->L - 1, e->g)];
			if (a < INF && a + e->walk < best) { best = a + e->walk; bi = i; *bk = k; *bs = e->g; }
		}
	}
	return bi;
}

static int ceilmin(int s) { return (s + 59) / 60; }

/* transfer section: v1/v2 in/out place type, v3/v4 in/out date-time, v5 accurate, v8 s, v9 m; kids in, out, line */
static int transfer(int in, int it, int out, int ot, int t0, int w, int d, int acc, int line)
{
	O *o = onew(T_FJSEC);
	o->v[1] = it; o->v[2] = ot; o->v[3] = t0; o->v[4] = t0 + ceilmin(w); o->v[5] = acc; o->v[8] = w; o->v[9] = d;
	okid(o, in);
	okid(o, out);
	okid(o, line);
	return o->h;
}

static int endplace(Fj *f, int e, int pi, int gs)
{
	int h = f->ph[e][pi] ? copyplace(f->ph[e][pi]) : 0;
	return h ? h : gstop_new(&f->g, gs);
}

/* builds the journey of the last search: trips, with a transfer wherever there is something to walk */
static int journey(Fj *f, int T, int bi, int k, int s, int *dep, int *arr)
{
	Par legs[16];
	int n = 0, l = f->L - 1, oi = 0;
	EP *te = &f->E[f->P - 1][bi];
	while (k > 0 && n < 16) {
		Par p = f->pa[IX(k, l, s)];
		legs[n++] = p;
		int src = f->src[IX(k - 1, p.l0, p.s0)];
		if (--k == 0) oi = src;
		l = p.l0;
		s = src;
	}
	EP *oe = &f->E[0][oi];
	O *j = onew(T_FJJ), *sec;
	int dist0 = 0, first = 0, last = 0;
	for (int i = n - 1; i >= 0; i--) {
		Par *p = &legs[i];
		Tt *t = f->g.d[p->ti];
		Trip *tr = &t->trip[p->tri];
		Pat *pt = &t->pat[tr->pat];
		int b = p->day * 1440 + tr->start, dm = b + pt->dep[p->bj], am = b + pt->arr[p->aj], gs0 = f->g.off[p->ti] + pt->stop[p->bj], d = 0;
		for (int x = p->bj; x < p->aj; x++) {
			Stop *a = &t->stop[pt->stop[x]], *c = &t->stop[pt->stop[x + 1]];
			d += dist(a->lat, a->lon, c->lat, c->lon);
		}
		if (i == n - 1) {
			first = dm - ceilmin(oe->walk);
			if (oe->walk || oe->dist)
				okid(j, transfer(endplace(f, 0, oe->place, gs0), f->ph[0][oe->place] ? 1 : 0, gstop_new(&f->g, gs0), 0, first, oe->walk, oe->dist, oe->acc, 0));
			dist0 += oe->dist;
		} else {
			Par *q = &legs[i + 1];
			Tt *u = f->g.d[q->ti];
			Trip *uq = &u->trip[q->tri];
			int gs = f->g.off[q->ti] + u->pat[uq->pat].stop[q->aj], w = gs == gs0 ? 0 : walkto(f, gs, gs0);
			Tt *ta, *tb;
			Stop *x = st(f, gs, &ta), *y = st(f, gs0, &tb);
			int dd = dist(x->lat, x->lon, y->lat, y->lon);
			if (w > 0 || dd > 0)
				okid(j, transfer(gstop_new(&f->g, gs), 0, gstop_new(&f->g, gs0), 0, q->day * 1440 + uq->start + u->pat[uq->pat].arr[q->aj], w, dd, 1,
					mkline(x->lat, x->lon, y->lat, y->lon)));
			dist0 += dd;
		}
		sec = onew(T_FJSEC);
		sec->v[0] = 1; sec->v[1] = p->bj; sec->v[2] = p->aj; sec->v[3] = p->day; sec->v[8] = (am - dm) * 60; sec->v[9] = d;
		O *trip = onew(T_TRIP);
		trip->v[0] = f->g.h[p->ti];
		trip->v[1] = p->tri;
		okid(sec, trip->h);
		okid(j, sec->h);
		dist0 += d;
		if (!i) {
			int gs = f->g.off[p->ti] + pt->stop[p->aj];
			last = am + ceilmin(te->walk);
			if (te->walk || te->dist)
				okid(j, transfer(gstop_new(&f->g, gs), 0, endplace(f, f->P - 1, te->place, gs), f->ph[f->P - 1][te->place] ? 1 : 0, am, te->walk, te->dist, te->acc, 0));
			dist0 += te->dist;
		}
	}
	j->v[0] = oe->place; j->v[1] = te->place; j->v[2] = (last - first) * 60; j->v[3] = dist0;
	*dep = first;
	*arr = last;
	return j->h;
}

/* up to 5 journeys, each the latest departure for its arrival: by departure from T, or by arrival before T (forward scans from earlier starts) */
static void findall(Fj *f, O *res)
{
	int start = f->par->v[0], byarr = f->par->v[1], J[8], D[8], A[8], n = 0, stop = 0;
	for (int win = byarr ? 240 : 0; !n && win <= (byarr ? 1440 : 0); win += 1200) {
		int T = start - win;
		for (int it = 0; it < 60; it++) {
			int k, s, dep, arr, bi = search(f, T, &k, &s);
			if (bi < 0) break;
			int h = journey(f, T, bi, k, s, &dep, &arr);
			if (byarr && arr > start) { ofree(h); break; }
			if (n && arr <= A[n - 1]) ofree(J[--n]);
			else if (stop) { ofree(h); break; }
			if (n == 5) { ofree(J[0]); memmove(J, J + 1, 4 * sizeof(int)); memmove(D, D + 1, 4 * sizeof(int)); memmove(A, A + 1, 4 * sizeof(int)); n--; }
			J[n] = h; D[n] = dep; A[n++] = arr;
			T = dep + 1;
			stop = !byarr && (n == 5 || T - start > 1440);
		}
	}
	for (int i = 0; i < n; i++) okid(res, J[i]);
	res->v[0] = n ? 0 : 1;
}

/* par: v0 start, v1 by arrival, v2 max interchanges, v3 count of place lists; a = place lists then params tt */
static int run(JNIEnv *env, int alg, int parh, jintArray la, int ln, jobject out)
{
	Fj F = { 0 }, *f = &F;
	O *a = oget(alg, T_FJALG);
	f->par = oget(parh, T_FJPAR);
	if (!a || !f->par || grp(a->v[0], &f->g)) return 1;
	O *res = onew(T_FJRES);
	res->v[1] = -1;
	f->P = f->par->v[3];
	f->L = f->P - 1;
	f->K = f->par->v[2] < 0 ? 5 : f->par->v[2] > 4 ? 5 : f->par->v[2] + 1;
	f->S = f->g.off[f->g.n];
	int cnt = 0, *lists = la ? jints(env, la, ln, &cnt) : 0, bad = 0;
	if (f->P < 2 || f->P > MAXP || (la && cnt != f->P)) res->v[0] = 5;
	else if (!inrange(&f->g, f->par->v[0] < 0 ? -1 : f->par->v[0] / 1440)) res->v[0] = 4;
	for (int e = 0; !res->v[0] && e < f->P; e++) {
		f->E[e] = malloc(EPS * sizeof(EP));
		int dep = e == 0 ? 1 : e == f->P - 1 ? 0 : -1, rad = ptt(f, 0, 2, 900) * 6 / 5;
		O *pl = oget(lists ? lists[e] : f->par->a[e], lists ? T_FJSL : T_FJPL);
		for (int i = 0; pl && i < pl->n; i++) {
			O *w = lists ? oget(pl->a[i], T_FJSWT) : 0;
			if (lists) bad |= !w || swt_eps(&f->g, w->k[0], w->v[0], f->E[e], EPS, &f->ne[e]);
			else if (i < EPS) bad |= place_eps(&f->g, f->ph[e][i] = pl->a[i], i, rad, dep, f->E[e], EPS, &f->ne[e]);
			if (w && f->ne[e]) f->E[e][f->ne[e] - 1].acc = w->v[3];
		}
		if (!pl || bad) res->v[0] = 5;
		else if (!f->ne[e]) { res->v[0] = 6; res->v[1] = e; }
	}
	if (!res->v[0]) {
		int n = (f->K + 1) * f->L * f->S;
		f->arr = malloc(n * sizeof(int)); f->rdy = malloc(n * sizeof(int)); f->src = malloc(n * sizeof(int)); f->pa = malloc(n * sizeof(Par));
		findall(f, res);
	}
	for (int e = 0; e < MAXP; e++) free(f->E[e]);
	free(f->arr); free(f->rdy); free(f->src); free(f->pa); free(lists);
	return seti(env, out, res->h);
}

NAT(FindJourneysAlg, FindJourneysAlgXCreate, jint gc, jobject out)
{
	LK;
	if (!oget(gc, T_GCOMP)) R(1);
	O *o = onew(T_FJALG);
	o->v[0] = gc;
	R(seti(env, out, o->h));
}
DISP(FindJourneysAlg, FindJourneysAlgXDispose)
NAT(FindJourneysAlg, FindJourneysAlgXFindJourneys, jint alg, jint par, jobject out) { LK; R(run(env, alg, par, 0, 0, out)); }
NAT(FindJourneysAlg, FindJourneysAlgXFindJourneys2, jint alg, jint par, jintArray a, jint n, jobject out) { LK; R(run(env, alg, par, a, n, out)); }

/* path stops of each place list, from base data only: a group POI's stops, else stops within walking reach */
NAT(FindJourneysAlg, FindJourneysAlgXFindPathStops3, jint gb, jintArray la, jint ln, jintArray mt, jboolean mult, jobject out)
{
	LK;
	Grp g;
	int cnt, *lists = jints(env, la, ln, &cnt), nm, *m = jints(env, mt, 8, &nm), bad = grp(gb, &g);
	O *res = onew(T_FJPSR);
	for (int e = 0; !bad && e < cnt; e++) {
		O *pl = oget(lists[e], T_FJPL), *sl = onew(T_FJSL);
		EP ep[EPS];
		int n = 0, mx_ = nm && m[0] >= 0 ? m[0] : 900;
		okid(res, sl->h);
		for (int i = 0; pl && i < pl->n; i++)
			bad |= place_eps(&g, pl->a[i], i, mx_ * 6 / 5 * (mult ? 3 : 2) / 2, e == 0 ? 1 : e == cnt - 1 ? 0 : -1, ep, EPS, &n);
		bad |= !pl;
		for (int i = 0; i < n; i++) {
			O *w = onew(T_FJSWT);
			okid(w, swt_new(&g, &ep[i]));
			w->v[0] = ep[i].place; w->v[1] = w->v[2] = mx_; w->v[3] = ep[i].acc;
			okid(sl, w->h);
		}
		oset(sl, sl->k, sl->nk);
	}
	free(lists);
	free(m);
	if (bad) { ofree(res->h); R(1); }
	R(seti(env, out, res->h));
}

NAT(FindJourneysAlg, FjParamsTtXCreate3, jint mi, jint mt, jint mbe, jintArray a, jint n, jobject out)
{
	LK;
	O *o = onew(T_FJPTT);
	o->v[0] = mi; o->v[1] = mt; o->v[2] = mbe;
	o->a = jints(env, a, n, &o->n);
	R(seti(env, out, o->h));
}
DISP(FindJourneysAlg, FjParamsTtXDispose)
NAT(FindJourneysAlg, FjParamsXCreate, jintArray pl, jint pn, jint dt, jboolean byarr, jint maxi, jintArray pt, jint ptn, jobject out)
{
	LK;
	int n1, n2, *a = jints(env, pl, pn, &n1), *b = jints(env, pt, ptn, &n2);
	O *o = onew(T_FJPAR);
	o->v[0] = dt; o->v[1] = byarr; o->v[2] = maxi; o->v[3] = n1;
	o->a = realloc(a, (n1 + n2 + 1) * sizeof(int));
	memcpy(o->a + n1, b, n2 * sizeof(int));
	o->n = n1 + n2;
	free(b);
	R(seti(env, out, o->h));
}
DISP(FindJourneysAlg, FjParamsXDispose)
NAT(FindJourneysAlg, FjPlaceListXCreate, jintArray a, jint n, jboolean inter, jobject out)
{
	LK;
	O *o = onew(T_FJPL);
	o->a = jints(env, a, n, &o->n);
	o->v[0] = inter;
	R(seti(env, out, o->h));
}
DISP(FindJourneysAlg, FjPlaceListXDispose)
NAT(FindJourneysAlg, FjPlaceXGroupPoiXCreate, jint gp, jobject out) { LK; int h = mkplace(0, &gp, 1); R(h ? seti(env, out, h) : 1); }
NAT(FindJourneysAlg, FjPlaceXLocationXCreate, jint pt, jobject out) { LK; int h = mkplace(1, &pt, 1); R(h ? seti(env, out, h) : 1); }
G(FindJourneysAlg, FjPlaceXGroupPoiXGetGroupPoi, T_PLACE, !o->v[0], o->k[0])
DISP(FindJourneysAlg, FjPlaceXDispose)
G(FindJourneysAlg, FjResultXGetFjErrorCode, T_FJRES, 1, o->v[0])
G(FindJourneysAlg, FjResultXGetJourneyPathWtErrorInd, T_FJRES, 1, o->v[1])
G(FindJourneysAlg, FjResultXGetFjJourneysCount, T_FJRES, 1, o->nk)
G(FindJourneysAlg, FjResultXGetFjJourneyAt, T_FJRES, IN(i, o->nk), o->k[i], jint i,)
DISP(FindJourneysAlg, FjResultXDispose)
G(FindJourneysAlg, FjJourneyXGetFjJourneySectionsCount, T_FJJ, 1, o->nk)
G(FindJourneysAlg, FjJourneyXGetFjJourneySectionAt, T_FJJ, IN(i, o->nk), o->k[i], jint i,)
G(FindJourneysAlg, FjJourneyXGetFromParamIndex, T_FJJ, 1, o->v[0])
G(FindJourneysAlg, FjJourneyXGetToParamIndex, T_FJJ, 1, o->v[1])
G(FindJourneysAlg, FjJourneyXGetTimeSpan32, T_FJJ, 1, o->v[2])
G(FindJourneysAlg, FjJourneyXGetDistance, T_FJJ, 1, o->v[3])
G(FindJourneysAlg, FjJourneySectionXGetFjJourneySectionType, T_FJSEC, 1, o->v[0])
G(FindJourneysAlg, FjJourneySectionXGetTimeSpan32, T_FJSEC, 1, o->v[8])
G(FindJourneysAlg, FjJourneySectionXGetDistance, T_FJSEC, 1, o->v[9])
#define TRS o->v[0] == 1
#define TFS o->v[0] == 0
G(FindJourneysAlg, FjJourneySectionXTripSectionXGetTrip, T_FJSEC, TRS, o->k[0])
G(FindJourneysAlg, FjJourneySectionXTripSectionXGetInTripStopIndex, T_FJSEC, TRS, o->v[1])
G(FindJourneysAlg, FjJourneySectionXTripSectionXGetOutTripStopIndex, T_FJSEC, TRS, o->v[2])
G(FindJourneysAlg, FjJourneySectionXTripSectionXGetBaseDate, T_FJSEC, TRS, o->v[3])
G(FindJourneysAlg, FjJourneySectionXTransferXGetInPlaceType, T_FJSEC, TFS, o->v[1])
G(FindJourneysAlg, FjJourneySectionXTransferXGetOutPlaceType, T_FJSEC, TFS, o->v[2])
G(FindJourneysAlg, FjJourneySectionXTransferXGetInDateTime, T_FJSEC, TFS, o->v[3])
G(FindJourneysAlg, FjJourneySectionXTransferXGetOutDateTime, T_FJSEC, TFS, o->v[4])
GB(FindJourneysAlg, FjJourneySectionXTransferXGetIsAccurate, T_FJSEC, TFS, o->v[5])
G(FindJourneysAlg, FjJourneySectionXTransferXGetInPlace, T_FJSEC, TFS, o->k[0])
G(FindJourneysAlg, FjJourneySectionXTransferXGetOutPlace, T_FJSEC, TFS, o->k[1])
G(FindJourneysAlg, FjJourneySectionXTransferXGetIntermLine, T_FJSEC, TFS, o->k[2])
G(FindJourneysAlg, FjPathStopsResultXGetStopListCount, T_FJPSR, 1, o->nk)
G(FindJourneysAlg, FjPathStopsResultXGetStopListAt, T_FJPSR, IN(i, o->nk), o->k[i], jint i,)
DISP(FindJourneysAlg, FjPathStopsResultXDispose)
NAT(FindJourneysAlg, FjStopListXCreate, jintArray a, jint n, jobject out)
{
	LK;
	O *o = onew(T_FJSL);
	o->a = jints(env, a, n, &o->n);
	R(seti(env, out, o->h));
}
G(FindJourneysAlg, FjStopListXGetStopsCount, T_FJSL, 1, o->n)
G(FindJourneysAlg, FjStopListXGetStopAt, T_FJSL, IN(i, o->n), o->a[i], jint i,)
DISP(FindJourneysAlg, FjStopListXDispose)
NAT(FindJourneysAlg, FjStopWithTransferXCreate3, jint swt, jint pi, jint mi, jint ma, jboolean acc, jobject out)
{
	LK;
	O *w = oget(swt, T_SWT), *s = w ? oget(w->k[0], T_STOP) : 0;
	if (!s) R(1);
	O *c = onew(T_SWT), *cs = onew(T_STOP), *o = onew(T_FJSWT);
	memcpy(cs->v, s->v, sizeof cs->v);
	okid(c, cs->h);
	c->v[0] = w->v[0]; c->v[1] = w->v[1];
	okid(o, c->h);
	o->v[0] = pi; o->v[1] = mi; o->v[2] = ma; o->v[3] = acc;
	R(seti(env, out, o->h));
}
G(FindJourneysAlg, FjStopWithTransferXGetStopWithTransfer, T_FJSWT, 1, o->k[0])
G(FindJourneysAlg, FjStopWithTransferXGetPlaceInd, T_FJSWT, 1, o->v[0])
G(FindJourneysAlg, FjStopWithTransferXGetMaxTimeSpan32Inaccurate, T_FJSWT, 1, o->v[1])
G(FindJourneysAlg, FjStopWithTransferXGetMaxTimeSpan32Accurate, T_FJSWT, 1, o->v[2])
GB(FindJourneysAlg, FjStopWithTransferXGetIsAccurate, T_FJSWT, 1, o->v[3])
DISP(FindJourneysAlg, FjStopWithTransferXDispose)
UNSUP(FindJourneysAlg, FindJourneysAlgXFindNextJourneys)
UNSUP(FindJourneysAlg, FindJourneysAlgXFindPrevJourneys)
UNSUP(FindJourneysAlg, FindJourneysAlgXFindPathStops)
UNSUP(FindJourneysAlg, FjJourneySectionXGetTimeSpan)
UNSUP(FindJourneysAlg, FjJourneyXGetCalendar)
UNSUP(FindJourneysAlg, FjJourneyXGetTimeSpan)
UNSUP(FindJourneysAlg, FjParamsTtXCreate)
UNSUP(FindJourneysAlg, FjPlaceListXGetFjPlaceAt)
UNSUP(FindJourneysAlg, FjPlaceListXGetFjPlacesCount)
UNSUP(FindJourneysAlg, FjPlaceXGetFjPlaceType)
UNSUP(FindJourneysAlg, FjPlaceXLocationXGetLocation)
UNSUP(FindJourneysAlg, FjResultXGetFjWarningCode)
UNSUP(FindJourneysAlg, FjStopWithTransferXCreate)
