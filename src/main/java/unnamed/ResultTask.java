package unnamed;

/**
 * A task whose result a Continuation runs after.
 */
public interface ResultTask<TResult> {
}
