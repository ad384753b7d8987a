#!/usr/bin/env bash
# Android resource + AAR step for the Maven build (run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied every AAR to
# target/aar/<scope>/<groupId>.<artifactId>-<version>.aar).
#
#  1. each AAR is unzipped to target/aar-unpacked/<scope>/<name>/ (target/aar is
#     then deleted, so a version change never leaves a stale AAR behind);
#     classes.jar (+ libs/*.jar) of compile/runtime-scope AARs -> target/classes
#     classes.jar (+ libs/*.jar) of test-scope AARs           -> target/test-classes
#  2. aapt (v1, Debian) links src/main/res + every AAR res/ against the API 29
#     framework-res.apk, writes R.java for the app package and for each AAR
#     package (--extra-packages) and packages target/resources.ap_
#     (2nd and later -S dirs are overlays, hence --auto-add-overlay; on a name
#     clash the first -S wins: the app's res/, then AARs in file-name order)
#  3. writes com/android/tools/test_config.properties for Robolectric
#
# usage: build-res.sh <basedir> <build-dir> <app-package> [<extra package>:...]
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
mkdir -p "$2"
TARGET=$(cd "$2" && pwd)
APP_PACKAGE=$3
APP_EXTRA_PACKAGES=${4:-}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "build-res.sh: '$AAPT' not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "build-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

AAR_DIR=$TARGET/aar
UNPACKED=$TARGET/aar-unpacked
GEN_SRC=$TARGET/generated-sources/aapt
GEN_TEST_RES=$TARGET/generated-test-resources/robolectric
APK=$TARGET/resources.ap_
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN_TEST_RES/com/android/tools"
rm -rf "$GEN_SRC" "$UNPACKED" && mkdir -p "$GEN_SRC"

# unzip_into <zip file> <dir>: unzip if installed (fast), else the JDK's jar tool
unzip_into() {
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$1")
  fi
}

# extract_jars <aar dir> <destination class dir>
extract_jars() {
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip_into "$jar" "$2"
  done
}

res_args=(-S "$BASEDIR/src/main/res")
packages=()
[ -n "$APP_EXTRA_PACKAGES" ] && IFS=: read -ra packages <<< "$APP_EXTRA_PACKAGES"
for scope_dir in "$AAR_DIR"/*/; do
  scope=$(basename "$scope_dir")
  for aar_file in "$scope_dir"*.aar; do
    [ -f "$aar_file" ] || continue
    aar=$UNPACKED/$scope/$(basename "$aar_file" .aar)
    mkdir -p "$aar"
    unzip_into "$aar_file" "$aar"
    if [ "$scope" = test ]; then
      extract_jars "$aar" "$TARGET/test-classes"
      continue
    fi
    extract_jars "$aar" "$TARGET/classes"
    has_res=false
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      has_res=true
      res_args+=(-S "$aar/res")
    fi
    # an AAR's code uses <its package>.R for its own and its dependencies'
    # resources (all listed in its R.txt): give every such AAR an R class
    if $has_res || [ -s "$aar/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && packages+=("$pkg")
    fi
  done
done
# MANIFEST.MF files copied out of the classes.jars are not ours
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")

extra=$(IFS=:; echo "${packages[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN_SRC" \
  ${extra:+--extra-packages "$extra"} \
  -F "$APK"

rm -rf "$AAR_DIR"

cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF
echo "build-res.sh: R for $APP_PACKAGE + ${#packages[@]} library packages, $APK"
