#!/usr/bin/env bash
# Build step (called by Maven in process-resources): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
# compiles src/main/res with the AARs' resources through Debian's aapt into the resource package
# that Robolectric loads, generates R for the app and every library package, and puts h3's native
# library for this machine on target/native.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated/r" "$t/native"
mkdir -p "$t/aar-x" "$t/generated/r" "$t/native" "$t/classes" "$t/test-classes"

unpack() { # aar, dir for its classes
  local x="$t/aar-x/$(basename "$1" .aar)"
  mkdir -p "$x" && unzip -qo "$1" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
res_args=() packages=()
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  x="$t/aar-x/$(basename "$aar" .aar)"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$x/res" ]; then
    # aapt (v1) reads no <id/> tag and needs no translations: copy the rest, ids as items.
    mkdir -p "$x/res1"
    for d in "$x"/res/*/; do
      [[ "$(basename "$d")" =~ ^values-(b\+.*|[a-z]{2,3}(-r[A-Z]{2})?)$ ]] || cp -r "$d" "$x/res1/"
    done
    # The framework here predates android:lStar (API 31), which one styleable names.
    find "$x/res1" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$x/res1")
  fi
done
for aar in "$t"/aars/all/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.talvenia.app' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$t/generated/r" --extra-packages "$extra" \
  -F "$t/classes/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated/r" -name R.java)

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/classes/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talvenia.app
PROPS

case "$(uname -m)" in
  aarch64|arm64) arch=linux-arm64 ;;
  *) arch=linux-x64 ;;
esac
unzip -qjo "$t"/aars/h3/h3-*.jar "$arch/libh3-java.so" -d "$t/native"
