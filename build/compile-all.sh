#!/usr/bin/env bash
# Profile "all": compiles every file under src/main/java at once (Kotlin, then Java) and prints the
# errors left per file, most first, into target/compile-all/report.txt and on the console.
# Usage (through Maven): mvn -Pall compile
set -uo pipefail
cd "$(dirname "$0")/.."
toolcp="$1"
out=${COMPILE_ALL_OUT:-target/compile-all}; rm -rf "$out"; mkdir -p "$out/kt" "$out/java"
cp="$(cat target/compile-classpath.txt):target/classes"
java -Xss8m -cp "$toolcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -Xnullability-annotations=@android.annotation:warn -jvm-target 17 -no-stdlib -no-reflect \
  -cp "$cp" -d "$out/kt" src/main/java $(ls -d stubs/java 2>/dev/null) target/generated-sources/aapt > "$out/kotlin.log" 2>&1
find src/main/java $(ls -d stubs/java 2>/dev/null) target/generated-sources/aapt -name '*.java' > "$out/java-files.txt"
javac -J-Xss8m -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -cp "$cp:$out/kt" \
  -d "$out/java" @"$out/java-files.txt" > "$out/javac.log" 2>&1
{
  grep -oE '^[^ ]+\.kt:[0-9]+:[0-9]+: error' "$out/kotlin.log" | sed -E 's/:[0-9]+:[0-9]+: error$//'
  grep -oE '^[^ ]+\.java:[0-9]+: error' "$out/javac.log" | sed -E 's/:[0-9]+: error$//'
} | sed "s|^$PWD/||; s|^src/main/java/||" | sort | uniq -c | sort -rn > "$out/report.txt"
total=$(awk '{s+=$1} END {print s+0}' "$out/report.txt")
files=$(wc -l < "$out/report.txt")
cat "$out/report.txt"
echo "compile-all: $total errors in $files files (logs: $out/kotlin.log, $out/javac.log)"
