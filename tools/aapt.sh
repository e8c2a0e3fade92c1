#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, and generates R for the app and for each unpacked AAR, and the resource apk Robolectric loads.
# Usage: tools/aapt.sh <build directory>
set -eu
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
out=$target/generated-sources/r
mkdir -p "$out" "$target/test-classes/com/android/tools"
for file in "$aar"/*.aar; do
  dir=${file%.aar}
  [ "$dir/classes.jar" -nt "$file" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$file" classes.jar AndroidManifest.xml res)
done
res=(-S "$base/src/main/res")
packages=()
for dir in "$aar"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  # androidx.core's attrs clash with support-compat's: its classes need none of its resources here
  [ "$pkg" = androidx.core ] && continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F "$target/resources.ap_" \
  --extra-packages "$extra"
# the hand-kept Manifest.java stands for the app's
find "$out" -name Manifest.java -delete
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.co.rensalio.chicken
PROPS
