/*
 * An ImageView that draws its own bitmap and, when aspect-ratio mode is on, sizes itself from the
 * drawable's intrinsic proportions wherever the parent's width or height spec is zero. onDraw
 * stretches the bitmap to the measured size, gives it rounded corners unless roundedDisabled is
 * set, and lays a centred play icon over it when needPlay is set. The constructor reads three
 * styleable attributes, but onMeasure reads only aspectRatioEnabled; aspectRatio and
 * dominantMeasurement are only stored and returned. The needPlay and roundedDisabled setters do
 * not invalidate, so a change shows on the next redraw.
 */
package com.cysavik.CysaVik.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.manager.ConnectorManager;

public class AspectRatioImageView extends ImageView
{
    /**
     * The only two values setDominantMeasurement accepts, together with MEASUREMENT_HEIGHT.
     */
    public static final int MEASUREMENT_WIDTH = 0;

    public static final int MEASUREMENT_HEIGHT = 1;

    private static final boolean DEFAULT_ASPECT_RATIO_ENABLED = false;

    private static final float DEFAULT_ASPECT_RATIO = 1.0F;

    private static final int DEFAULT_DOMINANT_MEASUREMENT = MEASUREMENT_WIDTH;
    
    
    /**
     * When true, onDraw draws the play icon over the image.
     */
    private boolean needPlay = false;
    /**
     * When true, onDraw skips the rounded-corner pass and draws the scaled bitmap as is.
     */
    private boolean roundedDisabled = false;
    
    /**
     * Stored by the constructor and setter and returned by the getter; no measuring or drawing
     * code in this class reads it.
     */
    private float aspectRatio;

    private boolean aspectRatioEnabled;

    /**
     * The setter accepts only MEASUREMENT_WIDTH or MEASUREMENT_HEIGHT, but the constructor takes
     * whatever integer the attribute holds.
     */
    private int dominantMeasurement;
    

