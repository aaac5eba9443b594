#!/usr/bin/env python3
# Unpacks the AARs copied to target/aar (classes into target/classes, res into target/aar-res), then makes
# R.java and the resource APK with aapt and writes Robolectric's com/android/tools/test_config.properties.
# Makes the key of the server stand-in, which the tests trust (javax.net.ssl.trustStore in pom.xml).
import glob, os, re, subprocess, zipfile

T = os.path.abspath("target")
manifest = os.path.abspath("src/main/AndroidManifest.xml")
res, pkgs = ["-S", "src/main/res"], []
for aar in sorted(glob.glob(T + "/aar/*.aar")):
    out = T + "/aar-res/" + os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n):
                with zipfile.ZipFile(z.open(n)) as j:
                    j.extractall(T + "/classes")
            elif n.startswith("res/") and not n.endswith("/"):
                data = z.read(n)
                if n.startswith("res/values"):
                    data = data.replace(b"<id name=", b'<item type="id" name=')
                os.makedirs(os.path.dirname(f"{out}/{n}"), exist_ok=True)
                open(f"{out}/{n}", "wb").write(data)
        if os.path.isdir(out + "/res"):
            res += ["-S", out + "/res"]
            pkgs.append(re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode())
os.makedirs(T + "/generated-sources/r", exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, *res,
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", T + "/generated-sources/r",
                "-F", T + "/resources.ap_", "--extra-packages", ":".join(pkgs)], check=True)
package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
os.makedirs(T + "/test-classes/com/android/tools", exist_ok=True)
open(T + "/test-classes/com/android/tools/test_config.properties", "w").write(
    f"android_merged_manifest={manifest}\nandroid_resource_apk={T}/resources.ap_\nandroid_custom_package={package}\n")
if not os.path.exists(T + "/stand-in.p12"):
    subprocess.run(["keytool", "-genkeypair", "-keystore", T + "/stand-in.p12", "-storepass", "stand-in", "-alias", "stand-in",
                    "-keyalg", "EC", "-dname", "CN=api.example", "-validity", "3650",
                    "-ext", "san=dns:api.example,dns:themes.example,dns:theme-server.example"], check=True)
