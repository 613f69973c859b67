#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and runs aapt over the app's and the AARs' res, writing R.
set -e
APP=$(cd "$(dirname "$0")" && pwd)
cd "${1:-$APP/target}"
mkdir -p classes test-classes generated-sources/r
for a in aar-test/*.aar; do
  unzip -p "$a" classes.jar > "${a%.aar}.jar" && unzip -qo "${a%.aar}.jar" -d test-classes
done
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$APP/src/main/AndroidManifest.xml" \
  -S "$APP/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
