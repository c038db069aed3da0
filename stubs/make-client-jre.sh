#!/bin/sh
# Makes a client JRE folder (the WebLight client JRE that the browser's Java plug-in runs on), default target/client-jre:
# real copies of the running JDK's bin/java and lib/server/libjvm.so, symbolic links to everything else,
# so that java.home is this folder and the client writes its lib/ext3 and bin/bin3 here, never into the system JDK.
set -e
DIR=${1:-target/client-jre}
[ -x "$DIR/bin/java" ] && exit 0
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
mkdir -p "$DIR"
cp -rs "$(readlink -f "$JDK")"/. "$DIR"
rm "$DIR/bin/java" "$DIR/lib/server/libjvm.so"
cp "$JDK/bin/java" "$DIR/bin/java"
cp "$JDK/lib/server/libjvm.so" "$DIR/lib/server/libjvm.so"
