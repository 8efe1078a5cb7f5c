# Sourced by test.sh and start.sh: installs MariaDB from Debian when missing, starts a throwaway
# server on 127.0.0.1, creates database "dune" and user "dune", applies schema.sql and exports
# MYSQL_TEST_URL, MYSQL_TEST_USER and MYSQL_TEST_PASSWORD. The server and its folder go at exit.
# The user may read mysql.proc because Connector/J reads a procedure's parameters there first.
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
command -v mariadbd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null; } || exit 1
DB_DIR=$(mktemp -d /tmp/dune-db.XXXXXX) DB_PID=
db_stop() { [ -n "$DB_PID" ] && kill "$DB_PID" 2>/dev/null && wait "$DB_PID" 2>/dev/null; rm -rf "$DB_DIR"; }
trap db_stop EXIT
DB_PORT=$(python3 -c 'import socket;s=socket.socket();s.bind(("127.0.0.1",0));print(s.getsockname()[1])')
mariadb-install-db --no-defaults --datadir="$DB_DIR/data" --tmpdir="$DB_DIR" --user=root >"$DB_DIR/install.log" 2>&1 || { cat "$DB_DIR/install.log"; exit 1; }
mariadbd --no-defaults --datadir="$DB_DIR/data" --tmpdir="$DB_DIR" --socket="$DB_DIR/sock" --port="$DB_PORT" \
  --bind-address=127.0.0.1 --user=root --pid-file="$DB_DIR/pid" >"$DB_DIR/server.log" 2>&1 &
DB_PID=$!
for _ in $(seq 60); do mariadb-admin --socket="$DB_DIR/sock" -uroot ping >/dev/null 2>&1 && break; sleep 0.5; done
export MYSQL_TEST_URL="jdbc:mysql://127.0.0.1:$DB_PORT/dune" MYSQL_TEST_USER=dune MYSQL_TEST_PASSWORD="local-$DB_PORT"
mariadb --socket="$DB_DIR/sock" -uroot -e "CREATE DATABASE dune; CREATE USER 'dune'@'127.0.0.1' IDENTIFIED BY '$MYSQL_TEST_PASSWORD';
  GRANT ALL ON dune.* TO 'dune'@'127.0.0.1'; GRANT SELECT ON mysql.proc TO 'dune'@'127.0.0.1';" \
  && mariadb --socket="$DB_DIR/sock" -uroot dune <"$ROOT/schema.sql" || { cat "$DB_DIR/server.log"; exit 1; }
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-2* | sort -V | tail -1)
