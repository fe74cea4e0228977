#!/usr/bin/env bash
# Prepares this machine for the Maven build: Debian's aapt and framework resources, the Maven
# extension that maps type aar to a jar, and for every AAR dependency a jar of its classes beside it.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
ext="$repo/pttradio/build/aar-handler/1"
if [ ! -f "$ext/aar-handler-1.jar" ]; then
  mkdir -p "$ext" && tmp=$(mktemp -d) && mkdir -p "$tmp/META-INF/plexus"
  cat > "$tmp/META-INF/plexus/components.xml" <<'XML'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
XML
  (cd "$tmp" && jar cf "$ext/aar-handler-1.jar" META-INF)
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>pttradio.build</groupId><artifactId>aar-handler</artifactId><version>1</version></project>\n' > "$ext/aar-handler-1.pom"
fi
for round in 1 2 3 4 5 6 7 8; do
  if out=$(mvn -B dependency:resolve dependency:resolve-plugins 2>&1); then exit 0; fi
  missing=$(sed -nE 's/.*(could not be resolved|Could not find artifact)//p' <<<"$out" | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(aar|jar):[A-Za-z0-9_.-]+' | sort -u || true)
  [ -n "$missing" ] || { echo "$out" | tail -40; exit 1; }
  fetch=$(mktemp -d)
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>f</groupId><artifactId>f</artifactId><version>1</version><dependencies>'
    for m in $missing; do IFS=: read -r g a _ v <<<"$m"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > "$fetch/pom.xml"
  (cd "$fetch" && mvn -B -q dependency:resolve >/dev/null) || { echo "could not fetch: $missing"; exit 1; }
  for m in $missing; do IFS=: read -r g a _ v <<<"$m"
    dir="$repo/${g//.//}/$a/$v"
    python3 - "$dir/$a-$v.aar" "$dir/$a-$v.jar" <<'PY'
import io, sys, zipfile
aar, out, seen = zipfile.ZipFile(sys.argv[1]), zipfile.ZipFile(sys.argv[2], "w"), set()
for name in [n for n in aar.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
    inner = zipfile.ZipFile(io.BytesIO(aar.read(name)))
    for entry in inner.namelist():
        if entry not in seen:
            seen.add(entry); out.writestr(entry, inner.read(entry))
out.close()
PY
    echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
    rm -f "$dir"/*.lastUpdated
  done
done
echo "dependencies still unresolved"; exit 1
