package com.brivitra.patientengagement.education.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A view for representing array-like data where each index of the data can be categorized into one of three categories
 * each of which should be represented by a unique color on the view. The data provider used to populate the view is
 * queried about the number of elements in the data set, and the category of each element.
 *
 * If all elements are positive or all are default, the whole view is colored with that category's color. If some
 * elements are default, the background is colored with the 'default' color and rectangles are placed over it for the
 * runs of positive and negative elements. Otherwise the background uses the 'positive' color and rectangles are placed
 * over it for the runs of negative elements.
 */
public class CaterpillarView extends View {

    /**
     * Defines an interface for providing the data to the Caterpillar view. This provider should be able to report
     * the number of items in the dataset, along with the category of each item.
     */
    public interface DataProvider {
        /**
         * Number of elements; indices 0 through getCount() - 1 are queried in order each time the
         * data provider is set.
         */
        int getCount();
        /**
         * Must return a non-null category for every index below getCount(); updateSegments
         * switches on the result, so a null value throws.
         */
        Category getCategory(int index);
    }

    public enum Category {
        POSITIVE,
        NEGATIVE,
        DEFAULT
    }

    /**
     * Indices of each category in ascending order, rebuilt from scratch by updateSegments. The
     * rect lists hold one rectangle per contiguous run of positive or negative indices.
     */
    private ArrayList<Integer> defaultIndices = new ArrayList<>();
    private ArrayList<Integer> positiveIndices = new ArrayList<>();
    private ArrayList<Integer> negativeIndices = new ArrayList<>();
    private ArrayList<RectF> positiveRects = new ArrayList<>();
    private ArrayList<RectF> negativeRects = new ArrayList<>();

    // Exposed attributes
    private Paint positivePaint;
    private Paint negativePaint;
    private Paint defaultPaint;

    // Data elements
    private float cornerRadius;
    /**
     * Null means no data: itemCount stays 0 and every index list stays empty.
     */
    private CaterpillarView.DataProvider dataProvider = null;
    private int itemCount = 0;

    public CaterpillarView(Context context) {
        super(context);
        initialize(context, null);
    }

    public CaterpillarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CaterpillarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    public CaterpillarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    /**
     * Initialization method for the caterpillar class. Initialize the paints and the preview data if necessary here.
     * This has been shared so that it can be used by all constructors.
     */
    private void initialize(Context context, AttributeSet attrs) {
        // The styles are read with defStyleAttr and defStyleRes of 0, so those constructor
        // arguments only reach the View superclass and do not affect the colors read here.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CaterpillarView,
                0, 0
        );

        // The paints must exist before the setColor calls below, since each setter writes straight
        // into its paint.
        positivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        try {
            setPositiveColor(a.getColor(R.styleable.CaterpillarView_positive_color, Color.rgb(0, 255, 0)));
            setNegativeColor(a.getColor(R.styleable.CaterpillarView_negative_color, Color.rgb(127, 0, 127)));
            setDefaultColor(a.getColor(R.styleable.CaterpillarView_default_color, Color.rgb(217, 217, 217)));
        } finally {
            // Recycled in finally so the TypedArray is released even if reading a color throws.
            a.recycle();
        }

