/*
 * A text input layout whose three constructors each finish by calling init, which sets the asset
 * font on the layout's hint and label text.
 */
package se.lanvaza.idrottsrabatten.helper.utilitiesfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputLayout in the app's regular font (assets font/book.ttf).
 */
public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context) {
        super(context);
        init();
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Left out in the layout editor's preview, so the asset is read only outside that preview.
        if (!isInEditMode())
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/book.ttf"));
    }
}
