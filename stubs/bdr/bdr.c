/*
 * Stand-in for the library of the BDR extension, which the datastore preloads once clustered
 * (shared_preload_libraries = 'bdr'). Built without PostgreSQL's headers by install.sh; the replication itself is
 * bdr--1.0.sql on PostgreSQL's own logical replication, so this starts no per-database workers and says so, the line
 * ds/Watcher waits for.
 */
#include <stdbool.h>
#include <stddef.h>

typedef struct {
    int len, version, funcmaxargs, indexmaxkeys, namedatalen, float8byval;
    char abi_extra[32];
} Pg_magic_struct;

static const Pg_magic_struct magic = {sizeof(Pg_magic_struct), 1500, 100, 32, 64, 1, "PostgreSQL"};

const Pg_magic_struct *Pg_magic_func(void) { return &magic; }

extern bool errstart(int elevel, const char *domain);
extern int errmsg(const char *fmt, ...);
extern void errfinish(const char *filename, int lineno, const char *funcname);

void _PG_init(void)
{
    if (errstart(15 /* LOG */, NULL)) {
        errmsg("Found 0 BDR-labeled DBs; registered 0 new per-db workers");
        errfinish(__FILE__, __LINE__, __func__);
    }
}
