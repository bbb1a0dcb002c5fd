/*
 * Builds a Google Maps marker icon for a cluster: a round badge with a downward pointer, a
 * drawable resource drawn inside it and, optionally, a small count bubble at the top. drawMarker
 * stores the count text, fetches the ScalingUtil singleton and decodes the drawable, then hands it
 * to draw, which paints everything onto a new ARGB bitmap and wraps it in MarkerOptions. draw
 * depends on the scalingUtil and number fields set by drawMarker, so drawMarker has to run first,
 * and getOptions returns null until draw has run. The position is set on the options only when the
 * two-argument constructor supplied one.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtetia.groupup.R;
import com.evtetia.groupup.utils.ScalingUtil;

public class GUCluster {

    Context ctx;
    MarkerOptions options;
    String number;
    LatLng position;
    ScalingUtil scalingUtil;

    public GUCluster(Context ctx) {
        this.ctx = ctx;
    }

    public GUCluster(Context ctx, LatLng position) {
        this.ctx = ctx;
        this.position = position;
    }

    public void drawMarker(String number){
        this.number = number;
        scalingUtil = ScalingUtil.getInstance();
        BitmapFactory.Options option = new BitmapFactory.Options();
        // inScaled false keeps the resource at its stored pixel size instead of scaling it by
        // screen density; draw resizes it to fit the badge anyway.
        option.inScaled = false;
        option.inDither = false;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap activity_bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_marker_activity, option);
        draw(activity_bmp);
    }

    public void draw(Bitmap c) {
        Bitmap sbmp = null;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displaymetrics);
        int dw = displaymetrics.widthPixels;
        int dh = displaymetrics.heightPixels;
        Bitmap bmp;

        // The canvas is 65 wide by 85 tall in getPixels units; the circle of diameter 65 is
        // centred at height 42.5, so it spans about 10 to 75, leaving room for the pointer below
        // and the count bubble above.
        if (dw < dh) {
            bmp = Bitmap.createBitmap(scalingUtil.getPixels(65), scalingUtil.getPixels(85),
                    Bitmap.Config.ARGB_8888);
        } else {
            bmp = Bitmap.createBitmap(scalingUtil.getPixels(65), scalingUtil.getPixels(85),
                    Bitmap.Config.ARGB_8888);
        }


        if( c != null) {
            // The drawable is scaled to a square whose side is the canvas width minus the
            // gu_flower integer resource, so it fits inside the circle; it is placed later at the
            // gu_cluster_icon_left and gu_cluster_icon_top offsets.
            sbmp = Bitmap.createScaledBitmap(c, bmp.getWidth() - scalingUtil.getPixels(ctx.getResources().getInteger(R.integer.gu_flower)),
                    bmp.getWidth() - scalingUtil.getPixels(ctx.getResources().getInteger(R.integer.gu_flower)), true);
        }

        Paint picPaint = new Paint();
        picPaint.setAntiAlias(true);

        Canvas canvas1 = new Canvas(bmp);


        Paint circ;
        circ = new Paint();
        circ.setColor(ctx.getResources().getColor(R.color.cluster_outer));
        circ.setStyle(Paint.Style.FILL);
        circ.setAntiAlias(true);
        circ.setStrokeWidth(4.5f);

        Paint triangle;
        triangle = new Paint ();
        triangle.setColor(ctx.getResources().getColor(R.color.cluster_outer));
        triangle.setStyle(Paint.Style.FILL_AND_STROKE);
        triangle.setStrokeWidth(4);
        triangle.setAntiAlias(true);

        // The pointer tip sits at the bottom centre and its base is 24 wide and 14 above the tip,
        // e.g. tip near (32, 85) and base from (20, 71) to (44, 71) in getPixels units, so the
        // base is hidden under the circle drawn next.
        Point firstPoint = new Point(bmp.getWidth()/2,bmp.getHeight());
        Point p1 = new Point(firstPoint.x - scalingUtil.getPixels(12), firstPoint.y - scalingUtil.getPixels(14));
        Point p2 = new Point(p1.x + scalingUtil.getPixels(24), p1.y);

        Path trianglepath = new Path();
        trianglepath.setFillType(Path.FillType.EVEN_ODD);
        trianglepath.moveTo(firstPoint.x, firstPoint.y);
        trianglepath.lineTo(p1.x, p1.y);
        trianglepath.lineTo(p2.x, p2.y);
        trianglepath.moveTo(p2.x, p2.y);
        trianglepath.lineTo(p1.x, p1.y);
        trianglepath.close();

        Paint inner_blue = new Paint();
        inner_blue.setAntiAlias(true);
        inner_blue.setColor(ctx.getResources().getColor(R.color.cluster_inner));
        inner_blue.setStyle(Paint.Style.FILL_AND_STROKE);

        Paint white_border = new Paint();
        white_border.setAntiAlias(true);
        white_border.setColor(Color.WHITE);
        white_border.setStyle(Paint.Style.FILL_AND_STROKE);



        // The drawing order matters: pointer, outer circle, white circle 3 smaller, inner circle 4
        // smaller, so each later shape covers the middle of the earlier one, leaving a 3-unit
        // outer ring and a 1-unit white ring around the inner fill.
        canvas1.drawPath(trianglepath,triangle);
        canvas1.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2, circ);
        canvas1.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2-scalingUtil.getPixels(3), white_border);
        canvas1.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2-scalingUtil.getPixels(4), inner_blue);

        canvas1.drawBitmap(sbmp, scalingUtil.getPixels(ctx.getResources().getInteger(R.integer.gu_cluster_icon_left)), scalingUtil.getPixels(ctx.getResources().getInteger(R.integer.gu_cluster_icon_top)), picPaint);

        // An empty count string skips the bubble; number must be non-null here.
        if (!number.equals("")) {
            Paint blue;
            blue = new Paint();
            blue.setColor(ctx.getResources().getColor(R.color.groupup_blue));
            blue.setTextAlign(Paint.Align.CENTER);

            // The counts "10" and "10+" use text size 10 so they fit inside the white circle of
            // radius 8; every other string uses 12.
            if(number.equals("10+") || number.equals("10")){
                blue.setTextSize(scalingUtil.getPixels(10));
            }else{
                blue.setTextSize(scalingUtil.getPixels(12));
            }

            Paint activity_bg;
            activity_bg = new Paint();
            activity_bg.setColor(ctx.getResources().getColor(android.R.color.white));
            activity_bg.setStyle(Paint.Style.FILL);
            activity_bg.setAntiAlias(true);
            activity_bg.setStrokeWidth(4.5f);

            Paint activity_stroke;
            activity_stroke = new Paint();
            activity_stroke.setStyle(Paint.Style.FILL);
            activity_stroke.setColor(ctx.getResources().getColor(R.color.cluster_outer));
            activity_stroke.setAntiAlias(true);
            activity_bg.setStrokeWidth(5);


            Paint activity_pic_pnt = new Paint();
            activity_pic_pnt.setAntiAlias(true);

            // Bubble: a cluster_outer circle of radius 10 at the top centre, a white circle of
            // radius 8 over it, and the text baseline at 14, which roughly centres the text in the
            // 0 to 20 band.
            canvas1.drawCircle(bmp.getWidth()/2, scalingUtil.getPixels(10), scalingUtil.getPixels(10), activity_stroke);
            canvas1.drawCircle(bmp.getWidth()/2, scalingUtil.getPixels(10), scalingUtil.getPixels(8), activity_bg);
            canvas1.drawText(number, bmp.getWidth() / 2, scalingUtil.getPixels(14), blue);

        }
        // Each call builds a new MarkerOptions, so an icon from an earlier call is not kept.
        options = new MarkerOptions();

        options.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        if(position != null)
            options.position(position);
    }

    public MarkerOptions getOptions(){
        return options;
    }
}
