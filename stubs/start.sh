#!/bin/bash
# The start: builds the app, starts the stand-in server (stubs/StubServer.java) and then the app on
# the phone stand-in (stubs/Phone.java), with the app's server names pointed at this machine by
# stubs/hosts. Phone commands come from standard input: bash stubs/start.sh [< commands.txt]
set -e
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2 </dev/null
CP="target/classes:target/test-classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)"
java -cp "$CP" stubs.StubServer </dev/null &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/9875) 2>/dev/null && break; sleep 0.2; done
java -Djdk.net.hosts.file=stubs/hosts -Drobolectric.usePreinstrumentedJars=false -cp "$CP" stubs.Phone 2>target/phone-errors.log
