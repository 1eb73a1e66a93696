#!/usr/bin/env bash
# STAND-IN setup (stubs/server): points the app's own host names at this machine for the local
# replacement server. Writes target/hosts (a JVM hosts file, -Djdk.net.hosts.file) and
# target/localserver.p12, a certificate for those names that the server serves and the test JVM
# trusts (-Djavax.net.ssl.trustStore). Run by Maven at generate-test-resources.
set -euo pipefail
target="$(cd "$(dirname "$0")/../.." && pwd)/target"
names="rewards-api.example club-backend.example notifs-app.example contest-server.example progress-api.example"
mkdir -p "$target"
echo "127.0.0.1 localhost $names" > "$target/hosts"
if [ ! -f "$target/localserver.p12" ]; then
  san=$(for n in $names localhost; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -alias localserver -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localserver" -ext "SAN=${san%,}" \
    -storetype PKCS12 -keystore "$target/localserver.p12" -storepass changeit -keypass changeit >/dev/null
fi
