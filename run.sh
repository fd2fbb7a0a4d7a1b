#!/bin/sh
# Starts Security (com.pelvelia.Launcher) from the build in its install folder.
# Usage: ./run.sh [-p <password>] [request], where a request is
# "<window>*<command>*<file>*...", for example "0*open*" (the default: show the
# main window), "0*open*/path/doc.pgp*" or "0*protect*/path/a.txt*". Further
# requests are read from standard input, one per line.
here=$(cd "$(dirname "$0")" && pwd)
install=${SECURITY_INSTALL_DIR:-$HOME/.pelvelia/install}
cp="$here/target/classes:$here/target/lib/*"
[ -d "$here/target/classes" ] || (cd "$here" && mvn -q -DskipTests package) || exit 1
mkdir -p "$install" && cd "$install" || exit 1
# What an installer leaves: the empty keystore and the installation ids (none yet).
[ -f default.ks ] || java -cp "$cp" com.pelvelia.keystore.PGPKeyStore || exit 1
[ -f firstrun3.ser ] || printf '\254\355\000\005p' > firstrun3.ser
if [ -z "$DISPLAY" ]; then
	Xvfb :77 -screen 0 1280x1024x24 >/dev/null 2>&1 &
	xvfb=$!
	export DISPLAY=:77
	sleep 1
fi
if [ $# -eq 0 ] || { [ "$1" = "-p" ] && [ $# -eq 2 ]; }; then
	set -- "$@" "0*open*"
fi
PATH="$here/stubs/bin:$PATH" java -Djava.library.path="$here/target/native" -cp "$cp" com.pelvelia.Launcher "$@"
rc=$?
[ -z "$xvfb" ] || kill $xvfb
exit $rc
