#!/bin/bash
# Run by Maven in target/ with the project folder as $1: unpacks the AARs that
# maven-dependency-plugin copied to aars/, makes R with aapt and tells Robolectric
# where the manifest and the resources are.
set -e
base=$1
rm -rf aar-x
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res=""; pkgs=""
for aar in aars/*/*/*.aar; do
  x=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  # test-scope AARs (androidx.test) belong on the test class path only
  if [[ $aar == aars/test/* ]]; then out=test-classes; else out=classes; fi
  if [ -f "$x/classes.jar" ]; then unzip -qo "$x/classes.jar" -d $out; fi
  [[ $out == classes ]] || continue
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  if [ -d "$x/res" ]; then
    # aapt v1 does not read <id name="..."/>
    find "$x/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
    res="$res -S $x/res"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelvifen.goomerlauncher\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
