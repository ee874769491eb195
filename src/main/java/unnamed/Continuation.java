/*
 * Maps a finished ResultTask to a result of another type, and may throw.
 */
package unnamed;

public interface Continuation<TTaskResult, TContinuationResult> {
    TContinuationResult continueWith(ResultTask<TTaskResult> task) throws Exception;
}
