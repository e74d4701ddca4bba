#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aar: their classes go to $1/classes,
# their res (rewritten for aapt 1) beside them; then aapt makes every R.java from the app's res and
# manifest ($2) and the AARs' res, and the resources apk Robolectric reads through test_config.properties.
set -euo pipefail
target=$1 main=$2 framework=$3
x=$target/aar-x gen=$target/generated-sources/r
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$target/classes/com/android/tools"
res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); d=$x/$name
  unzip -qo "$aar" -d "$d"
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/MANIFEST.MF'; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res"); pkgs+=("$pkg")
  fi
done
# aapt 1 knows API 29: drop the newer manifest attributes it can't read from the copy it links.
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$target/AndroidManifest.xml" -S "$main/res" "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=zw.co.localhost.tuckmein
PROPS
