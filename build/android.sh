#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that the pom copied to
# target/aar, puts their classes in target/classes, links their resources with the app's through
# Debian's aapt (the resource APK that Robolectric loads, and the libraries' R classes), and makes
# the key that the stand-in servers in stubs/ answer HTTPS with.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-x" "$target/generated-sources/aapt"
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/aapt" \
    "$target/test-classes/com/android/tools" "$target/stubs"
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then
        # aapt 1 cannot read what the libraries ship as is: folders newer than framework-res go,
        # and the newer XML forms become the older ones.
        find "$dir/res" -maxdepth 1 -type d -regextype posix-extended \
            -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0 -i -e '
            my %macros; my @files = @ARGV;
            for my $file (@files) { open my $in, "<", $file or die; local $/; my $text = <$in>;
                while ($text =~ /<macro name="([^"]+)">(.*?)<\/macro>/gs) { $macros{$1} = $2 } }
            @ARGV = @files;
            while (<>) {
                s/\s*<macro name="[^"]+">.*?<\/macro>//gs;
                s/\@macro\/([A-Za-z0-9_.]+)/$macros{$1}/g;
                s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
                s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
                s/(<attr[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
                s/(<attr[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
                print;
            }'
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        resources+=(-S "$dir/res")
    fi
    # The app's sources hold the R classes of recyclerview and lifecycle-runtime themselves.
    if { [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; } \
            && [ "$package" != androidx.recyclerview ] && [ "$package" != androidx.lifecycle.runtime ]; then
        packages+=("$package")
    fi
done
macros_left=$(grep -rl '@macro/' "$target/aar-x" --include='*.xml' || true)
[ -z "$macros_left" ] || { echo "unresolved macros in: $macros_left" >&2; exit 1; }
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    "${resources[@]}" -I "$framework" -J "$target/generated-sources/aapt" \
    --extra-packages "$extra" -F "$target/resources.ap_"
# The committed R of the app is the one that counts; public.xml gives it the same ids.
rm -f "$target/generated-sources/aapt/app/aldario/android/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=app.aldario.android
PROPERTIES
if [ ! -f "$target/stubs/stubs.p12" ]; then
    keytool -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=standins -ext san=dns:panel-gateway.example,dns:catalog.example,dns:speed.cloudflare.com,dns:localhost \
        -keystore "$target/stubs/stubs.p12" -storetype PKCS12 -storepass standins -keypass standins
fi
