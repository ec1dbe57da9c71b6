#!/usr/bin/env bash
# Stand-in: a local stand-in for the account's mail provider (test use only).
# Starts real Dovecot (IMAPS, LMTP, SASL) and Postfix (submission) on 127.0.0.1, with a test CA made here.
#
# Debian packages it needs (also in packages.txt; this script installs nothing):
#   dovecot-imapd dovecot-lmtpd postfix openssl
# plus `keytool` from the JDK that builds the program (for the PKCS12 trust store).
# Run as root. All generated state goes under $MAILSERVER_RUN_DIR (default: run/ beside this script).
#
#   IMAPS (implicit TLS)         127.0.0.1:10993   IDLE MOVE UIDPLUS QUOTA (100M) SPECIAL-USE
#   Submission (STARTTLS needed) 127.0.0.1:10587   AUTH PLAIN/LOGIN through Dovecot, delivers over LMTP
#   Users (login = full address): alice@example.test / alice-pass, bob@example.test / bob-pass
#   Trust store: run/tls/truststore.p12 (PKCS12, password changeit); CA SPKI pin: run/tls/ca.pin
#   run/env.sh holds these values for the tests and for starting the program.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${MAILSERVER_RUN_DIR:-$HERE/run}"
IMAPS_PORT="${MAILSERVER_IMAPS_PORT:-10993}"
SUBMISSION_PORT="${MAILSERVER_SUBMISSION_PORT:-10587}"
DOMAIN=example.test
STORE_PASS=changeit

"$HERE/stop.sh" >/dev/null 2>&1 || true
mkdir -p "$RUN/tls"
RUN="$(cd "$RUN" && pwd)"

