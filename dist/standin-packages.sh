#!/bin/bash
# dist/standin-packages.sh HOME [VERSION]: writes a STAND-IN runtime package (data/runtimes/VERSION), node package
# (data/nodepackages) and client launcher update (data/clientlaunchers/updates/VERSION), the smallest that
# ActiveRuntimeManager's and ActiveLauncherManager's checks accept. The real client/proxy/node/launcher software is a
# host program's and is not shipped here: each zip is empty; the server starts and lists them, launches need the real ones.
set -euo pipefail
home=$1 ver=${2:-12.5.0.1} plat=linux-x64
zip0() { printf 'PK\005\006\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0' > "$1"; }
md5() { md5sum "$1" | cut -d' ' -f1; }
# manifest DIR PACKAGE_ID: an empty zip and the manifest listing it (EtxManifestFile's format)
manifest() {
  zip0 "$1/$2-$plat.zip"
  printf '<manifest version="%s">\n  <package name="%s" platforms="%s" zip="%s" hash="%s"/>\n</manifest>\n' \
    "$ver" "$plat" "$plat" "$2-$plat.zip" "$(md5 "$1/$2-$plat.zip")" > "$1/$2.xml"
}
rt="$home/data/runtimes/$ver"
if [ ! -e "$rt/runtime.properties" ]; then
  mkdir -p "$rt"
  manifest "$rt" "etxc-$ver"; manifest "$rt" "etxproxy-$ver"
  cat > "$rt/runtime.properties" <<EOF
RuntimeVersion=$ver
Type=Stand-in
Description=Stand-in runtime (no client or proxy software)
ClientPackage=etxc-$ver
ClientPlatforms=$plat
ClientXMLHash=$(md5 "$rt/etxc-$ver.xml")
ProxyPackage=etxproxy-$ver
ProxyPlatforms=$plat
ProxyXMLHash=$(md5 "$rt/etxproxy-$ver.xml")
PROXYAPILEVEL=0
EOF
fi
np="$home/data/nodepackages"
if [ ! -e "$np/nodepackage.properties" ]; then
  mkdir -p "$np"
  manifest "$np" "etxpm-$ver"
  cat > "$np/nodepackage.properties" <<EOF
PMPackageVersion=$ver
Type=Stand-in
Description=Stand-in node package (no node software)
PMCOMPONENTLIST=ETXPM
ETXPM=etxpm-$ver
ETXPMPlatforms=$plat
ETXPMXMLHash=$(md5 "$np/etxpm-$ver.xml")
EOF
fi
lu="$home/data/clientlaunchers/updates/$ver"
if [ ! -d "$lu" ]; then
  mkdir -p "$lu"
  for p in windows-all macosx-x86_64 linux-x64 linux-aarch64; do zip0 "$lu/etxlauncher-$ver-$p.zip"; done
fi
