#!/usr/bin/env bash
# Resource step of the build: puts each AAR's classes on the class path and links the app's
# resources with the AARs' ones through Debian's aapt into R (final ids) and target/resources.ap_.
set -euo pipefail
platform="$1"
cd "$(dirname "$0")/.."
top=$(pwd)
t="${2:-$top/target}"
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
resdirs=()
packages=()
for scope in aar aar-test; do
  dest="$t/classes"; [ "$scope" = aar-test ] && dest="$t/test-classes"
  for aar in "$t/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = aar-test ] && [ -e "$t/aar/$(basename "$aar")" ] && continue
    x="$t/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ "$scope" = aar ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      resdirs+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}:com.rallelio.anytextview")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  -I "$platform" --extra-packages "$extra" -F "$t/resources.ap_"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.sellador.android
PROPS
