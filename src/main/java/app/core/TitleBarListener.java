/*
 * Gives title bar screens a set of optional close, dismiss, cancel, back and update callbacks, all
 * empty by default, so a screen overrides only the hooks it handles.
 */
package app.core;

/**
 * Implemented by screens that own a title bar. The screens name their close hook differently, so
 * each name exists here; none has to be implemented.
 */
public interface TitleBarListener {

    default void onCloseRequested() {
    }

    default void onDismissRequested() {
    }

    default void onTitleBarAction() {
    }

    default void onTitleBarClose() {
    }

    default void onTitleBarUpdated() {
    }

    default void onCancelRequested() {
    }

    default void onBackClicked() {
    }
}
