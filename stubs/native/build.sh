#!/bin/sh
# Builds target/libvibesimplejava.so (the JNI stand-in). Needs gcc, a JDK and libcrypto headers
# (Debian: apt-get install -y libssl-dev).
set -e
cd "$(dirname "$0")"
if command -v javac >/dev/null 2>&1; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "jni.h not found: install a JDK (javac on PATH)" >&2; exit 1; }
[ -f /usr/include/openssl/evp.h ] || { echo "OpenSSL headers missing: apt-get install -y libssl-dev" >&2; exit 1; }
mkdir -p target
gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter -D_FILE_OFFSET_BITS=64 \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o target/libvibesimplejava.so vtksimplejava_standin.c -Wl,--no-undefined -lcrypto -lpthread
echo "built $(pwd)/target/libvibesimplejava.so"
