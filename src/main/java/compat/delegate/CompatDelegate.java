package compat.delegate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.a_2;

/**
 * 兼容代理类
 */
class CompatDelegate {

    /**
     * Each method forwards one call to this delegate. It is set only by create(), so instances
     * built any other way hold null.
     */
    private AppCompatDelegate delegate;

    /**
     * Passes null as the delegate callback.
     */
    static CompatDelegate create(Activity activity) {
        CompatDelegate compatDelegate = new CompatDelegate();
        compatDelegate.delegate = AppCompatDelegate.create(activity, null);
        return compatDelegate;
    }

    void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        delegate.c(view, layoutParams);
    }

    MenuInflater getMenuInflater() {
        return delegate.getMenuInflater();
    }

    a_2 getSupportActionBar() {
        return delegate.p();
    }

    void onPostResume() {
        delegate.r();
    }

    void onConfigurationChanged(Configuration newConfig) {
        delegate.onConfigurationChanged(newConfig);
    }

    /**
     * The only method that tolerates a null delegate. It then does nothing.
     */
    void onCreate(Bundle savedInstanceState) {
        if (delegate != null) {
            delegate.q();
            delegate.v(savedInstanceState);
        }
    }

    void onStart() {
        delegate.w();
    }

    void onSaveInstanceState(Bundle outState) {
        delegate.x(outState);
    }

    void onStop() {
        delegate.y();
    }

    void onDestroy() {
        delegate.B();
    }

    void setTheme(int resId) {
        delegate.F(resId);
    }

    void setContentView(View view) {
        delegate.setContentView(view);
    }

    void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        delegate.H(view, layoutParams);
    }

    void setTitle(CharSequence title) {
        delegate.setTitle(title);
    }
}
