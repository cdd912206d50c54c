#!/usr/bin/env bash
# Builds what the Android plug-in would: puts each AAR's classes on the class path, has Debian's
# aapt compile the app's and the libraries' resources into one table with their R classes, and
# writes the test_config.properties through which Robolectric finds that table and the manifest.
# Usage: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
aars=$target/aar classes=$target/classes gen=$target/generated-sources/r libres=$target/lib-res
mkdir -p "$classes" "$gen" "$libres"
res_args=() pkgs=()
unpack() {  # an AAR's classes.jar and libs/*.jar into a class folder (exit 11: only META-INF inside)
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || [ $? = 11 ]; }
  done; true
}
# Test libraries go to the test classes only.
mkdir -p "$target/test-classes"
for aar in "$target"/aar-test/*.aar; do
  [ -f "$aars/$(basename "$aar")" ] && continue
  dir=$target/aar-x/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" && unpack "$dir" "$target/test-classes"
done
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir=$target/aar-x/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unpack "$dir" "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$libres/$name" && cp -r "$dir/res" "$libres/$name"
    # This aapt knows ids only in the older <item type="id"> form.
    find "$libres/$name" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]+)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$libres/$name")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
run_aapt() {
  rm -rf "$gen" && mkdir -p "$gen"
  aapt package -f -m --non-constant-id --auto-add-overlay --min-sdk-version 26 --target-sdk-version 35 \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -I "$framework" -J "$gen" -F "$target/app.ap_" 2>"$target/aapt.log"
}
# Library attributes newer than this aapt's framework are left out: the lines it names are dropped.
for _ in $(seq 1 40); do
  run_aapt && break
  grep -oE "^$libres/[^:]+:[0-9]+" "$target/aapt.log" | sort -u | while IFS=: read -r file line; do
    sed -i "${line}s/.*//" "$file"
  done || true
  for attr in $(grep -oE "unable to find attribute android:[A-Za-z]+" "$target/aapt.log" | sed 's/.*android://' | sort -u); do
    grep -rlE "\"android:$attr\"" "$libres" | xargs -r sed -i -E "/\"android:$attr\"/d"
  done || true
  grep -qE "^$libres/[^:]+:[0-9]+|unable to find attribute" "$target/aapt.log" || { cat "$target/aapt.log" >&2; exit 1; }
done
rm -f "$gen/app/zalritia/R.java"   # the app's R.java is given in src/
mkdir -p "$classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.zalritia\n' \
  "$(realpath "$target/app.ap_")" "$(realpath src/main/AndroidManifest.xml)" > "$classes/com/android/tools/test_config.properties"
