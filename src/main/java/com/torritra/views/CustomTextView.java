/*
 * Lets a text view use a bundled Roboto font selected by its android:fontFamily layout attribute.
 * After the superclass constructor runs, the attribute value is stored and the current typeface is
 * re-applied. From then on, each one-argument setTypeface call goes through init, which may
 * replace the face with an asset font.
 */
package com.torritra.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public static final String GLOBAL_NS = "http://schemas.android.com/apk/res/android";

    String fontFamily;

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A layout without the attribute yields null here, and the Context-only constructor leaves
        // the field null too; both make init a pass-through.
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        setTypeface(getTypeface());
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        // The superclass set its typeface before fontFamily was read: set it again to swap.
        setTypeface(getTypeface());
    }

    public CustomTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
    	super.setTypeface(tf, style);
    }

    @Override
    public void setTypeface(Typeface tf) {
    	// Unlike the styled overload above, which forwards as is, this one lets init replace tf.
    	super.setTypeface(init(tf));
    }
    
    private Typeface init(Typeface tf) {
        if (fontFamily != null) {
	        // Assets are not loaded in edit mode, so the layout preview keeps tf. Outside it,
	        // "Roboto_Light" or "Roboto_Medium" (any case) each create a new Typeface from the
	        // matching .ttf file.
	        if (!isInEditMode()) {
	        	if (fontFamily.equalsIgnoreCase("Roboto_Light")) {
	        		tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
	        	}
	        	else if (fontFamily.equalsIgnoreCase("Roboto_Medium")) {
	        		tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
	        	}
	        }
        }
    	
    	return tf;
    }
    
}
