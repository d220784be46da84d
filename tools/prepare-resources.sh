#!/bin/bash
# Unpacks the AARs that Maven copied (target/aars/main, target/aars/test), puts their classes
# into the build and links the app's and the AARs' resources with aapt into one resources apk
# and the R classes (target/generated-sources/r).
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# R packages that the code imports besides the manifest's and the AARs'
EXTRA=co.ixvitro.om

rm -rf $T/aar $T/generated-sources/r $T/test-aar-classes
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-aar-classes
RES=(-S src/main/res)
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  test_only=false
  if [[ $aar == $T/aars/test/* ]]; then
    [ -e "$T/aars/main/$name.aar" ] && continue
    test_only=true
  fi
  d=$T/aar/$name
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  dest=$T/classes
  $test_only && dest=$T/test-aar-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if ! $test_only && [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      EXTRA="$EXTRA:$pkg"
    fi
  fi
done
rm -rf $T/classes/META-INF $T/test-aar-classes/META-INF
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --auto-add-overlay --extra-packages "$EXTRA"
[ -s $T/resources.ap_ ] || { echo "aapt made no resources apk" >&2; exit 1; }
