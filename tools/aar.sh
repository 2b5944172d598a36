#!/bin/sh
# Build step: unpacks every AAR in $1, putting its classes (classes.jar and libs/*.jar)
# into the class folder $2 and turning its R.txt into a plain R class under $3. The AARs carry
# placeholder ids, so every type/name gets one id of its own, the same in every library's R.
set -e
aars=$1 classes=$2 gen=$3
mkdir -p "$classes" "$gen"
rtxt=$(mktemp -d)
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  work=$(mktemp -d)
  (cd "$work" && jar xf "$aar")
  for lib in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$lib" ]; then (cd "$classes" && jar xf "$lib"); fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
  if [ -s "$work/R.txt" ] && [ -n "$pkg" ]; then sort -s -k2,2 "$work/R.txt" > "$rtxt/$pkg"; fi
  rm -rf "$work"
done
cd "$rtxt"
set -- $(ls)
for pkg in "$@"; do mkdir -p "$gen/$(echo "$pkg" | tr . /)"; done
[ $# -eq 0 ] || awk -v gen="$gen" '
  function finish() { if (type != "") print "    }" > out; print "}" > out; close(out) }
  FNR == 1 {
    if (out != "") finish()
    pkg = FILENAME; out = gen "/" pkg; gsub(/\./, "/", out); out = out "/R.java"; type = ""
    print "package " pkg ";\n\npublic final class R {" > out
  }
  $2 != type { if (type != "") print "    }" > out; type = $2; print "    public static final class " type " {" > out }
  $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "        public static int[] " $3 " = " v ";" > out; next }
  $2 == "styleable" { print "        public static int " $3 " = " $4 ";" > out; next }
  {
    key = $2 "/" $3
    if (!(key in ids)) {
      if (!($2 in types)) types[$2] = ++ntypes
      ids[key] = sprintf("0x%08x", 2113929216 + types[$2] * 65536 + count[$2]++)
    }
    print "        public static int " $3 " = " ids[key] ";" > out
  }
  END { if (out != "") finish() }' "$@"
cd / && rm -rf "$rtxt"
