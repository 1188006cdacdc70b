#!/usr/bin/env bash
# Unpacks the support library's and card.io's AARs onto the class paths and runs Debian's aapt
# over the app's and the AARs' resources: R for the app and each library package, and the
# resource package (.ap_) that Robolectric loads.
set -euo pipefail
target="$1"
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/aar-test-classes" "$target/generated-res/raw"
res_args=() packages=()
unpack() { # aar, class folder
    local dir="$aars/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in $(tr ':' ' ' < "$target/aars-compile.txt"); do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' ' ' < "$target/aars-test.txt"); do
    grep -q "$aar" "$target/aars-compile.txt" || unpack "$aar" "$target/aar-test-classes"
done
# The OCR model R.raw.mcr is the machine's English Tesseract model under that name.
cp "$(ls /usr/share/tesseract-ocr/*/tessdata/eng.traineddata | head -1)" "$target/generated-res/raw/mcr"
rm -rf "$target/generated-sources/aapt" && mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$target/generated-res" "${res_args[@]}" -A src/main/assets \
    -J "$target/generated-sources/aapt" ${extra:+--extra-packages "$extra"} -F "$target/app.ap_"
