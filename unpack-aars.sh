#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts the classes of the AARs in target/aars on the class
# path (target/classes) and makes R for the app and each library with Debian's aapt.
set -e
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $t/classes; fi
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # This aapt reads no <id name=".."/> and Android 10's framework has no android:lStar.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
