#!/usr/bin/env python3
"""Build step for the Android side of the project, run by the pom in the initialize phase.

Unpacks every .aar that the pom declares (from the local Maven repository): its classes go to
target/classes (target/test-classes for test scope), its res beside the app's. Then Debian's aapt
compiles src/main/res with the libraries' res against the framework's resources, writes R for the
packages that the code imports it from (the first one in place of the manifest's) and each library's package, and the resource apk that Robolectric loads.

  android_resources.py LOCAL_REPOSITORY PACKAGE[:PACKAGE...]
"""
import os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
NS = '{http://maven.apache.org/POM/4.0.0}'


def declared_aars(pom):
    for dep in ET.parse(pom).getroot().iter(NS + 'dependency'):
        if dep.findtext(NS + 'type') == 'aar':
            yield (dep.findtext(NS + 'groupId'), dep.findtext(NS + 'artifactId'),
                   dep.findtext(NS + 'version'), dep.findtext(NS + 'scope') == 'test')


def unpack(aar, folder, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    for dp, _, fn in os.walk(folder):
        for f in fn:
            if f.endswith('.jar') and (f == 'classes.jar' or os.path.basename(dp) == 'libs'):
                with zipfile.ZipFile(os.path.join(dp, f)) as jar:
                    jar.extractall(classes, [n for n in jar.namelist() if not n.startswith('META-INF/')])


def main():
    repo, packages = sys.argv[1], sys.argv[2].split(':')
    target = 'target'
    res_dirs, lib_packages = ['src/main/res'], []
    for group, artifact, version, test in declared_aars('pom.xml'):
        aar = os.path.join(repo, *group.split('.'), artifact, version, f'{artifact}-{version}.aar')
        folder = os.path.join(target, 'aar', f'{artifact}-{version}')
        classes = os.path.join(target, 'test-classes' if test else 'classes')
        if not os.path.isdir(folder):
            unpack(aar, folder, classes)
        if test:
            continue
        if os.path.isdir(os.path.join(folder, 'res')):
            res_dirs.append(os.path.join(folder, 'res'))
        manifest = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
        lib_packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    gen = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.abspath(os.path.join(target, 'resources.apk'))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-I', FRAMEWORK, '--custom-package', packages[0], '--extra-packages', ':'.join(packages[1:] + lib_packages),
           '-J', gen, '-F', apk]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as fh:
        fh.write(f'android_resource_apk={apk}\n'
                 f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n')


if __name__ == '__main__':
    main()
