#!/bin/bash
# El inicio: compila y arranca la app bajo Robolectric (app.soldalio.finanzas.Inicio) con los stand-ins
# de stubs/ y el buzón de Gmail de la carpeta dada. Cada línea de la entrada es una llamada de la web.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt </dev/null >&2
exec java $(sed -n 's|.*<ajustes>\(.*\)</ajustes>.*|\1|p' pom.xml | sed "s|\${basedir}|$PWD|; s|\${project.build.directory}|$PWD/target|") \
  -cp target/test-classes:target/classes:$(cat target/cp.txt) app.soldalio.finanzas.Inicio "${1:-stubs/correos}"
