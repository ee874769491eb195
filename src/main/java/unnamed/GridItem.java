/*
 * A plain holder for one drawer tile: the display text, a drawable resource id, and the fragment
 * class and tag used to open its page. getLabel returns the same title as getTitle.
 */
package unnamed;

/**
 * One tile of the dashboard drawer grid: its title, icon and the page it opens.
 */
public class GridItem {

    private String title;
    private int iconResId;
    private Class<?> fragmentClass;
    private String fragmentTag;

    public GridItem(String title, int iconResId, Class<?> fragmentClass, String fragmentTag) {
        this.title = title;
        this.iconResId = iconResId;
        this.fragmentClass = fragmentClass;
        this.fragmentTag = fragmentTag;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }
}
