#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs, put their classes on the
# class paths, run Debian's aapt over the app's and the libraries' resources (R.java with final ids
# and the resource apk), and tell Robolectric where the manifest and the resource apk are.
set -euo pipefail
base=$1
target=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = main|test, $2 = class folder
  mkdir -p "$target/aar/$1"
  for f in "$target/aar-files/$1"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    dir="$target/aar/$1/$name"
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qq -o "$f" -d "$dir"
      # aapt 1 rejects a format on android: attributes inside library styleables.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
          perl -pi -e 's/(<attr\s+)format="[^"]*"\s+(name="android:)/$1$2/g; s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g' {} +
      fi
      touch "$dir/.done"
    fi
    if [ ! -e "$dir/.classes-done" ] || [ ! -d "$2" ] || [ "$dir/.done" -nt "$dir/.classes-done" ]; then
      mkdir -p "$2"
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$2" || true
      done
      touch "$dir/.classes-done"
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# Resource folders: the app first, then libraries that use others before the ones they use.
order="material flexbox constraintlayout glide rxlifecycle-components appcompat appcompat-resources fragment
recyclerview swiperefreshlayout viewpager2 viewpager transition coordinatorlayout cardview room-runtime
annotation-experimental"
res_args=(-S "$base/src/main/res")
pkgs="com.tallario.libpush"
added=" "
add_lib() {
  local dir=$1
  case "$added" in *" $dir "*) return;; esac
  added="$added$dir "
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
}
for n in $order; do
  for d in "$target/aar/main/$n"-[0-9]*; do [ -d "$d" ] && add_lib "$d"; done
done
for d in "$target/aar/main"/*/; do d=${d%/}; case "$d" in */core-[0-9]*) ;; *) add_lib "$d";; esac; done
for d in "$target/aar/main"/core-[0-9]*; do [ -d "$d" ] && add_lib "$d"; done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
stamp="$target/android/.aapt-stamp"
mkdir -p "$target/android" "$target/generated-sources/r"
if [ ! -e "$stamp" ] || [ -n "$(find "$base/src/main/AndroidManifest.xml" "$base/src/main/res" \
    ${assets[@]:+"$base/src/main/assets"} "$target/aar/main" -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 \
    -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$pkgs" -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
  touch "$stamp"
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.tallario.smartlock
PROPS
