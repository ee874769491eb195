package unnamed;

/**
 * What a UriResolver gives back for a Uri.
 */
public class UriResult<T> {
}
