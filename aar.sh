#!/bin/sh
# Run by the build in generate-sources, after copy-dependencies put the AARs in target/aar: puts
# their classes in target/classes and links the app's and their resources with Debian's aapt into
# target/resources.ap_, with an R class for each AAR's package. The committed R.java is the app's R.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res= pkgs=
for aar in aar/*.aar; do
    d=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    [ -d "$d/res" ] || continue
    # aapt v1 refuses the short form <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $d/res"
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ \
    -m -J gen --extra-packages "${pkgs#:}"
rm gen/kz/brivozo/app/R.java
javac -nowarn -d classes $(find gen -name R.java)
