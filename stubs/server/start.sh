#!/bin/sh
# Stand-in for the app's cloud server: compiles stubs/server into /tmp and runs it on 127.0.0.1 (port 9990 unless given).
DIR=$(cd "$(dirname "$0")" && pwd)
OUT=$(mktemp -d /tmp/kqjsq-server.XXXXXX)
javac -encoding UTF-8 -nowarn -d "$OUT" "$DIR"/*.java && exec java -cp "$OUT" Server "${1:-9990}" "$DIR"
