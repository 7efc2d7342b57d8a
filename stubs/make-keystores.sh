#!/usr/bin/env bash
# Stand-in for the payment gateway, which can't be had here; used by the tests and the example.
# Makes the stand-in's key material again with keytool (needs the spongycastle jars in ~/.m2):
#   sdk-embedded.bks  the SDK's embedded keystore (its Base64 is CmsCipher.embeddedKeystore;
#                     store and key password: the one CmsCipher.keystorePassword holds)
#   gateway.p12       the gateway's key and certificate (requests are encrypted to it)
#   merchant.bks      merchant GV0001's keystore (store password as above, key password
#                     merchant-key-pwd); it goes inside merchant.key
#   localhost.p12     the TLS key of the stand-in's HTTPS server, for localhost
#   truststore.jks    trusts localhost.p12's certificate; the test JVM's javax.net.ssl.trustStore
# After running it: run GatewayKeys (see its top comment) to remake res/raw/my2c2p and merchant.key,
# and put the printed literal into CmsCipher.embeddedKeystore.
# Usage: bash stubs/make-keystores.sh   (overwrites the files above)
set -euo pipefail
cd "$(dirname "$0")"
M2="${M2_REPO:-$HOME/.m2/repository}"
SC="$M2/com/madgag/scprov-jdk15on/1.47.0.3/scprov-jdk15on-1.47.0.3.jar:$M2/com/madgag/sc-light-jdk15on/1.47.0.3/sc-light-jdk15on-1.47.0.3.jar"
BKS=(-storetype BKS -providerclass org.spongycastle.jce.provider.BouncyCastleProvider -providerpath "$SC")
SDKPW='<KEYSTORE_PASSWORD>'
STUBPW='stubpass'
DAYS=7665
START='-1y'   # valid from a year back, so a machine whose clock lags still accepts them
rm -f sdk-embedded.bks gateway.p12 merchant.bks localhost.p12 truststore.jks

keytool -genkeypair -noprompt -alias sdk -keyalg RSA -keysize 2048 -validity $DAYS -startdate "$START" \
  -dname 'CN=SDK config key, O=Garrovo' -keystore sdk-embedded.bks \
  -storepass "$SDKPW" -keypass "$SDKPW" "${BKS[@]}"
keytool -genkeypair -noprompt -alias gateway -keyalg RSA -keysize 2048 -validity $DAYS -startdate "$START" \
  -dname 'CN=Stand-in payment gateway, O=Garrovo' -keystore gateway.p12 -storetype PKCS12 \
  -storepass "$STUBPW" -keypass "$STUBPW"
keytool -genkeypair -noprompt -alias merchant -keyalg RSA -keysize 2048 -validity $DAYS -startdate "$START" \
  -dname 'CN=Stand-in merchant GV0001, O=Garrovo' -keystore merchant.bks \
  -storepass "$SDKPW" -keypass 'merchant-key-pwd' "${BKS[@]}"
keytool -genkeypair -noprompt -alias localhost -keyalg RSA -keysize 2048 -validity $DAYS -startdate "$START" \
  -dname 'CN=localhost' -ext 'SAN=dns:localhost,ip:127.0.0.1' -keystore localhost.p12 \
  -storetype PKCS12 -storepass "$STUBPW" -keypass "$STUBPW"
keytool -exportcert -alias localhost -keystore localhost.p12 -storetype PKCS12 \
  -storepass "$STUBPW" -file localhost.crt
keytool -importcert -noprompt -alias localhost -file localhost.crt -keystore truststore.jks \
  -storetype JKS -storepass "$STUBPW"
rm -f localhost.crt
