#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (see README): unpacks the AARs, runs
# Debian's aapt for R and the resource package, and compiles Kotlin through the embeddable
# compiler's CLI with the Kotlin Android Extensions plugin, then javac.
# Usage: build/android.sh prepare|compile|test-compile   (run by pom.xml from the project root)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
M=$HOME/.m2/repository
KV=1.7.21
step=$1

kotlinc_cp() {
  local k=$M/org/jetbrains/kotlin
  echo "$k/kotlin-compiler-embeddable/$KV/kotlin-compiler-embeddable-$KV.jar:$k/kotlin-stdlib/$KV/kotlin-stdlib-$KV.jar:$k/kotlin-stdlib-common/$KV/kotlin-stdlib-common-$KV.jar:$k/kotlin-script-runtime/$KV/kotlin-script-runtime-$KV.jar:$k/kotlin-reflect/$KV/kotlin-reflect-$KV.jar:$k/kotlin-daemon-embeddable/$KV/kotlin-daemon-embeddable-$KV.jar:$M/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M/org/jetbrains/annotations/13.0/annotations-13.0.jar"
}

# jars of the resolved classpath, kotlin-stdlib first so it wins over android-all's copy
# (test-parameter-injector carries Kotlin 2 metadata that this compiler cannot read; tests don't use it)
deps_cp() { # deps_cp <classpath file>
  tr ':' '\n' < $1 | grep '\.jar$' | grep -v test-parameter-injector | sort -k1,1 | awk '/kotlin-stdlib/{print; next} {rest = rest $0 "\n"} END {printf "%s", rest}' | paste -sd:
}

kotlin() { # kotlin <out dir> <classpath> <source dirs...>
  local out=$1 cp=$2; shift 2
  mkdir -p "$out"
  java -Xmx3g -cp "$(kotlinc_cp)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -Xskip-metadata-version-check -jvm-target 1.8 -nowarn \
    -Xnullability-annotations=@android.annotation:warn -Xnullability-annotations=@android.support.annotation:warn \
    -Xplugin=$M/org/jetbrains/kotlin/kotlin-android-extensions/$KV/kotlin-android-extensions-$KV.jar \
    -P plugin:org.jetbrains.kotlin.android:package=com.dallator.hsuser \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -classpath "$cp" -d "$out" "$@"
  local javas
  javas=$(find "$@" -name '*.java')
  if [ -n "$javas" ]; then
    javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xlint:none -cp "$out:$cp" -d "$out" $javas 2>&1 | grep -v '^warning: \[options\]' || true
    test "${PIPESTATUS[0]}" -eq 0
  fi
}

case $step in
prepare)
  rm -rf $T/aar $T/aar-classes $T/gen
  mkdir -p $T/aar $T/aar-classes $T/gen
  res_args=() pkgs=()
  for aar in $(tr ':' '\n' < $T/classpath.txt | grep '\.aar$'); do
    name=$(echo "$aar" | sed "s#$M/##; s#/[^/]*/[^/]*\$##; s#/#.#g")
    d=$T/aar/$name
    mkdir -p "$d" && (cd "$d" && unzip -qo "$aar")
    [ -f "$d/classes.jar" ] && (cd $T/aar-classes && unzip -qo "../aar/$name/classes.jar")
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    $( [ -d src/main/assets ] && echo -A src/main/assets ) \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dallator.hsuser
PROPS
  ;;
compile)
  rm -rf $T/classes && mkdir -p $T/classes
  kotlin $T/classes "$T/aar-classes:$(deps_cp $T/classpath-main.txt)" src/main/java stubs/src $T/gen
  [ -d stubs/resources ] && cp -r stubs/resources/. $T/classes/
  ;;
test-compile)
  [ -d src/test/java ] || exit 0
  kotlin $T/test-classes "$T/classes:$T/aar-classes:$(deps_cp $T/classpath.txt)" src/test/java
  ;;
esac
