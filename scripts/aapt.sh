#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET_DIR/aars, puts their classes in the output folders
# (the test-only ones in test-classes), and makes R for the app and for every AAR, and the
# resource apk that Robolectric reads.
# Usage: scripts/aapt.sh TARGET_DIR (run from the project root; Maven runs it after copying the AARs).
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
config=$target/test-classes/com/android/tools
mkdir -p "$gen" "$config" "$target/classes"

for file in "$target"/aars/*.aar; do
  dir=${file%.aar}
  [ "$dir" -nt "$file" ] && continue
  rm -rf "$dir"; unzip -q -o "$file" -d "$dir"
  case "$(basename "$dir")" in androidx.test.*) out=$target/test-classes;; *) out=$target/classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
done

package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

res=() extra=()
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  case "$name" in com.tsengvn.typekit|androidx.test.*) continue;; esac
  [ -f "$aar/AndroidManifest.xml" ] || continue
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  extra+=("$(package_of "$aar/AndroidManifest.xml")")
done
extras=$(IFS=:; echo "${extra[*]}")

aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" \
  --extra-packages "$extras" -F "$target/resources.ap_"
# The project keeps its own app/com/ems/Manifest.java.
rm -f "$gen/app/com/ems/Manifest.java"

# Typekit's attr "font" clashes with support-compat's: its R comes from a pass of its own.
for aar in "$target"/aars/com.tsengvn.typekit/; do
  aapt package -f -m --non-constant-id -J "$gen" -M "$aar/AndroidManifest.xml" -S "$aar/res" -I "$framework"
done

cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.com.ems
PROPS
