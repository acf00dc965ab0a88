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
