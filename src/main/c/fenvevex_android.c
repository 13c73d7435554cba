/*
 * The native core behind Engine: clean() styles an English dictation, punctuate() gives an
 * Indic text its own sentence marks. Text is handled as Java's UTF-16 units, so any script and
 * emoji pass through whole.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct { jchar *p; jsize n, cap; } Buf;

static void put(Buf *b, const jchar *s, jsize n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 16;
        b->p = realloc(b->p, b->cap * sizeof(jchar));
    }
    memcpy(b->p + b->n, s, n * sizeof(jchar));
    b->n += n;
}

static void putc16(Buf *b, jchar c) { put(b, &c, 1); }

typedef struct { const jchar *p; jsize n; } Word;

static jclass character;
static jmethodID toUpper, toLower;

static jchar upper(JNIEnv *env, jchar c) {
    return (*env)->CallStaticCharMethod(env, character, toUpper, c);
}

static jchar lower(JNIEnv *env, jchar c) {
    return (*env)->CallStaticCharMethod(env, character, toLower, c);
}

/* Case-insensitive: w equals the ASCII word s. */
static int is(Word w, const char *s) {
    jsize n = (jsize) strlen(s);
    if (w.n != n) return 0;
    for (jsize i = 0; i < n; i++) {
        jchar c = w.p[i];
        if (c >= 'A' && c <= 'Z') c += 'a' - 'A';
        if (c != (jchar) s[i]) return 0;
    }
    return 1;
}

static int same(JNIEnv *env, Word a, Word b) {
    if (a.n != b.n) return 0;
    for (jsize i = 0; i < a.n; i++)
        if (lower(env, a.p[i]) != lower(env, b.p[i])) return 0;
    return 1;
}

static int isFiller(Word w) {
    static const char *fillers[] = { "um", "umm", "uh", "er", "erm", "hmm" };
    if (w.n > 1 && w.p[w.n - 1] == ',') w.n--;
    for (size_t i = 0; i < sizeof fillers / sizeof *fillers; i++)
        if (is(w, fillers[i])) return 1;
    return 0;
}

static int space(jchar c) { return c == ' ' || (c >= '\t' && c <= '\r') || c == 0xA0; }

static int ends(jchar c) { return c == '.' || c == '?' || c == '!'; }

/* The string value of "key" in a flat JSON object, or an empty word. */
static Word option(const jchar *o, jsize n, const char *key) {
    Word none = { o, 0 };
    jsize k = (jsize) strlen(key);
    for (jsize i = 0; i + k + 2 < n; i++) {
        if (o[i] != '"' || o[i + k + 1] != '"') continue;
        Word w = { o + i + 1, k };
        if (!is(w, key)) continue;
        jsize j = i + k + 2;
        while (j < n && (o[j] == ':' || space(o[j]))) j++;
        if (j < n && o[j] == '"') {
            jsize e = ++j;
            while (e < n && o[e] != '"') e++;
            Word v = { o + j, e - j };
            return v;
        }
        jsize e = j;
        while (e < n && o[e] != ',' && o[e] != '}' && !space(o[e])) e++;
        Word v = { o + j, e - j };
        return v;
    }
    return none;
}

/* Appends a word, with a space before it unless a line starts; cap upper-cases its first letter. */
static void word(JNIEnv *env, Buf *b, Word w, int *sep, int *cap) {
    if (*sep) putc16(b, ' ');
    if (*cap) {
        putc16(b, upper(env, w.p[0]));
        put(b, w.p + 1, w.n - 1);
    } else {
        put(b, w.p, w.n);
    }
    *sep = 1;
    *cap = ends(w.p[w.n - 1]);
}

