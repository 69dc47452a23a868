#!/bin/sh
# Run by Maven: puts the classes of the AARs in target/aars into target/classes, and links the
# resources with theirs in one aapt run (R classes, and the resource apk that Robolectric reads).
set -e
T=target
mkdir -p $T/aar $T/gen $T/classes
RES=""
PKGS=""
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res/values" ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ \
    --extra-packages "${PKGS#:}"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
