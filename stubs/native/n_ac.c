/* Stand-in for the cg-transit engine library: ImpAutoComplete, ImpVehAutoComplete and ImpPlacesOnMapAlg natives. */
#include "cg.h"
#include <stdio.h>

#define DISP(cls, name) NAT(cls, name, jint h) { LK; R(ofree(h)); }
#define PAGE 10
#define S(x) mkstr((x), (int)strlen(x))

static int *Lang, NLang, *Prio, NPrio, Near;

typedef struct { int place, id, ti, idx[4], rank, score, d, prio; char name[128], desc[128]; } Sug;

static int cmpsug(const void *a, const void *b)
{
	const Sug *x = a, *y = b;
	int px = 0, py = 0;
	for (int i = 0; i < NPrio; i++) { px |= Prio[i] == x->ti; py |= Prio[i] == y->ti; }
	if (x->rank != y->rank) return x->rank - y->rank;
	if (x->score != y->score) return y->score - x->score;
	if (Near && x->d != y->d) return x->d - y->d;
	if (px != py) return py - px;
	if (x->prio != y->prio) return y->prio - x->prio;
	return strcmp(x->name, y->name);
}

/* name, description and tt of a group POI (its first POI) */
static int poiname(Grp *g, int gpoi, Sug *s)
{
	O *gp = oget(gpoi, T_GPOI), *p = gp && gp->nk ? oget(gp->k[0], T_POI) : 0;
	for (int i = 0; p && i < g->n; i++) if (g->bh[i] == p->v[0]) {
		Poi *q = &g->d[i]->poi[poiat(g->d[i], p->v[1], p->v[2])];
		int l = i < NLang ? Lang[i] : 0;
		part(q->name, l, s->name, sizeof s->name);
		part(q->desc, l, s->desc, sizeof s->desc);
		s->id = q->id; s->ti = i; s->prio = q->prio;
		return 0;
	}
	return 1;
}

static int sameplace(int a, int b)
{
	O *x = oget(a, T_PLACE), *y = oget(b, T_PLACE);
	for (int i = 0; x && y && x->v[0] == 2 && y->v[0] == 2 && i < 3; i += 2)
		if (strcmp(cstr(x->k[i]), cstr(y->k[i]))) return 0;
	return x && y && x->v[0] == 2 && y->v[0] == 2;
}

/* alg: v0 group base, v1/v2 poi category flags any/none, v3..v6 list sizes; a = lang per tt; kids = copied places */
NAT(AutoComplete, AutoCompleteXAutoCompleteGroupXCreate, jint gb, jintArray langs, jint nl, jintArray fav, jint nf, jintArray hist, jint nh,
	jintArray user, jint nu, jintArray spec, jint ns, jint any, jint none, jobject out)
{
	LK;
	Grp g;
	if (grp(gb, &g)) R(1);
	O *o = onew(T_ACALG);
	jintArray L[4] = { fav, hist, user, spec };
	int N[4] = { nf, nh, nu, ns };
	o->v[0] = gb; o->v[1] = any; o->v[2] = none;
	o->a = jints(env, langs, nl, &o->n);
	for (int l = 0; l < 4; l++) {
		int c, *v = jints(env, L[l], N[l], &c);
		o->v[3 + l] = c;
		for (int i = 0; i < c; i++) okid(o, copyplace(v[i]));
		free(v);
	}
	R(seti(env, out, o->h));
}

