#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, links every
# resource into one apk with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
cap=$1
t=$PWD/target
gen=$t/generated-sources/r
mkdir -p "$t/classes" "$gen" "$t/test-classes/com/android/tools"
rm -rf "$t/aar-x"
res=() pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # aapt 1 knows no <id name=".."/> shorthand, and its API 29 framework has no android:lStar.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>||g' {} +
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); fi
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -m \
  --extra-packages "$pkgs" -F "$t/resources.ap_"
# The committed R.java keeps the app's ids.
rm "$gen/com/velsatro/gameshare/R.java"
# androidx.core reads the attribute removed above: point it at the library's own lStar.
grep -rl 'ColorStateListItem_lStar = ' "$gen" | xargs sed -i \
  's|\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|'
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.velsatro.gameshare
PROPS
