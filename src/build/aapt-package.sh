#!/bin/sh
# aapt-package.sh BASEDIR AAR_FILES_DIR AARS_DIR GEN_DIR OUT_APK FRAMEWORK_RES_APK
# Unpacks every AAR of AAR_FILES_DIR into AARS_DIR/<name>/ (patching aapt2-only syntax), then runs aapt once: com.sdk.R and,
# with the same ids, the R classes of every AAR package, plus the packaged resources of the
# example app (its manifest, the SDK's resources and its own) that Robolectric loads.
set -e
BASE=$1; AARFILES=$2; AARS=$3; GEN=$4; APK=$5; FW=$6
rm -rf "$AARS" "$GEN"
mkdir -p "$AARS" "$GEN" "$(dirname "$APK")"
S_ARGS=""; PKGS=""
for f in "$AARFILES"/*.aar; do
  [ -e "$f" ] || continue
  d="$AARS/$(basename "$f" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f" AndroidManifest.xml classes.jar res libs)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -d "$d/res" ]; then
    # aapt1 does not know the aapt2 shorthand <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    S_ARGS="$S_ARGS -S $d/res"
    PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --custom-package com.sdk \
  -J "$GEN" -M "$BASE/example/AndroidManifest.xml" -S "$BASE/src/main/res" -S "$BASE/example/res" $S_ARGS \
  ${PKGS:+--extra-packages "$PKGS"} -I "$FW" -F "$APK"
