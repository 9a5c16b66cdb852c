#!/usr/bin/env bash
# Generates R.java (app package + every library package that has resources) and a resource apk with aapt (v1,
# Debian package "aapt", linking against API 29's framework-res.apk from package "android-framework-res").
# usage: aapt.sh <module dir> <module target dir> <unpacked AARs dir>
set -euo pipefail
MOD=$1; TARGET=$2; AARS=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt.sh: needs /usr/bin/aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2; exit 1; }
OUT=$TARGET/aapt; GEN=$TARGET/generated-sources/aapt
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/libres" "$GEN"

# Attributes of the android namespace newer than API 29 that library resources mention: aapt cannot link them
# against API 29, so the lines naming them are dropped (the apps never see them: they only matter on API 31+).
NEWER_ATTRS='lStar'

RES_ARGS=(-S "$MOD/src/main/res"); PKGS=()
for d in "$AARS"/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$OUT/libres/$name"
    { grep -rlE "android:($NEWER_ATTRS)\b" "$OUT/libres/$name" || true; } | xargs -r sed -i -E "/android:($NEWER_ATTRS)\b/d"
    # aapt2 shorthand that aapt v1 does not know: <id name="x"/> -> <item name="x" type="id"/>
    { grep -rlE "<id name=" "$OUT/libres/$name" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
    RES_ARGS+=(-S "$OUT/libres/$name")
  fi
  # a library needs an R class if it has resources (its R.txt is not empty)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

ASSETS=(); [ -d "$MOD/src/main/assets" ] && ASSETS=(-A "$MOD/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -0 tflite \
  -M "$MOD/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$EXTRA" -F "$OUT/resources.ap_"
echo "aapt.sh: R for the app + $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages, $OUT/resources.ap_"
