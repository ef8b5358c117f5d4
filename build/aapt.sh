#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AARs, links the resources with aapt into
# target/resources.ap_ and R.java, puts the AARs' classes on the class paths, and makes the
# key material and hosts file through which runs reach the server stand-in (stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."
pass="$1"
T=target
X=$T/aar-x
GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes" "$T/stub"

res=()
pkgs=()
for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    unzip -qo "$aar" -d "$dir"
    if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true; fi
    done
    [ "$out" = "$T/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know aapt2's <id name="x"/>
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ "$pkg" = "androidx.recyclerview" ] || pkgs+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"

# key material for the server stand-in, made anew for each clean build
S=$T/stub
if [ ! -f "$S/key.jks" ]; then
    keytool -genkeypair -keystore "$S/key.jks" -storepass "$pass" -keypass "$pass" -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=epaper.publisher.example" \
        -ext "SAN=dns:epaper.publisher.example,dns:backstage.login.example" >/dev/null 2>&1
    keytool -exportcert -keystore "$S/key.jks" -storepass "$pass" -alias stub -file "$S/stub.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$S/trust.jks" -storepass "$pass" -alias stub -file "$S/stub.crt" >/dev/null 2>&1
fi
printf '127.0.0.1 epaper.publisher.example\n127.0.0.1 backstage.login.example\n' > "$S/hosts"
