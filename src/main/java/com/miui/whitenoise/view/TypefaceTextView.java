package com.miui.whitenoise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miui.whitenoise.R;

import java.util.HashMap;

public class TypefaceTextView extends TextView {
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(context, attrs));
    }

    private Typeface getTypeface(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        // Value 1, the default, and any value not listed select the bold file.
        int typeface = a.getInt(R.styleable.TypefaceTextView_typeface, 1);
        String fontPath = "";

        switch (typeface) {
            case 2: {
                fontPath = "fonts/MItype17_Thin.ttf";
                break;
            }
            case 3: {
                fontPath = "fonts/MItype17_Light.ttf";
                break;
            }
            case 4: {
                fontPath = "fonts/MItype17_Medium.ttf";
                break;
            }
            case 5: {
                fontPath = "fonts/MItype17_Normal.ttf";
                break;
            }
            case 6: {
                fontPath = "fonts/MItype17_Regular.ttf";
                break;
            }
            case 1:
            default: {
                fontPath = "fonts/MItype17_Bold.ttf";
                break;
            }
        }
        // The TypedArray is recycled only after its value has been read, since it must not be
        // accessed afterwards.
        a.recycle();

        // Each font is held in a static map, so it is created from assets at most once per
        // process and shared by every instance that asks for it.
        if (!sTypefaces.containsKey(fontPath)) {
            sTypefaces.put(fontPath, Typeface.createFromAsset(getContext().getAssets(), fontPath));
        }
        return sTypefaces.get(fontPath);
    }
}