JNIEXPORT jstring JNICALL
Java_app_fenvevex_android_Engine_clean(JNIEnv *env, jclass cls, jstring raw, jstring optionsJson) {
    (void) cls;
    if (!character) {
        jclass c = (*env)->FindClass(env, "java/lang/Character");
        toUpper = (*env)->GetStaticMethodID(env, c, "toUpperCase", "(C)C");
        toLower = (*env)->GetStaticMethodID(env, c, "toLowerCase", "(C)C");
        character = (*env)->NewGlobalRef(env, c);
    }
    jsize n = (*env)->GetStringLength(env, raw);
    jsize on = (*env)->GetStringLength(env, optionsJson);
    jchar *s = malloc((n + 1) * sizeof(jchar));
    jchar *o = malloc((on + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, raw, 0, n, s);
    (*env)->GetStringRegion(env, optionsJson, 0, on, o);
    Word tone = option(o, on, "tone"), bullet = option(o, on, "bullet");
    int email = is(option(o, on, "email"), "true");

    /* Words split on whitespace, fillers dropped, a word said twice in a row kept once. */
    Word *w = malloc((n / 2 + 1) * sizeof(Word));
    jsize count = 0;
    for (jsize i = 0; i < n;) {
        while (i < n && space(s[i])) i++;
        if (i == n) break;
        Word t = { s + i, 0 };
        while (i < n && !space(s[i])) i++;
        t.n = (jsize) (s + i - t.p);
        if (isFiller(t) || (count > 0 && same(env, w[count - 1], t))) continue;
        w[count++] = t;
    }

    Buf b = { 0 };
    int sep = 0, cap = 1;
    jsize i = 0;
    static const jchar I = 'I';
    /* A leading greeting and the name after it: their own line, then a blank line. */
    if (email && count > 1 && (is(w[0], "hi") || is(w[0], "hello") || is(w[0], "dear"))) {
        Word name = w[1];
        if (name.n > 1 && name.p[name.n - 1] == ',') name.n--;
        word(env, &b, w[0], &sep, &cap);
        cap = 1;
        word(env, &b, name, &sep, &cap);
        putc16(&b, ',');
        i = 2;
        if (i < count && is(w[i], "comma")) i++;
        if (i < count) {
            static const jchar gap[] = { '\n', '\n' };
            put(&b, gap, 2);
        }
        sep = 0;
        cap = 1;
    }
    for (; i < count; i++) {
        Word t = w[i];
        if (is(t, "comma")) {
            putc16(&b, ',');
        } else if (i + 1 < count && is(t, "full") && is(w[i + 1], "stop")) {
            putc16(&b, '.');
            cap = 1;
            i++;
        } else if (i + 1 < count && is(t, "question") && is(w[i + 1], "mark")) {
            putc16(&b, '?');
            cap = 1;
            i++;
        } else if (i + 1 < count && is(t, "bullet") && is(w[i + 1], "point")) {
            if (b.n > 0) putc16(&b, '\n');
            put(&b, bullet.p, bullet.n);
            sep = 0;
            cap = 1;
            i++;
        } else {
            if (is(t, "i")) t.p = &I;
            word(env, &b, t, &sep, &cap);
        }
    }
    while (b.n > 0 && space(b.p[b.n - 1])) b.n--;
    if ((is(tone, "formal") || is(tone, "prompt")) && b.n > 0
            && !ends(b.p[b.n - 1]) && b.p[b.n - 1] != ',')
        putc16(&b, '.');

    jstring out = (*env)->NewString(env, b.p ? b.p : s, b.n);
    free(b.p);
    free(w);
    free(o);
    free(s);
    return out;
}

JNIEXPORT jstring JNICALL
Java_app_fenvevex_android_Engine_punctuate(JNIEnv *env, jclass cls, jstring text, jstring languageCode) {
    (void) cls;
    jsize ln = (*env)->GetStringLength(env, languageCode);
    jchar l[4] = { 0 };
    if (ln == 2) (*env)->GetStringRegion(env, languageCode, 0, 2, l);
    Word lang = { l, ln == 2 ? 2 : 0 };
    int urdu = is(lang, "ur");
    jchar stop = urdu ? 0x06D4 : 0x0964;
    if (!urdu && !is(lang, "hi") && !is(lang, "mr") && !is(lang, "bn") && !is(lang, "pa") && !is(lang, "ne"))
        return text;
    jsize n = (*env)->GetStringLength(env, text);
    jchar *s = malloc((n + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, text, 0, n, s);
    for (jsize i = 0; i < n; i++) {
        if (s[i] == '.' && (i + 1 == n || space(s[i + 1]))) s[i] = stop;
        else if (urdu && s[i] == '?') s[i] = 0x061F;
        else if (urdu && s[i] == ',') s[i] = 0x060C;
    }
    jstring out = (*env)->NewString(env, s, n);
    free(s);
    return out;
}
