#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class paths and runs Debian's
# aapt over the app's and the libraries' resources: R for every package, and the resource APK
# that Robolectric reads. Called by the pom in generate-sources: build-res.sh TARGET FRAMEWORK_APK
set -euo pipefail
target=$1
framework=$2
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=()
packages=()
n=0
unpack() { # list file, classes dir, list of AARs to leave out
  [ -f "$1" ] || return 0
  tr ':' '\n' < "$1" | grep -vxFf <(tr ':' '\n' < "${3:-/dev/null}") | while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    n=$((n + 1))
    dir="$target/aars/$2-$n"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/$2" -x 'META-INF/*'
    done
    echo "$dir"
  done
}
dirs=$(unpack "$target/aars-main.txt" classes; unpack "$target/aars-test.txt" test-classes "$target/aars-main.txt")
for dir in $dirs; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.mellalix.hxscooter' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
