#!/bin/sh
# Stand-in for the S9, C7 and C9 purifiers on the home network; run as root. Host end kqjsq0 = 10.211.77.1.
set -e
NS=kqjsq-dev
CLASSES=/tmp/kqjsq-dev-classes
ip link del kqjsq0 2>/dev/null || true
ip netns del $NS 2>/dev/null || true
ip netns add $NS
ip link add kqjsq0 type veth peer name kqjsq1
ip link set kqjsq1 netns $NS
ip addr add 10.211.77.1/24 dev kqjsq0
ip link set kqjsq0 up
for a in 11 12 13; do
	ip netns exec $NS ip addr add 10.211.77.$a/24 dev kqjsq1
done
ip netns exec $NS ip link set kqjsq1 up
ip netns exec $NS ip link set lo up
mkdir -p $CLASSES
javac -d $CLASSES "$(dirname "$0")"/Purifiers.java
exec ip netns exec $NS java -cp $CLASSES Purifiers \
	10.211.77.11 S9 5ccf7f4d7711 S90011 \
	10.211.77.12 C7 5ccf7f4d7712 C70012 \
	10.211.77.13 C9 5ccf7f4d7713 C90013
