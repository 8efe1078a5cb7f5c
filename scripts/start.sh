#!/usr/bin/env bash
# Builds the jars, lays out run/server (or run/proxy with "proxy") and starts the stand-in Paper
# server (or Velocity proxy) console against a throwaway local MariaDB with schema.sql applied.
set -u
source "$(dirname "$0")/db.sh"
cd "$ROOT" && mvn -B -q package -DskipTests || exit 1
echo "Database shell: mariadb --socket=$DB_DIR/sock -uroot dune"
if [ "${1:-server}" = proxy ]; then
  rm -rf run/proxy && mkdir -p run/proxy/plugins/duneban && cp dune-ban/target/dune-ban-1.0.0.jar run/proxy/plugins/
  printf 'jdbc-url=%s\nusername=%s\npassword=%s\n' "$MYSQL_TEST_URL" "$MYSQL_TEST_USER" "$MYSQL_TEST_PASSWORD" >run/proxy/plugins/duneban/database.properties
  "$JAVA_HOME/bin/java" -cp stubs/target/stubs-1.0.0-all.jar standin.StandInProxy run/proxy
else
  rm -rf run/server && mkdir -p run/server/plugins/DuneCore
  for m in arrakeen arrakeen-grand dune-atelier dune-bank dune-clans; do cp $m/target/$m-1.0.0.jar run/server/plugins/; done
  printf 'database:\n  jdbc-url: %s\n  username: %s\n  password: %s\n' "$MYSQL_TEST_URL" "$MYSQL_TEST_USER" "$MYSQL_TEST_PASSWORD" >run/server/plugins/DuneCore/config.yml
  "$JAVA_HOME/bin/java" -cp stubs/target/stubs-1.0.0-all.jar standin.StandInServer run/server
fi
