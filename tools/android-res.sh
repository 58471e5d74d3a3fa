#!/usr/bin/env bash
# Android library + resource step for a plain-Maven (no Gradle, no SDK) build.
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml):
#
#   android-res.sh <basedir> <build-dir> <app-package>
#
# Input : <build-dir>/android/aars.txt   ':'-separated paths of every resolved .aar
#         (transitive, all scopes), written by dependency:build-classpath
# Output: <build-dir>/classes/**                     classes.jar (+ libs/*.jar) of every AAR
#         <build-dir>/generated-sources/r/**/R.java  R for the app + every library package
#         <build-dir>/android/resources.ap_          binary resources: arsc + res/ + manifest + assets
# Needs : aapt (Debian package `aapt`), framework-res.apk (`android-framework-res`), unzip
set -euo pipefail

basedir=$(cd "$1" && pwd); target=$2; pkg=$3
mkdir -p "$target"; target=$(cd "$target" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAX_API=${MAX_API:-29}   # API level of FRAMEWORK_RES; res dirs qualified -vNN > this are skipped

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt)" >&2; exit 1; }
command -v unzip >/dev/null   || { echo "android-res.sh: unzip not found (apt-get install unzip)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

work=$target/android
aarlist=$work/aars.txt
[ -f "$aarlist" ] || { echo "android-res.sh: $aarlist missing" >&2; exit 1; }
rm -rf "$work/aar" "$work/assets" "$target/generated-sources/r"
mkdir -p "$work/aar" "$work/assets" "$target/classes" "$target/generated-sources/r"

libs=()   # "<R.txt lines> <dir>" of libraries that ship res/
pkgs=()   # library packages that get an R class
IFS=: read -r -a aars < <(tr -d '\n' < "$aarlist") || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d=$work/aar/$(basename "$aar" .aar)
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"

  # 1. classes -> target/classes, which Maven already puts on the javac
  #    classpath and on the surefire test classpath.
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    rc=0; unzip -q -o "$j" -d "$target/classes" -x META-INF/MANIFEST.MF 2>/dev/null || rc=$?
    (( rc == 0 || rc == 11 )) || { echo "android-res.sh: unzip $j failed ($rc)" >&2; exit 1; }
  done

  # aapt takes one -A: every AAR's assets/ (e.g. Iconify's font) go into one folder.
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$work/assets/"

  # 2. resources. aapt v1 does not know the aapt2-only shorthand <id name="x"/>.
  nres=0
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    nres=$(find "$d/res" -type f | wc -l)
  fi
  nsym=0; [ -f "$d/R.txt" ] && nsym=$(wc -l < "$d/R.txt")
  if (( nres > 0 )); then libs+=("$nsym $d"); fi
  # R class for every library whose bytecode may reference one: it has res/
  # or a non-empty R.txt (= its own + its dependencies' symbols, like AGP).
  if (( nres > 0 || nsym > 0 )); then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# aapt v1: the FIRST -S wins on duplicates; later dirs are overlays that may
# add resources (--auto-add-overlay). App first, then libraries dependents-
# before-dependencies: a library's R.txt is a superset of its dependencies',
# so sorting by R.txt size (descending) gives that order.
res_args=(-S "$basedir/src/main/res")
while read -r _ dir; do res_args+=(-S "$dir/res"); done < <(printf '%s\n' "${libs[@]}" | sort -k1,1nr -k2)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v -x -F "$pkg" | sort -u | paste -sd: -)
[ -d "$basedir/src/main/assets" ] && cp -r "$basedir/src/main/assets/." "$work/assets/"
asset_args=(-A "$work/assets")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors --max-res-version "$MAX_API" \
  -M "$basedir/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$work/resources.ap_"
echo "android-res.sh: ${#aars[@]} AARs, ${#libs[@]} with res/, R.java for $pkg + $(tr ':' '\n' <<<"$extra" | wc -l) library packages"
