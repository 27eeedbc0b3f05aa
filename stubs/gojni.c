/* Stand-in for libgojni.so, the native library behind the package: the bindings' object table, and
 * for the node and SNM, which would need a chain, an in-memory ledger. The signature is real work. */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <nettle/sha3.h>
#include <secp256k1_recovery.h>

#define FN(type, name, ...) JNIEXPORT type JNICALL Java_mobile_##name(JNIEnv *e, jobject t, ##__VA_ARGS__)

/* A growing text, and a printf of its own: %s a text, %q one escaped for JSON, %d a long long. */
struct buf { char *p; size_t n, cap; };

static void add(struct buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) b->p = realloc(b->p, b->cap = 2 * (b->n + n + 1));
    memcpy(b->p + b->n, s, n);
    b->p[b->n += n] = 0;
}

static void vput(struct buf *b, const char *f, va_list ap) {
    char t[32];
    for (const char *s; *f; f++) {
        if (*f != '%') add(b, f, 1);
        else if (*++f == 'd') add(b, t, snprintf(t, sizeof t, "%lld", va_arg(ap, long long)));
        else for (s = va_arg(ap, const char *); *s; s++)
            if (*f == 'q' && (*s == '"' || *s == '\\' || (unsigned char)*s < 32)) add(b, t, snprintf(t, sizeof t, "\\u%04x", *s));
            else add(b, s, 1);
    }
}

#define FORMAT(b, f) va_list ap; va_start(ap, f); vput(b, f, ap); va_end(ap)

static void put(struct buf *b, const char *f, ...) { FORMAT(b, f); }

static void item(struct buf *b) { put(b, b->p[b->n - 1] == '[' ? "" : ","); }

static jstring out(JNIEnv *e, struct buf *b) { jstring s = (*e)->NewStringUTF(e, b->p); free(b->p); return s; }

static jstring answer(JNIEnv *e, const char *f, ...) { struct buf b = {0}; FORMAT(&b, f); return out(e, &b); }

/* Throws java.lang.Exception. */
static void *fail(JNIEnv *e, const char *f, ...) {
    struct buf b = {0};
    FORMAT(&b, f);
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/Exception"), b.p);
    free(b.p);
    return NULL;
}

#define ERR(m) "{\"error\":\"" m "\"}"
#define REFUSE_IF(cond, ...) if (cond) return answer(e, __VA_ARGS__)
#define AMOUNT(v, a) long long v = whole(a); REFUSE_IF(v <= 0, ERR("bad amount %q"), a)

/* A Java text copied; ARG: "" for null, freed at the end of the scope. */
static char *text(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *copy = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return copy;
}

static void freep(char **p) { free(*p); }
#define ARG(v, s) char *v __attribute__((cleanup(freep))) = text(e, s) ?: strdup("")

static jstring jstr(JNIEnv *e, const char *s) { return s ? (*e)->NewStringUTF(e, s) : NULL; }

/* An amount: a decimal text of whole units, or -1. */
static long long whole(const char *s) {
    char *end;
    long long v = (errno = 0, strtoll(s, &end, 10));
    return *s >= '0' && *s <= '9' && !*end && !errno ? v : -1;
}

/* The native objects under their refnums, each new one with one hold; the mutex guards the table
 * from the Cleaner's thread. A node stays in the ledger, never freed. */
enum { K_API, K_SUB, K_SNM, K_SIMPLE, K_STRINGS };
static const char *classes[] = {"mobile/API", "mobile/Subscription", "mobile/SNM", "mobile/SimpleAPI", "mobile/Strings"};
#define MAXREF (1 << 20)
static struct ref { int kind, holds; void *p; } refs[MAXREF];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(...) pthread_mutex_lock(&mu); __VA_ARGS__; pthread_mutex_unlock(&mu)

/* Strings, and IncomeDetail's texts and numbers. */
struct strings { long long n; char **v; jlong number[2]; };

