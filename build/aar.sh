#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes beside the app's (test-only AARs beside the tests'), and links every resource with
# Debian's aapt into one resource table, writing the R classes of Capacitor and of each AAR.
# The app keeps its hand-written R.java, so the R that aapt writes for com.lorlalia.app is dropped.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-unpacked" "$t/generated-sources/aapt" "$t/assets"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" "$t/assets"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for kind in main test; do
  out="$t/classes"; [ "$kind" = main ] || out="$t/test-classes"
  for aar in "$t/aar/$kind"/*.aar; do
    d="$t/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ "$kind" = main ] || continue
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    if [ -d "$d/res" ]; then
      # aapt v1 reads <id> only as <item type="id">, and lacks the API 31 attribute lStar.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
  done
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$t/assets" -J "$t/generated-sources/aapt" -F "$t/resources.ap_" \
  --extra-packages "$packages"
rm -rf "$t/generated-sources/aapt/com/lorlalia"
# Robolectric finds the manifest and the resource table here.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
PROPS
