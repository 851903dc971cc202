// Stand-in for androidx.appcompat's AppCompatActivity, served only as an AAR whose resources a Maven build can't compile.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {}
