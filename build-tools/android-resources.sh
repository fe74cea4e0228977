#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt (generate-sources): R classes for the AAR
# libraries on the class path, the resource package Robolectric loads, and Robolectric's
# test_config.properties pointing at it. Usage: android-resources.sh BUILD_DIR CLASS_PATH
set -euo pipefail
build=$1; out=$1/android
rm -rf "$out"; mkdir -p "$out/res" "$out/gen" "$build/generated-test-resources/com/android/tools"
libs=(); pkgs=()
IFS=: read -ra entries <<<"$2"
for jar in "${entries[@]}"; do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] && [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ] || continue
  dir="$out/res/$(basename "${jar%.jar}")"
  unzip -qo "$aar" 'res/*' -d "$dir" 2>/dev/null || continue
  libs+=(-S "$dir/res")
  pkgs+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
done
# aapt v1 (API 29) knows neither <id> tags inside <resources> nor android:lStar (API 31).
find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
# This aapt's framework (API 29) has no name for the microphone service type (API 30).
sed 's/android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$out/AndroidManifest.xml" -S src/main/res "${libs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# The app's own R.java is kept by hand in src/main/java.
rm -f "$out/gen/com/example/pttradio/R.java"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: point it at its own lStar attribute.
grep -rl 'ColorStateListItem_lStar' "$out/gen" | xargs -r sed -i -E \
  's#(public static int ColorStateListItem_lStar=)([0-9]+);#\1\2; public static int ColorStateListItem_android_lStar=\2;#'
cat > "$build/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.example.pttradio
PROPS
