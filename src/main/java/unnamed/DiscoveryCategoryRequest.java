/*
 * A request whose path is Discovery/category.
 */
package unnamed;

public class DiscoveryCategoryRequest extends ApiRequest {

    @Override
    public String getPath() {
        return "Discovery/category";
    }
}
