#!/usr/bin/env bash
# Starts (or stops) Debian's samba on 127.0.0.1 with one share for the SMB tests (run as root).
#   eval "$(scripts/samba.sh start)"   # prints the RAIN_SMB_* variables the tests read
#   scripts/samba.sh stop
# SMB1 is allowed (server min protocol = NT1): jcifs 1.3.17 speaks nothing newer.
set -euo pipefail
d=${RAIN_SMB_HOME:-/tmp/rain-samba} port=${RAIN_SMB_PORT:-4445} user=rainsmb pass=rainsmb-pw
conf=$d/smb.conf pid=$d/run/smbd.pid
up() { (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; }
case ${1:-} in
start)
	if ! up; then
		command -v smbd >/dev/null || apt-get install -y -qq samba >/dev/null
		mkdir -p "$d"/{share,private,lock,state,cache,run}
		chmod 777 "$d"/share
		cat > "$conf" <<EOF
[global]
server role = standalone server
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = $port
disable netbios = yes
server min protocol = NT1
map to guest = never
passdb backend = tdbsam:$d/private/passdb.tdb
private dir = $d/private
lock directory = $d/lock
state directory = $d/state
cache directory = $d/cache
pid directory = $d/run
ncalrpc dir = $d/run/ncalrpc
log file = $d/smbd.log
[share]
path = $d/share
read only = no
valid users = $user
EOF
		id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
		printf '%s\n%s\n' "$pass" "$pass" | smbpasswd -c "$conf" -a -s "$user" >/dev/null
		smbd -D -s "$conf"
		for _ in $(seq 50); do up && break; sleep 0.2; done
	fi
	echo "export RAIN_SMB_URL=smb://127.0.0.1:$port/share/ RAIN_SMB_USER=$user RAIN_SMB_PASSWORD=$pass RAIN_SMB_DIR=$d/share"
	;;
stop)
	[ -f "$pid" ] && kill "$(cat "$pid")" || true
	;;
*)
	echo "usage: $0 start|stop" >&2; exit 2
	;;
esac
