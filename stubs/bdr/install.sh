#!/bin/bash
# Installs the BDR stand-in into Debian's PostgreSQL 15 (as root, once per machine): the extension's control and
# script files, and its preload library built from bdr.c with gcc.
set -euo pipefail
dir=$(cd "$(dirname "$0")" && pwd)
share=${PGSHARE:-/usr/share/postgresql/15}
lib=${PGLIB:-/usr/lib/postgresql/15/lib}
install -m 644 "$dir/bdr.control" "$dir/bdr--1.0.sql" "$share/extension/"
gcc -shared -fPIC -O2 -o "$lib/bdr.so" "$dir/bdr.c"
