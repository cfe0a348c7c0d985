#!/usr/bin/env bash
# Runs in Maven's initialize phase (exec-maven-plugin), from the project root, after
# maven-dependency-plugin copied the AARs into target/aars/main (compile+runtime) and
# target/aars/all (every scope, incl. test).
#  - puts each AAR's classes.jar (and libs/*.jar) contents into target/classes (main AARs)
#    or target/test-classes (test-only AARs such as androidx.test:monitor)
#  - runs Debian's aapt over src/main/res + every main AAR's res/, writing
#    target/generated-sources/r/**/R.java (app package + one R per AAR package, same ids)
#    and target/android/resources.ap_ (binary resources + manifest, for Robolectric)
set -euo pipefail
B=$(pwd)
T=$B/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android"

unpack_classes() { # $1 = unpacked aar dir, $2 = destination classes dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    (cd "$2" && jar xf "$jar")
  done
}

res_args=(); pkgs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar/$name
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  if [ -f "$T/aars/main/$name.aar" ]; then
    unpack_classes "$d" "$T/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt1 does not know AAPT2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  else
    unpack_classes "$d" "$T/test-classes"
  fi
done
# jar xf leaves the AAR jars' MANIFEST.MF in target/classes/META-INF; harmless.
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

extra=$(IFS=:; echo "${pkgs[*]}")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} \
  -F "$T/android/resources.ap_"
