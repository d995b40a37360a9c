#!/bin/bash
# Starts the stand-ins of the outside servers on this machine (see README); one already listening is left.
set -e
cd "$(dirname "$0")/.."
listening() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
if ! [ -x /usr/sbin/dnsmasq ] || ! /usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null; then
    apt-get update -q && apt-get install -y -q dnsmasq-base python3-aiosmtpd
fi
mkdir -p target/maildir/tmp target/maildir/new target/maildir/cur
if ! listening 53; then
    /usr/sbin/dnsmasq --conf-file=/dev/null --no-resolv --no-hosts --listen-address=127.0.0.1 \
        --bind-interfaces --pid-file="$PWD/target/dnsmasq.pid" --mx-host=example.test,localhost,10
fi
if ! listening 25; then
    nohup /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:25 -c aiosmtpd.handlers.Mailbox target/maildir \
        > target/smtp.log 2>&1 &
fi
port=$(sed -n 's|^imageservice.url=http://[^:/]*:\([0-9]*\).*|\1|p' stubs/server.properties)
if ! listening "$port"; then
    nohup python3 -m http.server "$port" --bind 127.0.0.1 --directory target > target/imageservice.log 2>&1 &
fi
for i in $(seq 50); do listening 25 && listening "$port" && exit 0; sleep 0.2; done
echo "start-servers: a server did not start" >&2; exit 1
