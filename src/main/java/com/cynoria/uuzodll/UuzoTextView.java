/*
 * Replaces a TextView's measured height with an estimate of the lines its text needs, keeping the
 * normally measured width. getMaxLineHeight divides the text's painted width by the usable width
 * and adds a line for each explicit break. ToDBC is a separate helper that rewrites characters by
 * numeric code.
 */
package com.cynoria.uuzodll;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UuzoTextView extends TextView {
    private Context context;
  
  public UuzoTextView(Context context) {
    super(context);
    this.context = context;
  }

  public UuzoTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public UuzoTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }
  
 
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  final int specMode = MeasureSpec.getMode(widthMeasureSpec);
	  // Let the normal measure run first.
	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  // Skipped until a layout exists, leaving the base measurement unchanged.
	  if (null != getLayout()) {
		  // The width estimate measures the text as shown, full-width glyphs included.
		  final int height = (int) Math.ceil(getMaxLineHeight(getText().toString(), specMode))
		    + getCompoundPaddingTop() + getCompoundPaddingBottom();
		  final int width = getMeasuredWidth();
		  setMeasuredDimension(width, height);
	  }
  }
 
private float getMaxLineHeight(String str, int specMode) {
	  float height = 0.0f;
	  float measuredWidth = this.getMeasuredWidth();
	  final DisplayMetrics dm = context.getResources().getDisplayMetrics();
	  float width = dm.widthPixels;
	  float ParentPaddingLeft=0,ParentPaddingRight=0;
	  
	  try{
		  // Parent padding is read only when the parent is a LinearLayout; any other parent
		  // throws, the exception is caught and both stay 0.
		  ParentPaddingLeft=((LinearLayout) this.getParent()).getPaddingLeft();
		  ParentPaddingRight=((LinearLayout) this.getParent()).getPaddingRight();
	  }catch(Exception e){
		  
	  }
	  
	  
	  int  k = 0;
	  
	  // k counts explicit breaks: "a\nb\nc" splits into 3 parts, so k = 2; trailing breaks add
	  // nothing because split drops trailing empty parts.
	  if (str.contains("\n")) {
		  k = str.split("\n").length;
		  k -= 1;
	  }
	  
	  int linesNeeded = 0;
	  // With no width constraint, the screen width minus own and parent padding is used. Example:
	  // text 300 px wide over 200 px needs 2 lines; with k = 1 and a 20 px line, height is 60.
	  if (MeasureSpec.UNSPECIFIED == specMode) {
		  linesNeeded = (int) Math.ceil(getPaint().measureText(str)/(width - getPaddingLeft()-ParentPaddingLeft-ParentPaddingRight- getPaddingRight()));
		  height = (getLineSpacingExtra() + (getPaint().getFontMetrics().descent - getPaint()
		    .getFontMetrics().ascent))
		    * (linesNeeded + k);
	  } else {
		  linesNeeded = (int) Math.ceil(getPaint().measureText(str)/(measuredWidth - getPaddingLeft()- getPaddingRight()));
		  height = (getLineSpacingExtra() + (getPaint().getFontMetrics().descent - getPaint()
		    .getFontMetrics().ascent))
		    * (linesNeeded + k);
	  }
	  return height;
  }
  
  /**
   * Maps code 12288 to 32 and shifts codes 65281 to 65374 down by 65248, e.g. 65313 becomes 65;
   * all other characters are kept.
   */
  public static  String ToDBC(String input) {
	  char[] c = input.toCharArray();    
	  for (int i = 0; i < c.length; i++) {    
		  if (c[i] == 12288) {    
			  c[i] = (char) 32;
		  }else if(c[i] > 65280 && c[i] < 65375){
			  c[i] = (char) (c[i] - 65248);    
		  }    
	  }    
	  return new String(c);    
  }    
}
