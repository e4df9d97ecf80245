#!/bin/sh
# Machine setup (as root, Debian bookworm): the tools the Maven build and the OCR calls need; installs only what is missing.
set -e
need=""
command -v aapt >/dev/null 2>&1 || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v python3 >/dev/null 2>&1 || need="$need python3"
[ -f /usr/share/tesseract-ocr/5/tessdata/eng.traineddata ] || need="$need tesseract-ocr-eng"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
