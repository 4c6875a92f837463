package app.savedstate;

import android.view.View;

import i7.k_2;

public abstract class SavedStateViewKt {

    /**
     * Stores the owner as a tag on the view under TagKeyIds.tagKey, replacing any owner already
     * set there.
     */
    public static final void setViewTreeOwner(final View view, final SavedStateOwner owner) {
        k_2.f(view, "<this>");
        view.setTag(TagKeyIds.tagKey, owner);
    }
}
