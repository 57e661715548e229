#!/bin/bash
# R for the app and for every library package with resources, and the resources package that
# Robolectric reads, from Debian's aapt. App res comes first; each unpacked AAR's res is an overlay.
set -e
main="$1"; aars="$2"; gen="$3"; apk="$4"
mkdir -p "$gen"
args=(); packages=()
for dir in "$aars"/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkg=$(cat "$dir/package")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "$extra"
