#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to TARGET/aars (their classes into TARGET/classes), then
# compiles the app's resources with theirs: R.java for the app and for each library package, and the
# resource apk TARGET/resources.ap_ that Robolectric loads.
set -euo pipefail
target=$1
framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r"
sources=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        sources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${sources[@]}" -A src/main/assets -I "$framework" \
    --custom-package com.solrefen.offline.henzproduction --extra-packages "$extra" -F "$target/resources.ap_"
