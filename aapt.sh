#!/bin/bash
# Makes the R classes and the resource APK with Debian's aapt: unpacks each AAR's classes onto the
# class path, copies its res/ (with <id name/> rewritten to <item type="id"/>, which this aapt reads),
# then runs aapt once over the app's res and every library's res. Argument: the build directory.
set -e
cd "$(dirname "$0")"
T=${1:-target}
case $T in /*) A=$T;; *) A=$PWD/$T;; esac
APP_PACKAGES=dk.daldelia.android:dk.daldelia.android.account:dk.daldelia.android.accounttransaction:dk.daldelia.android.currency:dk.daldelia.android.dashboard:dk.daldelia.android.deposit:dk.daldelia.android.findus:dk.daldelia.android.investment:dk.daldelia.android.login:dk.daldelia.android.messageservice:dk.daldelia.android.messagethread:dk.daldelia.android.payment:dk.daldelia.android.paymentagreement:dk.daldelia.android.sharedpayment:dk.daldelia.android.totalkredit:dk.daldelia.android.transfer:dk.daldelia.android.wallet
mkdir -p $T/classes $T/generated-sources/r $T/res-libs $T/test-classes/com/android/tools
S=""; P=""
for f in $T/aar/*.aar; do
  d=$T/aar/$(basename $f .aar)/; rm -rf $d; mkdir -p $d; unzip -qo $f classes.jar "res/*" AndroidManifest.xml -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d $T/classes 2>/dev/null
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    n=$(basename $d); rm -rf $T/res-libs/$n; cp -r $d/res $T/res-libs/$n
    find $T/res-libs/$n -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    S="$S -S $T/res-libs/$n"
    P="$P:$p"
  fi
done
AS=; [ -d src/main/assets ] && AS="-A src/main/assets"
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  $AS --extra-packages $APP_PACKAGES$P -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$A/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dk.daldelia.mobilebank
android_resource_apk_with_assets=true
P
