#!/usr/bin/env bash
# Starts the app as its host would: the stand-in directory server from stubs/ on the address that
# stubs/hosts gives the brand's first domain, then MainActivity in Robolectric (AppHost, which
# prints each line that the app shows), and at the end stops the stand-in.
set -eu
cd "$(dirname "$0")"
mvn -q test-compile
java stubs/DirectoryServer.java 127.0.0.2 stubs/directory.tsv target/stub/key.p12 stand-in &
trap 'kill $!' EXIT
until (exec 3<>/dev/tcp/127.0.0.2/443) 2>/dev/null; do
  kill -0 $!
  sleep 0.2
done
mvn -q surefire:test -Dtest=AppHost
