#!/usr/bin/env bash
# Maven has no unarchiver for .aar and puts no AAR on a class path. This puts the classes of the
# AARs that copy-dependencies left in target/aars on the class paths (test scope apart), and makes
# their R classes and the resource table that Robolectric reads with Debian's aapt (v1).
# The pom runs it in the initialize phase.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf unpacked r
mkdir -p r classes test-classes/com/android/tools
for aar in aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=unpacked/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=classes
    if [ "$scope" = test ]; then out=test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
done

# aapt v1 knows neither <id name=...> nor android:lStar, which its API 29 framework lacks
sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' unpacked/*/*/res/values*/*.xml
res=()
packages=
for dir in unpacked/*/*; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then packages+=:$package; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
    --extra-packages "${packages#:}" "${res[@]}"
javac -nowarn -d classes $(find r -name '*.java')

# Robolectric finds the resource table and the manifest through this file on the test class path
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/resources.ap_" "$(cd .. && pwd)/src/main/AndroidManifest.xml" \
    > test-classes/com/android/tools/test_config.properties
