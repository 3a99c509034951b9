#!/bin/bash
# Lays out an ETX Server home: dist/make-home.sh HOME [--datastore-only]
# The whole home needs `mvn package` first (target/etx-server-*.jar and target/lib). --datastore-only lays out just what
# ds/Etxdb runs (lib/libexec/<os>-<arch> with PostgreSQL 15 from Debian: apt-get install postgresql-15), the web app's files,
# lib/scripts, the custom CSS template and the stand-in packages (dist/standin-packages.sh).
set -euo pipefail
src=$(cd "$(dirname "$0")/.." && pwd)
home=$1
pgbin=${PGBIN:-/usr/lib/postgresql/15/bin}
case "$(uname -m)" in x86_64) arch=x64 ;; aarch64|arm64) arch=aarch64 ;; *) arch=$(uname -m) ;; esac
libexec="$home/lib/libexec/linux-$arch"

mkdir -p "$home"/{bin,lib/java,lib/webapp,lib/scripts,lib/filedepot,logs,run,data/conf,data/custom} "$libexec/bin" "$libexec/lib"
# etxdb is PostgreSQL's server under the name the code checks (a real file: Etxdb compares the process's path);
# it finds its libraries in ../lib.
cp "$pgbin/postgres" "$libexec/bin/etxdb"
ln -sf "$pgbin"/pg_dump "$pgbin"/pg_restore "$pgbin"/psql "$libexec/bin/"
ln -sf "$pgbin"/../lib/* "$libexec/lib/"
cp "$src/dist/libexec/initdb" "$libexec/bin/initdb"
echo "$pgbin" > "$libexec/pgbin"
cp -r "$src/src/main/webapp/." "$home/lib/webapp/"
cp -r "$src/src/main/scripts/." "$home/lib/scripts/"
cp "$src/dist/data/custom/etx_custom.template" "$home/data/custom/"
bash "$src/dist/standin-packages.sh" "$home"
[ "${2:-}" = "--datastore-only" ] && exit 0

cp "$src"/target/etx-server-*.jar "$src"/target/lib/*.jar "$home/lib/java/"
cp "$src/dist/bin/etxsvr" "$home/bin/"
