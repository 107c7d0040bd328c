/*
 * vault_ffi: the native core of 密匣 SafeVault, called through the UniFFI-style JNA bindings in
 * package uniffi.vault_ffi (UniffiLib.kt). Crypto comes from libsodium: Argon2id derives the key,
 * XChaCha20-Poly1305 seals the file.
 *
 * ABI: RustBuffer {u64 capacity; u64 len; u8 *data} by value; ForeignBytes {i32 len; u8 *data};
 * call status {i8 code; RustBuffer error_buf} by pointer. The callee frees every argument buffer.
 * Compound values are big-endian in the layouts of the FfiConverter*.kt files.
 *
 * Vault file: header (HDR_LEN bytes, also the AEAD's additional data) + sealed payload.
 *   0 magic "SVLT" · 4 u16 format version · 6 u8 KDF (1 = Argon2id) · 7 u8 reserved ·
 *   8 u32 opslimit · 12 u64 memlimit · 20 salt[16] · 36 nonce[24] · 60 key check[32]
 * The key check (BLAKE2b keyed with the derived key) tells a wrong password from a damaged file.
 * Payload: vault id (string), title (string), updatedAt (i64), entries (i32 count + EntryData).
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include <sodium.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

/* FfiError tags, as FfiConverterTypeFfiError reads them. */
enum { E_BAD_PASSWORD = 1, E_NOT_A_VAULT, E_CORRUPT, E_UNSUPPORTED, E_INVALID_INPUT, E_IO, E_CRYPTO };

#define FORMAT_VERSION 1
#define KDF_ARGON2ID 1
#define KDF_OPS 2U                    /* KdfProfile.MOBILE: libsodium's INTERACTIVE cost */
#define KDF_MEM (64ULL * 1024 * 1024)
#define SALT_LEN crypto_pwhash_SALTBYTES
#define NONCE_LEN crypto_aead_xchacha20poly1305_ietf_NPUBBYTES
#define KEY_LEN crypto_aead_xchacha20poly1305_ietf_KEYBYTES
#define MAC_LEN crypto_aead_xchacha20poly1305_ietf_ABYTES
#define CHECK_LEN 32
#define OFF_SALT 20
#define OFF_NONCE (OFF_SALT + SALT_LEN)
#define OFF_CHECK (OFF_NONCE + NONCE_LEN)
#define HDR_LEN (OFF_CHECK + CHECK_LEN)
#define KIND_MAX 6                    /* Kind: WEBSITE … CUSTOM */

typedef struct { int tag; char msg[512]; } Err;

