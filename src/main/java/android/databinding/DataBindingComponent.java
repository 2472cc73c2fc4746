package android.databinding;

/**
 * What the data binding compiler generates for the app: the component handed to the bindings. The app's binding
 * adapters are all static, so it has no members.
 */
public interface DataBindingComponent {
}
