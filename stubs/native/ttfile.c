/* Stand-in for the cg-transit engine library: reads the text timetable format (see stubs/data). */
#include "cg.h"
#include <stdio.h>

unsigned char *readfile(const char *file, long *n)
{
	FILE *f = file ? fopen(file, "rb") : 0;
	if (!f) return 0;
	fseek(f, 0, SEEK_END);
	*n = ftell(f);
	fseek(f, 0, SEEK_SET);
	unsigned char *b = malloc(*n + 1);
	if (fread(b, 1, *n, f) != (size_t)*n) { free(b); b = 0; }
	else b[*n] = 0;
	fclose(f);
	return b;
}

/* first line "CGTXT|7|<crc32 of the rest, hex>": 0 ok, 2 magic, 3 version, 4 crc */
int ttcheck(const unsigned char *b, long n)
{
	const char *e = memchr(b, '\n', n);
	if (!e || strncmp((const char *)b, "CGTXT|", 6)) return 2;
	if (atoi((const char *)b + 6) != 7) return 3;
	const char *c = strchr((const char *)b + 6, '|');
	if (!c || c > e || strtoul(c + 1, 0, 16) != crc((const unsigned char *)e + 1, n - (e + 1 - (const char *)b), 0)) return 4;
	return 0;
}

static int date(const char *s)
{
	int y, m, d;
	return sscanf(s, "%d-%d-%d", &y, &m, &d) == 3 ? days(y, m, d) : -1;
}

static int hm(const char *s)
{
	int h, m;
	return sscanf(s, "%d:%d", &h, &m) == 2 ? h * 60 + m : 0;
}

static int e7(const char *s) { return (int)(strtod(s, 0) * 1e7 + (*s == '-' ? -0.5 : 0.5)); }
static int num(const char *s) { return (int)strtoul(s, 0, 0); }

static int *csv(char *s, int *n)
{
	int *r = calloc(strlen(s) / 2 + 2, sizeof(int));
	*n = 0;
	for (char *p = s; *p;) {
		r[(*n)++] = strtol(p, &p, 10);
		while (*p == ',' || *p == ' ') p++;
	}
	return r;
}

int poibyid(Tt *t, int id)
{
	for (int i = 0; i < t->npoi; i++) if (t->poi[i].id == id) return i;
	return -1;
}

int poiat(Tt *t, int cat, int ind)
{
	for (int i = 0; i < t->npoi; i++) if (t->poi[i].cat == cat && t->poi[i].ind == ind) return i;
	return -1;
}

int stoppoi(Tt *t, int s) { return t->stop[s].poi; }

int valid(Tt *t, Trip *tr, int day)
{
	Cal *c = &t->cal[tr->cal];
	return day >= c->from && day <= c->to && day >= t->first && day <= t->last && (c->mask >> (day + 3) % 7 & 1);
}

void ttfree(Tt *t)
{
	if (!t) return;
	for (int i = 0; i < t->nimg; i++) free(t->img[i].data);
	for (int i = 0; i < t->nline; i++) { free(t->line[i].path[0]); free(t->line[i].path[1]); }
	for (int i = 0; i < t->npat; i++) { free(t->pat[i].stop); free(t->pat[i].arr); free(t->pat[i].dep); }
	free(t->img); free(t->pcat); free(t->poi); free(t->stop); free(t->vcat); free(t->line); free(t->cal);
	free(t->pat); free(t->trip); free(t->note); free(t->pnote); free(t->buf); free(t);
}

#define NEW(arr, n) (memset(&t->arr[t->n], 0, sizeof *t->arr), &t->arr[t->n++])

