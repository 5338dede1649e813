#!/bin/sh
# Stand-in release maker for the release host: writes <out>/nora-release/NoraGateway_latest.json and,
# for each version, NoraGateway_<version>.zip holding NoraGateway/ with the stand-in application jar
# (signed by the stand-in release signer, release-signer.p12), start.sh and support/NoraGateway.service.
#
#   stubs/make-release.sh [--unsigned | --other-key] [--dir INSTALL_DIR] OUT CHANNEL=VERSION ...
#
# --unsigned leaves the jar unsigned, --other-key signs it with a key made for this run;
# --dir is the folder that the unit starts the application in (default /opt/NoraGateway).
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
sign=signer
dir=/opt/NoraGateway
while [ $# -gt 0 ]; do
  case "$1" in
    --unsigned) sign=none; shift ;;
    --other-key) sign=other; shift ;;
    --dir) dir=$2; shift 2 ;;
    *) break ;;
  esac
done
[ $# -ge 2 ] || { echo "usage: $0 [--unsigned | --other-key] [--dir INSTALL_DIR] OUT CHANNEL=VERSION ..." >&2; exit 1; }
out=$1; shift
release="$out/nora-release"
mkdir -p "$release"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

javac --release 11 -d "$work/classes" "$stubs/NoraGateway.java"
keystore="$stubs/release-signer.p12"; alias=nora-release
if [ "$sign" = other ]; then
  keystore="$work/other.p12"; alias=other
  keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass changeit -alias other \
    -keyalg RSA -keysize 2048 -validity 365 -dname "CN=Other signer" >/dev/null 2>&1
fi

json=""
for pair in "$@"; do
  channel=${pair%%=*}; version=${pair#*=}
  app="$work/$version/NoraGateway"
  mkdir -p "$app/support"
  jar --create --file "$app/NoraGateway_$version.jar" --main-class org.jp.illg.nora.NoraGateway -C "$work/classes" .
  if [ "$sign" != none ]; then
    jarsigner -keystore "$keystore" -storepass changeit "$app/NoraGateway_$version.jar" "$alias" >/dev/null
  fi
  cat > "$app/start.sh" <<SH
#!/bin/sh
cd "\$(dirname "\$0")"
exec java -cp "\$(ls NoraGateway_*.jar | tail -n 1)" org.jp.illg.nora.NoraGateway
SH
  cat > "$app/support/NoraGateway.service" <<UNIT
[Unit]
Description=NoraGateway stand-in
After=network.target

[Service]
Type=simple
User=nora
Group=nora
WorkingDirectory=$dir
ExecStart=/bin/sh $dir/start.sh

[Install]
WantedBy=multi-user.target
UNIT
  (cd "$work/$version" && jar --create --no-manifest --file "$work/NoraGateway_$version.zip" NoraGateway)
  mv "$work/NoraGateway_$version.zip" "$release/"
  json="$json${json:+,}{\"channel\":\"$channel\",\"url\":\"https://release-host.example/nora-release/NoraGateway_$version.zip\"}"
done
echo "{\"releases\":[$json]}" > "$release/NoraGateway_latest.json"
echo "Release written to $release"
