#!/bin/bash
# Stops the backend stand-in (Server.java here, standing in for the app's servers feeds.example,
# calendar-service.example, app-backend.example, sport-forums.appspot.com and
# forums-server.example) that start.sh started, by the pid in target/backend/server.pid.
cd "$(dirname "$0")/../.." || exit 1
P=target/backend/server.pid
if [ ! -f $P ]; then
	echo "backend stand-in not running"
	exit 0
fi
pid=$(cat $P)
kill "$pid" 2>/dev/null
for i in $(seq 1 20); do
	kill -0 "$pid" 2>/dev/null || break
	sleep 0.5
done
kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
rm -f $P
echo "backend stand-in stopped"
