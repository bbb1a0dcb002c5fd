#!/bin/sh
# Build step run by Maven (pom.xml, phase initialize): unpacks each AAR that copy-dependencies put into
# target/aars onto the class path (its classes.jar and libs/*.jar into target/classes), then has Debian's
# aapt make R (for the app and each AAR's package) and resources.ap_ from src/main/res and the AARs' res.
# Usage: prepare-android.sh <target dir> <classes dir> <R source dir> <framework-res.apk>
set -e
target=$1; out=$2; rdir=$3; framework=$4
aars=$target/aars
mkdir -p "$out" "$rdir"
res=''; pkgs=''
for a in "$aars"/*.aar; do
    d=${a%.aar}
    if [ ! -d "$d" ]; then
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
        done
    fi
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I "$framework" -J "$rdir" -F "$target/resources.ap_" --extra-packages "${pkgs#:}"
