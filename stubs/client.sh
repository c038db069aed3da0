#!/bin/sh
# The client command: starts WebLightAppletContainer in the stand-in applet host (stubs/host) on the client JRE folder
# target/client-jre, with the applet parameters of stubs/applethost.properties. Needs `mvn process-classes` (or any later
# phase) run first, and a display (under `xvfb-run -a` where there is none).
# Usage: stubs/client.sh [-DNAME=value ...]
cd "$(dirname "$0")/.."
sh stubs/make-client-jre.sh target/client-jre || exit 1
rm -f target/explorer.exe.log
PATH="$PWD/stubs/bin:$PATH" EXPLORER_LOG="$PWD/target/explorer.exe.log" \
	target/client-jre/bin/java -Dfile.encoding=UTF-8 "$@" -cp target/applethost applethost.AppletHost target/classes stubs/applethost.properties
RC=$?
[ -f target/explorer.exe.log ] && cat target/explorer.exe.log
exit $RC
