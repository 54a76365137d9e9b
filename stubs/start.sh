#!/usr/bin/env bash
# The start command: Robolectric plays the phone. Builds if needed, starts the backend stand-in and launches
# SplashActivity as the launcher would (src/test/java/.../StartApp.java), then prints what the screen shows.
# Usage: bash stubs/start.sh [e-mail password]   (with a seeded customer's log-in, the auto log-in runs first)
cd "$(dirname "$0")/.." || exit 2
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.email="${1:-}" -Dstart.password="${2:-}" 2>&1 | grep -v 'Robolectric\] WARN'
