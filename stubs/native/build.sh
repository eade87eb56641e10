#!/usr/bin/env bash
# Builds the device stand-ins (bridge.c, thermal.c) for this machine with gcc and the JDK's JNI headers,
# and installs them in the folder given under the names the service installs and loads.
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
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/opencv_java343.dll" "$here/thermal.c"
