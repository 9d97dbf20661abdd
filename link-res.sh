# Called by pom.xml: puts each AAR's classes on the class path and links the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/res.apk and the R classes of their packages.
set -e
cd target
C=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p classes gen test-classes/com/android/tools
S= P=
for f in aar/*.aar; do
  a=${f%.aar}; unzip -qo $f -d $a
  [ -f $a/classes.jar ] && (cd classes && unzip -qo ../$a/classes.jar)
  [ -d $a/res ] || continue
  find $a/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  S="$S -S $a/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $C/res $S \
  -A ../src/main/assets -A $C/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F res.apk -J gen --custom-package com.getcapacitor.android --extra-packages ${P#:}
printf 'android_resource_apk=%s/res.apk\nandroid_merged_manifest=%s/../src/main/AndroidManifest.xml\n' $PWD $PWD \
  > test-classes/com/android/tools/test_config.properties
