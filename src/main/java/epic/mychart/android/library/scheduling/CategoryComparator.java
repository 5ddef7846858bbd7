/*
 * Orders Category objects for sorting: equal categories compare as 0, a category whose id string
 * is "#" goes after every other one, and all other pairs are ordered by name with a collator for
 * the current locale.
 */
package epic.mychart.android.library.scheduling;

import android.annotation.SuppressLint;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.text.Collator;
import java.util.Comparator;

public class CategoryComparator implements Comparator
{
    @Override
    @SuppressLint("DefaultLocale")
    public int compare(Object cat1, Object cat2)
    {
        return compareCategories((Category) cat1, (Category)cat2);
    }

    @SuppressLint("DefaultLocale")
    public int compareCategories(Category cat1, Category cat2)
    {
        int toReturn;
        // SECONDARY strength ignores case but keeps accent differences, so "Clinic" and "clinic"
        // compare as 0 while "cafe" and "café" do not.
        int collatorStrength = Collator.SECONDARY;

        if(cat1.equals(cat2))
        {
            toReturn = 0;
        }
        //Category with the "#" id sorts after all other categories
        else if (cat1.getIdString().equals("#") && !cat2.getIdString().equals("#"))
        {
            toReturn = 1;
        }
        else if (cat2.getIdString().equals("#") && !cat1.getIdString().equals("#"))
        {
            toReturn = -1;
        }
        //using collator for sort
        else
        {
            Collator collator = Collator.getInstance(LocaleUtil.getCurrentLocale());
            // Canonical decomposition makes a precomposed accented letter equal to its base letter
            // followed by a combining mark.
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(collatorStrength);
            toReturn = collator.compare(cat1.getName(), cat2.getName());
        }

        return toReturn;
    }
}
