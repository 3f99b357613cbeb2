#!/usr/bin/env bash
# Prepares the app for a plain-Maven build + Robolectric (binary resources mode):
#  1. puts every unpacked AAR's classes.jar (and libs/*.jar) onto the class path
#     (main AARs -> target/classes, test-only AARs -> target/test-classes)
#  2. compiles app res + every AAR's res in ONE aapt run -> R.java for the app package and
#     every library package (--extra-packages) + target/resources.ap_ (resources.arsc, assets)
#  3. writes com/android/tools/test_config.properties for Robolectric
#  4. builds the JNI library with gcc (arch-neutral)
# Usage: android-prep.sh <basedir> <builddir> <java.home>
set -euo pipefail
BASE=$1; OUT=$2; JHOME=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # jar destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# 1. unpack AARs (copied by dependency:copy-dependencies) and put their classes on the class path
rm -rf "$OUT/aars" "$OUT/test-aars"
for pair in "main:aars:classes" "test:test-aars:test-classes"; do
  IFS=: read -r kind udir dst <<<"$pair"
  for aar in "$OUT/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$OUT/$udir/$(basename "$aar" .aar)
    extract "$aar" "$d"
    find "$d" \( -name classes.jar -o -path "$d/libs/*.jar" \) -print0 | sort -z |
      while IFS= read -r -d '' j; do extract "$j" "$OUT/$dst"; done
  done
done

# AAR values.xml files are written by AGP for aapt2; make them acceptable to aapt (v1):
#  <id name="x"/>                        -> <item type="id" name="x"/>
#  <attr format="float" name="android:y"/> in a declare-styleable -> drop the format
#  (aapt1: "Found tag id where item is expected", "Attribute android:y has already been defined")
find "$OUT/aars" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r perl -pi -e 's/<id name=/<item type="id" name=/g;
    s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
    s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g'
#  "@id/x" forward references in layouts (aapt1 needs the id created first) -> "@+id/x"
find "$OUT/aars" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'

# 2. resources: app first (first -S wins in aapt), then libraries
RES_ARGS=(-S "$BASE/src/main/res")
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")
PKGS=()
while IFS= read -r -d '' man; do
  d=$(dirname "$man")
  pkg=$(grep -o 'package="[^"]*"' "$man" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  [ -d "$d/assets" ] && ASSET_ARGS+=(-A "$d/assets")
  # an R class is needed for every library whose code references R (non-empty R.txt)
  [ -s "$d/R.txt" ] && PKGS+=("$pkg")
done < <(find "$OUT/aars" -name AndroidManifest.xml -print0 | sort -z)
EXTRA=$(IFS=:; echo "${PKGS[*]}")

GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" ${ASSET_ARGS[@]+"${ASSET_ARGS[@]}"} \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# 3. Robolectric build-system API (read by org.robolectric.internal.DefaultManifestFactory)
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
PROPS

# 4. JNI: native-lib from src/main/cpp/*.c
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
  -o "$OUT/native/libnative-lib.so" "$BASE"/src/main/cpp/*.c -lcurl -lsqlite3 -lpthread
echo "android-prep: $(echo "${RES_ARGS[@]}" | grep -o -- '-S' | wc -l) res dirs, ${#PKGS[@]} library R packages, native lib for $(uname -m)"
