#!/bin/sh
# Makes the server stand-in's self-signed certificate for 127.0.0.1 and localhost (run by Maven in
# generate-test-resources): target/stub-server.p12, and its certificate as target/stub-server.pem.
set -eu
rm -f target/stub-server.p12 target/stub-server.pem
mkdir -p target
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore target/stub-server.p12 -storepass milatro -keypass milatro \
  -dname "CN=127.0.0.1, O=Milatro stand-in" -ext "SAN=ip:127.0.0.1,dns:localhost" >/dev/null 2>&1
keytool -exportcert -rfc -alias stub -keystore target/stub-server.p12 -storepass milatro -file target/stub-server.pem >/dev/null 2>&1
