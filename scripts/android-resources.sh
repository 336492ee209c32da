#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Maven puts no AAR on a class path, so this unpacks
# the AARs that the build copied to TARGET/aar, puts their classes where javac and surefire see
# them, runs aapt over the app's resources and those of the app's AARs (R for every package, and
# the resource APK), and writes the test config through which Robolectric finds them.
# Usage: android-resources.sh TARGET AAPT FRAMEWORK_RES_APK
set -euo pipefail
target=$1 aapt=$2 framework=$3

res_args=()
packages=()
unpack() {  # $1: aar folder, $2: where the classes go
    mkdir -p "$2"
    for aar in "$target/aar/$1"/*.aar; do
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
        [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$2"
        if [ "$1" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

gen="$target/generated-sources/r"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
"$aapt" package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets --auto-add-overlay --extra-packages "$extra" \
    -I "$framework" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.dranetra.development.einsteinsriddle
PROPS
