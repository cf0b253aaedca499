#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (called by exec-maven-plugin in generate-sources):
#  1. unzip each AAR that maven-dependency-plugin copied to target/aar/{main,test}/*.aar
#     (plexus-archiver has no 'aar' unarchiver, so dependency:unpack-dependencies cannot do it);
#  2. copy each AAR's classes.jar (+ libs/*.jar) contents into target/classes (main AARs) or
#     target/test-classes (test AARs) - directories javac and surefire already have on their class path;
#  3. run Debian's aapt (v1) over the app's res + every main AAR's res: writes the resource APK that
#     Robolectric loads (test_config.properties -> android_resource_apk) and R.java for the app and for
#     every AAR package that has resources (--extra-packages).
# Usage: android-prepare.sh <project.basedir> <project.build.directory> <java.home>
set -euo pipefail
BASE=$1
OUT=$2
JAVA_HOME_DIR=${3:-${JAVA_HOME:-}}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null 2>&1 || { echo "ERROR: aapt not found. Install them: apt-get install -y aapt android-framework-res (see README)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "ERROR: $FRAMEWORK missing. See README: apt-get install -y aapt android-framework-res" >&2; exit 1; }

xzip() { # xzip <zip> <dest-dir>: extract all entries (unzip if present, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$1" -d "$2"
  else
    (cd "$2" && "$JAVA_HOME_DIR/bin/jar" xf "$1")
  fi
}

explode_aars() { # explode_aars <dir with *.aar> <class output dir>
  local dir=$1 classes=$2 aar lib jar
  shopt -s nullglob
  for aar in "$dir"/*.aar; do
    lib=${aar%.aar}
    rm -rf "$lib"
    xzip "$aar" "$lib"
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
      [ -f "$jar" ] || continue
      rm -rf "$lib/.classes"
      xzip "$jar" "$lib/.classes"
      rm -rf "$lib/.classes/META-INF"
      mkdir -p "$classes"
      cp -R "$lib/.classes/." "$classes/"
    done
    rm -rf "$lib/.classes"
  done
}

explode_aars "$OUT/aar/main" "$OUT/classes"
explode_aars "$OUT/aar/test" "$OUT/test-classes"

# ---- aapt -------------------------------------------------------------------------------------
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES_ARGS=(-S "$BASE/src/main/res")          # app's own res first: with several -S the first one wins
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")
EXTRA_PACKAGES=()
for lib in "$OUT"/aar/main/*/; do
  lib=${lib%/}
  [ -d "$lib/res" ] && RES_ARGS+=(-S "$lib/res")
  [ -d "$lib/assets" ] && ASSET_ARGS+=(-A "$lib/assets")
  # a library with a non-empty R.txt uses its own R class (e.g. androidx.appcompat.R$styleable)
  if [ -s "$lib/R.txt" ] && [ -f "$lib/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && EXTRA_PACKAGES+=("$pkg")
  fi
done

GEN=$OUT/generated-sources/r
APK=$OUT/android/resources.ap_
rm -rf "$GEN" "$APK"
mkdir -p "$GEN" "$(dirname "$APK")"

ARGS=(package -f -m --auto-add-overlay -M "$MANIFEST" "${RES_ARGS[@]}")
[ ${#ASSET_ARGS[@]} -gt 0 ] && ARGS+=("${ASSET_ARGS[@]}")
ARGS+=(-I "$FRAMEWORK" -J "$GEN" -F "$APK")
if [ ${#EXTRA_PACKAGES[@]} -gt 0 ]; then  # unique, ':'-separated
  ARGS+=(--extra-packages "$(printf '%s\n' "${EXTRA_PACKAGES[@]}" | sort -u | paste -sd: -)")
fi
if [ -n "${AAPT_VERBOSE:-}" ]; then echo "$AAPT ${ARGS[*]}"; fi
"$AAPT" "${ARGS[@]}"
