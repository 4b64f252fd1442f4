#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs onto the class path,
# makes R with aapt from src/main/res and the AARs' res, and builds the stand-ins of stubs/ that are
# not Java (the native library libSmartSwitch, the stand-in server's certificate).
set -euo pipefail
target=target
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The device stand-in: libSmartSwitch, a thin JNI library that hands each call to stubs/standin/device.
if ls stubs/native/*.c >/dev/null 2>&1; then
    java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
    mkdir -p "$target/native"
    gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" stubs/native/*.c \
        -o "$target/native/libSmartSwitch.so"
fi

# The cloud stand-in's certificate, the trust store that trusts it, and the hosts file that points
# the server names the app uses at this machine.
if [ ! -f "$target/stub-trust.p12" ]; then
    rm -f "$target/stub-server.p12" "$target/stub-server.cer"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore "$target/stub-server.p12" -storepass changeit -dname CN=localhost \
        -ext SAN=dns:localhost,dns:events.vendor.example,dns:devices.switchvendor.example,ip:127.0.0.1 2>/dev/null
    keytool -exportcert -alias server -keystore "$target/stub-server.p12" -storepass changeit \
        -file "$target/stub-server.cer" 2>/dev/null
    keytool -importcert -noprompt -alias server -file "$target/stub-server.cer" -storetype PKCS12 \
        -keystore "$target/stub-trust.p12" -storepass changeit 2>/dev/null
fi
printf '127.0.0.1 localhost events.vendor.example devices.switchvendor.example\n' > "$target/hosts"
