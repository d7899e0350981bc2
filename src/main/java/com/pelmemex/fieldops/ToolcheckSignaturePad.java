/*
 * Draws a finger signature as one Path and exports it as a scaled PNG data URL, or shows a
 * previously stored signature as a bitmap. Touch events extend the path and add up the stroke
 * length in distance. restore() loads a stored value into existing and existingBitmap, and the
 * first new touch discards it. value() returns the stored value unless enough new ink has been
 * drawn, and both restore and value pass the data URL through ToolcheckDevicePolicy.signature.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

// Touch signature pad; value() returns the drawing as a PNG data URL.
public final class ToolcheckSignaturePad extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
  /**
   * distance is the total drawn length in pixels across all strokes; existing holds the restored
   * data URL until a new touch replaces it.
   */
  private float lastX, lastY, distance; private String existing = ""; private Bitmap existingBitmap; private Runnable changed;
  public ToolcheckSignaturePad(Context context) { super(context); paint.setColor(Color.rgb(49,61,67)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); setBackgroundColor(Color.WHITE); setContentDescription("Draw your signature"); }
  @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (existingBitmap!=null) canvas.drawBitmap(existingBitmap,null,new android.graphics.Rect(0,0,getWidth(),getHeight()),null); canvas.drawPath(path, paint); }
  @Override public boolean onTouchEvent(MotionEvent event) {
    float x=event.getX(), y=event.getY();
    // Stops parents such as scroll views from taking over the gesture. A touch over a restored
    // signature clears the path first; otherwise new strokes add to the current path.
    if (event.getAction()==MotionEvent.ACTION_DOWN) { getParent().requestDisallowInterceptTouchEvent(true); if (!existing.isEmpty()) { path.reset(); distance=0; } existing=""; if (existingBitmap!=null) existingBitmap.recycle(); existingBitmap=null; path.moveTo(x,y); lastX=x; lastY=y; invalidate(); return true; }
    // Each segment length adds to distance; only lifting the finger notifies the listener, so a
    // cancelled gesture does not.
    if (event.getAction()==MotionEvent.ACTION_MOVE || event.getAction()==MotionEvent.ACTION_UP) { distance += Math.hypot(x-lastX,y-lastY); lastX=x; lastY=y; path.lineTo(x,y); invalidate(); if (event.getAction()==MotionEvent.ACTION_UP) { getParent().requestDisallowInterceptTouchEvent(false); if (changed!=null) changed.run(); } return true; }
    if (event.getAction()==MotionEvent.ACTION_CANCEL) { getParent().requestDisallowInterceptTouchEvent(false); return true; }
    return false;
  }
  public void onChanged(Runnable listener) { changed=listener; }
  /**
   * clear() runs first, so any earlier drawing is dropped even when value is null or empty. The
   * base64 part is read from just after the fixed PNG data URL prefix.
   */
  public void restore(String value) {
    clear();
    if (value != null && !value.isEmpty()) {
      try {
        ToolcheckDevicePolicy.signature(value); byte[] bytes=Base64.decode(value.substring("data:image/png;base64,".length()),Base64.NO_WRAP);
        Bitmap decoded=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        if (decoded!=null) { existing=value; existingBitmap=decoded; invalidate(); }
      } catch (Exception ignored) { /* An invalid stored signature leaves the pad empty. */ }
    }
  }
  public void clear() { path.reset(); distance=0; existing=""; if (existingBitmap!=null) existingBitmap.recycle(); existingBitmap=null; invalidate(); }
  public String value() {
    // Less than 8 pixels of new ink counts as no drawing and returns the restored value, which is
    // empty if none was restored.
    if (distance < 8) return existing;
    if (getWidth() <= 0 || getHeight() <= 0) return "";
    // Width is capped at 700 and height follows the view's aspect ratio, clamped to 100 through
    // 280. A 1000 by 400 view gives 700 by 280, and a 300 by 20 view gives 300 by 100.
    int width = Math.min(700, getWidth()), height = Math.max(100, Math.min(280, Math.round(width * getHeight() / (float) getWidth())));
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE); canvas.scale(width / (float) getWidth(), height / (float) getHeight()); canvas.drawPath(path, paint);
    ByteArrayOutputStream output = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); bitmap.recycle();
    String value = "data:image/png;base64,"+Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP);
    // The encoded result goes through ToolcheckDevicePolicy.signature before it is returned, so if
    // that call throws, value() throws instead of returning.
    ToolcheckDevicePolicy.signature(value); return value;
  }
}
