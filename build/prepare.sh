#!/usr/bin/env bash
# Run by Maven in process-sources. Unpacks the AARs that Maven copied to target/dependency (their
# classes into target/classes, their res/ for aapt), makes R for the app and the libraries in
# target/gen and the resource apk that Robolectric reads (target/app.ap_), and makes the
# self-signed key of the server stand-in (stubs/LocationServer.java) that the tests trust.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes
res=() pkgs=()
for aar in $T/dependency/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt1 rejects these newer forms
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$d/res")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ \
    --extra-packages "$extra" --rename-manifest-package kvartira.burmistr.app
if [ ! -f $T/stub.p12 ]; then
    keytool -genkeypair -keyalg RSA -alias stub -dname CN=app.service.example -ext SAN=dns:app.service.example \
        -validity 3650 -storetype PKCS12 -keystore $T/stub.p12 -storepass stubpass -keypass stubpass
fi
