#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs, makes R and the resource apk
# with aapt, and builds the JNI libraries with gcc.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r $T/native
res=() pkgs=com.gallalio.android.ServerPicker
unpack() { # aar folder, classes folder
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        d=${a%.aar}
        unzip -qo "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
        if [ "$1" = $T/aars ] && [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        fi
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-aar-classes
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$pkgs" -F $T/resources.ap_

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cc() { # library name, libraries to link
    local name=$1; shift
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
        -o $T/native/lib$name.so src/main/jni/$name.c "$@"
}
cc voaac -lvo-aacenc
cc opus-jni -lopus -logg
cc lame-jni -lmp3lame
