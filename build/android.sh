#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files: their classes go to
# target/classes, their res/ to target/aar/<name>/res (XML filtered for Debian's Android 10 aapt).
# Then aapt links the app's res/ and assets with them into target/resources.ap_ (the APK Robolectric
# loads) and writes the library R classes; the app's own R.java is committed, so aapt's copy goes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res_args=()
for aar in "$T"/aar-files/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    [ -f "$dir/classes.jar" ] && (cd "$T/classes" && jar xf "$OLDPWD/$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        # android:lStar is newer than the framework aapt links against; aapt1 reads <id> only as <item type="id">.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -F "$T/resources.ap_" -J "$T/generated-sources/r" \
    --extra-packages androidx.media3.ui:androidx.media3.exoplayer:androidx.core:androidx.customview.poolingcontainer:androidx.lifecycle.runtime
rm "$T/generated-sources/r/com/example/ugolive_wall/R.java"
