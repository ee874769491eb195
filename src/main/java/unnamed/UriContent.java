package unnamed;

/**
 * The content a Uri names.
 */
public class UriContent {
}
