#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml): unpacks the androidx AARs onto the class paths,
# builds R.java and the resource package with Debian's aapt, and builds the native core with gcc.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes.jar (and libs/*.jar) straight into the class folders; res kept for aapt.
if [ ! -f $T/aar/.unpacked ]; then
  for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    mkdir -p "$dest"
    for aar in $T/aar/$scope/*.aar; do
      [ -e "$aar" ] || continue
      [ $scope = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
      d=$T/aar/x/$(basename "$aar" .aar)
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
      done
      [ $scope = main ] && echo "$d" >> $T/aar/main-dirs.txt
    done
  done
  touch $T/aar/.unpacked
fi

# 2. aapt 1 reads neither aapt2's <id name="x"/> shorthand nor API-31 attributes that framework-res (API 29) lacks.
res_args=(); pkgs=()
while read -r d; do
  [ -d "$d/res" ] || continue
  { grep -rlE "<id name=" "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done < $T/aar/main-dirs.txt

A=$T/aapt/android-extra; mkdir -p $A/res/values
cat > $A/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $A/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
# aapt warns at every use of those two ids, which it still resolves: keep its other messages.
quiet() { "$@" 2> >(grep -vE 'ResourceType W|Package not found for resource' >&2); }
quiet aapt package -f -x -M $A/AndroidManifest.xml -S $A/res -I $FW -F $A.apk

mkdir -p $T/generated-sources/r
quiet aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FW -I $A.apk --custom-package cn.tallano.safevault --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

# 3. The native vault core for this machine.
mkdir -p $T/native
gcc -shared -fPIC -O2 -Wall src/main/c/vault_ffi.c -o $T/native/libvault_ffi.so -lsodium -lpthread
