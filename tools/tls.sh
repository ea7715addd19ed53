#!/usr/bin/env bash
# Makes a certificate for 127.0.0.1/localhost in DIR (once): cert.pem and key.pem for a server,
# server.p12 for a JVM server, and trust.p12, the trust store that the JVM running the app is given
# (-Djavax.net.ssl.trustStore). Store passwords are "changeit".
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
  -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2> /dev/null
openssl pkcs12 -export -in "$dir/cert.pem" -inkey "$dir/key.pem" -name localhost -out "$dir/server.p12" -passout pass:changeit
keytool -importcert -noprompt -alias localhost -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit > /dev/null
