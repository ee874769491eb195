/*
 * Turns a Uri into a UriResult wrapping UriContent through one resolve method.
 */
package unnamed;

import android.net.Uri;

public interface UriResolver {

    UriResult<UriContent> resolve(Uri uri);
}
