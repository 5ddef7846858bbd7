package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ZeroStateFeedItem extends FeedItem {

    /**
     * -1 means no image has been picked yet; once set, the same item always returns the same
     * drawable.
     */
    private int _zeroStateDrawableId = -1;
    /**
     * Shared by every instance, so images are dealt without repeats across all zero-state items
     * until the pool runs out.
     */
    private static List<Integer> imageIdsRemaining;

    private static int[] ZERO_STATE_DRAWABLES = {
            R.drawable.healthfeed_zerostateboat,
            R.drawable.healthfeed_zerostateglasses,
            R.drawable.healthfeed_zerostatehelicopter,
            R.drawable.healthfeed_zerostatehotairballoon,
            R.drawable.healthfeed_zerostatekite,
            R.drawable.healthfeed_zerostateplant,
            R.drawable.healthfeed_zerostatestar,
            R.drawable.healthfeed_zerostatesubmarine,
            R.drawable.healthfeed_zerostatesun
    };

    public ZeroStateFeedItem() {
        super();
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_zero_state;
    }

    public int getDrawableId() {
        /* This method is responsible for high-level
        * management of our cute zero state images.
        *
        * Our approach in this algorithm is that we will randomly
        * choose unique images for the feed-- that is, unless we
        * run out. In that case, we'll start over and randomly
        * choose unique images again.
        * */
        if (_zeroStateDrawableId == -1) {
            // Refill the pool with all nine drawables when it is empty or not yet created.
            if (imageIdsRemaining == null ||
                    imageIdsRemaining.size() == 0) {
                imageIdsRemaining = new ArrayList<>();
                for (int i : ZERO_STATE_DRAWABLES) {
                    imageIdsRemaining.add(i);
                }
            }
            Random random = new Random();
            // nextInt bound is the pool size, which is at least 1 after the refill above.
            int randomImageIndex = random.nextInt(imageIdsRemaining.size());
            _zeroStateDrawableId = imageIdsRemaining.get(randomImageIndex);
            // Removing by int index, not by value, takes the chosen image out of the pool so it is
            // not picked again before a refill.
            imageIdsRemaining.remove(randomImageIndex);
        }
        return _zeroStateDrawableId;
    }

}
