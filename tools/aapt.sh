#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the aars (their classes into target/classes), then Debian's aapt
# makes R for the app and each aar, and target/resources.ap_, the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    # aapt v1 does not know the <id name=".."/> tag
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# Debian's framework table is API 29; androidx.core names android:lStar (API 31), read from Robolectric's API 31 jar
if [ ! -f $t/api31.apk ]; then
  unzip -qo $t/aars/android-all-31.jar resources.arsc AndroidManifest.xml -d $t/api31
  (cd $t/api31 && zip -q ../api31.apk resources.arsc AndroidManifest.xml)
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/api31.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | grep -v 'ResTable_typeSpec\|is beyond type entryCount' || true
test -f $t/generated-sources/r/tv/gallelin/ott/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=tv.gallelin.ott
P
