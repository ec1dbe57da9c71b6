#!/usr/bin/env bash
# Stand-in: stops the local stand-in for the account's mail provider (Dovecot + Postfix) that start.sh started.
# Generated state stays in the run dir (delete it to get new certificates and empty mailboxes).
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${MAILSERVER_RUN_DIR:-$HERE/run}"
[ -f "$RUN/spool-dir" ] || exit 0
SPOOL="$(cat "$RUN/spool-dir")"
# stop: $1 = master pid file, $2... = polite stop command
stop() {
  local pidfile=$1; shift
  local pid; pid="$(tr -dc 0-9 < "$pidfile" 2>/dev/null)"
  [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || return 0
  "$@" >/dev/null 2>&1 || kill "$pid" 2>/dev/null
  for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || return 0; sleep 0.25; done
  kill -9 "$pid" 2>/dev/null
  return 0
}
stop "$SPOOL/postfix/queue/pid/master.pid" postfix -c "$RUN/postfix" stop
stop "$SPOOL/dovecot/base/master.pid" doveadm -c "$RUN/dovecot/dovecot.conf" stop
echo "mail server stopped"
