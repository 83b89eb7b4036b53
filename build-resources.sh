#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries, makes R and the resource file
# with Debian's aapt, puts the AARs' classes on the class paths, writes Robolectric's
# test_config.properties and the stand-ins' TLS keystore.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() packages=com.common.baselibrary:com.evvavio.scanner:com.chad.library
for kind in main test; do
  for aar in "$t/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    [ $kind = test ] && [ -e "$t/aar/main/$(basename "$aar")" ] && continue
    dir="$t/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      # aapt 1 does not know <id name="x"/> in values files
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g'
      res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.evvavio.vsxsetup
EOF

if [ ! -e "$t/stub-tls.p12" ]; then
  keytool -genkeypair -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.scoutalarm.com \
    -ext SAN=dns:api.scoutalarm.com,ip:127.0.0.1 >/dev/null 2>&1
fi
