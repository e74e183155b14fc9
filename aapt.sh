# Unpacks the AARs in target/aar, links all resources with aapt and compiles R.
set -e
t=target c=target/classes S= P=
mkdir -p $t/r
for a in $t/aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d $c
  P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/res.apk
javac -nowarn -d $c $(find $t/r -name R.java)
