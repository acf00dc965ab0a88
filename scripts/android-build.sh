#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plugin for (called from pom.xml in `initialize`):
# unpacks the classes of every .aar onto the classpath (test-only aars onto the test classpath).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-x"

unpack() { # aar, destination of its classes
  local aar=$1 dest=$2 name x
  name=$(basename "$aar" .aar); x="$target/aar-x/$name"
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  fi
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
}

if [ ! -f "$target/aar-x/.unpacked" ] || [ ! -f "$target/classes/androidx/core/app/ActivityCompat.class" ]; then
  for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
  for aar in "$target"/aars/test/*.aar; do
    if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes"; fi
  done
  touch "$target/aar-x/.unpacked"
fi

# BuildConfig, from the values pom.xml passes
gen="$target/generated-sources/buildconfig/com/garverex/app"
mkdir -p "$gen"
cat > "$gen/BuildConfig.java" <<JAVA
package com.garverex.app;

/** Made by scripts/android-build.sh from pom.xml's properties. */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.garverex.app";
  public static final int VERSION_CODE = ${VERSION_CODE};
  public static final String VERSION_NAME = "${VERSION_NAME}";
  public static final String APP_UPDATE_PAGE_URL = "${APP_UPDATE_PAGE_URL}";
}
JAVA

# Resources: one aapt run over the app's res and every main aar's res gives one resource table
# (target/app.ap_) and the R classes of the app and of every library (target/generated-sources/r).
min_sdk=${1:-26}; target_sdk=${2:-34}
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android-build.sh: needs aapt and $framework (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

# androidx.core's values use android:lStar (API 31), which the API 29 framework-res lacks: a one-attribute
# include apk (package id 0x01) supplies it with its id from API 31.
shim="$target/lstar-shim"
if [ ! -f "$shim/lstar.apk" ]; then
  mkdir -p "$shim/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$shim/AndroidManifest.xml"
  cat > "$shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/lstar.apk"
fi

# The manifest as the app ships it: placeholders filled, uses-sdk from pom.xml's properties.
manifest="$target/AndroidManifest.xml"
sed -e 's/\${applicationId}/com.garverex.app/g' \
    -e "s#\(package=\"[^\"]*\">\)#\1\n    <uses-sdk android:minSdkVersion=\"$min_sdk\" android:targetSdkVersion=\"$target_sdk\" />#" \
    src/main/AndroidManifest.xml > "$manifest.new"
cmp -s "$manifest.new" "$manifest" && rm "$manifest.new" || mv "$manifest.new" "$manifest"

# Every main aar's res, copied with aapt2's <id name="x"/> rewritten to what aapt reads.
res_args=(-S src/main/res); packages=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar); x="$target/aar-x/$name"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$x/res" ]; then
    r="$target/aar-res/$name"
    if [ ! -d "$r" ]; then
      mkdir -p "$r"; cp -r "$x/res" "$r/"
      find "$r/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    res_args+=(-S "$r/res")
  fi
done

apk="$target/app.ap_"; stamp="$target/app.ap_.args"
args_now="$min_sdk $target_sdk $VERSION_CODE $VERSION_NAME ${packages[*]}"
if [ ! -f "$apk" ] || [ ! -d "$target/generated-sources/r" ] || [ "$manifest" -nt "$apk" ] \
   || [ "$(cat "$stamp" 2>/dev/null)" != "$args_now" ] \
   || [ -n "$(find src/main/res -newer "$apk" 2>/dev/null | head -1)" ]; then
  rm -rf "$target/generated-sources/r" "$apk"; mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-crunch -M "$manifest" "${res_args[@]}" \
    -I "$framework" -I "$shim/lstar.apk" --min-sdk-version "$min_sdk" --target-sdk-version "$target_sdk" \
    --version-code "$VERSION_CODE" --version-name "$VERSION_NAME" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$apk" 2>&1 | grep -vE 'beyond type entryCount|entry count inconsistent' >&2 || true
  [ -f "$target/generated-sources/r/com/garverex/app/R.java" ] || { echo "android-build.sh: aapt failed" >&2; exit 1; }
  echo "$args_now" > "$stamp"
fi

# Robolectric (binary resources) reads the app's manifest and resource table from this file.
tc="$target/test-classes/com/android/tools"
mkdir -p "$tc"
cat > "$tc/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$apk
android_custom_package=com.garverex.app
PROPS
