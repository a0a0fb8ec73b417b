#!/usr/bin/env bash
# Resource step of the build: puts each AAR's classes on the class path and links the app's
# resources with the AARs' ones through Debian's aapt into R (final ids) and target/resources.ap_.
set -euo pipefail
platform="$1"
cd "$(dirname "$0")/.."
top=$(pwd)
target="${2:-$top/target}"
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resdirs=()
packages=()
for scope in aar aar-test; do
  dest="$target/classes"; [ "$scope" = aar-test ] && dest="$target/test-classes"
  for aar in "$target/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = aar-test ] && [ -e "$target/aar/$(basename "$aar")" ] && continue
    unpacked="$target/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$unpacked"
    unzip -qo "$aar" -d "$unpacked"
    for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ "$scope" = aar ] && [ -d "$unpacked/res" ] && [ -n "$(ls -A "$unpacked/res")" ]; then
      resdirs+=(-S "$unpacked/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}:com.rallelio.anytextview")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  -I "$platform" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.sellador.android
PROPS
