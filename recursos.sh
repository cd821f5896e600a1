#!/bin/bash
# Lo que el build de Android hace con las bibliotecas, para Maven y Robolectric: las clases de cada
# AAR, el R de cada biblioteca y el APK de recursos (aapt de Debian), los assets juntos, y el
# certificado con el que los stand-ins de stubs/ sirven HTTPS en este equipo.
set -e; exec < /dev/null
cap=$1; t=target
rm -rf $t/aar-x $t/assets; mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(); paquetes=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  if [ -f $d/res/values/values.xml ]; then
    # aapt v1 no lee el <id/> de aapt2 ni conoce android:lStar (API 31).
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $d/res/values/values.xml
  fi
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && paquetes+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/recursos.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${paquetes[*]}")
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_resource_apk=$PWD/$t/recursos.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=app.soldalio.finanzas
FIN
if [ ! -f $t/confianza.p12 ]; then
  keytool -genkeypair -keystore $t/stubs.p12 -storepass stubs123 -alias stubs -keyalg RSA -validity 3650 -dname CN=stubs \
    -ext SAN=dns:gmail.googleapis.com,dns:login.microsoftonline.com,dns:graph.microsoft.com,dns:localhost
  keytool -exportcert -keystore $t/stubs.p12 -storepass stubs123 -alias stubs -file $t/stubs.crt
  keytool -importcert -noprompt -keystore $t/confianza.p12 -storepass stubs123 -alias stubs -file $t/stubs.crt
fi
