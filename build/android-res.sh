#!/usr/bin/env bash
# Puts the AndroidX libraries' classes on the class path and compiles the app's resources with theirs.
# Maven never puts an AAR on a class path, so each AAR copied by maven-dependency-plugin is unzipped:
# its classes.jar (and libs/*.jar) into target/classes, test-only AARs into target/test-classes.
# Then one Debian aapt run compiles src/main/res with every library's res into target/resources.ap_,
# writes an R.java per library package, and test_config.properties tells Robolectric where it all is.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
rm -rf "$X" "$T/r-gen" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/r-gen" "$T/generated-sources/r"

unpack_jar() { unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]; }

res_dirs=() packages=()
for aar in "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$T/aars/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  mkdir -p "$X/$name" && unzip -qo "$aar" -d "$X/$name"
  [ -f "$X/$name/classes.jar" ] && unpack_jar "$X/$name/classes.jar" "$dest"
  for j in "$X/$name"/libs/*.jar; do [ -f "$j" ] && unpack_jar "$j" "$dest"; done
  # A library with resources has a non-empty R.txt; test-only libraries bring none that the app uses.
  if [ "$dest" = "$T/classes" ] && [ -s "$X/$name/R.txt" ] && [ -d "$X/$name/res" ]; then
    # aapt 10 rejects <id name="x"/>: rewrite it to the older <item type="id" .../> form.
    find "$X/$name/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_dirs+=(-S "$X/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$name/AndroidManifest.xml" | head -n 1)")
  fi
done

# android:lStar (API 31) is the one newer framework attribute the libraries use: a tiny stub package
# declares it with its real id, beside Debian's older framework-res.apk.
L=$T/lstar
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$L/res/values/attrs.xml"
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -A src/main/assets -I "$FW" -I "$L/lstar.apk" --extra-packages "$extra" \
  -J "$T/r-gen" -F "$T/resources.ap_" 2>&1 | grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# The app keeps its hand-written R.java; the generated one only checks that its ids are the table's.
APP_R=src/main/java/com/cyvivan/poster/R.java GEN_R=$T/r-gen/com/cyvivan/poster/R.java
ids() { tr -d '\r' < "$1" | awk '/ class [a-z_]+ /{c=$5} /int [A-Za-z_]+ *=/{gsub(/[;=]/," "); print c"."$(NF-1), $NF}' |
  while read -r name id; do echo "$name $((id))"; done | sort; }
missing=$(comm -23 <(ids "$APP_R") <(ids "$GEN_R"))
if [ -n "$missing" ]; then echo "R.java ids differ from the resource table: $missing" >&2; exit 1; fi
rm "$GEN_R"
cp -r "$T/r-gen"/. "$T/generated-sources/r/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cyvivan.poster
PROPS
