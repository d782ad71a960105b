#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies put into target/aar, puts
# their classes into target/classes and has Debian's aapt make R and the resources apk from the app's
# and the AARs' resources.
set -e
cd target
rm -rf aar-res r && mkdir -p classes aar-res r
res=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "aar-res/$name"
  unzip -qo "aar-res/$name/classes.jar" -d classes
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml")
  # The first commit holds this package's R itself.
  [ "$package" = androidx.lifecycle.viewmodel.savedstate ] || packages+=("$package")
  if [ -d "aar-res/$name/res" ]; then
    # Debian's aapt does not read <id name="x"/>.
    sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "aar-res/$name"/res/values/*.xml 2>/dev/null || true
    res+=(-S "aar-res/$name/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
