/*
 * Swaps an edit field's typeface for a bundled Roboto font named by its android:fontFamily layout
 * attribute. The attribute is read after the superclass constructor has run, and the current
 * typeface is then set again. Each later one-argument setTypeface call is routed through init,
 * which loads the matching asset font.
 */
package com.torritra.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public static final String GLOBAL_NS = "http://schemas.android.com/apk/res/android";

    String fontFamily;

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stays null if the attribute is absent; the Context-only constructor skips this entirely,
        // so no font is ever swapped for such views.
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        setTypeface(getTypeface());
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontFamily = attrs.getAttributeValue(GLOBAL_NS, "fontFamily");
        // The superclass set its typeface before fontFamily was read: set it again to swap.
        setTypeface(getTypeface());
    }

    public CustomEditText(Context context) {
        super(context);
    }
    
    @Override
    public void setTypeface(Typeface tf, int style) {
    	super.setTypeface(tf, style);
    }

    @Override
    public void setTypeface(Typeface tf) {
    	// The two-argument setTypeface above bypasses init, so a typeface given with a style is
    	// kept as passed.
    	super.setTypeface(init(tf));
    }
    
    private Typeface init(Typeface tf) {
        if (fontFamily != null) {
	        // In the layout editor's preview no asset is loaded, and tf comes back unchanged. For
	        // example, "Roboto_Medium" then still shows the default face.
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
