"""Rewrites an AAR's res/values files into the form Debian's aapt (aapt1) reads: <id name=".."/> becomes
<item type="id" name=".."/>, a framework attr in a declare-styleable loses the format it would redefine, and
an attr repeated within one declare-styleable is kept once, and the framework attrs newer than the
framework-res.apk linked against (API 29) are left out of the styleables."""
import re, sys
NEWER = ["lStar"]
for path in sys.argv[1:]:
    s = open(path, encoding="utf-8").read()
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)
    t = re.sub(r'\s*<attr name="android:(%s)"\s*/>' % "|".join(NEWER), "", t)
    def dedupe(m):
        seen = set()
        def one(a):
            key = a.group(1)
            if key in seen: return ""
            seen.add(key); return a.group(0)
        return re.sub(r'<attr name="([^"]+)"\s*/>', one, m.group(0))
    t = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, t, flags=re.S)
    if t != s: open(path, "w", encoding="utf-8").write(t)