static jint newref(int kind, void *p) {
    LOCKED(int i = 0; while (refs[i].holds) i++; refs[i] = (struct ref){kind, 1, p});
    return i + 1;
}

static void *ref(jint num) { LOCKED(void *p = refs[num - 1].p); return p; }

static jint refnum(JNIEnv *e, jobject o) { return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "refnum", "I")); }

static void *self(JNIEnv *e, jobject o) { return ref(refnum(e, o)); }

static jobject wrap(JNIEnv *e, int kind, void *p) {
    if (!p) return NULL;
    jclass c = (*e)->FindClass(e, classes[kind]);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(I)V"), newref(kind, p));
}

JNIEXPORT void JNICALL Java_go_Seq_incGoRef(JNIEnv *e, jclass, jint num, jobject) { LOCKED(refs[num - 1].holds++); }

JNIEXPORT void JNICALL Java_go_Seq_destroyRef(JNIEnv *e, jclass, jint num) {
    LOCKED(struct ref r = refs[num - 1]; int held = --refs[num - 1].holds);
    struct strings *s = r.p;
    if (held || r.kind <= K_SUB) return;
    for (long long i = 0; r.kind == K_STRINGS && i < s->n; i++) free(s->v[i]);
    if (r.kind == K_STRINGS) free(s->v);
    free(s);
}

static jmethodID events[4];

FN(void, Mobile__1init) {
    const char *names[] = {"onNotify", "onError", "onReceivedTransfer", "onStatusChange"};
    for (int i = 0; i < 4; i++)
        events[i] = (*e)->GetMethodID(e, (*e)->FindClass(e, "mobile/NotifyHandler"), names[i], i < 2 ? "(JLjava/lang/String;)V" : "(Ljava/lang/String;)V");
}

static struct strings *strings(long long n) {
    struct strings *s = malloc(sizeof *s);
    *s = (struct strings){n, calloc(n, sizeof(char *))};
    return s;
}

FN(jint, Strings__1_1NewStrings, jlong n) { return newref(K_STRINGS, strings(n)); }
FN(jobject, Mobile_newStrings, jlong n) { return wrap(e, K_STRINGS, strings(n)); }

static char **at(JNIEnv *e, jobject t, jlong i) {
    struct strings *s = self(e, t);
    return i >= 0 && i < s->n ? &s->v[i] : fail(e, "index %d out of range [0, %d)", (long long)i, s->n);
}

FN(jstring, Strings_get, jlong i) { char **p = at(e, t, i); return p ? jstr(e, *p ?: "") : NULL; }

FN(void, Strings_set, jlong i, jstring v) { char **p = at(e, t, i); if (p) free(*p), *p = text(e, v); }

FN(jlong, Strings_size) { return ((struct strings *)self(e, t))->n; }

static void items(struct buf *b, struct strings *s, const char *f, const char *sep) {
    put(b, "[");
    for (long long i = 0; s && i < s->n; i++) put(b, i ? sep : ""), put(b, f, s->v[i] ?: "");
    put(b, "]");
}

FN(jstring, Strings_string) { struct buf b = {0}; items(&b, self(e, t), "%s", " "); return out(e, &b); }

FN(jint, IncomeDetail__1_1New) { return newref(K_STRINGS, strings(7)); }

