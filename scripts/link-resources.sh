#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR
# copied to TARGET/aars: its classes go to TARGET/classes (androidx.test ones, Robolectric's, to
# TARGET/test-classes) and its res/ is linked with the app's by Debian's aapt, which writes R for the
# app, for us.syvitro and for every library package, and the resource package Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=us.syvitro
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    out=$target/classes
    case $name in androidx.test*) out=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$out" -x "META-INF/*" 2> /dev/null || [ $? -eq 11 ] # 11: nothing but META-INF
        fi
    done
    [ "$out" = "$target/classes" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    packages=$packages:$package
done

# android.support.v4.animation from support-compat 25.3.1, for advrecyclerview 0.10.2
unzip -p "$target"/legacy/support-compat-25.3.1.aar classes.jar > "$unpacked/support-compat-25.3.1.jar"
unzip -qo "$unpacked/support-compat-25.3.1.jar" 'android/support/v4/animation/*' -d "$target/classes"

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.musicplayers.musicplayers
PROPS
