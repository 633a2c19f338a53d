#!/usr/bin/env bash
# Installs (if missing) and starts, on 127.0.0.1 only, with all state in one dir:
#   - Dovecot 2.3 (Debian bookworm): ManageSieve with implicit TLS on 127.0.0.1:4190 (TLS by stunnel:
#     Dovecot's own TLS on ManageSieve leaves some AUTHENTICATEs unanswered when logins overlap) and
#     IMAPS (implicit TLS) on $IMAPS_PORT
#   - Radicale 3.1 (Debian bookworm): CalDAV over plain HTTP on $CALDAV_PORT, htpasswd "plain" auth
#   - a self-signed cert (CN=localhost, SAN DNS:localhost,IP:127.0.0.1) + Java truststore / keystore
#   - (WITH_SMTP=1, the default): Postfix submission, STARTTLS required on $SMTP_PORT and implicit TLS on
#     $SMTPS_PORT, SASL checked by Dovecot, every accepted message delivered by LMTP into the test
#     user's Dovecot INBOX (catch-all: any recipient address), after the active Sieve script ran.
# One test user: $TEST_USER / $TEST_PASS (same for IMAP, Sieve, SMTP and CalDAV).
#
# Usage:  ./start-servers.sh STATE_DIR ; . STATE_DIR/env.sh ; ... ; ./stop-servers.sh STATE_DIR
# Must run as root (apt-get, Dovecot/Postfix privilege separation). Debian bookworm, amd64 or arm64.
set -euo pipefail

STATE=${1:-$(mktemp -d /tmp/mailtest.XXXXXX)}
mkdir -p "$STATE"; STATE=$(cd "$STATE" && pwd)
IMAPS_PORT=${IMAPS_PORT:-10993}
SIEVE_PORT=4190              # MailSieveClient hard-codes 4190
SIEVE_PLAIN_PORT=${SIEVE_PLAIN_PORT:-14190}   # Dovecot's ManageSieve behind stunnel
CALDAV_PORT=${CALDAV_PORT:-5232}
WITH_SMTP=${WITH_SMTP:-1}
SMTP_PORT=${SMTP_PORT:-10587}      # STARTTLS (required before AUTH)
SMTPS_PORT=${SMTPS_PORT:-10465}    # implicit TLS
LMTP_PORT=${LMTP_PORT:-10024}
AUTH_PORT=${AUTH_PORT:-10026}      # Dovecot SASL for Postfix
TEST_USER=${TEST_USER:-tester}
TEST_PASS=${TEST_PASS:-secret}
STOREPASS=${STOREPASS:-changeit}

t0=$EPOCHREALTIME
log() { awk -v a="$t0" -v b="$EPOCHREALTIME" -v m="$*" 'BEGIN{printf "[%6.2fs] %s\n", b-a, m}'; }

# ---------------------------------------------------------------- install
need_pkgs=()
command -v dovecot >/dev/null                 || need_pkgs+=(dovecot-core dovecot-imapd)
[ -x /usr/lib/dovecot/managesieve ]           || need_pkgs+=(dovecot-managesieved dovecot-sieve)
[ -x /usr/bin/radicale ]                      || need_pkgs+=(radicale)
command -v stunnel4 >/dev/null                || need_pkgs+=(stunnel4)
command -v openssl >/dev/null                 || need_pkgs+=(openssl)
command -v curl >/dev/null                    || need_pkgs+=(curl)
command -v keytool >/dev/null                 || need_pkgs+=(openjdk-17-jdk-headless)
if [ "$WITH_SMTP" = 1 ]; then
  [ -x /usr/lib/dovecot/lmtp ]                || need_pkgs+=(dovecot-lmtpd)
  command -v postfix >/dev/null               || need_pkgs+=(postfix)
