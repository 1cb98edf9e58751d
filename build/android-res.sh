#!/usr/bin/env bash
# Распаковывает AAR-зависимости (классы — в target/classes, тестовые — в target/test-classes)
# и собирает ресурсы приложения и библиотек aapt'ом Debian в target/app-res.apk,
# с R.java каждой библиотеки в target/generated-sources/r. Вызывается из pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
x=$t/aar-x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/all/*.aar; do
    n=$(basename "$aar" .aar)
    d=$x/$n
    unzip -qo "$aar" -d "$d"
    if [ -f "$t/aar/main/$n.aar" ]; then dest=$t/classes; else dest=$t/test-classes; fi
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$dest"
    fi
    [ "$dest" = "$t/classes" ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # aapt Debian старый: <id name> пишется как <item type="id">, атрибут android:lStar (API 31) ему неизвестен.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/' -e 's#</id>#</item>#' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/app-res.apk"
# R приложения — src/main/java/ru/garnono/ecu/R.java с закреплёнными id (res/values/public.xml).
rm -f "$t/generated-sources/r/ru/garnono/ecu/R.java"