static void err_set(Err *e, int tag, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
static void err_set(Err *e, int tag, const char *fmt, ...)
{
  va_list ap;
  va_start(ap, fmt);
  e->tag = tag;
  vsnprintf(e->msg, sizeof e->msg, fmt, ap);
  va_end(ap);
}

static void *xmalloc(size_t n)
{
  void *p = calloc(1, n ? n : 1);
  if (!p) abort();  /* like the allocator of the generated scaffolding: out of memory aborts */
  return p;
}

/* ---------- big-endian writer ---------- */

typedef struct { uint8_t *p; size_t len, cap; } Buf;

static void buf_init(Buf *b) { b->cap = 64; b->len = 0; b->p = xmalloc(b->cap); }

static void buf_need(Buf *b, size_t n)
{
  if (b->cap - b->len >= n) return;
  size_t cap = b->cap * 2;
  while (cap - b->len < n) cap *= 2;
  uint8_t *p = xmalloc(cap);
  memcpy(p, b->p, b->len);
  sodium_memzero(b->p, b->cap);  /* may hold secrets */
  free(b->p);
  b->p = p;
  b->cap = cap;
}

static void buf_free(Buf *b) { sodium_memzero(b->p, b->cap); free(b->p); b->p = NULL; }
static void put_bytes(Buf *b, const void *d, size_t n) { buf_need(b, n); if (n) memcpy(b->p + b->len, d, n); b->len += n; }
static void put_u8(Buf *b, uint8_t v) { put_bytes(b, &v, 1); }
static void put_u32(Buf *b, uint32_t v) { uint8_t t[4] = { v >> 24, v >> 16, v >> 8, v }; put_bytes(b, t, 4); }
static void put_u64(Buf *b, uint64_t v) { put_u32(b, (uint32_t)(v >> 32)); put_u32(b, (uint32_t)v); }
static void put_f64(Buf *b, double d) { uint64_t v; memcpy(&v, &d, 8); put_u64(b, v); }

/* ---------- big-endian reader ---------- */

typedef struct { const uint8_t *p; size_t len, pos; int bad; } Rd;

static int rd_take(Rd *r, uint8_t *out, size_t n)
{
  if (r->bad || r->len - r->pos < n) { r->bad = 1; memset(out, 0, n); return 0; }
  memcpy(out, r->p + r->pos, n);
  r->pos += n;
  return 1;
}
static uint8_t rd_u8(Rd *r) { uint8_t v; rd_take(r, &v, 1); return v; }
static uint32_t rd_u32(Rd *r) { uint8_t t[4]; rd_take(r, t, 4); return (uint32_t)t[0] << 24 | (uint32_t)t[1] << 16 | (uint32_t)t[2] << 8 | t[3]; }
static uint64_t rd_u64(Rd *r) { uint64_t hi = rd_u32(r); return hi << 32 | rd_u32(r); }
static size_t rd_left(const Rd *r) { return r->bad ? 0 : r->len - r->pos; }

/* ---------- strings: UTF-8 with length, NUL-terminated for convenience; p == NULL is None ---------- */

typedef struct { char *p; uint32_t n; } Str;

static Str str_copy(const void *d, size_t n)
{
  Str s = { xmalloc(n + 1), (uint32_t)n };
  if (n) memcpy(s.p, d, n);
  return s;
}
static void str_free(Str *s) { if (s->p) { sodium_memzero(s->p, s->n); free(s->p); } s->p = NULL; s->n = 0; }

static void put_str(Buf *b, const Str *s) { put_u32(b, s->n); put_bytes(b, s->p, s->n); }
static void put_opt(Buf *b, const Str *s) { if (!s->p) { put_u8(b, 0); } else { put_u8(b, 1); put_str(b, s); } }

static void rd_str(Rd *r, Str *s)
{
  uint32_t n = rd_u32(r);
  if (r->bad || n > r->len - r->pos) { r->bad = 1; s->p = NULL; s->n = 0; return; }
  *s = str_copy(r->p + r->pos, n);
  r->pos += n;
}
static void rd_opt(Rd *r, Str *s)
{
  s->p = NULL; s->n = 0;
  if (rd_u8(r)) rd_str(r, s);
}

/* ---------- EntryData: one serializer for the FFI and the file ---------- */

typedef struct { Str name, value; int8_t secret; } Field;
typedef struct { Str *v; uint32_t n; } StrSeq;
typedef struct {
  Str id; int32_t kind; Str title; StrSeq folder, tags; Str url, username, secret, note;
  Field *fields; uint32_t nfields; int64_t created_at, updated_at;
  int has_last_used; int64_t last_used_at; int8_t favorite;
} Entry;

static void seq_free(StrSeq *q) { for (uint32_t i = 0; i < q->n; i++) str_free(&q->v[i]); free(q->v); q->v = NULL; q->n = 0; }

static void entry_free(Entry *e)
{
  str_free(&e->id); str_free(&e->title); seq_free(&e->folder); seq_free(&e->tags);
  str_free(&e->url); str_free(&e->username); str_free(&e->secret); str_free(&e->note);
  for (uint32_t i = 0; i < e->nfields; i++) { str_free(&e->fields[i].name); str_free(&e->fields[i].value); }
  free(e->fields);
  memset(e, 0, sizeof *e);
}

static void put_seq(Buf *b, const StrSeq *q) { put_u32(b, q->n); for (uint32_t i = 0; i < q->n; i++) put_str(b, &q->v[i]); }

static void put_entry(Buf *b, const Entry *e)
{
  put_str(b, &e->id);
  put_u32(b, (uint32_t)e->kind);
  put_str(b, &e->title);
  put_seq(b, &e->folder);
  put_seq(b, &e->tags);
  put_opt(b, &e->url);
  put_opt(b, &e->username);
  put_str(b, &e->secret);
  put_opt(b, &e->note);
  put_u32(b, e->nfields);
  for (uint32_t i = 0; i < e->nfields; i++) {
    put_str(b, &e->fields[i].name);
    put_str(b, &e->fields[i].value);
    put_u8(b, e->fields[i].secret ? 1 : 0);
  }
  put_u64(b, (uint64_t)e->created_at);
  put_u64(b, (uint64_t)e->updated_at);
  if (e->has_last_used) { put_u8(b, 1); put_u64(b, (uint64_t)e->last_used_at); } else put_u8(b, 0);
  put_u8(b, e->favorite ? 1 : 0);
}

static void rd_seq(Rd *r, StrSeq *q)
{
  uint32_t n = rd_u32(r);
  if (n > rd_left(r) / 4) { r->bad = 1; return; }  /* each string takes at least 4 bytes */
  q->v = xmalloc(sizeof(Str) * n);
  for (q->n = 0; q->n < n && !r->bad; q->n++) rd_str(r, &q->v[q->n]);
}

/* Reads one EntryData; on failure r->bad is set and e can still be freed with entry_free. */
static void rd_entry(Rd *r, Entry *e)
{
  memset(e, 0, sizeof *e);
  rd_str(r, &e->id);
  e->kind = (int32_t)rd_u32(r);
  if (e->kind < 1 || e->kind > KIND_MAX) r->bad = 1;
  rd_str(r, &e->title);
  rd_seq(r, &e->folder);
  rd_seq(r, &e->tags);
  rd_opt(r, &e->url);
  rd_opt(r, &e->username);
  rd_str(r, &e->secret);
  rd_opt(r, &e->note);
  uint32_t n = rd_u32(r);
  if (n > rd_left(r) / 9) { r->bad = 1; return; }  /* each field takes at least 9 bytes */
  e->fields = xmalloc(sizeof(Field) * n);
  for (e->nfields = 0; e->nfields < n && !r->bad; e->nfields++) {
    Field *f = &e->fields[e->nfields];
    rd_str(r, &f->name);
    rd_str(r, &f->value);
    f->secret = rd_u8(r) != 0;
  }
  e->created_at = (int64_t)rd_u64(r);
  e->updated_at = (int64_t)rd_u64(r);
  e->has_last_used = rd_u8(r) != 0;
  if (e->has_last_used) e->last_used_at = (int64_t)rd_u64(r);
  e->favorite = rd_u8(r) != 0;
}

/* ---------- RustBuffer and call status ---------- */

static RustBuffer rb_of_buf(Buf *b) { RustBuffer rb = { b->cap, b->len, b->p }; b->p = NULL; return rb; }

static RustBuffer rb_of_bytes(const void *d, size_t n)
{
  RustBuffer rb = { n, n, xmalloc(n) };
  if (n) memcpy(rb.data, d, n);
  return rb;
}

static void rb_release(RustBuffer rb)
{
  if (rb.data) { sodium_memzero(rb.data, rb.capacity); free(rb.data); }
}

/* A string argument: raw UTF-8 without a prefix. The buffer is consumed. */
static Str take_str(RustBuffer rb)
{
  Str s = str_copy(rb.data, rb.data ? rb.len : 0);
  rb_release(rb);
  return s;
}

static void status_error(RustCallStatus *st, const Err *e)
{
  Buf b;
  buf_init(&b);
  put_u32(&b, (uint32_t)e->tag);
  if (e->tag >= E_CORRUPT) { Str m = { (char *)e->msg, (uint32_t)strlen(e->msg) }; put_str(&b, &m); }
  st->code = 1;
  st->error_buf = rb_of_buf(&b);
}

/* Code 2: the buffer holds the message as raw UTF-8. */
static void status_unexpected(RustCallStatus *st, const char *msg)
{
  st->code = 2;
  st->error_buf = rb_of_bytes(msg, strlen(msg));
}

RustBuffer ffi_vault_ffi_rustbuffer_alloc(int64_t size, RustCallStatus *st)
{
  RustBuffer rb = { 0, 0, NULL };
  if (size < 0) { status_unexpected(st, "RustBuffer 大小无效"); return rb; }
  rb.capacity = rb.len = (uint64_t)size;
  rb.data = xmalloc((size_t)size);
  return rb;
}

RustBuffer ffi_vault_ffi_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st)
{
  if (bytes.len < 0) { RustBuffer rb = { 0, 0, NULL }; status_unexpected(st, "ForeignBytes 长度无效"); return rb; }
  return rb_of_bytes(bytes.data, (size_t)bytes.len);
}

