#!/usr/bin/env bash
# Makes what a run of the backend stand-in (stubs/Backend.java) needs, under target/stub/ (never
# committed): a self-signed TLS certificate for every host name the app uses (server.p12, with a
# random password in server.pass), its public certificate alone (server.pem, and the trust store
# trust.p12 with the fixed password "stubtrust"), and a hosts file mapping those names to 127.0.0.1
# (for -Djdk.net.hosts.file=target/stub/hosts). Idempotent: files that exist are left alone.
# Run from anywhere; paths are relative to the repository root (the parent of stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stub
mkdir -p "$out"

# Every https:// host in src/main/java (the last two are declared in models/Constants.java but unused).
hosts=(tv.provider.example tv-portal.example portal.example auth.example api.provider-tv.example
       stats.provider-tv.example ott-api.example ott-service.example api.tv-provider.example stats.tv-provider.example)

if [[ ! -f $out/server.p12 || ! -f $out/server.pass ]]; then
  rm -f "$out/server.p12" "$out/server.pem" "$out/trust.p12"
  (umask 077; head -c 24 /dev/urandom | od -An -tx1 | tr -d ' \n' > "$out/server.pass")
  san=$(printf 'dns:%s,' "${hosts[@]}")ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=${hosts[0]}, O=IPTV backend stand-in" \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass:file "$out/server.pass" 2>&1 | grep -v '^$' || true
  echo "made $out/server.p12 (SAN: $san)"
fi
if [[ ! -f $out/server.pem ]]; then
  keytool -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass:file "$out/server.pass" -file "$out/server.pem"
fi
if [[ ! -f $out/trust.p12 ]]; then
  keytool -importcert -noprompt -alias stub -file "$out/server.pem" -storetype PKCS12 -keystore "$out/trust.p12" -storepass stubtrust
fi
if [[ ! -f $out/hosts ]]; then
  printf '127.0.0.1 %s\n' "${hosts[@]}" > "$out/hosts"
  echo "made $out/hosts"
fi
# The stand-in compiled once, so that each test JVM starts it quickly (java -cp target/stub/classes Backend)
if [[ ! -f $out/classes/Backend.class || stubs/Backend.java -nt $out/classes/Backend.class ]]; then
  javac -d "$out/classes" stubs/Backend.java
fi
