#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin listed (their classes into target/classes, or
# target/test-classes for test-only ones) and makes R with aapt from the app's resources and theirs.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
runtime=$(tr ':' '\n' < "$out/aars-runtime.txt")
res_args=(-S src/main/res)
packages=()
for aar in $(tr ':' '\n' < "$out/aars-test.txt"); do
    [ -n "$aar" ] || continue
    dir="$out/aars/$(basename "$aar" .aar)"
    dest="$out/test-classes"
    if grep -qxF "$aar" <<< "$runtime"; then dest="$out/classes"; fi
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ "$dest" = "$out/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    "${res_args[@]}" -I "$framework_res" -J "$out/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$out/s40thieves.ap_"