        // The outline is a pill whose corner radius is half the height once onSizeChanged has run.
        // Clipping to it rounds the outer ends of the background, which drawBackground paints as a
        // plain rectangle.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the field at call time, so it is 0 (square corners) until the first size
                // change.
                outline.setRoundRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);

        if (isInEditMode()) {
            // Gives the layout editor a sample to render: with 8 items it shows default, positive,
            // negative, positive, negative and positive runs, so the mixed drawing path is
            // visible.
            setupPreviewData();
        }
    }

    private void setupPreviewData() {
        setDataProvider(new DataProvider() {
            @Override
            public int getCount() {
                return 8;
            }

            @Override
            public Category getCategory(int index) {
                switch (index) {
                    case 0:
                        return Category.DEFAULT;
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                        return Category.POSITIVE;
                    case 3:
                    case 4:
                    case 6:
                        return Category.NEGATIVE;
                }
                return Category.DEFAULT;
            }
        });
    }

    /**
     * Draws all rectangles in the given list with the given paint.
     */
    private void drawRects(Canvas canvas, ArrayList<RectF> rects, Paint paint) {
        for (RectF r : rects) {
            // Both radii equal cornerRadius, so every run is drawn as a pill. Adjacent runs of
            // different categories therefore show the background colour in the rounded gaps where
            // they meet.
            canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
        }
    }

    /**
     * Draws the background of the view with the given paint.
     */
    private void drawBackground(Canvas canvas, Paint paint) {
        canvas.drawRect(0f, 0f, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    /**
     * The primary method acquires data from the dataProvider if present and assigns the elements
     * to the appropriate category. The rectangles for the positive and negative categories are then
     * calculated if necessary.
     */
    private void updateSegments() {
        // Query for the data and create rectangles if necessary
        itemCount = 0;
        // itemCount and the lists are reset before the null check, so clearing the provider
        // empties the view's data. The rect lists are not cleared here and keep their old shapes
        // until buildRects runs again.
        defaultIndices.clear();
        positiveIndices.clear();
        negativeIndices.clear();

        if (dataProvider == null) return;
        itemCount = dataProvider.getCount();
        for (int i = 0; i < itemCount; i++) {
            Category category = dataProvider.getCategory(i);
            switch (category) {
                case POSITIVE:
                    positiveIndices.add(i);
                    break;
                case NEGATIVE:
                    negativeIndices.add(i);
                    break;
                case DEFAULT:
                    defaultIndices.add(i);
                    break;
            }
        }
        // These calls return early while cornerRadius is still 0, before the first layout.
        // onSizeChanged rebuilds the rects once a size is known.
        buildRects(positiveIndices, positiveRects);
        buildRects(negativeIndices, negativeRects);
        invalidate();
    }

    /**
     * Calculates the rectangles and stores them in the given lists based on the data stored in the provided dataIndices
     * list. This method attempts to minimize the overhead of building multiple rectangles by reusing the rect references
     * already stored in rects where possible.
     */
    private void buildRects(ArrayList<Integer> dataIndices, ArrayList<RectF> rects) {
        // An empty category needs no rectangles, so any left over from earlier data are dropped
        // even if the view is not yet sized.
        if (dataIndices.size() == 0) {
            rects.clear();
            return;
        }

        // Don't attempt to draw the rects if we don't know how big we should attempt to draw them.
        // This method will be rerun after onSizeChanged is called.
        if (cornerRadius <= 0) return;
        int rectIndex = 0;

        Iterator<Integer> iter = dataIndices.iterator();
        // Runs are grouped from the sorted indices: a gap closes the current run. For example,
        // indices 1,2,5,7 give the runs [1-2], [5] and [7], which is three rectangles.
        int startIndex = iter.next();
        RectF currentRect;
        int lastIndex = startIndex;
        while(iter.hasNext()) {
            int index = iter.next();
            if(index != lastIndex + 1) {
                currentRect = getOrCreateRect(rects, rectIndex);
                setRectForRange(currentRect, startIndex, lastIndex);
                rectIndex += 1;
                startIndex = index;
            }
            lastIndex = index;
        }
        currentRect = getOrCreateRect(rects, rectIndex);
        setRectForRange(currentRect, startIndex, lastIndex);
        rectIndex += 1;
        // Trims the list to the runs just built so stale rectangles from a previous dataset are
        // not drawn.
        resizeRectList(rects, rectIndex);
    }

    /**
     * Updates the provided rect to be the correct shape to represent the pixels representing the items with indices between
     * indexFirst and indexLast (inclusive).
     */
    private void setRectForRange(RectF rect, float indexFirst, float indexLast) {
        float viewHeight = (float)getMeasuredHeight();
        // With a width of 400 and 8 items each item is 50 px wide, so the run [3-4] spans x=150 to
        // x=250. itemCount is always at least 1 here because buildRects returns on empty index
        // lists.
        float segmentWidth = getMeasuredWidth() / (float)itemCount;
        rect.set(segmentWidth * indexFirst, 0f, segmentWidth * (indexLast + 1), viewHeight);
    }

    /**
     * Either gets the rect with the given index from the given list, or creates one if it doesn't already exist.
     */
    private RectF getOrCreateRect(ArrayList<RectF> rects, int index) {
        if (index >= rects.size()) {
            resizeRectList(rects, index + 1);
        }
        // Growing by one slot at a time here works because callers ask for indices in increasing
        // order starting at 0.
        return rects.get(index);
    }

    /**
     * Increases or decreases the length of the rect list to ensure that is has the requested number of entries.
     */
    private void resizeRectList(ArrayList<RectF> rects, int count) {
        if (rects.size() < count) {
            while (rects.size() < count) {
                rects.add(new RectF());
            }
        }
        else if (rects.size() > count) {
            while (rects.size() > count) {
                rects.remove(rects.size() - 1);
            }
        }
    }

    private boolean isAllPositive() {
        // Also true when itemCount is 0 and no provider is set, so an empty view is painted
        // entirely in the positive colour.
        return itemCount == positiveIndices.size();
    }

    /**
     * Only reached when not all items are positive.
     */
    private boolean isAllDefault() {
        return itemCount == defaultIndices.size();
    }

    private boolean hasDefaultItems() {
        return defaultIndices.size() != 0;
    }

    //---------------------------------------------------------------------//
    // Property Accessor Methods
    //---------------------------------------------------------------------//
    public int getPositiveColor() { return positivePaint.getColor(); }
    public void setPositiveColor(int color) {
        positivePaint.setColor(color);
        invalidate();
    }

    public int getNegativeColor() { return negativePaint.getColor(); }
    public void setNegativeColor(int color) {
        negativePaint.setColor(color);
        invalidate();
    }

    public int getDefaultColor() { return defaultPaint.getColor(); }
    public void setDefaultColor(int color) {
        defaultPaint.setColor(color);
        invalidate();
    }

    //---------------------------------------------------------------------//
    // View methods
    //---------------------------------------------------------------------//

    public void setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        updateSegments();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // onSizeChanged can be reran frequently, only perform necessary work if the size has actually changed.
        if (newWidth == oldWidth && newHeight == oldHeight) {
            return;
        }

        // Half the height makes the ends fully round. Recomputing here also sets the value that
        // buildRects uses to decide whether the view has a size yet.
        cornerRadius = (float)getMeasuredHeight() / 2f;
        buildRects(positiveIndices, positiveRects);
        buildRects(negativeIndices, negativeRects);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: when itemCount is 0 both all-positive and all-default are true, and the
        // positive check wins.
        if (isAllPositive())
        {
            drawBackground(canvas, positivePaint);
        }
        else if (isAllDefault())
        {
            drawBackground(canvas, defaultPaint);
        }
        else if (hasDefaultItems())
        {
            // Positive runs must be drawn as rectangles here because the background is the default
            // colour. Negative runs are drawn after them, so they sit on top where pills overlap.
            drawBackground(canvas, defaultPaint);
            drawRects(canvas, positiveRects, positivePaint);
            drawRects(canvas, negativeRects, negativePaint);
        }
        else
        {
            // No default items here, so any index that is not negative is positive and only the
            // negative runs need drawing over the positive background.
            drawBackground(canvas, positivePaint);
            drawRects(canvas, negativeRects, negativePaint);
        }
    }
}
