// Stand-in for the support library's android.support.v4.app.Fragment (the served support-v4 r7 is too old
// for the app's other support calls): the framework's Fragment, so hosts use the framework FragmentManager.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
