/*
 * Produces small JPEG byte arrays and bitmaps from image files. loadScaledJpeg and
 * decodeSampledBitmap read only the bounds first, let computeSampleOptions pick a sample size of
 * 1, 2, 4 or 8 from the pixel count, and then decode for real. loadScaledJpeg scales and
 * EXIF-rotates the result through scaleAndRotate and compresses it with toJpegBytes. When decoding
 * returns null, it draws the file extension as a label instead. loadUriBitmap decodes a content
 * Uri, applies its EXIF rotation and deletes the file at the Uri path.
 */
package com.rallevex.mymedical;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public final class BitmapUtils {

  /**
   * Set on the first getBlankDrawable call and shared afterwards by every caller.
   */
  public static Drawable blankDrawable;

  public static Drawable getBlankDrawable() {
    if(blankDrawable==null) {
      blankDrawable = ResourceUtils.getResources().getDrawable(R.drawable.blank_file);
    }
    return blankDrawable;
  }

  /**
   * Returns JPEG bytes of either the photo or a label image, and null only when JPEG compression
   * fails.
   */
  public static byte[] loadScaledJpeg(File tempFile) {
    
    Bitmap bitmap = null;
    byte[] data = null;

    BitmapFactory.Options thumbOptions = new BitmapFactory.Options();

    thumbOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(tempFile.getPath(), thumbOptions);

    thumbOptions = computeSampleOptions(thumbOptions);
    bitmap = BitmapFactory.decodeFile(tempFile.getPath(), thumbOptions);
    
    if(bitmap==null){
      data = createLabelImage(tempFile);
    } else {

      //Get orientation for the image
      ExifInterface exif = null;
      try {
        exif = new ExifInterface(tempFile.getPath());
      } catch(IOException e){
      }
      // Without exif data the image is treated as normally oriented
      int orientation = exif == null ? 1 : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

      // With forThumb false nothing is cropped: a 4000x3000 photo decoded at sample 4 is 1000x750,
      // is scaled by 0.512 to 512x384, and with a 90 degree tag ends up 384x512.
      bitmap = scaleAndRotate(bitmap, false, orientation);
      data = toJpegBytes(bitmap);
    }
    
    return data;
  }

  /**
   * Generate an image showing the file type/extension
   */
  private static byte[] createLabelImage(File file){
    // Get the file's extension
    String labelString = FileUtils.getExtension(file.getPath()).toUpperCase(Locale.getDefault());
    Bitmap icon = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888);
    icon.setDensity(160);
    Canvas canvas = new Canvas(icon);
    canvas.drawColor(Color.WHITE);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.rgb(60, 160, 220));
    p.setStyle(Paint.Style.FILL);
    p.setTypeface(Typeface.DEFAULT_BOLD);
    p.setTextAlign(Paint.Align.CENTER);
    int textSize = 96;
    Rect size = new Rect();
    // This is a do-while, so the first size tried is 91. It drops 5 points at a time until the
    // label is at most 192 pixels wide, half the canvas, or the size reaches 1.
    do {
      textSize -= 5;
      p.setTextSize(textSize);
      p.getTextBounds(labelString, 0, labelString.length(), size);
    } while(size.width()>192 && textSize >1);
    // Centered alignment puts the middle of the text at x=192, and adding half the text height to
    // the 192 baseline roughly centers it vertically.
    canvas.drawText(labelString, icon.getWidth()/2, 192+size.height()/2, p);
    return toJpegBytes(icon);
  }

  /**
   * Multiply the bitmap, center-cropped, onto the default icon for files.
   */
  public static Bitmap overlayOnBlank(Bitmap bitmap) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Keeps the resource at its stored pixel size instead of scaling it for screen density.
    options.inScaled = false;

    Resources res = ResourceUtils.getResources();
    Bitmap blank = BitmapFactory.decodeResource(res, R.drawable.blank_file, options);
    Bitmap composite = blank.copy(Bitmap.Config.ARGB_8888, true);

    // Without a photo the blank bitmap itself is returned, not the mutable copy.
    if(bitmap==null || composite==null){
      return blank;
    }
    Canvas canvas = new Canvas(composite);

    Paint paint = new Paint();
    // Multiply keeps the icon's dark outline while its white areas take the photo's colors.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

    Rect dims = new Rect(0, 0, composite.getWidth(), composite.getHeight());

    Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

    float destAspect = (float) dims.width() / (float) dims.height();
    float srcAspect = (float) src.width() / (float) src.height();

    // Trims the source evenly so it matches the icon's aspect. Example: a 400x200 photo on a
    // 100x100 icon has srcAspect 2 and widthChange 200, and keeps columns 100 to 300.
    if (srcAspect > destAspect) {
      int widthChange = (int) (src.width() - destAspect * src.height());

      src.left = src.left + widthChange / 2;
      src.right = src.right - widthChange / 2;
    } else {
      // A 200x400 photo on the same icon loses 200 rows the same way, keeping rows 100 to 300.
      int heightChange = (int) (src.height() - (float) src.width() * dims.height() / dims.width());
      src.top = src.top + heightChange / 2;
      src.bottom = src.bottom - heightChange / 2;
    }

    canvas.drawBitmap(bitmap, src, dims, paint);

    return composite;
  }

  /**
   * Does the following in the following order
   * 1) scale the bitmap
   * 2) crop (if necessary)
   * 3) rotate
   *
   * @param bitmap the bitmap to scale
   * @param forThumb whether or not the bitmap is cropped to a square
   * @param orientation the exif orientation of the bitmap
   * @return a scaled bitmap
   */
  static Bitmap scaleAndRotate(Bitmap bitmap, boolean forThumb, int orientation) {
    final int targetSize;
    
    targetSize = 384;
    
    float scaleDimen = 0;
    int srcWidth = bitmap.getWidth();
    int srcHeight = bitmap.getHeight();
    
    int cropWidthDiff = 0;
    int cropHeightDiff = 0;
    
    // Images with either side at or below 384 px keep their size and are not cropped; only the
    // EXIF rotation is applied to them.
    // Example: 4000x3000 gives scale 0.128 and cropWidthDiff 1000. A thumbnail is then taken from
    // x=500, 3000 px wide, which ends up 384x384.
    if (srcWidth <= targetSize || srcHeight <= targetSize) {
      scaleDimen = 1;
    } else if (srcWidth > srcHeight) {
      scaleDimen = (float)targetSize / (float)srcHeight;
      cropWidthDiff = srcWidth - srcHeight;
    } else {
      scaleDimen = (float)targetSize / (float)srcWidth;
      cropHeightDiff = srcHeight -srcWidth;
    }
    
    // Scale comes before rotation in the matrix. EXIF values other than the three rotations, such
    // as flips, get only the scale.
    Matrix m = new Matrix();
    m.postScale(scaleDimen, scaleDimen);
    
    switch (orientation) {
    case ExifInterface.ORIENTATION_ROTATE_90:
      m.postRotate(90);
      break;
    case ExifInterface.ORIENTATION_ROTATE_180:
      m.postRotate(180);
      break;
    case ExifInterface.ORIENTATION_ROTATE_270:
      m.postRotate(270);
      break;
    }
    if (!forThumb) {
      cropHeightDiff = 0;
      cropWidthDiff = 0;
    }
    // Half of each difference is the crop offset, which centers the square thumbnail.
    bitmap = Bitmap.createBitmap(bitmap, cropWidthDiff / 2, cropHeightDiff / 2,
    srcWidth - cropWidthDiff, srcHeight - cropHeightDiff, m, true);
    
    return bitmap; 
  }

  public static byte[] toJpegBytes(Bitmap bitmap){
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 65, stream)) {
      return stream.toByteArray();
    }
    return null;
  }

  /**
   * Compute the sample size to apply to the bitmap from its pixel count
   */
  private static BitmapFactory.Options computeSampleOptions(BitmapFactory.Options options){
    // Example: 4000x3000 is 12,000,000 pixels, above pix2 but not above pixmax, so sample size 4
    // decodes 1000x750.
    int pixmax = 16000000;
    int pix2 = 4000000;
    int pix3 = 1000000;
    BitmapFactory.Options thumbOptions = null;
    if(options != null){
      int width = options.outWidth;
      int height = options.outHeight;
      int pixel = width * height;
      // A failed bounds decode leaves negative sizes. Then null is returned and the caller's
      // second decode uses default options.
      if(width>=0 && height>=0){
        int dim = 1;
        if(pixel>pixmax){
          dim=8;
        } else if(pixel>pix2){
          dim=4;
        } else if(pixel>pix3){
          dim=2;
        }
        thumbOptions = new BitmapFactory.Options();
        thumbOptions.inSampleSize = dim;
      }
    }
    return thumbOptions;
  }

  /**
   * Opening failures reach loadUriBitmap as FileNotFoundException, and close errors are ignored.
   */
  private static Bitmap decodeSampledBitmap(ContentResolver context, Uri uri) throws FileNotFoundException {
    AssetFileDescriptor descriptor = null;
    Bitmap bitmap = null;
    try {
      descriptor = context.openAssetFileDescriptor(uri, "r");
      
      BitmapFactory.Options thumbOptions = new BitmapFactory.Options();

      thumbOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, thumbOptions);

      thumbOptions = computeSampleOptions(thumbOptions);
      bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, thumbOptions);
    } finally {
      if(descriptor!=null) {
        try {
          descriptor.close();
        } catch(IOException e) {}
      }
    }

    return bitmap;
  }

  /**
   * The EXIF tag is read from uri.getPath() as a local file path. Returns null when opening the
   * Uri or reading EXIF throws an IOException.
   */
  public static Bitmap loadUriBitmap(ContentResolver context, Uri uri){

    context.notifyChange(uri, null);
    Bitmap effectiveBitmap;
    
    try {

      effectiveBitmap = decodeSampledBitmap(context, uri);
  
      //Correct for orientation
      ExifInterface exif = new ExifInterface(uri.getPath());
      String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
      
      if(orientString!=null){
        Matrix m = new Matrix();
        switch (Integer.parseInt(orientString)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          m.postRotate(90);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          m.postRotate(180);
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          m.postRotate(270);
          break;
        }
        if(!m.isIdentity()){
          effectiveBitmap = Bitmap.createBitmap(effectiveBitmap, 0, 0, effectiveBitmap.getWidth(), effectiveBitmap.getHeight(), m, false);
        }
      } 
    } catch(FileNotFoundException e){
      return null;
    } catch(IOException e){
      return null;
    } finally {
      // The file at the Uri path is deleted on every exit, after a success or a null return alike.
      File f = new File(uri.getPath());
      f.delete();
    }
    return effectiveBitmap;
  }

}
