#!/bin/bash
# Does under Maven what Android's Gradle plugin would: unpacks the AARs onto the class paths (test-only ones
# into target/test-classes), copies the npm packages' Java sources (less the push plugin's MessagingService.java,
# which the project's own replaces) and makes every R class and target/resources.ap_ with aapt.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
PUSH=node_modules/@capacitor/push-notifications/android/src/main/java
rm -rf $T/generated-sources/npm $T/generated-sources/r $T/aar/x $T/assets
mkdir -p $T/generated-sources/npm $T/generated-sources/r $T/aar/x $T/assets $T/classes $T/test-classes
cp -r $CAP/java/. $PUSH/. $T/generated-sources/npm/
rm $T/generated-sources/npm/com/capacitorjs/plugins/pushnotifications/MessagingService.java
RES=(-S src/main/res -S $CAP/res)
PACKAGES=com.getcapacitor.android
for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    out=$T/classes
    [ -f "$T/aar/main/$name.aar" ] || out=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads <id name="x"/> as no resource
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g'
        RES+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        PACKAGES=$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -A $T/assets \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $PACKAGES
