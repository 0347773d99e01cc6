#!/bin/bash
# Called by pom.xml in generate-sources, from target/: unpacks the AARs that copy-dependencies put in aar/
# (classes.jar into classes/, androidx.test's into test-classes/), runs Debian's aapt over the manifest,
# src/main/res with each AAR's res/, and src/main/assets, writing R into r/ and the resource apk
# resources.ap_, and writes the test_config.properties through which Robolectric finds them.
# Arguments: the project's base directory and framework-res.apk.
set -e
base=$1
rm -rf aar-x r
mkdir -p aar-x r classes test-classes/com/android/tools
res=
pkgs=
for a in aar/*.aar; do
  n=$(basename "$a" .aar)
  mkdir "aar-x/$n"
  unzip -qo "$a" -d "aar-x/$n"
  case $n in androidx.test*) out=test-classes ;; *) out=classes ;; esac
  if [ -f "aar-x/$n/classes.jar" ]; then unzip -qo "aar-x/$n/classes.jar" -d $out -x 'META-INF/*'; fi
  if [ $out = classes ] && [ -n "$(ls "aar-x/$n/res" 2>/dev/null)" ]; then
    res="$res -S aar-x/$n/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$n/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" -I "$2" -J r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zaltavio\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
