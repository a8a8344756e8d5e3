#!/usr/bin/env bash
# Android side of the Maven build (generate-sources): unpacks the androidx aars onto the classpath,
# compiles src/main/res (+ the resource pack) and the aar resources with Debian's aapt v1 into R.java and
# target/resources.ap_, swaps the anim/attr type ids (tools/ResTypeSwap.java), and writes Robolectric's
# com/android/tools/test_config.properties.   Usage: bash tools/android-prepare.sh <project dir>
set -euo pipefail
cd "${1:-.}"
base=$(pwd)
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/res-app" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
shopt -s nullglob

# aars the app uses: classes to target/classes, resources to aapt
res_args=() pkgs=()
for aar in "$T"/aars/main/*.aar; do
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        unzip -q -o "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows no <id name="x"/> tag in values
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
# aars that only the tests use (androidx.test, pulled by Robolectric): classes to target/test-classes
for aar in "$T"/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    d="$T/aar-x/test-$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        unzip -q -o "$j" -d "$T/test-classes"
    done
done

# app resources, with the resource pack as raw/respack
mkdir -p "$T/res-app"
[ -d src/main/res ] && cp -r src/main/res/. "$T/res-app/"
mkdir -p "$T/res-app/raw"
if [ -f tools/ResPack.java ]; then
    java tools/ResPack.java src/main/pack "$T/res-app/raw/respack"
else
    printf '\0\0\0\0' > "$T/res-app/raw/respack"    # empty pack: entry count 0
fi

asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S "$T/res-app" "${res_args[@]}" "${asset_args[@]}" -I "$FW" \
    -J "$T/generated-sources/aapt" ${extra:+--extra-packages "$extra"} \
    -F "$T/resources-aapt.ap_"

# anim is pinned at 0x7f02xxxx in public.xml (aapt v1 keeps type 1 for attr): swap types 1 and 2
java tools/ResTypeSwap.java "$T/resources-aapt.ap_" "$T/resources.ap_" 1 2 "$T/generated-sources/aapt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.sytetra.android.BeMakeup
PROPS
