#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin): puts the androidx AARs' classes into target/classes,
# packages the app's resources with the AARs' ones using Debian's aapt (v1), and generates the
# AARs' R classes into target/generated-sources/r. The app's own R.java is the given one.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t="$top/target"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android-res.sh: needs Debian's aapt and android-framework-res (see README)" >&2; exit 1; }

mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=(-S "$top/src/main/res")
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$t/aar-res/$name"
  if [ ! -f "$work/.done" ] || [ "$aar" -nt "$work/.done" ]; then
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" -d "$work/aar"
    [ -f "$work/aar/classes.jar" ] && unzip -q -o "$work/aar/classes.jar" -d "$t/classes" || true
    for lib in "$work"/aar/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$t/classes"; done
    if [ -d "$work/aar/res" ]; then
      # Two filters for aapt v1: it knows no android:lStar, and wants ids as <item type="id">.
      cp -r "$work/aar/res" "$work/res"
      find "$work/res" -name '*.xml' -print0 | xargs -0 -r sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$work/.done"
  fi
  # The R class of every AAR that declares resources.
  if [ -d "$work/res" ] && [ -s "$work/aar/R.txt" ]; then
    res_args+=(-S "$work/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/aar/AndroidManifest.xml" | head -1)")
  fi
done

gen="$t/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
# framework-res of API 29 has no android:dataExtractionRules (API 31): aapt gets the manifest without it.
mkdir -p "$t/aapt"; sed 's/android:dataExtractionRules="[^"]*"//' "$top/src/main/AndroidManifest.xml" > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -F "$t/resources.ap_" -J "$gen" --extra-packages "$extra"
# The app's R.java is given in src/main/java and keeps its ids.
rm -f "$gen/com/ralmelin/wallplayz/R.java"
# androidx.core reads this styleable index, which aapt v1 can't make (its attr was dropped above).
core_r="$gen/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  idx=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core_r" | head -1)
  sed -i "s/\(.*\)int ColorStateListItem_lStar *=/\1int ColorStateListItem_android_lStar = ${idx:-0};\n\1int ColorStateListItem_lStar =/" "$core_r"
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralmelin.wallplayz
PROPS
