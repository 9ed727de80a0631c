#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path (target/classes; androidx.test ones in target/test-classes), links the app's and the
# AARs' resources with aapt against Debian's framework-res.apk, and writes Robolectric's test config.
set -euo pipefail
T=${BUILD_DIR:-target}
rm -rf $T/aar-x $T/generated-sources/r $T/aapt
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/aapt
res_args=(); pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar-x/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  case "$name" in androidx.test*) out=$T/test-classes;; *) out=$T/classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 can't read some aapt2-only syntax of the libraries' resources
  rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
    -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
    -e 's|"@id/|"@+id/|g' {} +
  for f in $(grep -rlE '<dimen name="[^"]*">[0-9.]+%</dimen>' "$dir/res" || true); do
    for n in $(sed -nE 's|.*<dimen name="([^"]*)">[0-9.]+%</dimen>.*|\1|p' "$f"); do
      find "$dir/res" -name '*.xml' -exec sed -i -E "s|@dimen/$n([\"<])|@fraction/$n\1|g" {} +
    done
    sed -i -E 's|<dimen name="([^"]*)">([0-9.]+)%</dimen>|<item type="fraction" name="\1">\2%</item>|g' "$f"
  done
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/aapt/resources.ap_ --extra-packages "$extra"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=com.jalbenix.app.quarkifihome
PROPS