    public AspectRatioImageView(final Context context) {
        this(context, null);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // Attributes are read by position 0, 1 and 2 in the styleable array, so their order must
        // match the declared attribute order; the TypedArray must be recycled once read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);

        aspectRatio = a.getFloat(0, DEFAULT_ASPECT_RATIO);
        aspectRatioEnabled = a.getBoolean(1, DEFAULT_ASPECT_RATIO_ENABLED);
        dominantMeasurement = a.getInt(2, DEFAULT_DOMINANT_MEASUREMENT);

        a.recycle();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {

    // The cast requires a BitmapDrawable; any other drawable type throws ClassCastException before
    // the null check runs.
    BitmapDrawable drawable = (BitmapDrawable) getDrawable();

    if (drawable == null) {
        return;
    }
    if (getWidth() == 0 || getHeight() == 0) {
        return; // nothing to draw while either view dimension is 0
    }
    Bitmap fullSizeBitmap = drawable.getBitmap();
    
    // The bitmap is stretched to the measured size without keeping its proportions, e.g. a 200x100
    // bitmap in a 100x100 view is drawn as 100x100.
    int scaledWidth = getMeasuredWidth();
    int scaledHeight = getMeasuredHeight();
    // With no bitmap, nothing is drawn and a text notice goes to ConnectorManager instead.
    if(fullSizeBitmap != null)
    {

        Bitmap mScaledBitmap;
        // When the sizes already match, the original bitmap is reused and no scaled copy is
        // allocated.
        if (scaledWidth == fullSizeBitmap.getWidth() && scaledHeight == fullSizeBitmap.getHeight()) {
            mScaledBitmap = fullSizeBitmap;
        } else {
            mScaledBitmap = Bitmap.createScaledBitmap(fullSizeBitmap, scaledWidth, scaledHeight, true /* filter */);
        }
    

       Bitmap roundBitmap;
       if(isRoundedDisabled())
    	   roundBitmap = mScaledBitmap;
       else
    	   roundBitmap = ImageUtils.getRoundedCornerBitmap(getContext(), mScaledBitmap, 5);
       
       // A null result from the rounding step means nothing is drawn for this frame.
       if(roundBitmap != null)
       {
      		 canvas.drawBitmap(roundBitmap, 0, 0, null);
      		 
      		if(needPlay)
      		{
  	  			// Play icon centered over the image
  	  			Bitmap bitmapPlay = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_play_video);
  	  			
  	  			// The margins are a tenth of each side; a 300x200 bitmap gives margH 20 and margW
  	  			// 30.
  	  			int margH = roundBitmap.getHeight() / 10;
  	        	int margW = roundBitmap.getWidth() / 10;
  	        	
  	        	int hB = bitmapPlay.getHeight() + margH;
  	        	int wB = bitmapPlay.getWidth() + margW;
  	        	
  	        	// The icon is shrunk only when its height plus margH exceeds the bitmap width, or
  	        	// its width plus margW exceeds the bitmap height; otherwise it keeps its resource
  	        	// size.
  	        	if((hB > roundBitmap.getWidth()) || (wB > roundBitmap.getHeight()))
  	        	{
  	        		// The icon becomes a square that fits the shorter side less two margins; for
  	        		// 300x200, s = 200 - 40 = 160.
  	        		if(roundBitmap.getWidth() >= roundBitmap.getHeight())
  	        		{
  		  				int s = roundBitmap.getHeight() - (margH * 2);
  		  				bitmapPlay = Bitmap.createScaledBitmap(bitmapPlay, s, s, true);  		        	     		      
  	        		}
  	        		else
  	        		{
  		  				int s = roundBitmap.getWidth() - (margW * 2);
  		  				bitmapPlay = Bitmap.createScaledBitmap(bitmapPlay, s, s, true);  		        	     		      	        			
  	        		}	        	    
  	
  	        	}
  	
  	        	// These are the offsets that centre the icon; for a 300x200 bitmap and a 160 icon,
  	        	// w = 150 - 80 = 70 and h = 100 - 80 = 20.
  	        	int w = (roundBitmap.getWidth() / 2) - bitmapPlay.getWidth() / 2;
  	        	int h = (roundBitmap.getHeight() / 2) - bitmapPlay.getHeight() / 2;
  	        	
  	  			canvas.drawBitmap(bitmapPlay, w, h, null);	    			    			
      		}
       }
    }
    else
 	   ConnectorManager.notificarTexto("Problema con AspectRatioImageView fullSizeBitmap == null");
}

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
    	// super runs first so that a measured size is always set, including when aspect mode is
    	// off.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
        if (aspectRatioEnabled == true)
        {
            try
            {
                final Drawable drawable = getDrawable();

                if (drawable == null)
                {
                    // With aspect mode on and no drawable, the view collapses to 0x0.
                    setMeasuredDimension(0, 0);
                }
                else
                {
                    // The raw spec sizes are used whatever the spec mode, so a zero here is what
                    // selects the branches below.
                    final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                    final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                    
                    // Float division here never throws, but the integer divisions below throw
                    // ArithmeticException when an intrinsic size is 0, which sends control to the
                    // catch block.
                    final float viewAspectRatio = (float)drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
 
                    if(measuredHeight==0 && measuredWidth==0){
                            setMeasuredDimension(measuredWidth, measuredHeight);
                    }else if(measuredHeight==0 && viewAspectRatio>=1){
                            int h = (measuredWidth/2) * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                            setMeasuredDimension( (measuredWidth/2), h );
                    }else if(measuredHeight==0 && viewAspectRatio<1){
                            int w = (measuredWidth/2) * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                            setMeasuredDimension(w, (measuredWidth/2) );
                    }else if(measuredWidth==0){
                            int w = measuredHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                            setMeasuredDimension(w,measuredHeight);
                    }else{
                            setMeasuredDimension(measuredWidth, measuredHeight);
                    }                                    
                    
                }
            }
            catch (final Exception e)
            {
            	// On any failure the default ImageView measurement is taken again, replacing
            	// whatever this method set.
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } 
        
        
    }

    public float getAspectRatio()
    {
        return aspectRatio;
    }

    /**
     * Layout is requested only while aspect mode is on, although onMeasure itself does not read
     * this value.
     */
    public void setAspectRatio(final float aspectRatio)
    {
        this.aspectRatio = aspectRatio;

        if (aspectRatioEnabled == true)
        {
            requestLayout();
        }
    }

    public boolean getAspectRatioEnabled()
    {
        return aspectRatioEnabled;
    }

    public void setAspectRatioEnabled(final boolean aspectRatioEnabled)
    {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    public int getDominantMeasurement()
    {
        return dominantMeasurement;
    }

    /**
     * Any value other than the two MEASUREMENT_ constants throws IllegalArgumentException and
     * leaves the current value unchanged.
     */
    public void setDominantMeasurement(final int dominantMeasurement)
    {
        if ((dominantMeasurement != MEASUREMENT_HEIGHT) && (dominantMeasurement != MEASUREMENT_WIDTH))
        {
            throw new IllegalArgumentException("Invalid measurement type.");
        }

        this.dominantMeasurement = dominantMeasurement;
        requestLayout();
    }


	public boolean isNeedPlay() {
		return needPlay;
	}


	/**
	 * No invalidate is issued here, so the icon appears or goes away on the next draw.
	 */
	public void setNeedPlay(boolean needPlay) {
		this.needPlay = needPlay;
	}


	public boolean isRoundedDisabled() {
		return roundedDisabled;
	}


	/**
	 * No invalidate is issued here; the change applies on the next draw.
	 */
	public void setRoundedDisabled(boolean roundedDisabled) {
		this.roundedDisabled = roundedDisabled;
	}

}
