package org.cydelin.devicelog.settings;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stores an int that is edited as digits in an EditText.
 */
public class IntegerPreference extends CustomPreference {
    private EditText picker = null;
    private int value;

    public IntegerPreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
    }

    public IntegerPreference(Context ctxt) {
        this(ctxt, null);
    }

    public IntegerPreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
    }

    @Override
    protected android.view.View onCreateDialogView() {
        picker = new EditText(getContext());
        // TYPE_CLASS_NUMBER alone gives an unsigned integer keyboard.
        picker.setInputType(InputType.TYPE_CLASS_NUMBER);
        return(picker);
    }

    @Override
    protected void onBindDialogView(android.view.View view) {
        super.onBindDialogView(view);
        picker.setText("" + value);
    }

    @Override
    protected void beforeSave() {
        // Empty text or digits beyond int range keep the previous value.
        try {
            value = Integer.parseInt(picker.getText().toString());
        } catch (NumberFormatException e) {
        }
    }

    @Override
    protected Object forCallChangeListener() {
        return(value);
    }

    @Override
    protected void persist() {
        persistInt(value);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored int wins; otherwise the default applies. Both fall back to 0
        // if no default is given. A default from XML arrives as a string, one set in code as an
        // Integer.
        if (restoreValue) {
            if (defaultValue == null) {
                value = getPersistedInt(0);
            } else {
                value = getPersistedInt(Integer.parseInt(defaultValue.toString()));
            }
        } else {
            if (defaultValue == null)
                value = 0;
            else
                value = Integer.parseInt(defaultValue.toString());
        }
        updateText();
    }

    @Override
    protected CharSequence getText() {
        return Integer.toString(value);
    }
}
