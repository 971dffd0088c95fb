/*
 * A LinearLayout that scales how each child is drawn by scaleFactor on both axes. Both
 * constructors enable static transformations so the framework asks getChildStaticTransformation
 * for every child. The default of 0.5 draws children at half size.
 */
package com.melrivex.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ZoomLayout extends LinearLayout{
	
	private final String TAG = "ZoomLayout";
	
	private float scaleFactor = 0.5f;
        
    public ZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}
    
    public ZoomLayout(Context context){
    	super(context);
    	this.setStaticTransformationsEnabled(true);
    }
    
    /**
     * No redraw is requested here, so the new factor shows on the next draw of the children.
     */
    public void setScaling(float val){
    	this.scaleFactor = val;
    }
    
    /*
     * Transforms the children of this layout with a matrix
     */
    @Override
    protected boolean getChildStaticTransformation(View child,
    		Transformation t) {	
    	
    	Log.i(TAG, "zooming might work..?");

    	// Clearing first means the scale replaces any earlier transformation instead of adding to
    	// it.
    	t.clear();
    	
    	t.setTransformationType(Transformation.TYPE_MATRIX);    			

    	Matrix m = t.getMatrix();
    	m.setScale(scaleFactor, scaleFactor);
    	
    	// Returning true makes the parent apply t when drawing the child.
    	return true;
    }
}
