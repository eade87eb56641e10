#!/usr/bin/env bash
# Builds the device bridge stand-in (bridge.c) for this machine with gcc and the JDK's JNI headers,
# and installs it in the folder given under every bridge name the service installs and loads.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/bridge-standin.so" "$here/bridge.c"
for name in DataCapCA DataCapUS EMV Elavon Moneris MonerisCloud MonerisGo OpenEdge PAX PAX-TCPIP SecureWallet UPA UPAv2; do
	cp "$out/bridge-standin.so" "$out/JNIDotNetBridge$name.dll"
done
cp "$out/bridge-standin.so" "$out/JNIMagtekExcellaCheckScanner.dll"
