#!/usr/bin/env bash
# Starts KOne here against the stand-ins of stubs/ (none of them is the real thing): the core
# (stubs/core/sing-box.exe beside the launcher stubs/KOne), the console on 127.0.0.1:9443 and the
# file server (update manifest, subscriptions) on 127.0.0.1:9444. Arguments go to KOne (a kone://
# link, --tray). Run from the project's root; what it makes stays in target/stand-ins.
set -e
R=$PWD/target/stand-ins; mkdir -p "$R"
[ -f "$R/tls/truststore.p12" ] || stubs/certs.sh "$R/tls"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$R/cp.txt"
CP=$PWD/target/classes:$(cat "$R/cp.txt")
[ -f "$R/keys/update-key.private" ] || java -cp "$CP" cc.selnobex.kone.ReleaseToolKt keys "$R/keys"
KONE_UPDATE_SIGNING_KEY=$(cat "$R/keys/update-key.private") java -cp "$CP" cc.selnobex.kone.ReleaseToolKt manifest \
    stubs/files/updates/KOne-1.0.1.msi https://127.0.0.1:9444/updates/KOne-1.0.1.msi 1.0.1 "$R/www/updates"
mkdir -p "$R/conf"
printf 'version=1.0.0\nlanguage=system\nconsole=https://127.0.0.1:9443\nupdates=https://127.0.0.1:9444/updates/latest.json\nupdateKey=%s\n' \
    "$(cat "$R/keys/update-key.public")" > "$R/conf/kone-build.properties"
python3 stubs/console.py 9443 "$R/tls" & console=$!
python3 stubs/files.py 9444 "$R/tls" "$R/www" stubs/files & files=$!
trap 'kill $console $files 2>/dev/null' EXIT
java -Dkone.data="$R/data" -Djpackage.app-path="$PWD/stubs/KOne" \
    -Djavax.net.ssl.trustStore="$R/tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$R/conf:$CP" cc.selnobex.kone.MainKt "$@"
