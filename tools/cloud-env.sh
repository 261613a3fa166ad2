#!/usr/bin/env bash
# Environment for the local cloud stand-in (stubs/cloud/CloudStandIn.java), which answers for the
# Alibaba Cloud vision servers (upload grant, OSS, facebody/imageseg/imageenhan) on 127.0.0.1.
# Usage: tools/cloud-env.sh [project-dir] [env|start|stop]
#   env   (default) makes, once, into <dir>/target/cloud/: a PKCS12 server key + certificate whose
#         SAN lists every host name below, a trust store holding that certificate, a hosts file
#         (jdk.net.hosts.file format) mapping the names and this machine's own name to 127.0.0.1,
#         and jvm.args; prints the JVM args.
#   start env, then starts the stand-in in the background unless something already listens on
#         127.0.0.1:443; waits until it answers; pid in target/cloud/server.pid, log in server.log.
#   stop  kills the stand-in whose pid is in target/cloud/server.pid.
# Ports 443 and 80 need root.
set -euo pipefail
REPO=$(cd "$(dirname "$0")/.." && pwd)
DIR=$(cd "${1:-$REPO}" && pwd)
CMD=${2:-env}
OUT=$DIR/target/cloud
PW=cloud-standin
BUCKETS=(alysj-viapi alysj-viapi-result alysj-oss)
OSS_ENDPOINT=oss-cn-shanghai.aliyuncs.com
NAMES=(localhost facebody.cn-shanghai.aliyuncs.com imageseg.cn-shanghai.aliyuncs.com imageenhan.cn-shanghai.aliyuncs.com
       openplatform.aliyuncs.com $OSS_ENDPOINT)
for b in "${BUCKETS[@]}"; do NAMES+=("$b.oss-cn-shanghai.aliyuncs.com"); done
SRC=$REPO/stubs/cloud/CloudStandIn.java
[ -f "$SRC" ] || SRC=$DIR/stubs/cloud/CloudStandIn.java

listening() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

make_env() {
  mkdir -p "$OUT"
  local san="ip:127.0.0.1" n
  for n in "${NAMES[@]}"; do san+=",dns:$n"; done
  if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/truststore.p12" ] || [ "$(cat "$OUT/san.txt" 2>/dev/null)" != "$san" ]; then
    rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.crt"
    keytool -genkeypair -alias cloud-standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=cloud stand-in" \
      -ext "SAN=$san" -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PW" -keypass "$PW" >/dev/null 2>&1
    keytool -exportcert -rfc -alias cloud-standin -keystore "$OUT/server.p12" -storepass "$PW" -file "$OUT/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias cloud-standin -file "$OUT/server.crt" -storetype PKCS12 \
      -keystore "$OUT/truststore.p12" -storepass "$PW" >/dev/null 2>&1
    echo "$san" >"$OUT/san.txt"
  fi
  # The bare OSS endpoint stays unresolved: the SDKs only reach <bucket>.<endpoint>, and
  # Robolectric takes any endpoint name that resolves for an IP, which OSSClient refuses.
  local hosts="127.0.0.1 ${NAMES[*]/#$OSS_ENDPOINT/}"$'\n'
  local me; me=$(hostname 2>/dev/null || true)
  [ -n "$me" ] && hosts+="127.0.0.1 $me"$'\n'
  [ "$(cat "$OUT/hosts" 2>/dev/null)"$'\n' = "$hosts" ] || printf '%s' "$hosts" >"$OUT/hosts"
  printf '%s\n' "-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PW -Djavax.net.ssl.trustStoreType=PKCS12" >"$OUT/jvm.args"
}

case "$CMD" in
  env)
    make_env
    cat "$OUT/jvm.args" ;;
  start)
    make_env
    if listening; then
      if command -v curl >/dev/null && ! curl -s --noproxy '*' --max-time 3 --cacert "$OUT/server.crt" https://localhost/ >/dev/null 2>&1; then
        echo "127.0.0.1:443 is held by a server whose certificate is not $OUT/server.crt; stop it first" >&2; exit 1
      fi
      echo "the cloud stand-in already listens on 127.0.0.1:443; not starting another" >&2; exit 0
    fi
    mkdir -p "$OUT/classes"
    if [ ! -f "$OUT/classes/cloud/CloudStandIn.class" ] || [ "$SRC" -nt "$OUT/classes/cloud/CloudStandIn.class" ]; then
      javac -d "$OUT/classes" "$SRC"
    fi
    nohup java -Djava.awt.headless=true -cp "$OUT/classes" cloud.CloudStandIn "$OUT/server.p12" "$PW" >"$OUT/server.log" 2>&1 &
    echo $! >"$OUT/server.pid"
    for _ in $(seq 1 100); do
      if listening && { ! command -v curl >/dev/null || curl -s --noproxy '*' --max-time 2 --cacert "$OUT/server.crt" https://localhost/ >/dev/null 2>&1; }; then
        echo "cloud stand-in running, pid $(cat "$OUT/server.pid")"; exit 0
      fi
      kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null || { echo "cloud stand-in exited; see $OUT/server.log" >&2; cat "$OUT/server.log" >&2; exit 1; }
      sleep 0.2
    done
    echo "cloud stand-in did not answer in time; see $OUT/server.log" >&2; exit 1 ;;
  stop)
    if [ -f "$OUT/server.pid" ]; then
      pid=$(cat "$OUT/server.pid")
      if kill -0 "$pid" 2>/dev/null; then kill "$pid"; for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done; fi
      rm -f "$OUT/server.pid"; echo "cloud stand-in stopped"
    else echo "no $OUT/server.pid" >&2; fi ;;
  *) echo "usage: $0 [project-dir] [env|start|stop]" >&2; exit 2 ;;
esac
