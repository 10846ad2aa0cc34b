/*
 * Exposes one shared instance of each generated resource class and looks up a resource id by field
 * name through reflection, so ids can be resolved from strings at run time.
 */
package com.torritra.res;

import com.torritra.jiujitsu.R;

import java.lang.reflect.Field;

public final class Res
{
	
	public static final R.anim anim = new R.anim();
	public static final R.attr attr = new R.attr();
	public static final R.color color = new R.color();
	public static final R.dimen dimen = new R.dimen();
	public static final R.drawable drawable = new R.drawable();
	public static final R.id id = new R.id();
	public static final R.layout layout = new R.layout();
	public static final R.menu menu = new R.menu();
	public static final R.raw raw = new R.raw();
	public static final R.string string = new R.string();
	public static final R.style style = new R.style();
	public static final R.xml xml = new R.xml();
	public static final R.styleable styleable = new R.styleable();
	/**
	 * Reads the named int field of a_class and returns 0 when the field is missing or not an int,
	 * for example when the name is misspelled. The object passed to getInt is ignored for a static
	 * field, so this only works for static int fields.
	 */
	public static int getIdentifier(String a_name, Class<?> a_class)
	{
		int result = 0;
		
		try
		{
			Field f;
			
			f = a_class.getDeclaredField(a_name);
			result = f.getInt(f);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
