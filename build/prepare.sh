#!/usr/bin/env bash
# Does the Android build steps Maven has no plug-in for here:
#  1. lays out src/main/java less the files left out of the build ($1) as the source root,
#  2. unpacks the AARs on the compile classpath (classes into target/classes, resources for aapt),
#  3. runs Debian's aapt: resources apk + R classes for the app, com.sollario.feedapp,
#     com.sollario.reader_sdk and each AAR package (all with the same final ids),
#  4. writes the test config Robolectric reads to find that apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
T=$root/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/generated-sources/main" "$T/generated-sources/r" "$T/r"
mkdir -p "$T/generated-sources/main" "$T/generated-sources/r" "$T/r" "$T/aar" "$T/classes/com/android/tools"
cp -al src/main/java/. "$T/generated-sources/main/"
for f in $1; do rm -f "$T/generated-sources/main/$f"; done

resargs=()
libs=()
IFS=: read -ra entries < "$T/classpath.txt" || true
for a in "${entries[@]}"; do
    [[ "$a" == *.aar ]] || continue
    name=$(basename "$a" .aar)
    d=$T/aar/$name
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d"; mkdir -p "$d"
        unzip -q -o "$a" -d "$d"
        python3 build/aapt1_res.py "$d/res"
        touch "$d/.done"
    fi
    if [ ! -f "$T/classes/.aar-$name" ]; then
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*' >/dev/null
        done
        touch "$T/classes/.aar-$name"
    fi
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
    [ -f "$d/R.txt" ] && libs+=("$d")
done
for a in "${entries[@]}"; do
    [[ "$a" == */android-all-*.jar ]] && [ ! -f "$T/android-extra/extra.apk" ] && python3 build/android_extra.py "$a" "$FRAMEWORK" "$T/android-extra"
done

assets=(); own=()
[ -d src/main/res ] && own=(-S src/main/res)
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$T/android-extra/extra.apk" \
    -J "$T/r" --output-text-symbols "$T/r" -F "$T/resources.ap_" \
    "${own[@]}" "${resargs[@]}" "${assets[@]}" 2> >(grep -vE "ResourceType W|Package not found" >&2)
python3 build/r_classes.py "$T/r/R.txt" "$T/generated-sources/r" "${libs[@]}"

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.olive.shell.examplenews
PROPS
