// Stand-in for androidx.fragment's Fragment, served only as an AAR whose resources a Maven build can't compile.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {}
