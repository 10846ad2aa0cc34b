/*
 * Gives a radio button a bundled Roboto typeface when its android:fontFamily layout attribute
 * names one of two known fonts. Constructors with attributes capture that name and re-run
 * setTypeface on the current face. Every one-argument setTypeface call asks init for the asset
 * font to use instead.
 */
package com.torritra.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton {
	public static final String GLOBAL_NS = "http://schemas.android.com/apk/res/android";

    String fontFamily;

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Null when the attribute is missing, as it also is for views built with only a Context;
        // init then returns whatever typeface it is given.
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        setTypeface(getTypeface());
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        // The superclass set its typeface before fontFamily was read: set it again to swap.
        setTypeface(getTypeface());
    }

    public CustomRadioButton(Context context) {
        super(context);
    }
    
    @Override
    public void setTypeface(Typeface tf, int style) {
    	super.setTypeface(tf, style);
    }

    @Override
    public void setTypeface(Typeface tf) {    	
    	// Substitution happens only here; the styled overload passes tf and style directly to
    	// RadioButton.
    	super.setTypeface(init(tf));
    }
    
    private Typeface init(Typeface tf) {
        if (fontFamily != null) {
	        if (!isInEditMode()) {
	        	// Compared without case, so "ROBOTO_LIGHT" selects fonts/Roboto-Light.ttf, while
	        	// an unknown name such as "Roboto" keeps tf. A fresh Typeface is created from
	        	// assets on every call.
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
