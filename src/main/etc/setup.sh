#!/bin/sh
# Sets up a home for the container daemon: settings, module descriptors, keystore, truststore
# and master password file. Run from the project root after the build:
#   sh src/main/etc/setup.sh <home>
# CACAO_BUILD names the build folder when it is not ./target.
set -e
HOME_DIR=$(mkdir -p "${1:?usage: setup.sh <home>}" && cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/../../.." && pwd)
BUILD=${CACAO_BUILD:-$ROOT/target}
CP="$BUILD/classes"
ETC="$HOME_DIR/etc"
SEC="$ETC/security"
mkdir -p "$ETC/modules" "$ETC/wellknown" "$SEC" "$HOME_DIR/logs" "$HOME_DIR/bin"

# master password (keystore) and truststore password, from the project's own generator
MASTER=$(java -cp "$CP" com.sun.cacao.agent.auth.SecurePassword 16 | tr -d ' \n')
TRUST=$(java -cp "$CP" com.sun.cacao.agent.auth.SecurePassword 16 | tr -d ' \n')
umask 077
printf '%s\n' "$MASTER" > "$SEC/password"
rm -f "$SEC/keystore" "$SEC/truststore" "$SEC/cacao.cert"
keytool -genkeypair -noprompt -alias cacao -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$(hostname 2>/dev/null || echo localhost), OU=cacao" -storetype JKS -keystore "$SEC/keystore" \
    -storepass "$MASTER" -keypass "$MASTER" 2>/dev/null
keytool -exportcert -alias cacao -keystore "$SEC/keystore" -storepass "$MASTER" \
    -file "$SEC/cacao.cert" 2>/dev/null
keytool -importcert -noprompt -alias cacao -file "$SEC/cacao.cert" -storetype JKS \
    -keystore "$SEC/truststore" -storepass "$TRUST" 2>/dev/null
umask 022

sed -e "s|@HOME@|$HOME_DIR|g" -e "s|@LIB@|$BUILD/lib|g" -e "s|@TRUSTPASS@|$TRUST|g" \
    "$ROOT/src/main/etc/cacao.properties" > "$ETC/cacao.properties"
chmod 600 "$ETC/cacao.properties"
cp "$ROOT/src/main/etc/logger.properties" "$ETC/"
cp "$ROOT"/src/main/modules/*.xml "$ETC/modules/"

# the stand-in login helper that suexec.path names, and its password file with the master
# password of this instance; user logins are added as "user:<name>:<password>" lines
cp "$ROOT/stubs/suexec/suexec" "$HOME_DIR/bin/suexec"
chmod 755 "$HOME_DIR/bin/suexec"
INSTANCE=$(sed -n 's/^cacao.instance.name=//p' "$ETC/cacao.properties")
(umask 077; printf 'instance:%s:%s\n' "$INSTANCE" "$MASTER" > "$SEC/suexec.passwd")
echo "cacao home set up in $HOME_DIR"
