#!/bin/bash
# Starts what the tests talk to instead of the track's servers: a self-signed TLS certificate for
# api.racetrack.example (stubs/tls/, made once) and a mosquitto MQTT broker on 127.0.0.1:8883.
# The HTTPS stand-in (TrackService) runs inside the test JVM. Run from the project root.
set -euo pipefail
T=$PWD/stubs/tls
mkdir -p "$T"
if [ ! -f "$T/truststore.p12" ]; then
  rm -f "$T"/server.p12 "$T"/server.crt "$T"/server.key
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$T/server.p12" -storepass changeit -dname CN=api.racetrack.example \
    -ext SAN=dns:api.racetrack.example,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -alias api -keystore "$T/server.p12" -storepass changeit -rfc -file "$T/server.crt" 2>/dev/null
  keytool -importcert -noprompt -alias api -file "$T/server.crt" -storetype PKCS12 \
    -keystore "$T/truststore.p12" -storepass changeit 2>/dev/null
fi
[ -f "$T/server.key" ] || openssl pkcs12 -in "$T/server.p12" -nocerts -nodes -passin pass:changeit -out "$T/server.key"
cat > "$T/mosquitto.conf" <<CONF
listener 8883 127.0.0.1
certfile $T/server.crt
keyfile $T/server.key
allow_anonymous true
user root
CONF
# A broker left by an earlier run (of any checkout) may hold another certificate: start afresh.
if pkill -f "mosquitto -d -c .*/stubs/tls/mosquitto.conf"; then
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null || break; sleep 0.1; done
fi
mosquitto -d -c "$T/mosquitto.conf"
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null && break; sleep 0.1; done
