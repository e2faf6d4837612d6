#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes or
# target/test-classes) and makes R and the resource apk with Debian's aapt.
set -e
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aar-x
mkdir -p $T/classes $T/test-classes $T/generated-sources/r src/main/assets
res=
packages=
for kind in main test; do
  for aar in $(find $T/aars/$kind -name '*.aar' | sort); do
    d=$T/aar-x/$kind/$(dirname "${aar#$T/aars/$kind/}" | tr / .)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    out=$T/classes
    [ $kind = test ] && out=$T/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      res="$res -S $d/res"
      if [ -s "$d/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
      fi
    fi
  done
done
aapt package -f -m -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res $res --auto-add-overlay ${packages:+--extra-packages ${packages#:}} \
  -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_