/* level 1: everything but trips, calendars and trip notes; level 2: all */
Tt *ttload(const char *file, int level, int *err)
{
	long n;
	unsigned char *b = readfile(file, &n);
	*err = 1;
	if (!b) return 0;
	if ((*err = ttcheck(b, n))) { free(b); return 0; }
	Tt *t = calloc(1, sizeof(Tt));
	t->level = level;
	t->buf = (char *)b;
	t->mem = n + sizeof(Tt);
	md5(b, n, t->hash);
	int cnt[10] = { 0 }, ntrip = 0;
	static const char *kw[10] = { "IMG", "PCAT", "POI", "STOP", "VCAT", "LINE", "CAL", "TRIP", "NOTE", "PNOTE" };
	for (char *l = (char *)b; l; l = strchr(l, '\n'), l = l ? l + 1 : 0)
		for (int i = 0; i < 10; i++) if (!strncmp(l, kw[i], strlen(kw[i])) && l[strlen(kw[i])] == '|') {
			cnt[i]++;
			if (i == 7) { char *p = l; for (int f = 0; f < 7 && p; f++) if ((p = strchr(p, '|'))) p++; ntrip += p ? atoi(p) : 0; }
		}
	t->img = calloc(cnt[0] + 1, sizeof(Img)); t->pcat = calloc(cnt[1] + 1, sizeof(PCat));
	t->poi = calloc(cnt[2] + 1, sizeof(Poi)); t->stop = calloc(cnt[3] + 1, sizeof(Stop));
	t->vcat = calloc(cnt[4] + 1, sizeof(VCat)); t->line = calloc(cnt[5] + 1, sizeof(Line));
	t->cal = calloc(cnt[6] + 1, sizeof(Cal)); t->pat = calloc(cnt[7] + 1, sizeof(Pat));
	t->trip = calloc(ntrip + 1, sizeof(Trip)); t->note = calloc(cnt[8] + 1, sizeof(Note));
	t->pnote = calloc(cnt[9] + 1, sizeof(Note));
	t->mem += (long)ntrip * sizeof(Trip) + cnt[2] * sizeof(Poi);
	*err = 5;
	char *l = strchr((char *)b, '\n') + 1, *next;
	for (; l && *l; l = next) {
		char *f[24];
		int nf = 0;
		next = strchr(l, '\n');
		if (next) *next++ = 0;
		if (*l == '#' || !*l) continue;
		for (char *p = l; nf < 24;) {
			f[nf++] = p;
			if (!(p = strchr(p, '|'))) break;
			*p++ = 0;
		}
		char *r = strchr(f[nf - 1], '\r');
		if (r) *r = 0;
		for (int i = nf; i < 24; i++) f[i] = "";
#define K(s) !strcmp(f[0], s)
		if (K("DEF")) {
			t->ident = f[1]; t->group = f[2];
			int y, mo, d, h, mi;
			if (sscanf(f[3], "%d-%d-%dT%d:%d", &y, &mo, &d, &h, &mi) != 5) goto bad;
			t->ver = days(y, mo, d) * 1440 + h * 60 + mi;
			t->first = date(f[4]); t->last = date(f[5]); t->lastBefore = date(f[6]);
			t->type = num(f[7]); t->flags = num(f[8]); t->catId = num(f[9]); t->catOrder = num(f[10]);
			t->product = f[11]; t->icon = num(f[12]); t->lat = e7(f[13]); t->lon = e7(f[14]); t->zoom = num(f[15]);
		} else if (K("LANG")) {
			for (t->nlang = 0; t->nlang < nf - 1 && t->nlang < 8; t->nlang++) t->langs[t->nlang] = f[t->nlang + 1];
		} else if (K("NAME")) t->name = f[1];
		else if (K("ABBREV")) t->abbrev = f[1];
		else if (K("CATNAME")) t->catName = f[1];
		else if (K("PROVIDER")) t->provider = f[1];
		else if (K("SMSAREA")) t->smsArea = f[1];
		else if (K("IMG")) {
			Img *m = NEW(img, nimg);
			m->res = num(f[1]); m->w = num(f[2]);
			m->len = strlen(f[3]) / 2;
			m->data = malloc(m->len + 1);
			for (int i = 0; i < m->len; i++) { unsigned x; sscanf(f[3] + 2 * i, "%2x", &x); m->data[i] = x; }
			md5(m->data, m->len, m->md5);
		} else if (K("PCAT")) {
			PCat *c = NEW(pcat, npcat);
			c->flags = num(f[1]); c->icon = num(f[2]);
		} else if (K("POI")) {
			Poi *p = NEW(poi, npoi);
			p->id = num(f[1]); p->cat = num(f[2]);
			if (!IN(p->cat, t->npcat)) goto bad;
			for (int i = 0; i < t->npoi - 1; i++) p->ind += t->poi[i].cat == p->cat;
			p->lat = e7(f[3]); p->lon = e7(f[4]); p->prio = num(f[5]); p->prim = num(f[6]); p->sec = num(f[7]);
			int nz, *z = csv(f[8], &nz);
			for (p->nz = 0; p->nz < nz && p->nz < 4; p->nz++) p->z[p->nz] = z[p->nz];
			free(z);
			p->name = f[9]; p->desc = f[10];
		} else if (K("PNOTE") || (level > 1 && K("NOTE"))) {
			int pn = K("PNOTE");
			Note *o = pn ? NEW(pnote, npnote) : NEW(note, nnote);
			o->owner = pn ? poibyid(t, num(f[1])) : num(f[1]);
			o->k = pn ? -1 : num(f[2]);
			o->flags = num(f[3 - pn]); o->sym = f[4 - pn]; o->text = f[5 - pn]; o->icon = num(f[6 - pn]);
			if (o->owner < 0 || (!pn && !IN(o->owner, t->npat))) goto bad;
		} else if (K("STOP")) {
			Stop *s = NEW(stop, nstop);
			s->poi = poibyid(t, num(f[1]));
			s->station = *f[2] ? poibyid(t, num(f[2])) : -1;
			s->flags = num(f[3]); s->lat = e7(f[4]); s->lon = e7(f[5]);
			if (s->poi < 0) goto bad;
			if (t->nstop == 1) { t->bbox[0] = t->bbox[2] = s->lat; t->bbox[1] = t->bbox[3] = s->lon; }
			if (s->lat < t->bbox[0]) t->bbox[0] = s->lat;
			if (s->lon < t->bbox[1]) t->bbox[1] = s->lon;
			if (s->lat > t->bbox[2]) t->bbox[2] = s->lat;
			if (s->lon > t->bbox[3]) t->bbox[3] = s->lon;
		} else if (K("VCAT")) {
			VCat *v = NEW(vcat, nvcat);
			v->id = num(f[1]); v->catId = num(f[2]); v->order = num(f[3]); v->color = num(f[4]); v->icon = num(f[5]);
			v->abbr = f[6]; v->name = f[7]; v->cat = f[8];
		} else if (K("LINE")) {
			Line *n2 = NEW(line, nline);
			n2->id = num(f[1]); n2->vcat = num(f[2]); n2->name = f[3];
			n2->path[0] = csv(f[4], &n2->np[0]);
			n2->path[1] = csv(f[5], &n2->np[1]);
			if (!IN(n2->vcat, t->nvcat)) goto bad;
			for (int d = 0; d < 2; d++) for (int i = 0; i < n2->np[d]; i++) if (!IN(n2->path[d][i], t->nstop)) goto bad;
		} else if (level > 1 && K("CAL")) {
			Cal *c = NEW(cal, ncal);
			c->key = f[1]; c->from = date(f[2]); c->to = date(f[3]);
			for (int i = 0; i < 7 && f[4][i]; i++) c->mask |= (f[4][i] == '1') << i;
		} else if (level > 1 && K("TRIP")) {
			int line = -1, cal = -1, every = num(f[6]), count = num(f[7]);
			for (int i = 0; i < t->nline; i++) if (t->line[i].id == num(f[1])) line = i;
			for (int i = 0; i < t->ncal; i++) if (!strcmp(t->cal[i].key, f[3])) cal = i;
			if (line < 0 || cal < 0) goto bad;
			Pat *p = NEW(pat, npat);
			p->stop = calloc(strlen(f[8]) + 1, sizeof(int));
			p->arr = calloc(strlen(f[8]) + 1, sizeof(int));
			p->dep = calloc(strlen(f[8]) + 1, sizeof(int));
			for (char *q = f[8]; *q;) {
				p->stop[p->n] = strtol(q, &q, 10);
				if (*q++ != '@' || !IN(p->stop[p->n], t->nstop)) goto bad;
				p->arr[p->n] = p->dep[p->n] = strtol(q, &q, 10);
				if (*q == '/') p->dep[p->n] = strtol(q + 1, &q, 10);
				p->n++;
				while (*q == ',') q++;
			}
			if (p->n < 2) goto bad;
			for (int i = 0; i < count; i++) {
				Trip *tr = NEW(trip, ntrip);
				tr->line = line; tr->dir = num(f[2]) & 1; tr->cal = cal; tr->pat = t->npat - 1;
				tr->num = num(f[4]) + 2 * i; tr->start = hm(f[5]) + every * i; tr->delay = num(f[9]);
			}
		}
	}
	if (!t->ident || !t->name || t->nlang < 1 || !IN(t->icon, t->nimg) || t->first < 0 || t->last < t->first) goto bad;
	*err = 0;
	return t;
bad:
	ttfree(t);
	return 0;
}
