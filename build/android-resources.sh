#!/bin/sh
# Run by Maven at generate-sources with the build directory as $1, after dependency:list wrote
# the AARs it resolved to $1/aars.txt. Maven puts no AAR on a class path, so this unpacks each AAR
# into $1/aars/<groupId>/<artifactId>, puts its classes.jar into $1/classes ($1/test-classes for
# test-scope AARs), links the app's resources with those of the AARs by aapt (R sources into
# $1/generated-sources/r, resources and assets into $1/resources.ap_), and writes the
# test_config.properties through which Robolectric finds the manifest, the resources and the package.
set -e
out=$1
res=""
packages=""
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
for line in $(grep ':aar:' "$out/aars.txt"); do
    # groupId:artifactId:aar:version:scope:file
    group=$(echo "$line" | cut -d: -f1)
    artifact=$(echo "$line" | cut -d: -f2)
    scope=$(echo "$line" | awk -F: '{print $(NF-1)}')
    file=$(echo "$line" | awk -F: '{print $NF}')
    dir="$out/aars/$group/$artifact"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$file" -d "$dir"
    classes="$out/classes"
    [ "$scope" = test ] && classes="$out/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [ "$scope" = test ] && continue
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res -A src/main/assets \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.obmerel.nagamatbasimalkarbalay
END
