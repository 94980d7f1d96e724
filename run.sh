#!/usr/bin/env bash
# The start: runs the host's stand-in (stubs/, com.brinofen.host.HiStart) with the mods on the class path.
# Needs `mvn -B package` first. Leading -Dname=value settings (e.g. -Ddb.url=...) go to the JVM.
here=$(cd "$(dirname "$0")" && pwd)
cp="$here/stubs/target/classes:$here/001_mod/target/classes:$here/002_servlet/target/classes"
for j in "$here"/*/target/lib/*.jar; do cp="$cp:$j"; done
opts=()
while [ $# -gt 0 ] && [[ $1 == -D* ]]; do opts+=("$1"); shift; done
exec java -Dfile.encoding=UTF-8 "${opts[@]}" -cp "$cp" com.brinofen.host.HiStart "$@"
