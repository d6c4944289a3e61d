#!/bin/sh
# Starts the local PostgreSQL 15 cluster and creates the role and database the stub server uses
# (postgres://precheckin:precheckin@127.0.0.1:5432/precheckin). Safe to run again.
set -e
pg_ctlcluster 15 main start > /dev/null 2>&1 || pg_lsclusters | grep -q "15 *main.*online"
su postgres -c "psql -v ON_ERROR_STOP=1 -q" <<'SQL'
SELECT 'CREATE ROLE precheckin LOGIN PASSWORD ''precheckin'''
WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'precheckin')\gexec
SELECT 'CREATE DATABASE precheckin OWNER precheckin'
WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'precheckin')\gexec
SQL
