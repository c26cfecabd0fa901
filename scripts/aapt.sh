#!/usr/bin/env bash
# Makes R and the binary resources with aapt, from src/main/res and the res/ of each AAR that
# Maven copied into target/aar; unpacks the AARs' classes; tells Robolectric where it all is.
set -euo pipefail
base=${1:-$(pwd)}
target=${2:-$base/target}
cd "$base"
rm -rf "$target/aar-x" "$target/generated-sources/aapt"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        # Robolectric's own AARs are needed by the tests only.
        case $name in
            com.android.support.*|android.arch.*) out=$target/classes ;;
            *) out=$target/test-classes ;;
        esac
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
    fi
    case $name in com.android.support.*|android.arch.*) ;; *) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valvodor.rain
EOF
