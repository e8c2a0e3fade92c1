package android.databinding;

/**
 * The app declares no binding adapters, so the component has no methods.
 */
public interface DataBindingComponent {
}