#define TEXT(F, i) \
    FN(jstring, IncomeDetail_get##F) { return jstr(e, ((struct strings *)self(e, t))->v[i]); } \
    FN(void, IncomeDetail_set##F, jstring v) { struct strings *d = self(e, t); free(d->v[i]); d->v[i] = text(e, v); }
#define NUMBER(F, i) \
    FN(jlong, IncomeDetail_get##F) { return ((struct strings *)self(e, t))->number[i]; } \
    FN(void, IncomeDetail_set##F, jlong v) { ((struct strings *)self(e, t))->number[i] = v; }
TEXT(Key, 0) TEXT(Address, 1) TEXT(Income, 2) NUMBER(BlockNumber, 0) TEXT(Date, 3)
NUMBER(Timestamp, 1) TEXT(TotalFund, 4) TEXT(Fund, 5) TEXT(Proportion, 6)

/* The ledger, and a block number that rises with each change. */
enum { OPEN, CLOSED, SETTLED };
static const char *states[] = {"open", "closed", "settled"};
enum { EV_OPEN = 1, EV_DEPOSIT, EV_CLOSE, EV_SETTLE, EV_WITHDRAW, EV_TRANSFER }; /* onNotify's codes */
#define MAXSUB 16
struct node { char *dir, *address, *mesh; struct strings *list; int down, debug, stopped; jobject subs[MAXSUB]; struct node *next; };
struct chan { long long id, balance, block; int state; struct node *owner; char *partner, *token; struct chan *next; };
struct xfer { struct node *sender, *receiver; char *target, *secret, *json; long long block; struct xfer *next; };
static struct node *nodes;
static struct chan *chans;
static struct xfer *xfers;
static long long block, lastid;

static struct node *newnode(const char *dir, const char *address, struct strings *list, int stopped) {
    struct node *n = malloc(sizeof *n);
    *n = (struct node){strdup(dir), strdup(address), strdup(""), list, 0, 0, stopped, {0}, nodes};
    return nodes = n;
}

/* Calls events[ev] on the node's handlers. */
static void emit(JNIEnv *e, struct node *n, int ev, jlong code, const char *text) {
    jstring s = (*e)->NewStringUTF(e, text);
    for (int i = 0; i < MAXSUB; i++)
        if (n->subs[i]) ev < 2 ? (*e)->CallVoidMethod(e, n->subs[i], events[ev], code, s) : (*e)->CallVoidMethod(e, n->subs[i], events[ev], s);
}

static void status(struct buf *b, struct node *n) {
    long long k = 0;
    for (struct chan *c = chans; c; c = c->next) k += c->owner == n;
    put(b, "{\"address\":\"%q\",\"network\":\"%s\",\"registry_debug\":%s,\"mesh\":\"%q\",\"channels\":%d,\"list\":",
        n->address, n->down ? "down" : "up", n->debug ? "true" : "false", n->mesh, k);
    items(b, n->list, "\"%q\"", ",");
    put(b, ",\"stopped\":%s}", n->stopped ? "true" : "false");
}

static jstring reply(JNIEnv *e, struct node *n, int ev) {
    struct buf b = {0};
    status(&b, n);
    if (ev) emit(e, n, 3, 0, b.p);
    return out(e, &b);
}

static void chanjson(struct buf *b, struct chan *c) {
    put(b, "{\"id\":%d,\"partner\":\"%q\",\"token\":\"%q\",\"balance\":%d,\"state\":\"%s\",\"block\":%d}",
        c->id, c->partner, c->token, c->balance, states[c->state], c->block);
}

/* The channel; a code marks a change: a new block, and onNotify. */
static jstring one(JNIEnv *e, struct chan *c, int code) {
    struct buf b = {0};
    if (code) c->block = ++block;
    chanjson(&b, c);
    if (code) emit(e, c->owner, 0, code, b.p);
    return out(e, &b);
}

static int mine(struct chan *c, struct node *n, const char *token) {
    return (!n || c->owner == n) && (!token || !strcmp(c->token, token));
}

static struct chan *chan(struct node *n, const char *id) {
    struct chan *c = chans;
    long long v = whole(id);
    while (c && (c->id != v || !mine(c, n, NULL))) c = c->next;
    return c;
}

static struct chan *path(struct node *n, const char *partner, const char *token, long long need) {
    struct chan *c = chans;
    while (c && (!mine(c, n, token) || c->state != OPEN || strcmp(c->partner, partner) || c->balance < need)) c = c->next;
    return c;
}

/* Channels changed since block from; a jstring if e is set. */
static jstring chanlist(struct buf *b, JNIEnv *e, struct node *n, const char *token, long long from) {
    put(b, "[");
    for (struct chan *c = chans; c; c = c->next)
        if (mine(c, n, token) && c->block >= from) item(b), chanjson(b, c);
    put(b, "]");
    return e ? out(e, b) : NULL;
}

#define API_FN(type, name, ...) FN(type, API_##name, ##__VA_ARGS__)
#define NODE struct node *n = self(e, t)
#define LIVE REFUSE_IF(n->stopped, ERR("the node is stopped"))
#define CHAN(c, id) struct chan *c = chan(n, id); REFUSE_IF(!c, ERR("unknown channel %q"), id)

FN(jobject, Mobile_startUp, jstring dataDir, jstring address, jstring, jstring, jstring, jstring, jstring, jobject smartRaiden) {
    ARG(dir, dataDir); ARG(account, address);
    if (!*dir || !*account) return fail(e, "startUp needs dataDir and address");
    /* incRefnum() adds the hold that the node keeps */
    jmethodID inc = smartRaiden ? (*e)->GetMethodID(e, (*e)->GetObjectClass(e, smartRaiden), "incRefnum", "()I") : NULL;
    return wrap(e, K_API, newnode(dir, account, inc ? ref((*e)->CallIntMethod(e, smartRaiden, inc)) : NULL, 0));
}

/* A node never started, which refuses every change. */
API_FN(jint, _1_1New) { return newref(K_API, newnode("", "", NULL, 1)); }

API_FN(jstring, address) { NODE; return jstr(e, n->address); }
API_FN(jstring, version) { return jstr(e, "gojni stand-in 1.0"); }
API_FN(jstring, getSystemStatus) { NODE; return reply(e, n, 0); }
API_FN(void, stop) { NODE; n->stopped = 1; }
API_FN(void, switchNetwork, jboolean registryDebug) { NODE; n->debug = registryDebug; }

API_FN(jstring, notifyNetworkDown) { NODE; n->down = 1; return reply(e, n, 1); }
API_FN(jstring, onResume) { NODE; n->down = 0; return reply(e, n, 1); }

API_FN(jstring, updateMeshNetworkNodes, jstring meshNodes) {
    NODE;
    free(n->mesh);
    n->mesh = text(e, meshNodes) ?: strdup("");
    return reply(e, n, 0);
}

API_FN(jstring, channelFor3rdParty, jstring partner, jstring settleToken) {
    NODE; ARG(p, partner); ARG(k, settleToken);
    struct chan *c = path(n, p, k, 0);
    if (c) return one(e, c, 0);
    LIVE;
    c = malloc(sizeof *c);
    *c = (struct chan){++lastid, 0, 0, OPEN, n, strdup(p), strdup(k), chans};
    return one(e, chans = c, EV_OPEN);
}

API_FN(jstring, deposit, jstring channelID, jstring amount, jlong, jstring, jboolean) {
    NODE; ARG(id, channelID); ARG(a, amount);
    LIVE; CHAN(c, id); AMOUNT(v, a);
    c->balance += v;
    return one(e, c, EV_DEPOSIT);
}

API_FN(jstring, getOneChannel, jstring channelID) { NODE; ARG(id, channelID); CHAN(c, id); return one(e, c, 0); }

API_FN(jstring, getChannelList) { NODE; return chanlist(&(struct buf){0}, e, n, NULL, 0); }

static jstring step(JNIEnv *e, jobject t, jstring channelID, int from, int code) {
    NODE; ARG(id, channelID);
    LIVE; CHAN(c, id);
    REFUSE_IF(c->state != from, ERR("channel %q is %s"), id, states[c->state]);
    c->state = from + 1;
    return one(e, c, code);
}

API_FN(jstring, closeChannel, jstring channelID, jboolean) { return step(e, t, channelID, OPEN, EV_CLOSE); }
API_FN(jstring, settleChannel, jstring channelID) { return step(e, t, channelID, CLOSED, EV_SETTLE); }

API_FN(jstring, withdraw, jstring, jstring, jstring channelID) {
    NODE; ARG(id, channelID);
    LIVE; CHAN(c, id);
    long long v = c->balance;
    c->balance = 0;
    (*e)->DeleteLocalRef(e, one(e, c, EV_WITHDRAW));
    return answer(e, "{\"amount\":%d}", v);
}

/* Tokens, or a token's partners, each once. */
static jstring distinct(JNIEnv *e, struct node *n, const char *token) {
    struct buf b = {0};
#define FIELD(c) (token ? c->partner : c->token)
    put(&b, "[");
    for (struct chan *c = chans, *d; c; c = c->next) {
        for (d = chans; d != c && !(mine(d, n, token) && !strcmp(FIELD(d), FIELD(c))); d = d->next);
        if (mine(c, n, token) && d == c) item(&b), put(&b, "\"%q\"", FIELD(c));
    }
    put(&b, "]");
    return out(e, &b);
}

API_FN(jstring, tokens) { NODE; return distinct(e, n, NULL); }

API_FN(jstring, tokenPartners, jstring settleToken) { NODE; ARG(k, settleToken); return distinct(e, n, k); }

API_FN(jstring, getAssetsOnToken, jstring settleToken) {
    NODE; ARG(k, settleToken);
    long long sum = 0;
    for (struct chan *c = chans; c; c = c->next) sum += mine(c, n, k) ? c->balance : 0;
    return answer(e, "{\"balance\":%d}", sum);
}

API_FN(jstring, findPath, jstring target, jstring settleToken, jstring amount) {
    NODE; ARG(to, target); ARG(k, settleToken); ARG(a, amount);
    AMOUNT(v, a);
    struct chan *c = path(n, to, k, v);
    REFUSE_IF(!c, ERR("no path to %q on %q for %q"), to, k, a);
    return one(e, c, 0);
}

/* A transfer's refusals, under onError's codes. */
static const char *refusals[] = {"", "the node is stopped", "bad amount", "no path"};

API_FN(jstring, transfers, jstring targetAddress, jstring secret, jstring settleToken, jstring amount, jboolean,
        jstring, jstring msg) {
    NODE; ARG(to, targetAddress); ARG(s, secret); ARG(k, settleToken); ARG(a, amount); ARG(m, msg);
    long long v = whole(a);
    struct chan *c = path(n, to, k, v);
    int code = n->stopped ? 1 : v <= 0 ? 2 : !c ? 3 : 0;
    if (code) {
        emit(e, n, 1, code, refusals[code]);
        return answer(e, ERR("%s"), refusals[code]);
    }
    struct node *r = nodes;
    struct xfer *x = malloc(sizeof *x);
    struct buf b = {0};
    while (r && (r->stopped || strcmp(r->address, to))) r = r->next;
    c->balance -= v;
    (*e)->DeleteLocalRef(e, one(e, c, EV_TRANSFER));
    put(&b, "{\"from\":\"%q\",\"to\":\"%q\",\"token\":\"%q\",\"amount\":%d,\"secret\":\"%q\",\"msg\":\"%q\",\"block\":%d}",
        n->address, to, k, v, s, m, block);
    *x = (struct xfer){n, r, strdup(to), strdup(s), b.p, block, xfers};
    if (r) emit(e, r, 2, 0, b.p);
    return jstr(e, (xfers = x)->json);
}

/* Transfers in blocks [from, to], with target unless it is empty. */
static jstring kept(JNIEnv *e, jobject t, jstring target, jlong from, jlong to, int received) {
    NODE; ARG(who, target);
    struct buf b = {0};
    put(&b, "[");
    for (struct xfer *x = xfers; x; x = x->next)
        if ((received ? x->receiver : x->sender) == n && x->block >= from && x->block <= to
                && (!*who || !strcmp(who, received ? x->sender->address : x->target)))
            item(&b), put(&b, "%s", x->json);
    put(&b, "]");
    return out(e, &b);
}

API_FN(jstring, getSentTransfers, jstring target, jlong from, jlong to) { return kept(e, t, target, from, to, 0); }
API_FN(jstring, getReceivedTransfers, jstring target, jlong from, jlong to) { return kept(e, t, target, from, to, 1); }

API_FN(jstring, getTransferStatus, jstring target, jstring targetAddress) {
    NODE; ARG(s, target); ARG(to, targetAddress);
    struct xfer *x = xfers;
    while (x && (x->sender != n || strcmp(x->secret, s) || strcmp(x->target, to))) x = x->next;
    return answer(e, "{\"status\":\"%s\"}", !x ? "unknown" : x->receiver ? "received" : "sent");
}

API_FN(jstring, contractCallTXQuery, jstring, jlong filterBlockNumber, jstring, jstring,
        jstring filterToken) {
    NODE; ARG(k, filterToken);
    return chanlist(&(struct buf){0}, e, n, k, filterBlockNumber);
}

/* No log server here: the status and channels go to a file in dataDir. */
API_FN(jstring, debugUploadLogfile) {
    NODE;
    struct buf b = {0};
    char name[4096];
    snprintf(name, sizeof name, "%s/debug.log", n->dir);
    FILE *f = fopen(name, "w");
    REFUSE_IF(!f, ERR("cannot write %q"), name);
    status(&b, n);
    put(&b, "\n");
    chanlist(&b, NULL, n, NULL, 0);
    fprintf(f, "%s\n", b.p);
    fclose(f);
    free(b.p);
    return answer(e, "{\"path\":\"%q\"}", name);
}

/* The handler stays in a slot, the Subscription's object, until unsubscribe. */
API_FN(jobject, subscribe, jobject handler) {
    NODE;
    int i = 0;
    while (i < MAXSUB && n->subs[i]) i++;
    if (i == MAXSUB) return fail(e, "a node takes at most %d subscriptions", (long long)MAXSUB);
    n->subs[i] = (*e)->NewGlobalRef(e, handler);
    return wrap(e, K_SUB, &n->subs[i]);
}

FN(jint, Subscription__1_1New) { return newref(K_SUB, NULL); }

FN(void, Subscription_unsubscribe) {
    struct ref *r = &refs[refnum(e, t) - 1];
    jobject *slot = r->p;
    r->p = NULL;
    if (slot) (*e)->DeleteGlobalRef(e, *slot), *slot = NULL;
}

/* SimpleAPI: stopped or not. */
FN(jint, SimpleAPI__1_1NewSimpleAPI, jstring, jstring) { return newref(K_SIMPLE, calloc(1, sizeof(int))); }
FN(jobject, Mobile_newSimpleAPI, jstring, jstring) { return wrap(e, K_SIMPLE, calloc(1, sizeof(int))); }
FN(void, SimpleAPI_stop) { *(int *)self(e, t) = 1; }

FN(jstring, SimpleAPI_balanceAvailabelOnPhoton, jstring channelID) {
    ARG(id, channelID);
    struct chan *c = chan(NULL, id);
    REFUSE_IF(*(int *)self(e, t), ERR("stopped"));
    REFUSE_IF(!c, ERR("unknown channel %q"), id);
    return answer(e, "{\"balance\":%d}", c->balance);
}

/* SNM: a prepaid contract, a stand-in like the node. */
struct snm { long long funds, reserved; int stopped; };

static struct snm *snm(JNIEnv *e, jstring prepay) {
    ARG(a, prepay);
    struct snm *s = whole(a) < 0 ? fail(e, "bad prepayment %s", a) : calloc(1, sizeof *s);
    if (s) s->funds = whole(a);
    return s;
}

FN(jint, SNM__1_1NewSNM, jstring, jstring, jstring, jstring, jstring,
        jstring amountPrePay) {
    struct snm *s = snm(e, amountPrePay);
    return s ? newref(K_SNM, s) : 0;
}

FN(jobject, Mobile_newSNM, jstring, jstring, jstring, jstring, jstring,
        jstring amountPrePay) { return wrap(e, K_SNM, snm(e, amountPrePay)); }

#define CONTRACT struct snm *s = self(e, t); REFUSE_IF(s->stopped, ERR("the contract is stopped"))

static jstring funds(JNIEnv *e, struct snm *s) {
    return answer(e, "{\"funds\":%d,\"reserved\":%d,\"state\":\"%s\"}", s->funds, s->reserved, s->stopped ? "stopped" : "running");
}

FN(jstring, SNM_status) { return funds(e, self(e, t)); }
FN(jstring, SNM_getFunds) { return answer(e, "{\"funds\":%d}", ((struct snm *)self(e, t))->funds); }

FN(jstring, SNM_addFunds, jstring value) { ARG(a, value); CONTRACT; AMOUNT(v, a); s->funds += v; return funds(e, s); }

FN(jstring, SNM_preSubFunds, jstring c) {
    ARG(a, c);
    CONTRACT; AMOUNT(v, a);
    REFUSE_IF(v > s->funds - s->reserved, ERR("%q is more than the free funds"), a);
    s->reserved += v;
    return funds(e, s);
}

FN(jstring, SNM_subFunds) { CONTRACT; s->funds -= s->reserved; s->reserved = 0; return funds(e, s); }

FN(jstring, SNM_tryStopContract) { CONTRACT; s->stopped = 1; s->reserved = 0; return funds(e, s); }

static int unhex(const char *s, unsigned char *out, size_t n) {
    s += s[0] == '0' && (s[1] == 'x' || s[1] == 'X') ? 2 : 0;
    if (strlen(s) != 2 * n || strspn(s, "0123456789abcdefABCDEF") != 2 * n) return 0;
    for (size_t i = 0; i < n; i++) sscanf(s + 2 * i, "%2hhx", &out[i]);
    return 1;
}

/* The signer: the last 20 bytes of Keccak-256 of the public key that r||s||v recovers. */
FN(jstring, Mobile_getMinerFromSignature, jstring hash, jstring sign) {
    ARG(h, hash); ARG(g, sign);
    unsigned char msg[32], sig[65], key[65];
    if (!unhex(h, msg, 32) || !unhex(g, sig, 65)) return fail(e, "hash and sign must be 32 and 65 bytes in hex");
    const secp256k1_context *ctx = secp256k1_context_static;
    secp256k1_ecdsa_recoverable_signature rs;
    secp256k1_pubkey pub;
    size_t len = sizeof key;
    int v = sig[64] >= 27 ? sig[64] - 27 : sig[64];
    if (v > 3 || !secp256k1_ecdsa_recoverable_signature_parse_compact(ctx, &rs, sig, v) || !secp256k1_ecdsa_recover(ctx, &pub, &rs, msg))
        return fail(e, "no key recovers from %s", g);
    secp256k1_ec_pubkey_serialize(ctx, key, &len, &pub, SECP256K1_EC_UNCOMPRESSED);
    /* one block of 136 bytes: the key's 64, then Keccak's padding 0x01 ... 0x80 (not SHA-3's) */
    struct sha3_state st = {{0}};
    for (int i = 0; i < 64; i++) st.a[i / 8] ^= (uint64_t)key[i + 1] << 8 * (i % 8);
    st.a[8] ^= 0x01;
    st.a[16] ^= 0x80ULL << 56;
    sha3_permute(&st);
    char address[43] = "0x";
    for (int i = 12; i < 32; i++) sprintf(address + 2 * (i - 11), "%02x", (unsigned)(st.a[i / 8] >> 8 * (i % 8)) & 0xff);
    return jstr(e, address);
}
