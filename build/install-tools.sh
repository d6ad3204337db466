#!/usr/bin/env bash
# Installs what the build needs beside Java and Maven: Debian's aapt and its framework resources.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res
fi