NAT(AutoComplete, AutoCompleteXGetAcSuggestions, jint alg, jint ts, jint pt, jboolean near, jboolean onlyPriv, jintArray pa, jint pn, jint page, jobject more, jobject out)
{
	LK;
	O *a = oget(alg, T_ACALG), *loc = pt ? oget(pt, T_PT) : 0;
	const char *text = cstr(ts);
	Grp g;
	if (!a || !text || grp(a->v[0], &g)) R(1);
	int n = 0, cap = a->nk + 1, base = 0;
	for (int i = 0; i < g.n; i++) cap += g.d[i]->npoi;
	Sug *s = calloc(cap, sizeof(Sug));
	Lang = a->a; NLang = a->n; Near = near && loc;
	Prio = jints(env, pa, pn, &NPrio);
	for (int l = 0; l < 4; base += a->v[3 + l++]) for (int i = 0; i < a->v[3 + l]; i++) {
		O *p = oget(a->k[base + i], T_PLACE);
		Sug c = { a->k[base + i], -1, 0, { -1, -1, -1, -1 }, l * 1000 + i };
		if (!p || (p->v[0] == 0 ? poiname(&g, p->k[0], &c) : (snprintf(c.name, sizeof c.name, "%s", cstr(p->k[0])), 0)) || !match(text, c.name)) continue;
		int j = 0;
		while (j < n && !(c.id >= 0 ? s[j].id == c.id : sameplace(s[j].place, c.place))) j++;
		if (j == n) s[n++] = c;
		if (s[j].idx[l] < 0) s[j].idx[l] = i;
	}
	for (int ti = 0; ti < g.n && (*text || !onlyPriv); ti++) for (int p = 0; p < g.d[ti]->npoi; p++) {
		Poi *q = &g.d[ti]->poi[p];
		int f = g.d[ti]->pcat[q->cat].flags, j = 0;
		while (j < n && s[j].id != q->id) j++;
		if (j < n || !(f & a->v[1]) || (f & a->v[2])) continue;
		Sug c = { 0, q->id, ti, { -1, -1, -1, -1 }, 1 << 30, 0, loc ? dist(loc->v[0], loc->v[1], q->lat, q->lon) : 0, q->prio };
		part(q->name, ti < a->n ? a->a[ti] : 0, c.name, sizeof c.name);
		part(q->desc, ti < a->n ? a->a[ti] : 0, c.desc, sizeof c.desc);
		if ((c.score = match(text, c.name))) s[n++] = c;
	}
	qsort(s, n, sizeof(Sug), cmpsug);
	O *r = onew(T_ACLIST);
	for (int i = page * PAGE; i >= 0 && i < n && i < (page + 1) * PAGE; i++) {
		O *x = onew(T_ACSUG), *pl = s[i].place ? 0 : onew(T_PLACE);
		if (pl) okid(pl, gpoi_new(a->v[0], s[i].id));
		okid(x, pl ? pl->h : copyplace(s[i].place));
		okid(x, S(s[i].name));
		okid(x, S(s[i].desc));
		memcpy(x->v, s[i].idx, sizeof s[i].idx);
		okid(r, x->h);
	}
	free(s);
	free(Prio);
	R(setb(env, more, n > (page + 1) * PAGE) | seti(env, out, r->h));
}

DISP(AutoComplete, AutoCompleteXDispose)
NAT(AutoComplete, AcPlaceXGroupPoiXCreate, jint gp, jobject out) { LK; int h = mkplace(0, &gp, 1); R(h ? seti(env, out, h) : 1); }
NAT(AutoComplete, AcPlaceXNamedPlaceXCreate2, jint name, jint pt, jint disc, jintArray a, jint n, jobject out)
{
	LK;
	int src[3] = { name, pt, disc }, h = mkplace(2, src, 3);
	O *o = oget(h, T_PLACE);
	if (!o) R(1);
	o->a = jints(env, a, n, &o->n);
	R(seti(env, out, h));
}
G(AutoComplete, AcPlaceXGroupPoiXGetGroupPoi, T_PLACE, !o->v[0], o->k[0])
DISP(AutoComplete, AcPlaceXDispose)
G(AutoComplete, AcSuggestionListXGetSuggestionsCount, T_ACLIST, 1, o->nk)
G(AutoComplete, AcSuggestionListXGetSuggestionAt, T_ACLIST, IN(i, o->nk), o->k[i], jint i,)
DISP(AutoComplete, AcSuggestionListXDispose)
G(AutoComplete, AcSuggestionXGetAcPlace, T_ACSUG, 1, o->k[0])
G(AutoComplete, AcSuggestionXGetFormattedName, T_ACSUG, 1, o->k[1])
G(AutoComplete, AcSuggestionXGetFormattedDesc, T_ACSUG, 1, o->k[2])
G(AutoComplete, AcSuggestionXGetIndexInFav, T_ACSUG, 1, o->v[0])
G(AutoComplete, AcSuggestionXGetIndexInHist, T_ACSUG, 1, o->v[1])
G(AutoComplete, AcSuggestionXGetIndexInUser, T_ACSUG, 1, o->v[2])
G(AutoComplete, AcSuggestionXGetIndexInSpec, T_ACSUG, 1, o->v[3])
UNSUP(AutoComplete, AcPlaceXGetAcPlaceType)
UNSUP(AutoComplete, AcPlaceXNamedPlaceXCreate)
UNSUP(AutoComplete, AutoCompleteXAutoCompleteGroupXGetGroupBase)
UNSUP(AutoComplete, AutoCompleteXAutoCompleteTtXCreate)
UNSUP(AutoComplete, AutoCompleteXAutoCompleteTtXGetTtBase)

