package app.wallpaper.core;

/**
 * Stand-in for the store's billing service, which can't be had here: nothing is bought, so the
 * count is 0 unless a test sets it.
 */
public final class PurchaseManager {
    public static final PurchaseManager instance = new PurchaseManager();
    private int count;

    public Integer getCount() {
        return count;
    }

    /**
     * For tests only.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
