# Run by the build (pom.xml): puts the AARs' classes on the class path, links Capacitor's and the
# AARs' res with the app's manifest and assets into target/app.ap_ and their R classes, tells
# Robolectric where these are, and makes the TLS key of the update-server stand-in.
set -e
cap=$1 t=target
rm -rf $t/res $t/r $t/assets
mkdir -p $t/r $t/res $t/classes/com/android/tools
paketler=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/res/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    [ ! -f $d/res/values/values.xml ] || sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' $d/res/values/values.xml
    res+=" -S $d/res"
    paketler+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
cp -r src/main/assets $t/assets
cp $cap/assets/native-bridge.js $t/assets
aapt package -f -m -J $t/r -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $cap/res $res -A $t/assets -F $t/app.ap_ --extra-packages $paketler --auto-add-overlay --non-constant-id
# The committed R.java stays.
rm $t/r/com/zalvevia/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalvevia.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/classes/com/android/tools/test_config.properties
[ -f $t/sunucu.p12 ] || keytool -genkeypair -keystore $t/sunucu.p12 -storetype PKCS12 -storepass sunucu -alias sunucu \
  -keyalg RSA -dname CN=guncelleme-sunucu.example -ext san=dns:guncelleme-sunucu.example -validity 3650