void ffi_vault_ffi_rustbuffer_free(RustBuffer buf, RustCallStatus *st)
{
  (void)st;
  rb_release(buf);
}

RustBuffer ffi_vault_ffi_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *st)
{
  if (additional < 0) { status_unexpected(st, "RustBuffer 扩容大小无效"); return buf; }
  uint64_t need = buf.len + (uint64_t)additional;
  if (need <= buf.capacity && buf.data) return buf;
  uint8_t *p = xmalloc((size_t)need);
  if (buf.len) memcpy(p, buf.data, buf.len);
  rb_release(buf);
  buf.data = p;
  buf.capacity = need;
  return buf;
}

/* ---------- contract version and checksums, as uniffiCheckApiChecksums expects ---------- */

uint32_t ffi_vault_ffi_uniffi_contract_version(void) { return 29; }
uint16_t uniffi_vault_ffi_checksum_func_check_master_password_strength(void) { return 31709; }
uint16_t uniffi_vault_ffi_checksum_func_core_version(void) { return 18356; }
uint16_t uniffi_vault_ffi_checksum_func_create_vault(void) { return 1140; }
uint16_t uniffi_vault_ffi_checksum_func_generate_password(void) { return 2667; }
uint16_t uniffi_vault_ffi_checksum_func_open_vault(void) { return 46895; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_add_entry(void) { return 2572; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_change_password(void) { return 59469; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_entries(void) { return 43898; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_entry(void) { return 30631; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_entry_count(void) { return 44591; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_export_encrypted(void) { return 22653; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_is_dirty(void) { return 2910; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_key_locked(void) { return 36959; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_path(void) { return 9337; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_remove_entry(void) { return 40685; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_save(void) { return 18989; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_search(void) { return 42865; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_search_exact(void) { return 49267; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_set_favorite(void) { return 31265; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_title(void) { return 198; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_updated_at(void) { return 23639; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_upsert_entry(void) { return 22180; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_vault_id(void) { return 9418; }
uint16_t uniffi_vault_ffi_checksum_method_vaulthandle_verify_password(void) { return 64414; }

/* ---------- the vault ---------- */

typedef struct {
  pthread_mutex_t mu;
  int refs;                       /* atomic; one per handle reference */
  Str path, vault_id, title;
  int64_t updated_at;
  Entry *entries;
  uint32_t n, cap;
  uint8_t *key;                   /* sodium_malloc'd */
  int key_locked;
  uint32_t ops;
  uint64_t mem;
  uint8_t salt[SALT_LEN], check[CHECK_LEN];
  int dirty;
} Vault;

static Vault *vault_new(const Str *path)
{
  Vault *v = xmalloc(sizeof *v);
  pthread_mutex_init(&v->mu, NULL);
  v->refs = 1;
  v->path = str_copy(path->p, path->n);
  v->key = sodium_malloc(KEY_LEN);
  if (!v->key) abort();
  v->key_locked = sodium_mlock(v->key, KEY_LEN) == 0;
  return v;
}

static void vault_free(Vault *v)
{
  for (uint32_t i = 0; i < v->n; i++) entry_free(&v->entries[i]);
  free(v->entries);
  str_free(&v->path); str_free(&v->vault_id); str_free(&v->title);
  sodium_free(v->key);
  pthread_mutex_destroy(&v->mu);
  free(v);
}

static void vault_release(Vault *v)
{
  if (__atomic_sub_fetch(&v->refs, 1, __ATOMIC_ACQ_REL) == 0) vault_free(v);
}

/* Derives the key for (password, salt, ops, mem) into key and its key check into check. */
static int derive(uint8_t *key, uint8_t *check, const Str *pw, const uint8_t *salt, uint32_t ops, uint64_t mem, Err *e)
{
  if (crypto_pwhash(key, KEY_LEN, pw->p, pw->n, salt, ops, (size_t)mem, crypto_pwhash_ALG_ARGON2ID13) != 0) {
    err_set(e, E_CRYPTO, "密钥派生失败（内存不足）");
    return 0;
  }
  static const char label[] = "SafeVault key check";
  crypto_generichash(check, CHECK_LEN, (const uint8_t *)label, sizeof label - 1, key, KEY_LEN);
  return 1;
}

static int64_t now_seconds(void) { return (int64_t)time(NULL); }

static int write_all(int fd, const uint8_t *p, size_t n)
{
  while (n) {
    ssize_t w = write(fd, p, n);
    if (w < 0) { if (errno == EINTR) continue; return 0; }
    p += w;
    n -= (size_t)w;
  }
  return 1;
}

/* Seals the vault into target through a temp file in the same folder and rename(). */
static int vault_write(Vault *v, const char *target, uint64_t *bytes, Err *e)
{
  Buf pl;
  buf_init(&pl);
  put_str(&pl, &v->vault_id);
  put_str(&pl, &v->title);
  put_u64(&pl, (uint64_t)v->updated_at);
  put_u32(&pl, v->n);
  for (uint32_t i = 0; i < v->n; i++) put_entry(&pl, &v->entries[i]);

  size_t total = HDR_LEN + pl.len + MAC_LEN;
  uint8_t *out = xmalloc(total);
  memcpy(out, "SVLT", 4);
  out[4] = FORMAT_VERSION >> 8; out[5] = FORMAT_VERSION & 0xff;
  out[6] = KDF_ARGON2ID; out[7] = 0;
  for (int i = 0; i < 4; i++) out[8 + i] = (uint8_t)(v->ops >> (24 - 8 * i));
  for (int i = 0; i < 8; i++) out[12 + i] = (uint8_t)(v->mem >> (56 - 8 * i));
  memcpy(out + OFF_SALT, v->salt, SALT_LEN);
  randombytes_buf(out + OFF_NONCE, NONCE_LEN);
  memcpy(out + OFF_CHECK, v->check, CHECK_LEN);
  crypto_aead_xchacha20poly1305_ietf_encrypt(out + HDR_LEN, NULL, pl.p, pl.len, out, HDR_LEN, NULL,
                                             out + OFF_NONCE, v->key);
  buf_free(&pl);

  size_t tl = strlen(target);
  char *tmp = xmalloc(tl + 16);
  memcpy(tmp, target, tl);
  memcpy(tmp + tl, ".tmp-XXXXXX", 12);
  int ok = 0, fd = mkstemp(tmp);
  if (fd >= 0) {
    ok = write_all(fd, out, total) && fsync(fd) == 0;
    int saved = errno;
    if (close(fd) != 0 && ok) { ok = 0; saved = errno; }
    if (ok && rename(tmp, target) != 0) { ok = 0; saved = errno; }
    if (!ok) unlink(tmp);
    errno = saved;
  }
  if (!ok) err_set(e, E_IO, "写入密码库文件失败：%s", strerror(errno));
  else *bytes = total;
  free(tmp);
  free(out);
  return ok;
}

/* Writes the vault to its own file after a change; dirty stays set if that fails. */
static int vault_commit(Vault *v, Err *e)
{
  uint64_t bytes;
  v->updated_at = now_seconds();
  v->dirty = 1;
  if (!vault_write(v, v->path.p, &bytes, e)) return 0;
  v->dirty = 0;
  return 1;
}

static int find_entry(const Vault *v, const Str *id)
{
  for (uint32_t i = 0; i < v->n; i++)
    if (v->entries[i].id.n == id->n && memcmp(v->entries[i].id.p, id->p, id->n) == 0) return (int)i;
  return -1;
}

static void push_entry(Vault *v, Entry *e)
{
  if (v->n == v->cap) {
    v->cap = v->cap ? v->cap * 2 : 16;
    Entry *p = xmalloc(sizeof(Entry) * v->cap);
    if (v->n) memcpy(p, v->entries, sizeof(Entry) * v->n);
    free(v->entries);
    v->entries = p;
  }
  v->entries[v->n++] = *e;
}

static int check_path(const Str *p, Err *e)
{
  if (p->n == 0) { err_set(e, E_INVALID_INPUT, "文件路径不能为空"); return 0; }
  if (memchr(p->p, 0, p->n)) { err_set(e, E_INVALID_INPUT, "文件路径无效"); return 0; }
  return 1;
}

static int init_sodium(Err *e)
{
  if (sodium_init() < 0) { err_set(e, E_CRYPTO, "加密库初始化失败"); return 0; }
  return 1;
}

/* ---------- functions ---------- */

RustBuffer uniffi_vault_ffi_fn_func_core_version(RustCallStatus *st)
{
  (void)st;
  char s[96];
  snprintf(s, sizeof s, "vault_ffi 1.0.0 (libsodium %s)", sodium_version_string());
  return rb_of_bytes(s, strlen(s));
}

void *uniffi_vault_ffi_fn_func_create_vault(RustBuffer path, RustBuffer password, RustBuffer profile, RustCallStatus *st)
{
  Str p = take_str(path), pw = take_str(password);
  Rd r = { profile.data, profile.data ? profile.len : 0, 0, 0 };
  uint32_t prof = rd_u32(&r);
  if (r.pos != r.len) r.bad = 1;
  rb_release(profile);

  Err e = { 0, "" };
  Vault *v = NULL;
  if (!init_sodium(&e) || !check_path(&p, &e)) {
  } else if (pw.n == 0) {
    err_set(&e, E_INVALID_INPUT, "主密码不能为空");
  } else if (r.bad || prof != 1) {
    err_set(&e, E_INVALID_INPUT, "未知的密钥派生配置");
  } else {
    v = vault_new(&p);
    v->ops = KDF_OPS;
    v->mem = KDF_MEM;
    randombytes_buf(v->salt, SALT_LEN);
    uint8_t id[16];
    randombytes_buf(id, sizeof id);
    id[6] = (id[6] & 0x0f) | 0x40;  /* UUID version 4 layout */
    id[8] = (id[8] & 0x3f) | 0x80;
    char hex[37];
    snprintf(hex, sizeof hex, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             id[0], id[1], id[2], id[3], id[4], id[5], id[6], id[7], id[8], id[9], id[10], id[11], id[12],
             id[13], id[14], id[15]);
    v->vault_id = str_copy(hex, 36);
    /* Title: the file name without folder and extension. */
    const char *base = strrchr(p.p, '/');
    base = base ? base + 1 : p.p;
    const char *dot = strrchr(base, '.');
    v->title = str_copy(base, dot && dot != base ? (size_t)(dot - base) : strlen(base));
    if (!derive(v->key, v->check, &pw, v->salt, v->ops, v->mem, &e) || !vault_commit(v, &e)) {
      vault_free(v);
      v = NULL;
    }
  }
  if (!v) status_error(st, &e);
  str_free(&p);
  str_free(&pw);
  return v;
}

static int read_file(const char *path, uint8_t **data, size_t *n, Err *e)
{
  int fd = open(path, O_RDONLY | O_CLOEXEC);
  struct stat sb;
  if (fd < 0 || fstat(fd, &sb) != 0) goto fail;
  if (S_ISDIR(sb.st_mode)) { errno = EISDIR; goto fail; }
  size_t cap = sb.st_size > 0 ? (size_t)sb.st_size : 0, len = 0;
  uint8_t *p = xmalloc(cap + 1);
  for (;;) {
    if (len == cap + 1) {  /* the file grew since fstat */
      uint8_t *q = xmalloc(cap * 2 + 2);
      memcpy(q, p, len);
      free(p);
      p = q;
      cap = cap * 2 + 1;
    }
    ssize_t got = read(fd, p + len, cap + 1 - len);
    if (got < 0) {
      if (errno == EINTR) continue;
      int saved = errno;
      free(p);
      errno = saved;
      goto fail;
    }
    if (got == 0) break;
    len += (size_t)got;
  }
  close(fd);
  *data = p;
  *n = len;
  return 1;
fail:
  err_set(e, E_IO, "读取密码库文件失败：%s", strerror(errno));
  if (fd >= 0) close(fd);
  return 0;
}

static uint64_t be(const uint8_t *p, int n)
{
  uint64_t v = 0;
  for (int i = 0; i < n; i++) v = v << 8 | p[i];
  return v;
}

static Vault *vault_open(const Str *path, const Str *pw, Err *e)
{
  uint8_t *f;
  size_t n;
  if (!read_file(path->p, &f, &n, e)) return NULL;
  Vault *v = NULL;
  uint8_t *plain = NULL;
  size_t plen = 0;
  if (n < 6 || memcmp(f, "SVLT", 4) != 0) { err_set(e, E_NOT_A_VAULT, "不是密码库文件"); goto out; }
  if (be(f + 4, 2) != FORMAT_VERSION) {
    err_set(e, E_UNSUPPORTED, "不支持的密码库格式版本：%u", (unsigned)be(f + 4, 2));
    goto out;
  }
  if (n < HDR_LEN + MAC_LEN) { err_set(e, E_NOT_A_VAULT, "不是密码库文件"); goto out; }
  if (f[6] != KDF_ARGON2ID) { err_set(e, E_UNSUPPORTED, "不支持的密钥派生算法：%u", f[6]); goto out; }
  uint64_t ops = be(f + 8, 4), mem = be(f + 12, 8);
  if (ops < crypto_pwhash_OPSLIMIT_MIN || ops > 32 || mem < crypto_pwhash_MEMLIMIT_MIN || mem > (1ULL << 30)) {
    err_set(e, E_CORRUPT, "密码库文件已损坏：密钥派生参数无效");
    goto out;
  }
  v = vault_new(path);
  v->ops = (uint32_t)ops;
  v->mem = mem;
  memcpy(v->salt, f + OFF_SALT, SALT_LEN);
  if (!derive(v->key, v->check, pw, v->salt, v->ops, v->mem, e)) goto out;
  if (sodium_memcmp(v->check, f + OFF_CHECK, CHECK_LEN) != 0) { err_set(e, E_BAD_PASSWORD, "主密码错误"); goto out; }
  plain = xmalloc(n - HDR_LEN);
  unsigned long long pl = 0;
  if (crypto_aead_xchacha20poly1305_ietf_decrypt(plain, &pl, NULL, f + HDR_LEN, n - HDR_LEN, f, HDR_LEN,
                                                 f + OFF_NONCE, v->key) != 0) {
    err_set(e, E_CORRUPT, "密码库文件已损坏：数据校验失败");
    goto out;
  }
  plen = (size_t)pl;
  Rd r = { plain, plen, 0, 0 };
  rd_str(&r, &v->vault_id);
  rd_str(&r, &v->title);
  v->updated_at = (int64_t)rd_u64(&r);
  uint32_t count = rd_u32(&r);
  if (count > rd_left(&r)) r.bad = 1;
  for (uint32_t i = 0; i < count && !r.bad; i++) {
    Entry en;
    rd_entry(&r, &en);
    if (r.bad) entry_free(&en);
    else push_entry(v, &en);
  }
  if (r.bad || r.pos != r.len) { err_set(e, E_CORRUPT, "密码库文件已损坏：内容无法解析"); goto out; }
  e->tag = 0;
out:
  if (plain) { sodium_memzero(plain, n - HDR_LEN); free(plain); }
  free(f);
  if (e->tag && v) { vault_free(v); v = NULL; }
  return v;
}

void *uniffi_vault_ffi_fn_func_open_vault(RustBuffer path, RustBuffer password, RustCallStatus *st)
{
  Str p = take_str(path), pw = take_str(password);
  Err e = { 0, "" };
  Vault *v = NULL;
  if (!init_sodium(&e) || !check_path(&p, &e)) {
  } else if (pw.n == 0) {
    err_set(&e, E_INVALID_INPUT, "主密码不能为空");
  } else {
    v = vault_open(&p, &pw, &e);
  }
  if (!v) status_error(st, &e);
  str_free(&p);
  str_free(&pw);
  return v;
}

/* log2 without libm: n = 2^k · x with x in [1, 2), ln x = 2·atanh((x-1)/(x+1)). */
static double log2_of(unsigned n)
{
  double x = n, k = 0;
  while (x >= 2.0) { x /= 2.0; k += 1; }
  double y = (x - 1) / (x + 1), y2 = y * y, term = y, sum = 0;
  for (int i = 1; i < 80; i += 2) { sum += term / i; term *= y2; }
  return k + 2 * sum / 0.69314718055994530942;
}

RustBuffer uniffi_vault_ffi_fn_func_generate_password(RustBuffer spec, RustCallStatus *st)
{
  Rd r = { spec.data, spec.data ? spec.len : 0, 0, 0 };
  uint32_t length = rd_u32(&r);
  int flags[6];
  for (int i = 0; i < 6; i++) flags[i] = rd_u8(&r) != 0;
  int bad = r.bad || r.pos != r.len;
  rb_release(spec);

  static const char *const sets[4] = {
    "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789", "!@#$%^&*()-_=+[]{};:,.<>?/~",
  };
  int exclude = flags[4], require_each = flags[5];
  char chosen[4][32], pool[128];
  unsigned sizes[4], nsets = 0, npool = 0;
  for (int s = 0; s < 4; s++) {
    if (!flags[s]) continue;
    unsigned k = 0;
    for (const char *c = sets[s]; *c; c++)
      if (!exclude || !strchr("0O1lI", *c)) { chosen[nsets][k++] = *c; pool[npool++] = *c; }
    sizes[nsets++] = k;
  }
  Err e = { 0, "" };
  RustBuffer out = { 0, 0, NULL };
  if (bad) err_set(&e, E_INVALID_INPUT, "生成规则无效");
  else if (nsets == 0) err_set(&e, E_INVALID_INPUT, "请至少选择一种字符类型");
  else if (length == 0 || length > 1024) err_set(&e, E_INVALID_INPUT, "密码长度须在 1 到 1024 之间");
  else if (require_each && length < nsets)
    err_set(&e, E_INVALID_INPUT, "密码长度 %u 不足以包含所选的 %u 类字符", length, nsets);
  else if (!init_sodium(&e)) {
  }
  if (e.tag) { status_error(st, &e); return out; }

  char *pw = xmalloc(length);
  unsigned i = 0;
  if (require_each)
    for (; i < nsets; i++) pw[i] = chosen[i][randombytes_uniform(sizes[i])];
  for (; i < length; i++) pw[i] = pool[randombytes_uniform(npool)];
  for (unsigned j = length - 1; j > 0; j--) {  /* Fisher–Yates, so the required ones sit anywhere */
    unsigned k = randombytes_uniform(j + 1);
    char t = pw[j]; pw[j] = pw[k]; pw[k] = t;
  }
  Buf b;
  buf_init(&b);
  Str s = { pw, length };
  put_str(&b, &s);
  put_f64(&b, length * log2_of(npool));
  sodium_memzero(pw, length);
  free(pw);
  return rb_of_buf(&b);
}

RustBuffer uniffi_vault_ffi_fn_func_check_master_password_strength(RustBuffer password, RustCallStatus *st)
{
  (void)st;
  Str pw = take_str(password);
  unsigned chars = 0;
  int lower = 0, upper = 0, digit = 0, other = 0;
  for (uint32_t i = 0; i < pw.n; i++) {
    unsigned char c = (unsigned char)pw.p[i];
    if ((c & 0xc0) != 0x80) chars++;  /* count code points, not bytes */
    if (c >= 'a' && c <= 'z') lower = 1;
    else if (c >= 'A' && c <= 'Z') upper = 1;
    else if (c >= '0' && c <= '9') digit = 1;
    else other = 1;
  }
  str_free(&pw);
  /* A single repeated character is one kind, so the kinds rule refuses it too. */
  int short_ = chars < 8, few = lower + upper + digit + other < 3;
  const char *msg = NULL;
  if (short_ && few) msg = "主密码太短且字符种类太少：至少需要 8 个字符，并包含大写字母、小写字母、数字、符号中的至少三类。";
  else if (short_) msg = "主密码太短：至少需要 8 个字符。";
  else if (few) msg = "主密码字符种类太少：需包含大写字母、小写字母、数字、符号中的至少三类。";
  Buf b;
  buf_init(&b);
  if (msg) { Str m = { (char *)msg, (uint32_t)strlen(msg) }; put_opt(&b, &m); }
  else put_u8(&b, 0);
  return rb_of_buf(&b);
}

/* ---------- handle ---------- */

void *uniffi_vault_ffi_fn_clone_vaulthandle(void *ptr, RustCallStatus *st)
{
  (void)st;
  __atomic_add_fetch(&((Vault *)ptr)->refs, 1, __ATOMIC_RELAXED);
  return ptr;
}

void uniffi_vault_ffi_fn_free_vaulthandle(void *ptr, RustCallStatus *st)
{
  (void)st;
  vault_release(ptr);
}

/* Every method takes the vault's lock and, at its end, consumes the reference it was given. */
static Vault *enter(void *ptr) { Vault *v = ptr; pthread_mutex_lock(&v->mu); return v; }
static void leave(Vault *v) { pthread_mutex_unlock(&v->mu); vault_release(v); }

/* Methods without an error type report failures as unexpected (code 2) with a Chinese message. */
static void fail_unexpected(RustCallStatus *st, const Err *e) { status_unexpected(st, e->msg); }

static int parse_entry_arg(RustBuffer rb, Entry *en)
{
  Rd r = { rb.data, rb.data ? rb.len : 0, 0, 0 };
  rd_entry(&r, en);
  int ok = !r.bad && r.pos == r.len;
  rb_release(rb);
  if (!ok) entry_free(en);
  return ok;
}

void uniffi_vault_ffi_fn_method_vaulthandle_add_entry(void *ptr, RustBuffer entry, RustCallStatus *st)
{
  Vault *v = enter(ptr);
  Entry en;
  Err e = { 0, "" };
  if (!parse_entry_arg(entry, &en)) {
    status_unexpected(st, "条目数据无效");
  } else if (find_entry(v, &en.id) >= 0) {
    entry_free(&en);
    status_unexpected(st, "条目已存在");
  } else {
    push_entry(v, &en);
    if (!vault_commit(v, &e)) fail_unexpected(st, &e);
  }
  leave(v);
}

int8_t uniffi_vault_ffi_fn_method_vaulthandle_upsert_entry(void *ptr, RustBuffer entry, RustCallStatus *st)
{
  Vault *v = enter(ptr);
  Entry en;
  Err e = { 0, "" };
  int8_t inserted = 0;
  if (!parse_entry_arg(entry, &en)) {
    status_unexpected(st, "条目数据无效");
  } else {
    int i = find_entry(v, &en.id);
    if (i >= 0) {
      entry_free(&v->entries[i]);
      v->entries[i] = en;
    } else {
      push_entry(v, &en);
      inserted = 1;
    }
    if (!vault_commit(v, &e)) fail_unexpected(st, &e);
  }
  leave(v);
  return inserted;
}

int8_t uniffi_vault_ffi_fn_method_vaulthandle_remove_entry(void *ptr, RustBuffer id, RustCallStatus *st)
{
  Vault *v = enter(ptr);
  Str s = take_str(id);
  Err e = { 0, "" };
  int i = find_entry(v, &s);
  if (i >= 0) {
    entry_free(&v->entries[i]);
    memmove(&v->entries[i], &v->entries[i + 1], sizeof(Entry) * (v->n - (uint32_t)i - 1));
    v->n--;
    if (!vault_commit(v, &e)) fail_unexpected(st, &e);
  }
  str_free(&s);
  leave(v);
  return i >= 0;
}

int8_t uniffi_vault_ffi_fn_method_vaulthandle_set_favorite(void *ptr, RustBuffer id, int8_t favorite, RustCallStatus *st)
{
  Vault *v = enter(ptr);
  Str s = take_str(id);
  Err e = { 0, "" };
  int i = find_entry(v, &s);
  if (i >= 0) {
    v->entries[i].favorite = favorite != 0;
    if (!vault_commit(v, &e)) fail_unexpected(st, &e);
  }
  str_free(&s);
  leave(v);
  return i >= 0;
}

int64_t uniffi_vault_ffi_fn_method_vaulthandle_change_password(void *ptr, RustBuffer new_password, RustCallStatus *st)
{
  Vault *v = enter(ptr);
  Str pw = take_str(new_password);
  Err e = { 0, "" };
  uint64_t bytes = 0;
  if (pw.n == 0) {
    err_set(&e, E_INVALID_INPUT, "主密码不能为空");
  } else {
    /* Keep the old key until the file with the new one is on disk. */
    uint8_t *old_key = sodium_malloc(KEY_LEN), old_salt[SALT_LEN], old_check[CHECK_LEN];
    if (!old_key) abort();
    memcpy(old_key, v->key, KEY_LEN);
    memcpy(old_salt, v->salt, SALT_LEN);
    memcpy(old_check, v->check, CHECK_LEN);
    uint32_t old_ops = v->ops;
    uint64_t old_mem = v->mem;
    v->ops = KDF_OPS;
    v->mem = KDF_MEM;
    randombytes_buf(v->salt, SALT_LEN);
    if (derive(v->key, v->check, &pw, v->salt, v->ops, v->mem, &e)) {
      v->updated_at = now_seconds();
      v->dirty = 1;
      if (vault_write(v, v->path.p, &bytes, &e)) v->dirty = 0;
    }
    if (e.tag) {
      memcpy(v->key, old_key, KEY_LEN);
      memcpy(v->salt, old_salt, SALT_LEN);
      memcpy(v->check, old_check, CHECK_LEN);
      v->ops = old_ops;
      v->mem = old_mem;
    }
    sodium_free(old_key);
  }
  if (e.tag) status_error(st, &e);
  str_free(&pw);
  leave(v);
  return (int64_t)bytes;
}

int8_t uniffi_vault_ffi_fn_method_vaulthandle_verify_password(void *ptr, RustBuffer password, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  Str pw = take_str(password);
  Err e = { 0, "" };
  int ok = 0;
  uint8_t *key = sodium_malloc(KEY_LEN), check[CHECK_LEN];
  if (!key) abort();
  if (pw.n > 0 && derive(key, check, &pw, v->salt, v->ops, v->mem, &e))
    ok = sodium_memcmp(key, v->key, KEY_LEN) == 0;
  sodium_free(key);
  str_free(&pw);
  leave(v);
  return (int8_t)ok;
}

int64_t uniffi_vault_ffi_fn_method_vaulthandle_save(void *ptr, RustCallStatus *st)
{
  Vault *v = enter(ptr);
  Err e = { 0, "" };
  uint64_t bytes = 0;
  if (vault_write(v, v->path.p, &bytes, &e)) v->dirty = 0;
  else status_error(st, &e);
  leave(v);
  return (int64_t)bytes;
}

int64_t uniffi_vault_ffi_fn_method_vaulthandle_export_encrypted(void *ptr, RustBuffer target, RustCallStatus *st)
{
  Vault *v = enter(ptr);
  Str t = take_str(target);
  Err e = { 0, "" };
  uint64_t bytes = 0;
  if (check_path(&t, &e)) vault_write(v, t.p, &bytes, &e);
  if (e.tag) status_error(st, &e);
  str_free(&t);
  leave(v);
  return (int64_t)bytes;
}

static RustBuffer entries_where(Vault *v, int (*match)(const Entry *, const Str *), const Str *kw)
{
  Buf b;
  buf_init(&b);
  put_u32(&b, 0);
  uint32_t count = 0;
  for (uint32_t i = 0; i < v->n; i++)
    if (!match || match(&v->entries[i], kw)) { put_entry(&b, &v->entries[i]); count++; }
  for (int i = 0; i < 4; i++) b.p[i] = (uint8_t)(count >> (24 - 8 * i));
  return rb_of_buf(&b);
}

RustBuffer uniffi_vault_ffi_fn_method_vaulthandle_entries(void *ptr, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  RustBuffer rb = entries_where(v, NULL, NULL);
  leave(v);
  return rb;
}

static int lower_ascii(int c) { return c >= 'A' && c <= 'Z' ? c + 32 : c; }

static int contains_ci(const Str *hay, const Str *kw)
{
  if (!hay->p || kw->n > hay->n) return 0;
  for (uint32_t i = 0; i + kw->n <= hay->n; i++) {
    uint32_t j = 0;
    while (j < kw->n && lower_ascii((unsigned char)hay->p[i + j]) == lower_ascii((unsigned char)kw->p[j])) j++;
    if (j == kw->n) return 1;
  }
  return 0;
}

static int equals(const Str *a, const Str *b) { return a->p && a->n == b->n && memcmp(a->p, b->p, b->n) == 0; }

static int match_any(const Entry *e, const Str *kw, int (*test)(const Str *, const Str *))
{
  if (test(&e->title, kw) || test(&e->username, kw) || test(&e->url, kw)) return 1;
  for (uint32_t i = 0; i < e->tags.n; i++)
    if (test(&e->tags.v[i], kw)) return 1;
  return 0;
}
static int match_substring(const Entry *e, const Str *kw) { return match_any(e, kw, contains_ci); }
static int match_exact(const Entry *e, const Str *kw) { return match_any(e, kw, equals); }

RustBuffer uniffi_vault_ffi_fn_method_vaulthandle_search(void *ptr, RustBuffer keyword, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  Str kw = take_str(keyword);
  RustBuffer rb = entries_where(v, match_substring, &kw);
  str_free(&kw);
  leave(v);
  return rb;
}

RustBuffer uniffi_vault_ffi_fn_method_vaulthandle_search_exact(void *ptr, RustBuffer keyword, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  Str kw = take_str(keyword);
  RustBuffer rb = entries_where(v, match_exact, &kw);
  str_free(&kw);
  leave(v);
  return rb;
}

RustBuffer uniffi_vault_ffi_fn_method_vaulthandle_entry(void *ptr, RustBuffer id, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  Str s = take_str(id);
  int i = find_entry(v, &s);
  Buf b;
  buf_init(&b);
  if (i >= 0) { put_u8(&b, 1); put_entry(&b, &v->entries[i]); }
  else put_u8(&b, 0);
  str_free(&s);
  leave(v);
  return rb_of_buf(&b);
}

int32_t uniffi_vault_ffi_fn_method_vaulthandle_entry_count(void *ptr, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  int32_t n = (int32_t)v->n;
  leave(v);
  return n;
}

int8_t uniffi_vault_ffi_fn_method_vaulthandle_is_dirty(void *ptr, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  int8_t d = (int8_t)v->dirty;
  leave(v);
  return d;
}

int8_t uniffi_vault_ffi_fn_method_vaulthandle_key_locked(void *ptr, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  int8_t l = (int8_t)v->key_locked;
  leave(v);
  return l;
}

static RustBuffer str_result(void *ptr, size_t field)
{
  Vault *v = enter(ptr);
  const Str *s = (const Str *)((const char *)v + field);
  RustBuffer rb = rb_of_bytes(s->p, s->n);
  leave(v);
  return rb;
}

RustBuffer uniffi_vault_ffi_fn_method_vaulthandle_path(void *ptr, RustCallStatus *st)
{
  (void)st;
  return str_result(ptr, offsetof(Vault, path));
}

RustBuffer uniffi_vault_ffi_fn_method_vaulthandle_title(void *ptr, RustCallStatus *st)
{
  (void)st;
  return str_result(ptr, offsetof(Vault, title));
}

RustBuffer uniffi_vault_ffi_fn_method_vaulthandle_vault_id(void *ptr, RustCallStatus *st)
{
  (void)st;
  return str_result(ptr, offsetof(Vault, vault_id));
}

int64_t uniffi_vault_ffi_fn_method_vaulthandle_updated_at(void *ptr, RustCallStatus *st)
{
  (void)st;
  Vault *v = enter(ptr);
  int64_t t = v->updated_at;
  leave(v);
  return t;
}
