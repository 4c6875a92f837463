/*
 * Stores a SavedStateRegistryOwner as a tag on a View under the fixed TagKeyIds key, after
 * Kotlin's non-null check on the view.
 */
package app.savedstate;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.Intrinsics;

public abstract class SavedStateViewKt {

    public static final void setViewTreeOwner(final View view, final SavedStateRegistryOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(TagKeyIds.tagKey, owner);
    }
}
