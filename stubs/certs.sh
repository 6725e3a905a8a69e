#!/bin/sh
# Makes the TLS material for the HTTPS stand-ins (stubs/console.py, stubs/files.py); nothing is fetched.
#   stubs/certs.sh <folder>
# writes <folder>/cert.pem and key.pem (self-signed, for 127.0.0.1 and localhost, 30 days) and
# <folder>/truststore.p12 (password "changeit") for the JVM:
#   -Djavax.net.ssl.trustStore=<folder>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
dir=${1:?usage: certs.sh <folder>}
mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=127.0.0.1" \
  -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias kone-stand-in -file "$dir/cert.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
echo "wrote $dir/cert.pem, $dir/key.pem, $dir/truststore.p12 (password changeit)"
