#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied into $B/aar
# (classes into $B/classes; androidx.test's, which Robolectric brings, into $B/test-classes), rewrites pre-AndroidX jars, builds R
# and the resource APK with Debian's aapt, and tells Robolectric where they are.
# Usage: prepare-android.sh <project dir> <build dir>
set -euo pipefail
P=$1; B=$2
X=$B/exploded; rm -rf "$X" "$B/generated-sources/r"; mkdir -p "$X" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$X/_assets" "$X/_ids/values"
asm=$(ls "$B"/asm/*.jar | tr '\n' ':')
res_args=(); pkgs=()
unpack() { # aar, class output dir
  local d=$X/$(basename "$1" .aar) jar
  unzip -q -o "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    if [ "$(unzip -p "$jar" | grep -ac android/support/)" != 0 ]; then
      java -cp "$asm" "$P/scripts/Remap.java" "$jar" "$jar.x" && mv "$jar.x" "$jar"
    fi
    unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects newer syntax: <id name=.../> and format= on redeclared android: attrs.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$X/_assets/"
  return 0
}
for aar in "$B"/aar/*.aar; do
  case $(basename "$aar") in androidx.test.*) unzip -p "$aar" classes.jar > "$X/test.jar"; unzip -q -o "$X/test.jar" -d "$B/test-classes" ;;
    *) unpack "$aar" "$B/classes" ;; esac
done
# Bugfender's classes (Java 7 format) lack valid stack map frames, which Android never checks but
# the JVM does: mark them Java 6 so that the JVM verifies them by type inference instead.
find "$B/classes/com/bugfender" -name '*.class' -exec sh -c 'printf "\062" | dd of="$1" bs=1 seek=7 conv=notrunc status=none' _ {} \;
# aapt v1 allows no forward @id references: declare every id used anywhere once.
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$P/src/main/res" "$X"/*/res 2>/dev/null | sed -E 's#@\+?id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > "$X/_ids/values/ids.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res_args[@]}" -S "$X/_ids" \
  -A "$X/_assets" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=taldelin.wedmingo
PROPS
