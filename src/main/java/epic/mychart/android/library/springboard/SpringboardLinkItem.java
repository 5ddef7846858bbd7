package epic.mychart.android.library.springboard;

/**
 * Interface for items which have no source (no patient dependency)
 */

public interface SpringboardLinkItem extends ISpringboardItem {
}
