#!/usr/bin/env bash
# Prints the java of a JDK 21 or newer: Robolectric's SDK 35 (android-all 15) needs Java 21 for the
# tests, while Maven and the Kotlin compiler may run on the machine's default JDK 17.
for j in "${TEST_JAVA_HOME:-/nonexistent}"/bin/java "${JAVA_HOME:-/nonexistent}"/bin/java /usr/lib/jvm/*/bin/java "$(command -v java)"; do
  [ -x "$j" ] || continue
  v=$("$j" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.specification.version = //p')
  if [ "${v%%.*}" -ge 21 ] 2>/dev/null; then echo "$j"; exit 0; fi
done
echo "no JDK 21 or newer found under /usr/lib/jvm (Robolectric's SDK 35 needs one)" >&2
exit 1
