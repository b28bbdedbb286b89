#!/bin/bash
# Starts the backend stand-in (Server.java here), which stands in for the app's servers
# feeds.example, calendar-service.example, app-backend.example, sport-forums.appspot.com and
# forums-server.example, in the background; waits until it answers. Does nothing if it runs already.
# Writes into target/backend/: hosts (for -Djdk.net.hosts.file), server.jks (its certificate, made
# here by keytool), truststore.jks (JKS, password changeit, for -Djavax.net.ssl.trustStore), server.pid,
# server.log; server.cer is the certificate in PEM (e.g. for curl --cacert).
cd "$(dirname "$0")/../.." || exit 1
B=target/backend
mkdir -p $B
if [ -f $B/server.pid ] && kill -0 "$(cat $B/server.pid)" 2>/dev/null; then
	echo "backend stand-in already running (pid $(cat $B/server.pid))"
	exit 0
fi
: > $B/hosts
for h in localhost feeds.example calendar-service.example app-backend.example sport-forums.appspot.com forums-server.example; do
	echo "127.0.0.1 $h" >> $B/hosts
done
rm -f $B/server.jks $B/server.cer $B/truststore.jks
keytool -genkeypair -keystore $B/server.jks -storepass changeit -keypass changeit -alias backend -keyalg RSA \
	-keysize 2048 -validity 3650 -dname "CN=app-backend.example" \
	-ext "SAN=dns:calendar-service.example,dns:app-backend.example,dns:sport-forums.appspot.com,dns:forums-server.example" || exit 1
keytool -exportcert -rfc -keystore $B/server.jks -storepass changeit -alias backend -file $B/server.cer || exit 1
keytool -importcert -noprompt -storetype JKS -keystore $B/truststore.jks -storepass changeit -alias backend -file $B/server.cer || exit 1
nohup java -Djdk.net.hosts.file=$B/hosts stubs/backend/Server.java stubs/backend/seed.txt $B/server.jks \
	> $B/server.log 2>&1 < /dev/null &
echo $! > $B/server.pid
for i in $(seq 1 120); do
	if ! kill -0 "$(cat $B/server.pid)" 2>/dev/null; then
		echo "backend stand-in failed to start:"
		tail -20 $B/server.log
		rm -f $B/server.pid
		exit 1
	fi
	if (exec 3<>/dev/tcp/127.0.0.1/80 && printf 'GET /selfoss/rss/psg-eng-1.xml HTTP/1.0\r\nHost: feeds.example\r\n\r\n' >&3 \
		&& head -1 <&3 | grep -q ' 200') 2>/dev/null; then
		echo "backend stand-in running (pid $(cat $B/server.pid)), log in $B/server.log"
		exit 0
	fi
	sleep 0.5
done
echo "backend stand-in did not answer in 60 s, see $B/server.log"
exit 1
