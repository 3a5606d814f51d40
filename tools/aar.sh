#!/bin/bash
# Run by exec-maven-plugin in generate-sources, in the project folder, after maven-dependency-plugin
# wrote target/aars.txt: the path of every AAR Maven resolved (transitive, all scopes), ':'-separated.
# 1. unzips each AAR's classes.jar and libs/*.jar into target/classes, which is on the compile
#    and on the test class path;
# 2. aapt links src/main/res and every AAR's res/ against Debian's framework-res.apk (API 29) into
#    target/resources.ap_ (Robolectric reads it: src/test/resources/com/android/tools/test_config.properties)
#    and writes R.java for the app and for each AAR package that has resources.
set -euo pipefail
trap 'echo "ERROR: tools/aar.sh line $LINENO failed: $BASH_COMMAND" >&2' ERR
FW=/usr/share/android-framework-res/framework-res.apk
for t in aapt unzip; do
  command -v $t >/dev/null || { echo "ERROR: $t not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "ERROR: $FW not found: apt-get install android-framework-res" >&2; exit 1; }

T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
IFS=: read -ra aars < $T/aars.txt || true    # the file ends without a newline
res=()
pkgs=()
i=0
for aar in "${aars[@]}"; do
  i=$((i + 1))
  d=$T/aar/$i-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then      # the AAR's classes use its R class
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# aapt (v1) rejects three things that aapt2 takes and AARs use: <id name="x"/> (lifecycle,
# savedstate), format="..." on an android: attr in a styleable (constraintlayout 2), and an
# @id/x used in a layout before its @+id/x (material): rewrite them the aapt (v1) way.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
find $T/aar -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${pkgs[*]}")
# -S: the first folder wins, so the app's res come first, then the AARs in Maven's class path order
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
echo "aapt: linked $((${#res[@]} / 2)) AAR res folders; R classes for red.yyzkj.lsb:$extra"
