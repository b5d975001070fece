#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs Maven fetched into target/aar,
puts their classes in target/classes, links app and library resources with Debian's aapt into
target/resources.apk and writes the R classes to target/generated-sources/r."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
unpacked = os.path.join(target, "aar-unpacked")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

def order(path):
    # support-v4 22.2.0 is unpacked last, so its classes win over support-compat 26.1.0's
    name = os.path.basename(path)
    return (name.startswith("support-v4"), name)

# ACRA finds its collectors, interactions, senders and configurations through these files;
# several AARs hold one of the same name, so they are joined as Android's packaging joins them
services = {}

def unpack_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith(".class"):
                z.extract(n, classes)
            elif n.startswith("META-INF/services/") and not n.endswith("/"):
                services.setdefault(n, []).append(z.read(n).decode("utf-8").strip())

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar")), key=order):
    out = os.path.join(unpacked, os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            unpack_classes(jar)
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
        manifest = open(os.path.join(out, "AndroidManifest.xml")).read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

for n, lines in services.items():
    os.makedirs(os.path.dirname(os.path.join(classes, n)), exist_ok=True)
    with open(os.path.join(classes, n), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")

# An attribute defined with a format in two libraries cannot be linked: the later definition
# becomes a plain reference inside a declare-styleable and goes away at top level.
ATTR = re.compile(r'<attr\s([^>]*?)(/>|>(.*?)</attr>)', re.S)
defined = set()
for res in sorted(res_dirs, key=lambda r: "actionbarsherlock" not in r):
    for values in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(values, encoding="utf-8").read()
        depth = [0]
        def fix(m, styleable_spans):
            attrs, body = m.group(1), m.group(3)
            name = re.search(r'name="([^"]+)"', attrs).group(1)
            if "format=" not in attrs and not (body and body.strip()):
                return m.group(0)
            inside = any(a <= m.start() < b for a, b in styleable_spans)
            if name in defined:
                return '<attr name="%s"/>' % name if inside else ""
            defined.add(name)
            return m.group(0)
        spans = [(m.start(), m.end()) for m in re.finditer(r"<declare-styleable.*?</declare-styleable>", text, re.S)]
        new = ATTR.sub(lambda m: fix(m, spans), text)
        if new != text:
            open(values, "w", encoding="utf-8").write(new)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-A", os.path.join(base, "src", "main", "assets"), "-I", FRAMEWORK,
        "--extra-packages", ":".join(packages), "-F", os.path.join(target, "resources.apk")]
sys.exit(subprocess.call(cmd))
