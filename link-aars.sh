# The build runs this after writing target/deps.properties: each AAR's classes go into target/classes,
# and aapt links their resources with the app's into target/app.ap_ and the R classes.
set -e
t=target; mkdir -p $t/r $t/classes
res=; packages=
for aar in $(sed -n 's/^[^=]*\\:aar=//p' $t/deps.properties); do
  d=$t/aar/$(basename $aar .aar)
  rm -rf $d; mkdir -p $d; unzip -qo $aar -d $d
  # unzip exits with 1 on a mere warning, such as an empty jar.
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes || [ $? = 1 ]
  [ -d $d/res ] || continue
  # aapt 10 knows neither android:lStar nor <id name=...>.
  find $d/res -name '*.xml' -exec sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/g' {} +
  res="$res -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r --custom-package com.daldeto.theme \
  --extra-packages ${packages#:} -F $t/app.ap_
