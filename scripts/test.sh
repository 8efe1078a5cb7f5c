#!/usr/bin/env bash
# Builds every module and runs all tests against a throwaway local MariaDB.
set -u
source "$(dirname "$0")/db.sh"
trap db_stop EXIT
cd "$ROOT" && mvn -B verify "$@"
