// Stand-in for android.arch.lifecycle.ViewModel (lifecycle viewmodel 1.1.x), not served by any registry.
package android.arch.lifecycle;

public abstract class ViewModel {

    protected void onCleared() {
    }
}
