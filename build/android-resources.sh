#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that Maven copied to
# target/aar (classes into target/classes, test-only ones into target/test-classes), makes R.java
# and the resource APK with Debian's aapt, and tells Robolectric where the APK and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
rm -rf "$out/aar-unpacked"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res=()
packages=()
unpack() { # aar, folder for its classes
    dir=$out/aar-unpacked/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip's 11: the jar holds nothing but META-INF
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
}
for aar in "$out"/aar/*.aar; do
    unpack "$aar" "$out/classes"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$out"/aar-test/*.aar; do unpack "$aar" "$out/test-classes"; done

aapt package -f -m --auto-add-overlay \
    -J "$out/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/jonas.apk"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/jonas.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dralaro.jonas
EOF