# Daemons drop to the mail/postfix users and use unix sockets (108-byte path limit): if those users
# cannot reach the run dir, or its path is long, the spool, queue and sockets go to a short path instead.
SPOOL="$RUN/spool"
if [ ${#RUN} -gt 60 ] || ! setpriv --reuid=postfix --regid=postfix --clear-groups test -x "$RUN" \
    || ! setpriv --reuid=mail --regid=mail --clear-groups test -x "$RUN"; then
  SPOOL="/var/tmp/sentinel-mailserver-$(printf %s "$RUN" | md5sum | cut -c1-8)"
fi
echo "$SPOOL" > "$RUN/spool-dir"
mkdir -p "$SPOOL/dovecot/base" "$SPOOL/dovecot/state" "$SPOOL/mail" "$SPOOL/postfix/queue" \
  "$SPOOL/postfix/data" "$RUN/dovecot" "$RUN/postfix"
chown mail:mail "$SPOOL/mail"
chown postfix:postfix "$SPOOL/postfix/data"
chmod 755 "$SPOOL" "$SPOOL/dovecot" "$SPOOL/postfix"

# --- certificates: test CA + server certificate (reused while present) ---
T="$RUN/tls"
if [ ! -s "$T/server-chain.pem" ] || [ ! -s "$T/truststore.p12" ]; then
  rm -f "$T"/*
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout "$T/ca.key" -out "$T/ca.pem" \
    -subj "/CN=Sentinel Mail Test CA" -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -sha256 -keyout "$T/server.key" -out "$T/server.csr" \
    -subj "/CN=localhost" 2>/dev/null
  printf '%s\n' "basicConstraints=CA:FALSE" "keyUsage=critical,digitalSignature,keyEncipherment" \
    "extendedKeyUsage=serverAuth" "subjectAltName=DNS:localhost,IP:127.0.0.1" > "$T/server.ext"
  openssl x509 -req -in "$T/server.csr" -CA "$T/ca.pem" -CAkey "$T/ca.key" -CAcreateserial -sha256 \
    -days 825 -extfile "$T/server.ext" -out "$T/server.pem" 2>/dev/null
  cat "$T/server.pem" "$T/ca.pem" > "$T/server-chain.pem"
  "$(command -v keytool || echo "${JAVA_HOME:-/usr}/bin/keytool")" -importcert -noprompt -alias sentinel-test-ca -file "$T/ca.pem" -keystore "$T/truststore.p12" \
    -storetype PKCS12 -storepass "$STORE_PASS" >/dev/null 2>&1
  openssl x509 -in "$T/ca.pem" -pubkey -noout | openssl pkey -pubin -outform der \
    | openssl dgst -sha256 -binary | base64 > "$T/ca.pin"
fi
chmod 600 "$T/server.key" "$T/ca.key"

# --- Dovecot: IMAPS, LMTP, SASL for Postfix ---
cat > "$SPOOL/dovecot/users" <<EOF
alice@$DOMAIN:{PLAIN}alice-pass::::::
bob@$DOMAIN:{PLAIN}bob-pass::::::
EOF
chmod 644 "$SPOOL/dovecot/users"
cat > "$RUN/dovecot/dovecot.conf" <<EOF
instance_name = sentinel-test-mail
protocols = imap lmtp
listen = 127.0.0.1
base_dir = $SPOOL/dovecot/base
state_dir = $SPOOL/dovecot/state
log_path = $RUN/dovecot.log
info_log_path = $RUN/dovecot.log
ssl = required
ssl_cert = <$T/server-chain.pem
ssl_key = <$T/server.key
ssl_min_protocol = TLSv1.2
disable_plaintext_auth = yes
auth_mechanisms = plain login
first_valid_uid = 8
mail_location = maildir:~/Maildir:LAYOUT=fs
mail_max_userip_connections = 100
imap_idle_notify_interval = 10 secs
mail_plugins = \$mail_plugins quota
passdb {
  driver = passwd-file
  args = scheme=PLAIN $SPOOL/dovecot/users
}
userdb {
  driver = passwd-file
  args = $SPOOL/dovecot/users
  default_fields = uid=mail gid=mail home=$SPOOL/mail/%d/%n
}
namespace inbox {
  inbox = yes
  separator = /
  prefix =
  mailbox Sent {
    special_use = \\Sent
    auto = subscribe
  }
  mailbox Drafts {
    special_use = \\Drafts
    auto = subscribe
  }
  mailbox Trash {
    special_use = \\Trash
    auto = subscribe
  }
  mailbox Archive {
    special_use = \\Archive
    auto = subscribe
  }
  mailbox Junk {
    special_use = \\Junk
    auto = subscribe
  }
}
plugin {
  quota = count:User quota
  quota_vsizes = yes
  quota_rule = *:storage=100M
}
protocol imap {
  mail_plugins = \$mail_plugins imap_quota
}
protocol lmtp {
  postmaster_address = postmaster@$DOMAIN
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
service lmtp {
  unix_listener $SPOOL/dovecot/lmtp {
    mode = 0666
  }
}
service auth {
  unix_listener $SPOOL/dovecot/auth-postfix {
    mode = 0666
  }
}
EOF
dovecot -c "$RUN/dovecot/dovecot.conf"

# --- Postfix: submission with STARTTLS required, SASL through Dovecot, LMTP delivery ---
P="$RUN/postfix"
printf '%s OK\n' "alice@$DOMAIN" "bob@$DOMAIN" > "$SPOOL/postfix/vmailbox"
cat > "$P/main.cf" <<EOF
compatibility_level = 3.6
queue_directory = $SPOOL/postfix/queue
data_directory = $SPOOL/postfix/data
meta_directory = /etc/postfix
mail_owner = postfix
setgid_group = postdrop
myhostname = mail.$DOMAIN
mydomain = $DOMAIN
myorigin = $DOMAIN
mydestination =
inet_interfaces = 127.0.0.1
inet_protocols = ipv4
mynetworks = 127.0.0.0/8
alias_maps =
alias_database =
local_recipient_maps =
local_transport = error:5.1.1 no local delivery here
default_transport = error:5.7.1 this test server relays nowhere
relay_transport = error:5.7.1 this test server relays nowhere
virtual_mailbox_domains = $DOMAIN
virtual_mailbox_maps = texthash:$SPOOL/postfix/vmailbox
virtual_transport = lmtp:unix:$SPOOL/dovecot/lmtp
message_size_limit = 52428800
maillog_file = $RUN/postfix.log
maillog_file_prefixes = /var, /dev/stdout, $RUN
smtpd_tls_chain_files = $T/server.key, $T/server-chain.pem
smtpd_tls_security_level = encrypt
smtpd_tls_auth_only = yes
smtpd_sasl_auth_enable = yes
smtpd_sasl_type = dovecot
smtpd_sasl_path = $SPOOL/dovecot/auth-postfix
smtpd_relay_restrictions = permit_sasl_authenticated, reject
smtpd_recipient_restrictions = permit_sasl_authenticated, reject
biff = no
EOF
cat > "$P/master.cf" <<EOF
127.0.0.1:$SUBMISSION_PORT inet n - n - - smtpd
  -o syslog_name=postfix/submission
pickup    unix  n       -       n       60      1       pickup
cleanup   unix  n       -       n       -       0       cleanup
qmgr      unix  n       -       n       300     1       qmgr
tlsmgr    unix  -       -       n       1000?   1       tlsmgr
rewrite   unix  -       -       n       -       -       trivial-rewrite
bounce    unix  -       -       n       -       0       bounce
defer     unix  -       -       n       -       0       bounce
trace     unix  -       -       n       -       0       bounce
verify    unix  -       -       n       -       1       verify
flush     unix  n       -       n       1000?   0       flush
proxymap  unix  -       -       n       -       -       proxymap
proxywrite unix -       -       n       -       1       proxymap
showq     unix  n       -       n       -       -       showq
error     unix  -       -       n       -       -       error
retry     unix  -       -       n       -       -       error
discard   unix  -       -       n       -       -       discard
lmtp      unix  -       -       n       -       -       lmtp
anvil     unix  -       -       n       -       1       anvil
scache    unix  -       -       n       -       1       scache
postlog   unix-dgram n  -       n       -       1       postlogd
EOF
# Postfix accepts -c only for a directory listed in the default configuration.
[ -f /etc/postfix/main.cf ] || touch /etc/postfix/main.cf
postconf -c /etc/postfix -e "alternate_config_directories = $P"
postfix -c "$P" check >/dev/null 2>&1 || true
postfix -c "$P" start >/dev/null

# --- values for the tests and the program ---
cat > "$RUN/env.sh" <<EOF
# Generated by stubs/mailserver/start.sh: the local stand-in mail provider.
MAILSERVER_HOST=localhost
MAILSERVER_IMAPS_PORT=$IMAPS_PORT
MAILSERVER_SUBMISSION_PORT=$SUBMISSION_PORT
MAILSERVER_USER1=alice@$DOMAIN
MAILSERVER_PASS1=alice-pass
MAILSERVER_USER2=bob@$DOMAIN
MAILSERVER_PASS2=bob-pass
MAILSERVER_TRUSTSTORE=$T/truststore.p12
MAILSERVER_TRUSTSTORE_PASSWORD=$STORE_PASS
MAILSERVER_TRUSTSTORE_TYPE=PKCS12
MAILSERVER_PIN=$(cat "$T/ca.pin")
MAILSERVER_JAVA_OPTS="-Djavax.net.ssl.trustStore=$T/truststore.p12 -Djavax.net.ssl.trustStorePassword=$STORE_PASS -Djavax.net.ssl.trustStoreType=PKCS12 -Dnet.alvorix.mailapp.extraSpkiPins=$(cat "$T/ca.pin")"
EOF

# --- both servers must answer with the test chain ---
check() { # $1 = port, rest = extra s_client options
  local port=$1; shift
  openssl s_client -connect "127.0.0.1:$port" -CAfile "$T/ca.pem" -verify_hostname localhost \
    -verify_return_error "$@" </dev/null 2>/dev/null | grep -q 'Verify return code: 0 (ok)'
}
for _ in $(seq 1 30); do
  if check "$IMAPS_PORT" && check "$SUBMISSION_PORT" -starttls smtp; then
    echo "mail server up: IMAPS 127.0.0.1:$IMAPS_PORT, submission 127.0.0.1:$SUBMISSION_PORT; values in $RUN/env.sh"
    exit 0
  fi
  sleep 0.5
done
echo "mail server not answering; see $RUN/dovecot.log and $RUN/postfix.log" >&2
exit 1
