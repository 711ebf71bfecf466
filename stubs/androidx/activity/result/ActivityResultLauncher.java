// Stand-in for AndroidX Activity's ActivityResultLauncher (an AAR class): a registered request that can be released.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void unregister();
}
