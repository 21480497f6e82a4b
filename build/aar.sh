#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path), runs Debian's aapt over the app's
# and the AARs' resources, writes R for the app and for each library package, and Robolectric's config.
set -eu
T=$1; cd "$(dirname "$0")/.."
U=$T/aar; G=$T/generated-sources/r; mkdir -p "$U" "$G" "$T/classes" "$T/test-classes/com/android/tools" src/main/res
unpack() { # $1 aar, $2 classes dir
  local d=$U/$(basename "$1" .aar)
  [ -e "$d/.done" ] && return 0
  rm -rf "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -n "$j" -d "$2" -x 'META-INF/*' || true; done
  if [ -d "$d/res" ]; then   # what aapt 10 can't read in newer AAR res
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]+"#\1#g' \
      -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' -e 's#android:lStar=#app:android_lStar=#g' {} +
  fi
  touch "$d/.done"
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
S=(-S src/main/res); P=()
for a in "$T"/aars/main/*.aar; do
  d=$U/$(basename "$a" .aar)
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
N=$G.new; rm -rf "$N"; mkdir -p "$N"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$N" -F "$T/resources.ap_"
R=$N/com/telraren/ebdemfoco/R.java
sed -i 's/public static final class/public static class/' "$R"
types=$(grep -o 'public static class [a-z_]*' "$R" | awk '{print $4}')
for p in $(printf '%s\n' "${P[@]}" | sort -u); do
  [ "$p" = com.telraren.ebdemfoco ] && continue
  f=$N/${p//.//}/R.java; mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static class $t extends com.telraren.ebdemfoco.R.$t {}"; done
    echo "}"; } > "$f"
done
# Replaced only when it changed, so that an unchanged R doesn't make the compiler rebuild everything.
if diff -rq "$G" "$N" > /dev/null 2>&1; then rm -rf "$N"; else rm -rf "$G"; mv "$N" "$G"; fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=com.telraren.ebdemfoco
P
