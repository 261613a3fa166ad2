#!/usr/bin/env bash
# Unpacks the resolved AARs, puts their classes into target/classes, links the app's
# resources, the stand-ins' (stubs/res) and the AARs' with aapt (v1) into
# target/resources.ap_, generates R.java for the app package, the extra packages and
# every AAR package, and writes Robolectric's com/android/tools/test_config.properties.
# Usage: android-res.sh <basedir> <aar-list-file> <extra-packages(colon-separated)>
set -euo pipefail
BASE=$(cd "$1" && pwd)
LIST=$2
EXTRA=${3:-}
T=$BASE/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"

resargs=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/res" ] && resargs+=(-S "$BASE/stubs/res")
pkgs=()
[ -n "$EXTRA" ] && IFS=: read -ra pkgs <<<"$EXTRA"
IFS=: read -ra aars < <(tr -d '\n' <"$LIST"; echo)
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d=$T/aars/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand written by newer build tools
    find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resargs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${resargs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
set +x
ASSETS=$BASE/src/main/assets
[ -d "$ASSETS" ] || { ASSETS=$T/empty-assets; mkdir -p "$ASSETS"; }
cat >"$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
PROPS
