#!/bin/sh
# Installs what the Maven build needs from Debian and Maven can't fetch: aapt, the framework
# resources it links against, and unzip.
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update && apt-get install -y aapt android-framework-res unzip
fi
