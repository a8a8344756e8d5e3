#!/usr/bin/env bash
# Builds target/native/libBeMakeup.so (AppMain: System.loadLibrary("BeMakeup")) from src/main/jni/*.c
# and stubs/jni/*.c with gcc against the JDK's JNI headers. No C sources: nothing to build.
# Usage: bash tools/build-jni.sh <project dir>   (JAVA_HOME = a JDK)
set -euo pipefail
cd "${1:-.}"
shopt -s nullglob
srcs=(src/main/jni/*.c stubs/jni/*.c)
mkdir -p target/native
if [ ${#srcs[@]} -eq 0 ]; then
    echo "build-jni: no C sources, libBeMakeup.so not built"
    exit 0
fi
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -Isrc/main/jni -Istubs/jni \
    -o target/native/libBeMakeup.so "${srcs[@]}" -lm
