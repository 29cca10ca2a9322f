package org.cydelin.devicelog.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import org.cydelin.devicelog.R;

/**
 * Base for dialog preferences. Subclasses supply the value, its text and its storage. On a
 * positive close the order is beforeSave, updateText, change listener, then persist.
 */
public abstract class CustomPreference extends DialogPreference {
    protected String format = "%s";
    private boolean inTitle;

    public CustomPreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);

        if (attrs != null) {
            // Both attributes are read without a namespace. "format" is a String.format pattern
            // applied to getText(), kept at "%s" when missing, and "inTitle" picks whether that
            // text replaces the title or the summary.
            String formatAttribute = attrs.getAttributeValue(null, "format");
            if (formatAttribute != null)
                format = formatAttribute;
            inTitle = attrs.getAttributeBooleanValue(null, "inTitle", inTitle);
        }
    }

    public CustomPreference(Context ctxt) {
        this(ctxt, null);
    }

    public CustomPreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // The XML default is handed on as its raw string; subclasses convert it in
        // onSetInitialValue.
        return(array.getString(index));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Copies the dialog widgets into the subclass field first, because updateText,
            // forCallChangeListener and persist all read that field.
            beforeSave();
            // The text refreshes before the listener runs, so it changes even when the listener
            // rejects the value.
            updateText();

            // Saving and notifying happen only when the change listener accepts the value.
            if (callChangeListener(forCallChangeListener())) {
                persist();
                notifyChanged();
            }
        }
    }

    protected void updateText() {
        if (inTitle)
            setTitle(formatText());
        else
            setSummary(formatText());
    }

    private CharSequence formatText() {
        CharSequence text = getText();
        // For example, format "%s min" and text "5" give "5 min". Null text gives null, so the
        // getters fall back to the XML title or summary.
        return text == null ? null : String.format(format, text);
    }

    @Override
    public CharSequence getTitle() {
        // Formatted text replaces the title only in inTitle mode; getSummary mirrors this for the
        // other mode.
        CharSequence title = null;

        if (inTitle)
            title = formatText();

        if (title == null)
            title = super.getTitle();

        return title;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = null;

        if (!inTitle)
            summary = formatText();

        if (summary == null)
            summary = super.getSummary();

        return summary;
    }

    /**
     * Let the derived class return a change listener call argument. It will be send up call before saving
     */
    protected abstract Object forCallChangeListener();

    /**
     * Calls before call change listener and saving.
     */
    protected abstract void beforeSave();

    /**
     * Get text, to show in title or summary. Allow null return.
     */
    protected abstract CharSequence getText();

    /**
     * Called on dialog closed with positive result, after calling change listener
     */
    protected abstract void persist();
}
