#!/usr/bin/env bash
# Builds every module and runs all tests against a throwaway local MariaDB.
set -u
source "$(dirname "$0")/db.sh"
cd "$ROOT" && mvn -B verify "$@"
