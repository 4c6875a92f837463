/*
 * Wraps an AppCompatDelegate made for a host Activity and forwards lifecycle, content-view, menu,
 * action bar, theme and title calls to it unchanged. Instances come only from create, which sets
 * the single delegate field that every other method then uses. onCreate installs the view factory
 * before it passes the saved state on, so it must run before the host inflates any views.
 */
package compat.delegate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.ActionBar;

/**
 * 兼容代理类
 */
class CompatDelegate {

    private AppCompatDelegate delegate;

    /**
     * The second argument is the AppCompatCallback; passing null means no callback is told when
     * action modes start or finish.
     */
    static CompatDelegate create(Activity activity) {
        CompatDelegate compatDelegate = new CompatDelegate();
        compatDelegate.delegate = AppCompatDelegate.create(activity, null);
        return compatDelegate;
    }

    void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        delegate.setContentView(view, layoutParams);
    }

    MenuInflater getMenuInflater() {
        return delegate.getMenuInflater();
    }

    ActionBar getSupportActionBar() {
        return delegate.getSupportActionBar();
    }

    void onPostResume() {
        delegate.onPostResume();
    }

    void onConfigurationChanged(Configuration newConfig) {
        delegate.onConfigurationChanged(newConfig);
    }

    /**
     * installViewFactory has to come before delegate.onCreate, and both before any setContentView,
     * so that AppCompat widgets are substituted during inflation.
     */
    void onCreate(Bundle savedInstanceState) {
        if (delegate != null) {
            delegate.installViewFactory();
            delegate.onCreate(savedInstanceState);
        }
    }

    void onStart() {
        delegate.onStart();
    }

    void onSaveInstanceState(Bundle outState) {
        delegate.onSaveInstanceState(outState);
    }

    void onStop() {
        delegate.onStop();
    }

    void onDestroy() {
        delegate.onDestroy();
    }

    void setTheme(int resId) {
        delegate.setTheme(resId);
    }

    void setContentView(View view) {
        delegate.setContentView(view);
    }

    void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        delegate.addContentView(view, layoutParams);
    }

    void setTitle(CharSequence title) {
        delegate.setTitle(title);
    }
}
