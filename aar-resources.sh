#!/bin/sh
# Run by Maven (generate-sources) after the AAR dependencies were copied to target/aar:
# unpacks their classes into target/classes and runs aapt once for R.java and target/resources.ap_.
set -eu
out=target
gen=$out/generated-sources/aapt
rm -rf "$out/aar-unpacked" "$gen"
mkdir -p "$out/classes" "$out/aar-unpacked" "$gen"
res=""
packages=""
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 rejects the short <id/> form and the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
    res="$res -S $dir/res"
  fi
done
rm -f "$out/classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "${packages#:}" -F "$out/resources.ap_"
