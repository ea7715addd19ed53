#!/usr/bin/env bash
# Compiles the app's resources together with those of its AARs with Debian's aapt (v1):
# unpacks each AAR (classes.jar goes on the class paths), writes the libraries' R classes with
# their final ids and the resource APK that Robolectric reads, and checks that the ids aapt gives
# the app's own resources are those of the hand-written R.java.
set -euo pipefail
root=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
ex=$target/aar gen=$target/generated-sources/aapt work=$target/aapt
rm -rf "$ex" "$gen" "$work"
mkdir -p "$ex" "$gen" "$work/android/res/values"
res=() pkgs=()
for f in "$target"/aars/*.aar; do
  d=$ex/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> form.
    { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# framework-res.apk is API 29: android:lStar (API 31) and android:localeConfig (API 33) come from a
# small second "android" package.
cat > "$work/android/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/android/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="localeConfig" format="reference"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
</resources>
XML
aapt package -f -x -M "$work/android/AndroidManifest.xml" -S "$work/android/res" -F "$work/android.apk" > /dev/null
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$fw" -I "$work/android.apk" \
  -S "$root/src/main/res" "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/resources.ap_" 2>&1 | { grep -v 'is beyond type entryCount' || true; }
[ -f "$target/resources.ap_" ]
app=$gen/io/github/obberel/recompa/R.java
python3 - "$app" "$root/src/main/java/io/github/obberel/recompa/R.java" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[f"{cls}.{m.group(1)}"] = int(m.group(2), 16)
    return out
made, written = ids(sys.argv[1]), ids(sys.argv[2])
bad = sorted(k for k in written if made.get(k) != written[k])
if bad:
    sys.exit("aapt's ids differ from R.java: " + ", ".join(f"{k} {made.get(k, 0):#x}/{written.get(k, 0):#x}" for k in bad))
PY
rm "$app"
