"""Writes R.java classes from aapt's R.txt: the whole R for the app's own packages, and for each
AAR the symbols its own R.txt names, with the app's final ids."""
import os, re, sys

OWN = ["com.olive.shell.examplenews", "com.sollario.feedapp", "com.sollario.reader_sdk"]


def parse(path):
    rows = {}
    for line in open(path):
        m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)", line.strip())
        if m:
            rows[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return rows


def write(out, package, rows, keys):
    by_type = {}
    for t, n in keys:
        by_type.setdefault(t, []).append(n)
    d = os.path.join(out, *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for t in sorted(by_type):
            f.write("  public static final class %s {\n" % t)
            for n in sorted(by_type[t]):
                kind, value = rows[(t, n)]
                f.write("    public static final %s %s = %s;\n" % (kind, n, value.replace("{", "new int[] {") if kind == "int[]" else value))
            f.write("  }\n")
        f.write("}\n")


rows = parse(sys.argv[1])
for p in OWN:
    write(sys.argv[2], p, rows, rows.keys())
for lib in sys.argv[3:]:
    m = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read())
    if m and m.group(1) not in OWN:
        write(sys.argv[2], m.group(1), rows, [k for k in parse(os.path.join(lib, "R.txt")) if k in rows])
