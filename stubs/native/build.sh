# Build script for the native stand-ins of jni/EyemoreJni (POSIX sh): builds libEyemoreJni.so from
# EyemoreJni.c and the eight empty ffmpeg stand-ins (lib<name>.so from empty.c) into <outdir>,
# with this machine's gcc (or $CC) and the JDK's jni.h.
# Usage: sh build.sh <outdir>
set -e

if [ $# -ne 1 ]; then
    echo "usage: $0 <outdir>" >&2
    exit 2
fi
OUT=$1
HERE=$(cd "$(dirname "$0")" && pwd)
CC=${CC:-gcc}

# jni.h: from $JAVA_HOME if it has one, else from the JDK that holds javac
if [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
    JDK=$JAVA_HOME
else
    JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
if [ ! -f "$JDK/include/jni.h" ]; then
    echo "jni.h not found under $JDK/include" >&2
    exit 1
fi

mkdir -p "$OUT"
"$CC" -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libEyemoreJni.so" "$HERE/EyemoreJni.c"
for name in avutil-55 avcodec-57 avformat-57 avdevice-57 swresample-2 swscale-4 postproc-54 avfilter-6; do
    "$CC" -shared -fPIC -o "$OUT/lib$name.so" "$HERE/empty.c"
done
