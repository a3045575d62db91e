#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies put every AAR in target/aar.
# 1) AAR classes.jar -> target/classes (so kotlinc, javac and surefire see them)
# 2) aapt (Debian, API 29 framework): app res + every AAR's res -> target/resources.ap_
#    and R.java for the app package and for each AAR package that has resources.
set -e
T=target; S=""; P=""
mkdir -p $T/classes $T/generated-sources/r
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -s $d/R.txt ] || continue
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  [ -d $d/res ] || continue
  # aapt 1 knows neither aapt2's <id name=".."/> shorthand nor attrs newer than API 29 (android:lStar, API 31),
  # nor a format given again to an android: attr
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/"android:lStar"/d' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
  S="$S -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "resources:app:strings:flipboard.core$P" -F $T/resources.ap_
