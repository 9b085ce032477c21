#!/bin/sh
# Lays the native libraries that TestSim loads into target/native (run by the build):
# - libPathfinder_jni.so: built from stubs/pathfinder_jni.c, an empty stand-in for the maker's renderer;
# - libFreeImage.so: a link to Debian's libfreeimage3 under the name the code loads;
# - liblwjgl.so: a link to Debian's liblwjgl-java-jni (LWJGL's Maven natives are x86 only).
set -e
mkdir -p target/native
gcc -shared -fPIC -o target/native/libPathfinder_jni.so stubs/pathfinder_jni.c
freeimage=$(/sbin/ldconfig -p | awk '/libfreeimage\.so\.3 /{print $NF; exit}')
if [ -n "$freeimage" ]; then ln -sf "$freeimage" target/native/libFreeImage.so; fi
if [ -e /usr/lib/jni/liblwjgl.so ]; then ln -sf /usr/lib/jni/liblwjgl.so target/native/liblwjgl.so; fi
