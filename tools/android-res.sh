#!/usr/bin/env bash
# What the Android build does before compiling, run by Maven (generate-sources):
# merges the AARs' classes into target/classes, writes the libraries' BuildConfig, compiles the
# app's and libraries' resources with Debian's aapt into the resources apk that Robolectric
# loads (with the R classes), and names that apk in com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
AARS=$T/aars
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$GEN" "$T/test-classes/com/android/tools" "$T/assets"

for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$T/classes" 2>/dev/null || true; fi
  done
  # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>.
  grep -rl '<id name=' "$dir" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
done

# react-native-bootsplash's resources, less what aapt v1 rejects (public.xml without ids,
# values-v30's enum value unknown to the API 29 framework).
BOOTSPLASH=$AARS/npm.rnbootsplash/res
rm -rf "$BOOTSPLASH" && mkdir -p "$BOOTSPLASH"
cp -r node_modules/react-native-bootsplash/android/src/main/res/. "$BOOTSPLASH"
rm -rf "$BOOTSPLASH/values/public.xml" "$BOOTSPLASH/values-v30"

# BuildConfig as the libraries' Gradle builds write it, with the new architecture off.
mkdir -p "$GEN/com/zoontek/rnbootsplash" "$GEN/com/hotupdater"
cat > "$GEN/com/zoontek/rnbootsplash/BuildConfig.java" <<EOF
package com.zoontek.rnbootsplash;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
EOF
cat > "$GEN/com/hotupdater/BuildConfig.java" <<EOF
package com.hotupdater;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final long BUILD_TIMESTAMP = $(date +%s)000L;
  public static final String MIN_BUNDLE_ID = "null";
}
EOF

# Attributes from API 31 that the libraries use, declared at their framework ids in a small
# package named android beside Debian's (Android 10) framework.
API31=$T/api31
mkdir -p "$API31/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$API31/AndroidManifest.xml"
{
  echo '<resources>'
  for a in windowSplashScreenBackground:0x0101062c:color windowSplashScreenAnimatedIcon:0x0101062d:reference \
           windowSplashScreenBrandingImage:0x0101062f:reference lStar:0x01010647:float; do
    IFS=: read -r n id f <<< "$a"
    echo "  <attr name=\"$n\" format=\"$f\"/><public type=\"attr\" name=\"$n\" id=\"$id\"/>"
  done
  echo '</resources>'
} > "$API31/res/values/attrs.xml"
aapt package -f -x -M "$API31/AndroidManifest.xml" -S "$API31/res" -I "$FRAMEWORK" -F "$API31/android.apk" \
  > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

RES=(-S src/main/res)
for lib in react-android appcompat appcompat-resources core activity fragment lifecycle-runtime \
           lifecycle-viewmodel savedstate startup-runtime autofill swiperefreshlayout drawee rnbootsplash; do
  RES+=(-S "$AARS"/*.$lib/res)
done
PACKAGES=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.autofill:androidx.core
PACKAGES+=:androidx.customview:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime
PACKAGES+=:androidx.lifecycle.viewmodel:androidx.loader:androidx.savedstate:androidx.startup
PACKAGES+=:androidx.swiperefreshlayout:androidx.vectordrawable:androidx.vectordrawable.animated
PACKAGES+=:androidx.viewpager:com.facebook.drawee:com.zoontek.rnbootsplash
# The app's own R is the committed R.java: the main R goes to React Native's package instead.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I "$FRAMEWORK" -I "$API31/android.apk" -J "$GEN" \
  --custom-package com.facebook.react --extra-packages "$PACKAGES" -F "$T/app-res.apk" \
  > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_merged_assets=$T/assets
android_custom_package=com.pelvidor.app
EOF