/* lines of base handles (tts with lines), trips of comp handles */
NAT(VehAutoComplete, VaAutoCompleteXCreate, jintArray a, jint n, jobject out)
{
	LK;
	O *o = onew(T_VAALG);
	o->a = jints(env, a, n, &o->n);
	for (int i = 0; i < o->n; i++) {
		O *t = oget(o->a[i], 0);
		if (!t || (t->t != T_BASE && t->t != T_COMP)) { ofree(o->h); R(1); }
	}
	R(seti(env, out, o->h));
}
DISP(VehAutoComplete, VaAutoCompleteXDispose)

typedef struct { int ti, type, idx, score; } Va;
static int cmpva(const void *a, const void *b)
{
	const Va *x = a, *y = b;
	return x->score != y->score ? y->score - x->score : x->ti != y->ti ? x->ti - y->ti : x->idx - y->idx;
}

NAT(VehAutoComplete, VaAutoCompleteXGetSuggestions, jint alg, jint ts, jint page, jobject more, jobject out)
{
	LK;
	O *a = oget(alg, T_VAALG);
	const char *text = cstr(ts);
	if (!a || !text) R(1);
	int n = 0, cap = 1;
	char nm[256];
	for (int i = 0; i < a->n; i++) { O *t = oget(a->a[i], 0); cap += t ? TT(t)->nline + TT(t)->ntrip : 0; }
	Va *v = malloc(cap * sizeof(Va));
	for (int i = 0; i < a->n; i++) {
		O *t = oget(a->a[i], 0);
		Tt *d = t ? TT(t) : 0;
		for (int x = 0; t && t->t == T_BASE && x < d->nline; x++) {
			char c[160];
			part(d->vcat[d->line[x].vcat].name, 0, c, sizeof c);
			snprintf(nm, sizeof nm, "%s %s", c, d->line[x].name);
			int m = match(text, d->line[x].name) == 2 ? 3 : match(text, nm);
			if (m) v[n++] = (Va){ i, 0, x, m };
		}
		for (int x = 0; t && t->t == T_COMP && x < d->ntrip; x++) {
			tripname(d, x, 0, 1000, nm, sizeof nm);
			int m = match(text, d->line[d->trip[x].line].name) == 2 ? 3 : match(text, nm);
			if (m) v[n++] = (Va){ i, 1, x, m };
		}
	}
	qsort(v, n, sizeof(Va), cmpva);
	O *r = onew(T_VALIST);
	for (int i = page * PAGE; i >= 0 && i < n && i < (page + 1) * PAGE; i++) {
		O *x = onew(T_VASUG);
		x->v[0] = v[i].ti; x->v[1] = v[i].type; x->v[2] = v[i].idx;
		okid(r, x->h);
	}
	free(v);
	R(setb(env, more, n > (page + 1) * PAGE) | seti(env, out, r->h));
}
DISP(VehAutoComplete, VaSuggestionListXDispose)
G(VehAutoComplete, VaSuggestionListXGetSuggestionsCount, T_VALIST, 1, o->nk)
G(VehAutoComplete, VaSuggestionListXGetSuggestionAt, T_VALIST, IN(i, o->nk), o->k[i], jint i,)
G(VehAutoComplete, VaSuggestionXGetTtInd, T_VASUG, 1, o->v[0])
G(VehAutoComplete, VaSuggestionXGetVaSuggestionType, T_VASUG, 1, o->v[1])
G(VehAutoComplete, VaSuggestionXTripXGetTripInd, T_VASUG, o->v[1] == 1, o->v[2])
G(VehAutoComplete, VaSuggestionXVehicleXGetVehicleInd, T_VASUG, o->v[1] == 0, o->v[2])

