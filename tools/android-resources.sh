#!/usr/bin/env bash
# Makes R.java for the app and every library package with Debian's aapt, the resource apk and the
# config that Robolectric reads, and unpacks the AARs' classes where the compilers and tests look.
# Run by Maven (generate-sources) from the project's root; $1 is the app's package.
set -euo pipefail
app_package=$1
target=$PWD/target
res_args=()
packages=()

unpack() { # $1: folder of AARs, $2: classes folder; collects res folders and packages
    local aar dir jar
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
        done
        if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
}

unpack "$target/aar-files/test" "$target/test-classes"
res_args=()
packages=()
unpack "$target/aar-files/main" "$target/classes"

mkdir -p "$target/generated-sources/r" "$target/android"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_" \
    --custom-package "$app_package" --extra-packages "$(IFS=:; echo "${packages[*]}")"

config=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=$app_package
PROPERTIES
