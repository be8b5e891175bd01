#!/bin/bash
# Puts the AAR dependencies' classes on the class path (target/classes) and links the app's
# resources with theirs through Debian's aapt, writing R for the app and for every library
# package (same ids) and the resource APK target/app.ap_ that Robolectric loads.
set -e -o pipefail
T="$1"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
U="$T/aar-unpacked"; GEN="$T/generated-sources/r"
rm -rf "$U" "$GEN"; mkdir -p "$U" "$GEN" "$T/classes"
RES=(); PKGS=()
for aar in "$T"/aars/*.aar; do
    d="$U/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar in these values.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        RES+=(-S "$d/res")
    fi
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${RES[@]}" -A "$BASE/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$GEN" -F "$T/app.ap_" 2>&1 \
    | { grep -v 'nothing matches overlay file' || true; }
# The dropped android:lStar keeps a field for the library code that reads it.
find "$GEN" -name R.java -exec sed -i \
    's|\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|' {} +
