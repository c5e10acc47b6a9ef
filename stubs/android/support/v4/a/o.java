/*
 * Stand-in for the Support Library's Fragment (ProGuard name o): a framework android.app.Fragment
 * whose lifecycle callbacks forward to the short-named hooks subclasses override: a onCreateView,
 * c onCreate, d onActivityCreated, f onViewStateRestored, i onResume, j onPause; b() getActivity.
 */
package android.support.v4.a;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class o extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        f(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        i();
    }

    @Override
    public void onPause() {
        super.onPause();
        j();
    }

    // onCreateView: no view unless a subclass makes one
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onCreate
    public void c(Bundle savedInstanceState) {
    }

    // onActivityCreated
    public void d(Bundle savedInstanceState) {
    }

    // onViewStateRestored
    public void f(Bundle savedInstanceState) {
    }

    // onResume
    public void i() {
    }

    // onPause
    public void j() {
    }

    // getActivity
    public Activity b() {
        return getActivity();
    }
}
