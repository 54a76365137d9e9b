/*
 * An edit text whose three constructors each call init after the super constructor, so the font is
 * set however the view is created.
 */
package se.lanvaza.idrottsrabatten.helper.utilitiesfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A AppCompatEditText in the app's regular font (assets font/book.ttf).
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // isInEditMode is true only in the layout preview, where loading the asset font is
        // skipped.
        if (!isInEditMode())
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/book.ttf"));
    }
}
