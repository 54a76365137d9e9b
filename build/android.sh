#!/usr/bin/env bash
# The Android part of the Maven build (run by maven-antrun-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), patches what Debian's aapt 1 cannot read in their resources, runs aapt to make R and the
# resource apk that Robolectric reads, writes Robolectric's test_config.properties, and makes the certificate
# and trust store with which the backend stand-in (stubs/standin) answers at the code's own host names.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    [ -d "$dir" ] && continue
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # unzip exits 11 when none of the excluded names is in the jar
        unzip -q -o "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ]; then
        rm -rf "$dir"/res/*-v3? "$dir"/res/*-v4?
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar"/>#g' {} +
    fi
done

# ids that AAR resources name before defining them, and the stand-in for API 31's android:lStar
ids=$T/aar-ids/res/values
mkdir -p $ids
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    echo '    <attr name="android_lStar" format="float"/>'
    cat $T/aar/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" {print "    <item type=\"id\" name=\"" $3 "\"/>"}' | sort -u
    echo '</resources>'
} > $ids/ids.xml

resdirs=()
packages=()
for dir in $T/aar/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

stamp=$T/resources.ap_
if [ ! -f $stamp ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $stamp 2>/dev/null | head -1)" ]; then
    aapt package -f -m --auto-add-overlay \
        -M src/main/AndroidManifest.xml -I $FRAMEWORK \
        -S src/main/res -S $T/aar-ids/res "${resdirs[@]}" \
        -A src/main/assets \
        -J $T/generated-sources/r --extra-packages "$extra" \
        -F $stamp
fi

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=se.lanvaza.idrottsrabatten
PROPS

# The backend stand-in's certificate for every host name in stubs/hosts, and a trust store holding it.
S=$T/standin
if [ ! -f $S/trust.p12 ]; then
    mkdir -p $S
    san=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
    keytool -genkeypair -storetype PKCS12 -keystore $S/server.p12 -storepass changeit -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" >/dev/null 2>&1
    keytool -exportcert -keystore $S/server.p12 -storepass changeit -alias standin -file $S/standin.cer >/dev/null 2>&1
    keytool -importcert -noprompt -storetype PKCS12 -keystore $S/trust.p12 -storepass changeit -alias standin -file $S/standin.cer >/dev/null 2>&1
fi
