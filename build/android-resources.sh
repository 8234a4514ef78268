#!/usr/bin/env bash
# Unpacks the AAR dependencies, packs the app's resources and assets for Robolectric with Debian's
# aapt, and writes the R classes of the libraries. Called by Maven in generate-sources.
set -euo pipefail
target=$1
three=$2
classes=$target/classes
mkdir -p "$classes"

# Each AAR is unpacked beside itself; its classes reach the class path through target/classes.
for aar in "$target"/aars/*/*.aar; do
  dir=$(dirname "$aar")/unpacked
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  # aapt v1 takes ids only as <item type="id"/>.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec \
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
done

# Assets: the project's own, plus the parts of three.js that the 3D viewer imports.
assets=$target/assets
rm -rf "$assets"
mkdir -p "$assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets"
npm_dir=$target/npm
if [ ! -f "$npm_dir/node_modules/three/package.json" ] \
    || ! grep -q "\"version\": \"$three\"" "$npm_dir/node_modules/three/package.json"; then
  mkdir -p "$npm_dir"
  npm install --silent --no-audit --no-fund --prefix "$npm_dir" "three@$three" >/dev/null
fi
for part in build/three.module.js build/three.core.js examples/jsm/loaders/GLTFLoader.js \
    examples/jsm/utils/BufferGeometryUtils.js examples/jsm/utils/SkeletonUtils.js \
    examples/jsm/controls/OrbitControls.js; do
  mkdir -p "$assets/three/$(dirname "$part")"
  cp "$npm_dir/node_modules/three/$part" "$assets/three/$part"
done

# Resources: the app's first, then every library's.
res=(-S src/main/res)
for dir in "$target"/aars/*/unpacked/res; do [ -d "$dir" ] && res+=(-S "$dir"); done
gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/android/AndroidManifest.xml" "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$gen" --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$target/android/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=kr.co.obneren.garlarix3dmaker
PROPERTIES
