#!/bin/sh
# Maven can't resolve AARs: each comes alone.
set -e
rm -rf target
mkdir -p target/gen
a() {
  g=$1 v=$2
  shift 2
  for n; do mvn -q dependency:copy -Dartifact=$g:$n:$v:${T-aar} -DoutputDirectory=target/lib; done
}
a androidx.activity 1.9.3 activity activity-compose
a androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
a androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
a androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
a androidx.compose.animation 1.7.6 animation-android animation-core-android
a androidx.compose.material 1.7.6 material-ripple-android
a androidx.compose.material3 1.3.1 material3-android
a androidx.core 1.13.1 core core-ktx
a androidx.lifecycle 2.8.3 lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
a androidx.savedstate 1.2.1 savedstate
a androidx.arch.core 2.2.0 core-runtime
a androidx.emoji2 1.3.0 emoji2
a androidx.customview 1.0.0 customview-poolingcontainer
a androidx.tracing 1.0.0 tracing
a androidx.test 1.8.0 monitor
a androidx.test 1.6.1 core
a androidx.test.ext 1.2.1 junit
a androidx.test.espresso 3.5.0 espresso-core espresso-idling-resource
a com.google.firebase 24.1.0 firebase-messaging
a com.google.firebase 21.0.0 firebase-common
a com.google.firebase 18.0.0 firebase-components
a com.google.firebase 18.2.0 firebase-datatransport
a com.google.firebase 17.2.0 firebase-installations
a com.google.firebase 17.1.1 firebase-installations-interop
a com.google.firebase 17.1.0 firebase-iid-interop
a com.google.android.datatransport 3.1.0 transport-api
a com.google.android.gms 18.3.0 play-services-basement
a com.google.android.gms 18.1.0 play-services-tasks
a com.google.android.gms 17.2.0 play-services-cloud-messaging
T=jar
a org.jetbrains.kotlin 2.1.0 kotlin-stdlib
a org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-android kotlinx-coroutines-core-jvm
a com.squareup.okhttp3 4.12.0 okhttp
a com.squareup.okio 3.6.0 okio-jvm
a androidx.collection 1.4.4 collection-jvm
a androidx.lifecycle 2.8.3 lifecycle-common-jvm
a androidx.arch.core 2.2.0 core-common
a com.google.firebase 16.2.0 firebase-annotations
a org.hamcrest 1.3 hamcrest-library
for f in target/lib/*.aar; do unzip -qo $f -d ${f%.aar}; done
for f in target/lib/*/classes.jar target/lib/*.jar; do unzip -qo $f -d target/classes; done
# Debian's aapt (Android 10) lacks <id/> and android:lStar.
sed -i 's/<id \(.*\)\/>/<item type="id" \1\/>/;/android:lStar/d' target/lib/*/res/values*/*.xml
aapt package -fm --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(ls -d target/lib/*/res | sed 's/^/-S /') \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.apk \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/lib/*/AndroidManifest.xml | paste -sd:)
javac -d target/classes $(find target/gen -name R.java)
mvn -B test -DargLine=-Drobolectric.usePreinstrumentedJars=false "$@"
