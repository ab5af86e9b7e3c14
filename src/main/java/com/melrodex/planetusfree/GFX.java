/*
 * Draws a square 24-hour dial as an Android view and maps touches on it back to dial regions and
 * rings. onMeasure fixes the side and derives every radius, offset and text size from it. onDraw
 * reads those fields, the static mode, numC, shadow and nfont set through the static setters, and
 * tables from SkyTableCalculator and Planetus. In mode 1 each qualifying aspect becomes a ring
 * band whose wedge spans its start and end minutes, drawn with hour spokes, hour labels, an
 * optional elapsed-day shade and the selected ring's details in the corners; mode 5 animates a
 * single sweeping line. readTouch must run before getZone, while getAspectNum calls it itself.
 */
package com.melrodex.planetusfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class GFX extends View{
    /**
     * Static, so one value is shared by every GFX. In mode 1 onDraw sets it true while nothing is
     * selected (selectedIndex -1) and false otherwise, but only when at least one ring is drawn.
     */
    private static boolean wwwShown = true;
    
    /**
     * Shared draw mode: onDraw handles 1 (full dial) and 5 (spinning line), and any other value
     * draws nothing beyond the base View.
     */
    private static int mode;
    private static Typeface nfont;
    /**
     * Ring count that onDraw divides the band between innerRadius and outerRadius by; getAspectNum
     * returns -1 while it is not positive.
     */
    private static int numC;
    private static boolean shadow;
    private float ringWidth;
    /**
     * spinAngle is the mode 5 line's angle in degrees, advanced by 30 per frame and reset to 0
     * whenever mode 1 draws.
     */
    private int aspectType, zoneIndex = 0, selectedIndex, nowMinutes, selectedAspectType, spinAngle = 0;
    /**
     * Slot 0 is blank in all three tables. upperLabels is indexed by i and j (1..11), lowerLabels
     * by signs from the planet data and the transit signs.
     */
    private char[] lowerLabels = new char[]{' ','a','b','c','d','e','f','g','h','i','j','k','l'};
    private char[] upperLabels = new char[]{' ','A','B','C','D','E','F','G','H','I','J','L'};
    /**
     * Indexed by selectedAspectType, which is 0 or one of the drawn aspect types (never 2 or 6),
     * to pick the centre symbol.
     */
    private char[] glyphs = new char[]{' ','!','2','%','#','$','6','"'};

    /**
     * Indexed by the value in planetData[3][j] when a ring is selected, so that value must lie in
     * 0..12.
     */
    String[] codes = {"","X","XX","XXX","XY","Y","YX","YXX","YXXX","XZ","Z","ZX","ZXX"};
    /**
     * Indices 1, 3, 4, 5 and 7 double as ring fill colours chosen directly by aspect type. 0 is
     * the opaque black used to clear, 8, 14 and 15 are the selection and tight-span overlays, 9
     * hour numbers, 10 spokes, 11 the shade, 12, 16 and 17 the asset font at three sizes, and 18
     * the yellow time line.
     */
    private Paint[] paints = new Paint[19];

    /**
     * One rectangle reused for every arc, so arcs need no new RectF per frame.
     */
    private RectF arcBounds;
    private int smallTextSize, tinyTextSize, symbolSize, touchX, touchY;
    public float centerX, centerY;
    /**
     * startX..endY and labelX/labelY are the outputs of computeSpoke and computeLabelPos, read
     * right after those calls. radius is scratch for the current ring, distance comes from
     * readTouch and arcStep from onDraw, and the rest is set in onMeasure.
     */
    private float radius, innerRadius, outerRadius, startX, startY, endX, endY, labelY, labelX, arcStep, distance, textOffset;
    private Typeface font;

    public GFX(Context context, AttributeSet attrs){ 
        super(context,attrs);
    // Loaded once per view; paints 12, 16 and 17 use it, so every character drawn with them is a
    // glyph of this font.
    font = Typeface.createFromAsset(context.getAssets(), "AstroSign1.ttf");
    paints[0] = new Paint();
    paints[0].setColor(Color.BLACK);
    paints[0].setStyle(Paint.Style.FILL);
    paints[0].setAntiAlias(true);
    paints[1] = new Paint();
    paints[1].setARGB(255, 50, 136, 205);
    paints[1].setStyle(Paint.Style.FILL);
    paints[1].setAntiAlias(true);
    paints[2] = new Paint();
    paints[2].setColor(Color.LTGRAY);
    paints[2].setStyle(Paint.Style.FILL);
    paints[2].setAntiAlias(true);
    paints[3] = new Paint();
    paints[3].setARGB(255, 50, 205, 78);
    paints[3].setStyle(Paint.Style.FILL);
    paints[3].setAntiAlias(true);
    paints[4] = new Paint();
    paints[4].setARGB(255, 247, 101, 129);
    paints[4].setStyle(Paint.Style.FILL);
    paints[4].setAntiAlias(true);
    paints[5] = new Paint();
    paints[5].setARGB(255, 27, 112, 43);
    paints[5].setStyle(Paint.Style.FILL);
    paints[5].setAntiAlias(true);
    paints[6] = new Paint();
    paints[6].setColor(Color.DKGRAY);
    paints[6].setStyle(Paint.Style.FILL);
    paints[6].setAntiAlias(true);
    paints[7] = new Paint();
    paints[7].setARGB(255, 195, 6, 44);
    paints[7].setStyle(Paint.Style.FILL);
    paints[7].setAntiAlias(true);
    paints[8] = new Paint();
    paints[8].setColor(Color.WHITE);
    paints[8].setStyle(Paint.Style.FILL);
    paints[8].setAntiAlias(true);
    paints[8].setAlpha(120);
    paints[9] = new Paint();
    paints[9].setColor(Color.LTGRAY);
    paints[9].setStyle(Paint.Style.FILL_AND_STROKE);
    paints[9].setTextAlign(Paint.Align.CENTER);
    paints[9].setAntiAlias(true);
    paints[10] = new Paint();
    paints[10].setColor(Color.WHITE);
    paints[10].setStyle(Paint.Style.STROKE);
    paints[10].setAntiAlias(true);
    paints[10].setAlpha(170);
    paints[11] = new Paint();
    paints[11].setColor(Color.BLACK);
    paints[11].setStyle(Paint.Style.FILL);
    paints[11].setAntiAlias(true);
    paints[11].setAlpha(120);
    paints[12] = new Paint();
    paints[12].setColor(Color.LTGRAY);
    paints[12].setStyle(Paint.Style.FILL_AND_STROKE);
    paints[12].setTextAlign(Paint.Align.CENTER);
    paints[12].setAntiAlias(true);
    paints[12].setTypeface(font);
    paints[13] = new Paint();
    paints[13].setAntiAlias(true);
    paints[14] = new Paint();
    paints[14].setColor(Color.WHITE);
    paints[14].setStyle(Paint.Style.FILL_AND_STROKE);
    paints[14].setAntiAlias(true);
    paints[14].setAlpha(100);
    paints[15] = new Paint();
    paints[15].setColor(Color.WHITE);
    paints[15].setStyle(Paint.Style.FILL_AND_STROKE);
    paints[15].setAntiAlias(true);
    paints[16] = new Paint();
    paints[16].setColor(Color.LTGRAY);
    paints[16].setStyle(Paint.Style.FILL_AND_STROKE);
    paints[16].setTextAlign(Paint.Align.CENTER);
    paints[16].setAntiAlias(true);
    paints[16].setTypeface(font);
    paints[17] = new Paint();
    paints[17].setARGB(255, 50, 136, 205);
    paints[17].setStyle(Paint.Style.FILL_AND_STROKE);
    paints[17].setTextAlign(Paint.Align.CENTER);
    paints[17].setAntiAlias(true);
    paints[17].setTypeface(font);
    paints[18] = new Paint();
    paints[18].setColor(Color.YELLOW);
    paints[18].setStyle(Paint.Style.STROKE);
    paints[18].setAntiAlias(true);
    paints[18].setStrokeWidth(2);
    paints[18].setAlpha(200);
    this.arcBounds = new RectF();
  }
  // minutes of the day (0..1440) to degrees of the dial
  private float toDegrees(int t){return (t*360)/1440f;}

  /**
   * UNSPECIFIED falls back to getPreferredSize (300); otherwise the parent's size is taken as is,
   * so AT_MOST fills the whole allowance.
   */
  private int chooseSize(int specMode, int specSize){
        if(specMode==MeasureSpec.AT_MOST||specMode==MeasureSpec.EXACTLY){return specSize;}
        else return getPreferredSize();
  }
  
  /**
   * Angles are degrees clockwise from the left: 0 is left, 90 top, 180 right. Each radius is
   * centerX minus the given value, so callers pass centerX for the centre and ringWidth for
   * outerRadius. Example with centerX 150, ringWidth 15 and endAngle 90: the end point is (150,
   * 15), the top of the outer ring.
   */
  private void computeSpoke(double startAngle, double endAngle, float innerF, float outerF){
      startX = (float)((centerX)-(centerX-innerF)*Math.cos(startAngle*Math.PI/180));
      endX = (float)((centerX)-(centerX-outerF)*Math.cos(endAngle*Math.PI/180));           
      startY = (float)(centerY-(centerX-innerF)*Math.sin(startAngle*Math.PI/180));
      endY = (float)(centerY-(centerX-outerF)*Math.sin(endAngle*Math.PI/180));
  }  
  /**
   * Uses the computeSpoke angle convention, but the radius is centerX - innerF + outerF and rot is
   * added to the angle. Example: innerF 7.5 and outerF 0 with centerX 150 put the point at radius
   * 142.5, midway between outerRadius and the edge.
   */
  private void computeLabelPos(double angle, float innerF, float outerF, float rot){
      labelX = (float)((centerX)-((centerX-innerF)+outerF)*Math.cos((angle+rot)*Math.PI/180));
      labelY = (float)(centerY-((centerX-innerF)+outerF)*Math.sin((angle+rot)*Math.PI/180));
  }
    
  /**
   * These accessors are static, so mode, nfont, numC and shadow are one setting for all instances,
   * and a change appears only when the view next draws.
   */
  public static boolean isWwwShown(){return wwwShown;}
  public static boolean isShadow(){return shadow;}
  public static int getMode(){return mode;}
  public static Typeface getNfont(){return nfont;}
  private int getPreferredSize(){return 300;}
  public static void setMode(int i){mode = i;}
  public static void setNfont(Typeface x){nfont = x;}
  public static void setNumC(int x){numC = x;}
  public static void setShadow(boolean x){shadow = x;}
  
  // 1: aspect rings, 2: centre, 3..6: corners outside the dial, 0: elsewhere
  public int getZone(){
        // Reads the distance and touch point left by the last readTouch(), so call that first. The
        // outer edge counts as zone 1. A touch exactly on innerRadius or on a centre line gives 0.
        zoneIndex = (distance <= outerRadius && distance > innerRadius) ? 1 : (distance < innerRadius)? 2 :
                (distance > (centerX + ringWidth) && touchX < centerX && touchY < centerY) ? 3 :  
                (distance > (centerX + ringWidth) && touchX > centerX && touchY < centerY) ? 4 : 
                (distance > (centerX + ringWidth) && touchX < centerX && touchY > centerY) ? 5 : 
                (distance > (centerX + ringWidth) && touchX > centerX && touchY > centerY) ? 6 : 0;
        // Corner zones need distance beyond centerX + ringWidth (165 for centerX 150), which only
        // the square's corners reach.
        return (zoneIndex);
  }
  
  /**
   * Unlike getZone, this refreshes the touch state itself before reading distance.
   */
  public int getAspectNum(){
      readTouch();
      // Counts rings inward from outerRadius, matching aspectCount in onDraw. Example: centerX 150
      // and numC 7 give arcStep 15, so distance 120 is ring (135-120)/15 = 1. Both edges, and a
      // dial with no rings, give -1 here.
      return (numC > 0 && distance > innerRadius && distance < outerRadius) ? (int)((outerRadius-distance)/arcStep) : -1;
  }
  
  public void readTouch(){
        
        // Touch coordinates come from Planetus statics, not from a MotionEvent, and are truncated
        // to whole pixels.
        touchX = (int)Planetus.getTouchX();
        touchY = (int)Planetus.getTouchY();
        // Truncated to an int as well, so the ring edges in getZone and getAspectNum are tested in
        // whole pixels.
        distance = (int)Math.sqrt((touchX - centerX) * (touchX - centerX) + (touchY - centerY) * (touchY - centerY));
        
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // Recomputed each frame from onMeasure geometry. Ring n's outer radius is outerRadius -
        // n*arcStep, the same spacing getAspectNum inverts.
        arcStep = (centerX - ringWidth - innerRadius)/numC;
        if(mode ==1){
        selectedIndex = Planetus.getSelectedAspect();
        nowMinutes = Planetus.getNowMinutes();
        paints[9].setTypeface(nfont);
        selectedAspectType = 0;
        int aspectCount = 0;
        // Rings are numbered in this order, outermost first, counting only drawn aspects.
        // selectedIndex and getAspectNum use the same numbering, so changing the loop order or the
        // type filter shifts what a touch selects.
        for(int j = 11;j>0;j--){
            for(int i = 1;i<12;i++){
                aspectType = SkyTableCalculator.getAspectTable()[i][j][0];
                // Types 2 and 6 are skipped and take no ring; each remaining type doubles as the
                // paints index for its colour.
                if (aspectType > 0 && aspectType != 2 && aspectType != 6) {
                    radius = (centerX - ringWidth) -(aspectCount*arcStep);
                    float start = toDegrees(SkyTableCalculator.getAspectTable()[i][j][1]);
                    float end = toDegrees(SkyTableCalculator.getAspectTable()[i][j][2]);
                    float tightStart = toDegrees(SkyTableCalculator.getAspectTable()[i][j][3]);
                    float tightEnd = toDegrees(SkyTableCalculator.getAspectTable()[i][j][4]);
                    arcBounds.set(centerX - radius, centerY-radius, centerX+radius, centerY+radius);
                    // Each ring paints a black disc, then a pie wedge to its full radius. The
                    // next, smaller ring paints over the inner part, so only a band arcStep wide
                    // stays visible, and the last remnant is covered by the disc at innerRadius
                    // after the loop.
                    canvas.drawCircle(centerX, centerY, radius, paints[0]);
                    // drawArc measures from 3 o'clock, so subtracting 90 puts minute 0 at the top
                    // and the sweep runs clockwise; a span from minute 360 to 720 draws 90 degrees
                    // starting at the right.
                    canvas.drawArc(arcBounds, start-90, end-start, true, paints[aspectType]);
                    // The tight span, columns 3 and 4, is overlaid only when its sweep is
                    // positive.
                    if (tightEnd-tightStart>0)canvas.drawArc(arcBounds, tightStart-90, tightEnd-tightStart, true, paints[14]);
                    if(selectedIndex == -1){
                        // Redrawn at the same spot for every ring while nothing is selected.
                        canvas.drawText("www", textOffset, textOffset, paints[12]);
                        wwwShown = true;
                    }else wwwShown = false;
                    // For the selected ring, the j planet's labels go in the top-left corner and
                    // the i planet's in the top-right. planetData rows 1..3 give the suffix test
                    // and the lowerLabels and codes indices.
                    if(aspectCount == selectedIndex){
                        if (tightEnd-tightStart>0) canvas.drawArc(arcBounds, tightStart-90, tightEnd-tightStart, true, paints[15]);
                        canvas.drawArc(arcBounds, start-90, end-start, true, paints[8]);
                        String label = ""+upperLabels[j];
                        if(SkyTableCalculator.getPlanetData()[1][j] < 0) label +="r";
                        canvas.drawText(label, textOffset, textOffset + (symbolSize/3), paints[12]);
                        label = ""+this.lowerLabels[(int)SkyTableCalculator.getPlanetData()[2][j]];
                        canvas.drawText(label, textOffset + (smallTextSize) + smallTextSize/3, smallTextSize, paints[16]);
                        label = ""+this.codes[(int)SkyTableCalculator.getPlanetData()[3][j]];
                        canvas.drawText(label, textOffset - textOffset/2, textOffset + (symbolSize/3) + (smallTextSize), paints[16]);
                        canvas.drawText("n", tinyTextSize/3, tinyTextSize, paints[17]);
                        label = ""+this.upperLabels[i];
                        // Only with shadow on does the right corner get the transit sign and the r
                        // suffix, both read from Planetus.getTransitSigns()[i].
                        if(shadow){
                            if(Planetus.getTransitSigns()[i][2] <0) label +="r";
                            String signLabel = "" + lowerLabels[Planetus.getTransitSigns()[i][0]];
                            canvas.drawText(signLabel, (centerX * 2.0f) - textOffset - (smallTextSize) - smallTextSize/3, smallTextSize, paints[16]);
                        }
                        canvas.drawText(label, (centerX * 2.0f) - textOffset, textOffset + symbolSize/3, paints[12]);
                        canvas.drawText("o", (centerX*2.0f) - tinyTextSize/3, tinyTextSize, paints[17]);
                        // Kept for the centre glyph drawn after the loop.
                        selectedAspectType = aspectType;
                    }
                    aspectCount++;
                }
            }
        }
        canvas.drawCircle(centerX, centerY, innerRadius, paints[0]);
        // One spoke per hour, every 15 degrees, from the centre to outerRadius.
        for(int k = 0;k<25;k++){
            computeSpoke(0.0,k*15,centerX,ringWidth);
            canvas.drawLine(startX, startY, endX, endY, paints[10]);
          }
        // Hour h sits at angle h*15+90, so 0 is at the top, 6 right, 12 bottom and 18 left.
        for(int hour = 0;hour<24;hour++){
            float radialOffset;
            // radialOffset moves the label along its ray: hour 0 inward by ringWidth/5, hours
            // 7..17 outward by ringWidth/3, hours 18..22 outward by ringWidth/5, and the rest
            // unchanged.
            if(hour*15 == 0) radialOffset = -(ringWidth/5);
            else if(hour*15 > 90 && hour*15 <270) radialOffset = ringWidth/3; 
            else if(hour*15 > 260 && hour*15 <340) radialOffset = ringWidth/5;
            else radialOffset = 0;
            computeLabelPos((hour*15)+90, ringWidth/2, radialOffset,0);
            canvas.drawText(String.valueOf(hour), labelX, labelY, paints[9]);
            
          }
        
        // The shade covers the day elapsed so far, from the top clockwise through nowMinutes.
        // Example: nowMinutes 720 sweeps 180 degrees over the right half, and the yellow line, at
        // computeSpoke angle 270, points straight down.
        if (shadow){
            radius = centerX - ringWidth;
            arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            float shadowAngle = toDegrees(nowMinutes);
            canvas.drawArc(arcBounds, -90, shadowAngle, true, paints[11]);
            computeSpoke(0.0, shadowAngle + 90, centerX, ringWidth);
            canvas.drawLine(startX, startY, endX, endY, paints[18]);
        }
        if(selectedIndex>-1){
            // The disc is repainted because the shade wedge and the spokes also cross the centre;
            // the selected aspect's glyph is then drawn on top.
            canvas.drawCircle(centerX, centerY, innerRadius, paints[0]);
            canvas.drawText(""+glyphs[selectedAspectType],centerX , centerY + (symbolSize/3), paints[12]);
        }
        canvas.drawText("{", textOffset, (centerY*2.0f) - textOffset, paints[12]);
        canvas.drawText("}", (centerX*2.0f) - textOffset, (centerY*2.0f) - textOffset, paints[12]);
        // Because of this reset, switching from mode 1 to mode 5 always starts the spin from the
        // top.
        spinAngle = 0;
        }else if(mode==5){
            computeSpoke(0.0, spinAngle + 90, centerX, ringWidth);
            canvas.drawLine(startX, startY, endX, endY, paints[18]);
        try { Thread.sleep(20); } catch(InterruptedException e) { }
            spinAngle = spinAngle+30;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // The view is a square whose side is the smaller of the two resolved sizes.
        int d = Math.min(chooseSize(wSpecMode, wSpecSize),
                chooseSize(hSpecMode, hSpecSize));
        setMeasuredDimension(d, d);
        // All geometry derives from the half side, and d/2 is integer division, so an odd side
        // rounds the centre down. With d 300: centerX 150, innerRadius 30, ringWidth 15,
        // outerRadius 135, text sizes 30, 18 and 12, and hour labels 12.
        centerX = d/2;
        centerY = centerX;
        // Half the gap between the edge and the x of the dial circle's 45-degree point, which
        // places corner labels outside the circle; about 21.97 for centerX 150.
        textOffset = ((float)(centerX - (centerX*(Math.cos(Math.PI/4)))))/2;
        innerRadius = centerX/5;
        ringWidth = centerX/10;
        outerRadius = centerX - ringWidth;
        symbolSize = (int)centerX/5;
        smallTextSize = (int)centerX/8;
        tinyTextSize = (int)centerX/12;
        paints[9].setTextSize((int)(centerX/12));
        paints[12].setTextSize(symbolSize);
        paints[16].setTextSize(smallTextSize);
        paints[17].setTextSize(tinyTextSize);
    }
}
