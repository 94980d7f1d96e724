#!/usr/bin/env bash
# The start: runs the host's stand-in (stubs/, com.brinofen.host.HiStart) with the mods on the class path.
# Needs `mvn -B package` first. Leading -Dname=value settings (e.g. -Ddb.url=...) go to the JVM.
# BUILD_DIR picks another Maven build folder (default target).
here=$(cd "$(dirname "$0")" && pwd)
b=${BUILD_DIR:-target}
cp="$here/stubs/$b/classes:$here/001_mod/$b/classes:$here/002_servlet/$b/classes"
for j in "$here"/*/"$b"/lib/*.jar; do cp="$cp:$j"; done
opts=()
while [ $# -gt 0 ] && [[ $1 == -D* ]]; do opts+=("$1"); shift; done
exec java -Dfile.encoding=UTF-8 "${opts[@]}" -cp "$cp" com.brinofen.host.HiStart "$@"
