/*
 * Swaps a button's typeface for a bundled Roboto font chosen by the android:fontFamily attribute
 * in the Android XML namespace. The constructors that take attributes store that value in
 * fontFamily and then re-apply the current typeface. Typefaces set through the one-argument
 * setTypeface pass through init, which picks the asset font.
 */
package com.torritra.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
	public static final String GLOBAL_NS = "http://schemas.android.com/apk/res/android";

    String fontFamily;

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Null when the layout omits the attribute, and the Context-only constructor never sets
        // it, so init then returns its argument unchanged.
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        setTypeface(getTypeface());
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        // The superclass set its typeface before fontFamily was read: set it again to swap.
        setTypeface(getTypeface());
    }

    public CustomButton(Context context) {
        super(context);
    }
    
    @Override
    public void setTypeface(Typeface tf, int style) {
    	super.setTypeface(tf, style);
    }

    @Override
    public void setTypeface(Typeface tf) {
    	// Only this overload substitutes fonts; the styled overload above hands its arguments to
    	// the superclass untouched.
    	super.setTypeface(init(tf));
    }
    
    private Typeface init(Typeface tf) {
        if (fontFamily != null) {
	        if (!isInEditMode()) {
	        	// The match ignores case, so "roboto_light" matches too, and any other name keeps
	        	// tf. Each match loads a new Typeface from assets.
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
