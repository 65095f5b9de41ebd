#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in the initialize phase):
# unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts their classes
# in target/classes, compiles the app's and the libraries' resources with Debian's aapt into R
# classes and the resource apk that Robolectric reads.
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

classes="$target/classes"
aars="$target/aar"
gen="$target/generated-sources/r"
mkdir -p "$classes" "$aars"
rm -rf "$gen" && mkdir -p "$gen"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt1 does not know the aapt2-only <id name="x"/> form
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' >/dev/null
    # Kotlin finds a library's top-level functions (lifecycleScope) through its module file
    unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" >/dev/null 2>&1 || true
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && unzip -q -o "$lib" -d "$classes" -x 'META-INF/*' >/dev/null
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$target/resources.apk"

find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" @"$target/r-sources.txt"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.example.mytvapplication
EOF
