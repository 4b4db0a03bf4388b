#!/usr/bin/env bash
# generate-sources step: stages the sources that are in the build, unpacks the AARs and runs aapt.
# Usage: prepare.sh <android-all.jar>   (env LEFT_OUT: paths under src/main/java left out of the build)
set -euo pipefail
cd "$(dirname "$0")/.."
androidAll="$1"
t=target
fwres=/usr/share/android-framework-res/framework-res.apk

# 1. Sources in the build: every file under src/main/java but the left-out ones, hard-linked.
rm -rf "$t/main-src"; mkdir -p "$t/main-src"
printf '%s\n' "${LEFT_OUT:-}" | sed 's/^[[:space:]]*//; s/[[:space:]]*$//' | grep -v '^$' | sort -u > "$t/left-out.txt" || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | comm -23 - "$t/left-out.txt" | while read -r f; do
      mkdir -p "$t/main-src/$(dirname "$f")"; ln "src/main/java/$f" "$t/main-src/$f" 2>/dev/null || cp "src/main/java/$f" "$t/main-src/$f"
    done

# Stand-ins for outside code and hosts (stubs/java, see README.md), less left-out ones (listed as stubs/java/...).
if [ -d stubs/java ]; then
  (cd stubs/java && find . -type f -name '*.java' | sed 's|^\./|stubs/java/|' | sort) | comm -23 - "$t/left-out.txt" \
    | while read -r f; do d="$t/main-src/${f#stubs/java/}"; mkdir -p "$(dirname "$d")"; ln "$f" "$d" 2>/dev/null || cp "$f" "$d"; done
fi

# 2. AARs: classes on the class paths, resources and packages for aapt.
rm -rf "$t/aar"; mkdir -p "$t/aar" "$t/classes" "$t/test-classes"
resArgs=(); pkgs=()
for kind in main all; do
  for a in "$t/aar-files/$kind"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d="$t/aar/$n"
    [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    out="$t/classes"; [ "$kind" = all ] && out="$t/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    if [ "$kind" = main ]; then
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        resArgs+=(-S "$d/res")
      fi
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done

# 3. Framework attributes newer than Debian's framework-res.apk, with their real ids.
fw="$t/fwext"; rm -rf "$fw"; mkdir -p "$fw/res/values"
javap -constants -cp "$androidAll" 'android.R$attr' > "$fw/attrs.txt"
aapt dump resources "$fwres" 2>/dev/null | grep -oE 'android:attr/[A-Za-z]+:' | sort -u > "$fw/known.txt" || true
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  for a in $(cat "$t"/aar/*/res/values*/*.xml 2>/dev/null | grep -oE 'android:[A-Za-z]+' | sed 's/android://' | sort -u); do
    if ! grep -qx "android:attr/$a:" "$fw/known.txt"; then
      id=$(grep -E "int $a = " "$fw/attrs.txt" | sed -E 's/.*= (-?[0-9]+);/\1/' || true)
      [ -n "$id" ] && printf '<public type="attr" name="%s" id="0x%08x"/><attr name="%s" format="float"/>\n' "$a" "$id" "$a"
    fi
  done
  echo '</resources>'
} > "$fw/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$fw/AndroidManifest.xml"
aapt package -f -x -M "$fw/AndroidManifest.xml" -S "$fw/res" -I "$fwres" -F "$fw/fwext.apk" >/dev/null

# 4. aapt: R for the app and for each library package, and the resource apk for Robolectric.
rm -rf "$t/generated-sources/aapt"; mkdir -p "$t/generated-sources/aapt"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resArgs[@]}" \
  -I "$fwres" -I "$fw/fwext.apk" -J "$t/generated-sources/aapt" -F "$t/resources.ap_" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} 2> >(grep -v 'ResourceType W' >&2)