/* places on map: group POIs in the box shown from their first zoom level, plus the custom places in the box */
NAT(PlacesOnMapAlg, PmPlaceXCustomPlaceXCreate, jint name, jint pt, jobject out)
{
	LK;
	int src[2] = { name, pt }, h = mkplace(3, src, 2);
	R(h ? seti(env, out, h) : 1);
}
NAT(PlacesOnMapAlg, PmPlaceXGroupPoiXCreate, jint gp, jobject out) { LK; int h = mkplace(0, &gp, 1); R(h ? seti(env, out, h) : 1); }
DISP(PlacesOnMapAlg, PmPlaceXDispose)
G(PlacesOnMapAlg, PmPlaceXGroupPoiXGetGroupPoi, T_PLACE, !o->v[0], o->k[0])
NAT(PlacesOnMapAlg, PlacesOnMapAlgXPlacesOnMapAlgGroupXCreate, jint gb, jintArray a, jint n, jobject out)
{
	LK;
	int c, *v = jints(env, a, n, &c);
	if (!oget(gb, T_GBASE)) { free(v); R(1); }
	O *o = onew(T_PMALG);
	o->v[0] = gb;
	for (int i = 0; i < c; i++) okid(o, copyplace(v[i]));
	free(v);
	R(seti(env, out, o->h));
}

NAT(PlacesOnMapAlg, PlacesOnMapAlgXGetPlacesOnMap, jint alg, jint sw, jint ne, jint zoom, jobject out)
{
	LK;
	O *a = oget(alg, T_PMALG), *p1 = oget(sw, T_PT), *p2 = oget(ne, T_PT);
	Grp g;
	if (!a || !p1 || !p2 || grp(a->v[0], &g)) R(1);
	int la0 = p1->v[0] < p2->v[0] ? p1->v[0] : p2->v[0], la1 = p1->v[0] ^ p2->v[0] ^ la0;
	int lo0 = p1->v[1] < p2->v[1] ? p1->v[1] : p2->v[1], lo1 = p1->v[1] ^ p2->v[1] ^ lo0, cap = a->nk + 1, n = 0;
	for (int i = 0; i < g.n; i++) cap += g.d[i]->npoi;
	int *idx = malloc(cap * sizeof(int)), *ids = malloc(cap * sizeof(int));
	O *r = onew(T_PMRES);
#define INBOX(la, lo) ((la) >= la0 && (la) <= la1 && (lo) >= lo0 && (lo) <= lo1)
	for (int i = 0; i < g.n; i++) for (int p = 0; p < g.d[i]->npoi; p++) {
		Poi *q = &g.d[i]->poi[p];
		int dup = 0;
		for (int j = 0; j < n; j++) dup |= idx[j] < 0 && ids[j] == q->id;
		if (dup || !INBOX(q->lat, q->lon) || (q->nz && q->z[0] > zoom)) continue;
		O *pl = onew(T_PLACE);
		okid(pl, gpoi_new(a->v[0], q->id));
		okid(r, pl->h);
		ids[n] = q->id;
		idx[n++] = -1;
	}
	for (int i = 0; i < a->nk; i++) {
		O *c = oget(a->k[i], T_PLACE), *pt = c ? oget(c->k[1], T_PT) : 0;
		if (!pt || !INBOX(pt->v[0], pt->v[1])) continue;
		okid(r, copyplace(a->k[i]));
		idx[n++] = i;
	}
	oset(r, idx, n);
	free(idx);
	free(ids);
	R(seti(env, out, r->h));
}
G(PlacesOnMapAlg, PmResultXGetPlacesCunt, T_PMRES, 1, o->nk)
G(PlacesOnMapAlg, PmResultXGetPlaceAt, T_PMRES, IN(i, o->nk), o->k[i], jint i,)
G(PlacesOnMapAlg, PmResultXGetPlaceIndexInParam, T_PMRES, IN(i, o->n), o->a[i], jint i,)
DISP(PlacesOnMapAlg, PmResultXDispose)
DISP(PlacesOnMapAlg, PlacesOnMapAlgXDispose)
UNSUP(PlacesOnMapAlg, PlacesOnMapAlgXPlacesOnMapAlgGroupXGetGroupBase)
UNSUP(PlacesOnMapAlg, PlacesOnMapAlgXPlacesOnMapAlgTtXCreate)
UNSUP(PlacesOnMapAlg, PlacesOnMapAlgXPlacesOnMapAlgTtXGetTtBase)
UNSUP(PlacesOnMapAlg, PmPlaceXCustomPlaceXGetLocation)
UNSUP(PlacesOnMapAlg, PmPlaceXCustomPlaceXGetName)
UNSUP(PlacesOnMapAlg, PmPlaceXGetPmPlaceType)
