"""Rewrites an AAR's resources (written for aapt2) into forms Debian's aapt (v1) accepts."""
import os, re, sys

res = sys.argv[1]
if not os.path.isdir(res):
    sys.exit(0)
macros = {}
for dirpath, _, files in os.walk(res):
    for fn in files:
        if fn.endswith(".xml"):
            text = open(os.path.join(dirpath, fn), encoding="utf-8").read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
for dirpath, _, files in os.walk(res):
    for fn in files:
        if not fn.endswith(".xml"):
            continue
        path = os.path.join(dirpath, fn)
        text = orig = open(path, encoding="utf-8").read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(3):
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        text = re.sub(r"<id name=", '<item type="id" name=', text)
        text = re.sub(r'(<item type="id" name="[^"]+")\s*/>', r'\1/>', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
        if os.path.basename(dirpath).startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        if text != orig:
            open(path, "w", encoding="utf-8").write(text)
