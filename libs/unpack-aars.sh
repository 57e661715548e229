#!/bin/bash
# Unpacks each AAR copied to target/aar-files: its classes (and bundled jars) into target/classes,
# its res/ and AndroidManifest.xml under target/aars/<name>/, its package name into target/aars/<name>/package.
# androidx.test AARs are needed by Robolectric only at test time: their classes go to target/test-aar-classes.
set -e
target="$1"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/aars"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in monitor-*|annotation-1.0.1) out="$target/test-aar-classes" ;; *) out="$target/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 > "$dir/package"
done
