#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX AARs that copy-dependencies left in
# target/aars (their classes into target/classes), links this app's and their resources with
# Debian's aapt into target/resources.ap_, generates R.java, and tells Robolectric where the
# linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$gen"
res_args=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name=…/> tag.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/resources.ap_" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
mkdir -p "$target/classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/classes/com/android/tools/test_config.properties"
