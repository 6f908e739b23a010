#!/usr/bin/env bash
# Run by Maven (compile): builds the project's JNI libraries (src/main/jni) with gcc against zlib
# and LZO into <target>/native, which the tests and the start load through java.library.path.
set -euo pipefail
target=$1
java_home=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/native"
include=(-I "$java_home/include" -I "$java_home/include/linux")
gcc -shared -fPIC -O2 "${include[@]}" "$top/src/main/jni/zlibhelper.c" -lz -o "$target/native/libzlibhelper.so"
gcc -shared -fPIC -O2 "${include[@]}" "$top/src/main/jni/minilzohelper.c" -llzo2 -o "$target/native/libminilzohelper.so"
