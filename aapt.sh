#!/bin/bash
# Build step run by the pom (generate-sources): AAR classes onto the class path, aapt links the resources,
# R.txt becomes the res.* classes.
set -e
T=target; G=$T/generated-sources/aapt; X=$T/aar/x
rm -rf $G $X; mkdir -p $G/res $T/aapt $T/tmp $T/classes $T/test-classes $X
S=""; P=""
for f in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename $f .aar); d=$X/$n
  case $f in */test/*) [ -e $T/aar/main/$n.aar ] && continue; o=$T/test-classes;; *) o=$T/classes;; esac
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $o
  if [ $o = $T/classes ] && [ -s $d/R.txt ] && [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e 's/ *android:lStar="[^"]*"//' -e '/"android:lStar"/d' {} +
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(echo $P | cut -c2-)" \
  --min-sdk-version 21 --target-sdk-version 34 -J $G --output-text-symbols $T/aapt -F $T/aapt/resources.ap_
awk -v g=$G/res 'BEGIN { split("id Ids layout Layouts string AppStrings drawable AppDrawables color AppColors style AppStyles raw SpeechDefaults", a, " ")
    for (i = 1; i < 14; i += 2) { m[a[i]] = a[i + 1]; b[a[i + 1]] = "" } }
  $1 == "int" && ($2 in m) { b[m[$2]] = b[m[$2]] "    public static final int " $3 " = " $4 ";\n" }
  END { for (c in b) printf "package res;\n\npublic final class %s {\n%s}\n", c, b[c] > (g "/" c ".java") }' $T/aapt/R.txt
