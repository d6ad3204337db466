"""Debian's framework-res.apk is API 29: AAR resources also name newer public framework resources
(android:attr/lStar, @android:color/system_*). This builds a small extra "android" package holding
just those names, with the ids android.R in the android-all jar gives, for aapt's second -I."""
import os, re, subprocess, sys
from collections import Counter

jar, framework, out = sys.argv[1:4]
TYPES = {"attr": 1, "id": 2, "style": 3, "string": 4, "dimen": 5, "color": 6, "drawable": 8,
         "integer": 14, "bool": 17}
have = set(re.findall(r"spec resource 0x\w+ android:(\w+)/(\w+):",
                      subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout))
javap = subprocess.run(["javap", "-constants", "-cp", jar] + ["android.R$" + t for t in TYPES],
                       capture_output=True, text=True).stdout
public, values = [], []
for block in re.split(r"\n(?=public final class android\.R\$)", javap):
    m = re.match(r"public final class android\.R\$(\w+)", block)
    if not m:
        continue
    t = m.group(1)
    fields = [(n, int(v)) for n, v in re.findall(r"public static final int (\w+) = (-?\d+);", block)]
    for n, v in fields:
        if (t, n) in have or (v >> 16) & 0xff != TYPES[t] or v >> 24 != 1:
            continue
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, n, v))
        values.append({
            "attr": '<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>',
            "id": '<item type="id" name="%s"/>', "style": '<style name="%s"/>',
            "string": '<string name="%s"></string>', "dimen": '<dimen name="%s">0dp</dimen>',
            "color": '<color name="%s">#ff000000</color>', "drawable": '<drawable name="%s">#00000000</drawable>',
            "integer": '<integer name="%s">0</integer>', "bool": '<bool name="%s">false</bool>'}[t] % n)
os.makedirs(os.path.join(out, "res", "values"), exist_ok=True)
with open(os.path.join(out, "res", "values", "values.xml"), "w") as f:
    f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(values), "\n".join(public)))
with open(os.path.join(out, "AndroidManifest.xml"), "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(out, "AndroidManifest.xml"),
                "-S", os.path.join(out, "res"), "-F", os.path.join(out, "extra.apk")], check=True)