fi
if [ ${#need_pkgs[@]} -gt 0 ]; then
  log "installing: ${need_pkgs[*]}"
  # Keep postinst scripts from starting the system-wide services (:143/:993/:4190/:5232/:25).
  created_policy=0
  if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d; created_policy=1
  fi
  echo "postfix postfix/main_mailer_type select No configuration" | debconf-set-selections
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${need_pkgs[@]}" >/dev/null
  if [ $created_policy = 1 ]; then rm -f /usr/sbin/policy-rc.d; fi
  log "installed"
fi
# Dovecot refuses to run mail processes as root; mail storage gets its own system user.
id vmail >/dev/null 2>&1 || useradd --system --user-group --no-create-home --shell /usr/sbin/nologin vmail

# ---------------------------------------------------------------- TLS material
mkdir -p "$STATE"/{tls,dovecot/run,dovecot/state,mail,radicale/collections}
chmod 755 "$STATE"          # mktemp makes 0700; vmail must be able to reach $STATE/mail
chown vmail:vmail "$STATE/mail"
openssl req -x509 -newkey rsa:2048 -sha256 -days 30 -nodes \
  -keyout "$STATE/tls/key.pem" -out "$STATE/tls/cert.pem" \
  -subj "/CN=localhost" -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" 2>/dev/null
# Keystore (key + cert) for GreenMail / any Java server:
openssl pkcs12 -export -in "$STATE/tls/cert.pem" -inkey "$STATE/tls/key.pem" -name mailtest \
  -out "$STATE/tls/server.p12" -passout "pass:$STOREPASS"
# Truststore for the client JVM (-Djavax.net.ssl.trustStore=...). Made by keytool on purpose:
# a cert-only PKCS12 written by openssl is not treated as trusted by the JDK.
rm -f "$STATE/tls/truststore.p12"
keytool -importcert -noprompt -alias mailtest -file "$STATE/tls/cert.pem" \
  -keystore "$STATE/tls/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
chmod 644 "$STATE"/tls/*
log "cert + keystores ready"

# ---------------------------------------------------------------- Dovecot
printf '%s:{PLAIN}%s::::::\n' "$TEST_USER" "$TEST_PASS" > "$STATE/dovecot/users"
cat > "$STATE/dovecot/dovecot.conf" <<EOF
# Standalone config: does NOT include /etc/dovecot/*.
instance_name = mailtest-$$
base_dir = $STATE/dovecot/run
state_dir = $STATE/dovecot/state
listen = 127.0.0.1
protocols = imap sieve $( [ "$WITH_SMTP" = 1 ] && echo lmtp )
hostname = localhost
log_path = $STATE/dovecot/dovecot.log
#auth_verbose = yes
#mail_debug = yes

ssl = required
ssl_cert = <$STATE/tls/cert.pem
ssl_key = <$STATE/tls/key.pem
ssl_min_protocol = TLSv1.2
disable_plaintext_auth = yes
auth_mechanisms = plain login
# Tests log in with wrong passwords on purpose: no failure delay or per-IP penalty may slow the next ones.
auth_failure_delay = 0
login_trusted_networks = 127.0.0.0/8

passdb {
  driver = passwd-file
  args = scheme=PLAIN username_format=%u $STATE/dovecot/users
}
userdb {
  driver = static
  # every user name (incl. any LMTP recipient) maps to the one test mailbox: a catch-all sink
  args = uid=vmail gid=vmail home=$STATE/mail/$TEST_USER allow_all_users=yes
}
mail_location = maildir:~/Maildir

namespace inbox {
  inbox = yes
  separator = /
  mailbox Drafts {
    special_use = \Drafts
    auto = subscribe
  }
  mailbox Sent {
    special_use = \Sent
    auto = subscribe
  }
  mailbox Trash {
    special_use = \Trash
    auto = subscribe
  }
  mailbox Junk {
    special_use = \Junk
    auto = subscribe
  }
}
protocol imap {
  mail_max_userip_connections = 100
}
service imap-login {
  inet_listener imap {
    port = 0
  }
  inet_listener imaps {
    address = 127.0.0.1
    port = $IMAPS_PORT
    ssl = yes
  }
}
service managesieve-login {
  inet_listener sieve {
    address = 127.0.0.1
    port = $SIEVE_PLAIN_PORT
  }
}
plugin {
  sieve = file:~/sieve;active=~/.dovecot.sieve
}
EOF
if [ "$WITH_SMTP" = 1 ]; then cat >> "$STATE/dovecot/dovecot.conf" <<EOF
service lmtp {
  inet_listener lmtp {
    address = 127.0.0.1
    port = $LMTP_PORT
  }
}
protocol lmtp {
  mail_plugins = \$mail_plugins sieve
}
service auth {
  inet_listener sasl {
    address = 127.0.0.1
    port = $AUTH_PORT
  }
}
EOF
fi
# Daemonises; pid in run/master.pid. Redirect stdio: the master keeps stderr open, so a caller
# piping this script (| tee) would otherwise never see EOF. Config errors land in startup.log.
dovecot -c "$STATE/dovecot/dovecot.conf" </dev/null >>"$STATE/dovecot/startup.log" 2>&1 || { cat "$STATE/dovecot/startup.log" >&2; exit 1; }
log "dovecot started"

# ---------------------------------------------------------------- stunnel: implicit TLS for ManageSieve
cat > "$STATE/stunnel.conf" <<EOF
pid = $STATE/stunnel.pid
output = $STATE/stunnel.log
[sieve]
accept = 127.0.0.1:$SIEVE_PORT
connect = 127.0.0.1:$SIEVE_PLAIN_PORT
cert = $STATE/tls/cert.pem
key = $STATE/tls/key.pem
EOF
stunnel4 "$STATE/stunnel.conf" </dev/null >/dev/null 2>&1 || { cat "$STATE/stunnel.log" >&2; exit 1; }
log "stunnel started"

# ---------------------------------------------------------------- Postfix (optional)
if [ "$WITH_SMTP" = 1 ]; then
  P=$STATE/postfix
  mkdir -p "$P/spool" "$P/data"
  chown postfix "$P/data"
  cat > "$P/main.cf" <<EOF
compatibility_level = 3.6
queue_directory = $P/spool
data_directory = $P/data
maillog_file = $P/maillog
maillog_file_prefixes = $P
myhostname = localhost
mydomain = localhost
myorigin = localhost
mydestination =
relay_domains =
local_recipient_maps =
alias_maps =
alias_database =
inet_interfaces = 127.0.0.1
inet_protocols = ipv4
mynetworks = 127.0.0.0/8
# every recipient, any domain -> Dovecot LMTP (Dovecot's userdb is a catch-all)
default_transport = lmtp:inet:127.0.0.1:$LMTP_PORT
relay_transport = lmtp:inet:127.0.0.1:$LMTP_PORT
smtpd_tls_cert_file = $STATE/tls/cert.pem
smtpd_tls_key_file = $STATE/tls/key.pem
smtpd_tls_security_level = encrypt
smtpd_tls_auth_only = yes
smtpd_sasl_auth_enable = yes
smtpd_sasl_type = dovecot
smtpd_sasl_path = inet:127.0.0.1:$AUTH_PORT
smtpd_relay_restrictions = permit_sasl_authenticated, reject
smtpd_recipient_restrictions = permit_sasl_authenticated, reject
EOF
  cat > "$P/master.cf" <<EOF
127.0.0.1:$SMTP_PORT  inet n - n - - smtpd
127.0.0.1:$SMTPS_PORT inet n - n - - smtpd -o smtpd_tls_wrappermode=yes
pickup    unix  n - n 60 1 pickup
cleanup   unix  n - n -  0 cleanup
qmgr      unix  n - n 300 1 qmgr
tlsmgr    unix  - - n 1000? 1 tlsmgr
rewrite   unix  - - n -  - trivial-rewrite
bounce    unix  - - n -  0 bounce
defer     unix  - - n -  0 bounce
trace     unix  - - n -  0 bounce
verify    unix  - - n -  1 verify
flush     unix  n - n 1000? 0 flush
proxymap  unix  - - n -  - proxymap
proxywrite unix - - n -  1 proxymap
smtp      unix  - - n -  - smtp
relay     unix  - - n -  - smtp
showq     unix  n - n -  - showq
error     unix  - - n -  - error
retry     unix  - - n -  - error
discard   unix  - - n -  - discard
lmtp      unix  - - n -  - lmtp
anvil     unix  - - n -  1 anvil
scache    unix  - - n -  1 scache
postlog   unix-dgram n - n - 1 postlogd
EOF
  postfix -c "$P" check >/dev/null 2>&1 || true     # creates queue dirs with the right owners
  postfix -c "$P" start </dev/null >/dev/null 2>&1 || { tail "$P/maillog" >&2; exit 1; }   # pid in $P/spool/pid/master.pid
  log "postfix started"
fi

# ---------------------------------------------------------------- Radicale
printf '%s:%s\n' "$TEST_USER" "$TEST_PASS" > "$STATE/radicale/users"
cat > "$STATE/radicale/config" <<EOF
[server]
hosts = 127.0.0.1:$CALDAV_PORT
[auth]
type = htpasswd
htpasswd_filename = $STATE/radicale/users
htpasswd_encryption = plain
delay = 0
[rights]
type = owner_only
[storage]
filesystem_folder = $STATE/radicale/collections
[web]
type = none
[logging]
level = warning
EOF
# /usr/bin/radicale (Debian python): "python3 -m radicale" may hit a pyenv python without the module.
nohup /usr/bin/radicale --config "$STATE/radicale/config" > "$STATE/radicale/radicale.log" 2>&1 &
echo $! > "$STATE/radicale/radicale.pid"
log "radicale started"

# ---------------------------------------------------------------- wait until listening
wait_port() {
  for _ in $(seq 1 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.1
  done
  echo "port $1 not listening" >&2; return 1
}
wait_port "$IMAPS_PORT"; wait_port "$SIEVE_PORT"; wait_port "$CALDAV_PORT"
if [ "$WITH_SMTP" = 1 ]; then wait_port "$SMTP_PORT"; wait_port "$SMTPS_PORT"; fi
for _ in $(seq 1 50); do [ -s "$STATE/dovecot/run/master.pid" ] && break; sleep 0.1; done

# Radicale makes no calendars: the test user's calendar is created once here.
curl -s -o /dev/null -u "$TEST_USER:$TEST_PASS" -X MKCALENDAR "http://127.0.0.1:$CALDAV_PORT/$TEST_USER/calendar/"
log "calendar /$TEST_USER/calendar/ created"

cat > "$STATE/env.sh" <<EOF
export MAILTEST_STATE=$STATE
export MAILTEST_USER=$TEST_USER
export MAILTEST_PASS=$TEST_PASS
export MAILTEST_IMAPS_PORT=$IMAPS_PORT
export MAILTEST_SIEVE_PORT=$SIEVE_PORT
export MAILTEST_SMTP_STARTTLS_PORT=$( [ "$WITH_SMTP" = 1 ] && echo "$SMTP_PORT" )
export MAILTEST_SMTPS_PORT=$( [ "$WITH_SMTP" = 1 ] && echo "$SMTPS_PORT" )
export MAILTEST_CALDAV_URL=http://127.0.0.1:$CALDAV_PORT/$TEST_USER/calendar/
export MAILTEST_TRUSTSTORE=$STATE/tls/truststore.p12
export MAILTEST_KEYSTORE=$STATE/tls/server.p12
export MAILTEST_STOREPASS=$STOREPASS
export MAILTEST_DOVECOT_PID=$(cat "$STATE/dovecot/run/master.pid")
export MAILTEST_POSTFIX_PID=$( [ "$WITH_SMTP" = 1 ] && tr -d ' ' < "$STATE/postfix/spool/pid/master.pid" )
export MAILTEST_RADICALE_PID=$(cat "$STATE/radicale/radicale.pid")
export MAILTEST_STUNNEL_PID=$(cat "$STATE/stunnel.pid")
EOF
log "all listening; env in $STATE/env.sh"
cat "$STATE/env.sh"
