#!/usr/bin/env bash
# Делает хранилища ключей для заглушки сервера (stubs/FileServerStub.java) и клиента: ключ клиента
# client.p12, ключ сервера server.p12 и общее доверенное хранилище ca.p12 с обоими сертификатами.
# Использование: bash stubs/make-keys.sh [папка, по умолчанию keys] [пароль, по умолчанию changeit]
set -euo pipefail
dir=${1:-keys}
pass=${2:-changeit}
mkdir -p "$dir"
cd "$dir"
rm -f client.p12 server.p12 ca.p12
for side in client server; do
	keytool -genkeypair -alias "$side" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$side" \
		-storetype pkcs12 -keystore "$side.p12" -storepass "$pass" -keypass "$pass"
	keytool -exportcert -alias "$side" -keystore "$side.p12" -storepass "$pass" -file "$side.crt"
	keytool -importcert -noprompt -alias "$side" -file "$side.crt" -storetype pkcs12 -keystore ca.p12 -storepass "$pass"
	rm "$side.crt"
done
