#!/usr/bin/env bash
# Unpacks the served AARs (classes onto the class path, res/ for aapt), then has Debian's aapt
# write R.java and the resources APK from the manifest and src/main/res. Only the libraries whose
# code the app runs and that read their own resources (androidx core, play services) give res/:
# support-compat repeats androidx core's attributes, and Snackbar (material) is never shown here.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/aar-res" "$out/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$out/aar-res/$name" 2>/dev/null || true
  [ -f "$out/aar-res/$name/classes.jar" ] && unzip -qo "$out/aar-res/$name/classes.jar" -d "$out/classes"
  if [[ $name == core-* || $name == play-services-* ]] && unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out/aar-res/$name"
    res+=(-S "$out/aar-res/$name/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_"
