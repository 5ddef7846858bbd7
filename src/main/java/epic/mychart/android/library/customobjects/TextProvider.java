/*
 * Gives one way to ask for display text with a Context, whatever its source: a string resource
 * with optional format arguments, a fixed string, a branding string, or a caller-supplied callback
 * returning a String or CharSequence. getText returns a String, and getCharSequence defaults to
 * that same value. Only CharSequenceText returns its source's CharSequence without converting it
 * to a String.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

import epic.mychart.android.library.general.BrandingStrings;

public abstract class TextProvider {
    public abstract String getText(Context context);

    public CharSequence getCharSequence(Context context) {
        return getText(context);
    }

    public static class ResourceText extends TextProvider {
        private int resourceId;
        private Object[] formatArgs;

        public ResourceText(int resourceId) {
            this.resourceId = resourceId;
        }

        public ResourceText(int resourceId, Object... formatArgs) {
            this.resourceId = resourceId;
            this.formatArgs = formatArgs;
        }

        @Override
        public String getText(Context context) {
            // A resource ID of 0 returns null instead of being looked up.
            if (resourceId == 0) {
                return null;
            }
            else if (formatArgs == null || formatArgs.length == 0) {
                return context.getString(resourceId);
            }
            else {
                return context.getString(resourceId, formatArgs);
            }
        }
    }

    public static class PlainText extends TextProvider {
        private String text;

        public PlainText(String text) {
            this.text = text;
        }

        @Override
        public String getText(Context context) {
            return text;
        }
    }

    public static class LocalizedText extends TextProvider {
        private BrandingStrings.BrandingStringType source;

        public LocalizedText(BrandingStrings.BrandingStringType source) {
            this.source = source;
        }

        @Override
        public String getText(Context context) {
            return BrandingStrings.getString(context, source);
        }
    }

    public static class StringText extends TextProvider {
        private StringSource source;

        public StringText(StringSource source) {
            this.source = source;
        }

        @Override
        public String getText(Context context) {
            return source.getText(context);
        }

        public interface StringSource {
            String getText(Context context);
        }
    }

    public static class CharSequenceText extends TextProvider {
        private CharSequenceSource source;

        public CharSequenceText(CharSequenceSource source) {
            this.source = source;
        }

        @Override
        public String getText(Context context) {
            CharSequence charSequence = source.getCharSequence(context);
            // A null sequence stays null instead of failing on toString.
            return charSequence == null ? null : charSequence.toString();
        }

        @Override
        public CharSequence getCharSequence(Context context) {
            return source.getCharSequence(context);
        }

        public interface CharSequenceSource {
            CharSequence getCharSequence(Context context);
        }
    }
}
