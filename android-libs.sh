#!/usr/bin/env bash
# Run by Maven before compiling: fetches the Android libraries (ivy.xml) with Apache Ivy, unpacks
# their classes onto the class paths, and makes R and target/resources.apk with aapt.
# $1: a class path holding Ivy's jar; $2: the repository Maven uses.
set -euo pipefail
ivy=$(tr ':' '\n' <<<"$1" | grep '/ivy-[0-9.]*\.jar$')
lib=target/lib
mkdir -p target/aar
java -Dcentral="$2" -cp "$ivy" org.apache.ivy.Main -settings ivysettings.xml -ivy ivy.xml \
  -confs main test -sync -retrieve "$lib/[conf]/[organisation].[artifact]-[revision].[ext]" \
  >target/ivy.log || { cat target/ivy.log; exit 1; }

res=() packages=()
for file in "$lib"/test/*; do
  name=$(basename "$file")
  classes=target/test-classes
  [ -e "$lib/main/$name" ] && classes=target/classes
  mkdir -p "$classes"
  if [[ $name == *.jar ]]; then unzip -qo "$file" -d "$classes"; continue; fi
  aar=target/aar/${name%.aar}
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
    # Debian's aapt is aapt1, and its framework-res.apk is API 29.
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} + 2>/dev/null || true
  fi
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -s "$aar/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
done

rm -rf target/r && mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.apk
javac -nowarn -d target/classes $(find target/r -name '*.java')

mkdir -p target/test-classes/com/android/tools
cat >target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.app.turadiofm
PROPERTIES
