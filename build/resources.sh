#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that the dependency plugin
# copied, puts their classes on the class path, and links their resources and the app's with
# Debian's aapt2 into target/resources.ap_ (read by Robolectric) and the R classes of the app and
# of every library (target/generated-sources/r).
# Usage: resources.sh <target folder> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/classes" "$target/test-classes" "$target/compiled-res" "$target/generated-sources/r"

# Unpacks each AAR in $1 into a folder of its name and its jars into the class folder $2.
unpack() {
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$lib" ]; then
                (cd "$2" && jar xf "$lib")
            fi
        done
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# Libraries first and the app last, so that the app's resources win.
links=()
packages=()
for dir in "$target"/aar/main/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/compiled-res/$name.zip"
        links+=(-R "$target/compiled-res/$name.zip")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir "$base/src/main/res" -o "$target/compiled-res/app.zip"
aapt2 link -o "$target/resources.ap_" -I "$framework" \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${links[@]}" -R "$target/compiled-res/app.zip" -A "$base/src/main/assets" \
    --java "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
