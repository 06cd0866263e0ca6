#!/usr/bin/env bash
# Makes the stand-in servers' TLS certificate once: a key pair naming every host in stubs/hosts, and
# a trust store with its certificate for the JVMs that run the app (javax.net.ssl.trustStore).
set -euo pipefail
D=target/standin
[ -f "$D/trust.p12" ] && exit 0
mkdir -p "$D"
san="$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)ip:127.0.0.1"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=$san" -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$D/server.p12" -storepass changeit -file "$D/standin.crt"
keytool -importcert -noprompt -alias standin -file "$D/standin.crt" -keystore "$D/trust.p12" \
  -storetype PKCS12 -storepass changeit
