#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that Maven copied, puts its classes.jar (and
# libs/*.jar) on the class path by unpacking them into target/classes, and links the app's resources with the
# AARs' by Debian's aapt: R.java for co.cyrelor and for each library package (their code reads its R at run
# time), the resources apk and the test_config.properties that Robolectric reads.
# Arguments: <dir of the copied .aar files> <target dir> <framework-res.apk>
set -euo pipefail
aars=$1; target=$2; framework=$3
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes; gen=$target/generated-sources/r; out=$target/resources
mkdir -p "$classes" "$gen" "$out" "$target/test-classes/com/android/tools"
res_args=(-S "$root/src/main/res"); packages=()
for aar in "$aars"/*.aar; do
  lib=${aar%.aar}/
  if [ ! -d "$lib" ]; then
    unzip -qo "$aar" -d "$lib"
    # Amplitude: only its DeviceInfo is used, its R is never read, and its event-explorer layouts don't link here.
    case $aar in */android-sdk-*.aar) rm -rf "$lib"res ;; esac
    [ -d "$lib"res ] && python3 "$root/build/fix-values.py" $(find "$lib"res -path '*/values*/*.xml')
  fi
  for jar in "$lib"classes.jar "$lib"libs/*.jar; do
    [ -f "$jar" ] && [ "$jar" -nt "$lib.unpacked" -o ! -f "$lib.unpacked" ] && unzip -qo "$jar" -d "$classes" 
  done
  touch "$lib.unpacked"
  if [ -d "$lib"res ] && [ -n "$(ls -A "$lib"res)" ]; then
    res_args+=(-S "$lib"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib"AndroidManifest.xml | head -1)")
  fi
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=co.cyrelor
PROPS
