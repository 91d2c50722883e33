#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes on the
# class path (target/classes) and links the app's resources with theirs through Debian's aapt:
# R classes for the app and each library package, and the resource APK that Robolectric reads.
set -euo pipefail
target=$1
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] && continue
  mkdir "$d"
  (cd "$d" && jar xf "$f" classes.jar res AndroidManifest.xml)
  # aapt reads ids declared as <item type="id">, not the newer <id> tag
  grep -rl '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i 's/<id name=/<item type="id" name=/' || true
  [ -f "$d/classes.jar" ] && (cd "$target/classes" && jar xf "$d/classes.jar")
done
rm -rf "$target/classes/META-INF"
libs=""
packages=""
for n in appcompat appcompat-resources core fragment lifecycle-runtime lifecycle-viewmodel savedstate \
         drawerlayout recyclerview cardview coordinatorlayout transition viewpager2 material circleindicator OneSignal work-runtime; do
  libs="$libs -S $aar/$n/res"
  packages="$packages:$(grep -o 'package="[^"]*"' "$aar/$n/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $libs --extra-packages "${packages#:}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
