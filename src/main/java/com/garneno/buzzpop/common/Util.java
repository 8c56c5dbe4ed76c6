/*
 * Static helpers for an Android app that decode, scale, crop, rotate and save bitmaps, dim and
 * tear down views, copy files, read media durations, format dates and times, test the API level
 * and hold the ad manager state. The bitmap helpers chain together: getBitmapThumbnail decodes and
 * then calls centerCropImage, which scales through matrixResize before cropping, and
 * rotateBitmap(Context, String) reads the EXIF angle with rotationForImage before rotating.
 * matrixResize, rotateBitmap and, through them, centerCropImage and getBitmapThumbnail recycle the
 * bitmap they are given, so callers must use only the returned one. setAlpha is the shared dimming
 * step behind touchListener, setEnableState and setToggleState, and the date helpers build on
 * sprintf and stringFromTimeStamp. The ad fields stay null until initAdManager runs, and track,
 * openBrowser and sendConversion do nothing before that.
 */
package com.garneno.buzzpop.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garneno.buzzpop.HomeActivity;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.APPTIZER.android.AdManager;
import jp.APPTIZER.android.LtvManager;

public class Util {

    /**
     * One shared listener dims a view to a quarter opacity while it is pressed and restores it on
     * release or cancel. It keeps no state, so it can be attached to any number of views. It
     * returns false, so the view still receives the event and its own click handling runs.
     */
    public static final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Dim the view while it is pressed
                Util.setAlpha(v, 0.25f);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Util.setAlpha(v, 1f);
            }
            return false;
        }
    };

	/**
	 * The ad manager and its wrapper are created together, once, by initAdManager and shared by
	 * every caller of this class. Both stay null until then, and each helper below checks for null
	 * before use.
	 */
	private static AdManager ad=null;
	private static LtvManager ltv=null;

    /**
     * Decodes the file at full resolution and stretches it into a new transparent ARGB_8888 bitmap
     * of width by height, so the aspect ratio is not kept. For example, a 400x300 photo requested
     * at 200x200 comes back 200x200 with the picture squeezed horizontally.
     */
    public static Bitmap getBitmap(String paramPath, int paramWidth, int paramHeight) {
        Bitmap bmpSourcePhoto = null;
        Bitmap retBitmap = null;

        int _x = 0;
        int _y = 0;
        int width = paramWidth;
        int height = paramHeight;

        // decodeFile returns null for a missing or undecodable file rather than throwing, so this
        // single check covers both cases.
        bmpSourcePhoto = BitmapFactory.decodeFile(paramPath);
        if (bmpSourcePhoto == null) {
            return null;
        }

        // If either dimension is 0, both fall back to the source size; a request of 200x0
        // therefore yields the original size, not a 200-wide image.
        if (width == 0 || height == 0) {
            width = bmpSourcePhoto.getWidth();
            height = bmpSourcePhoto.getHeight();
        }

        retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (retBitmap == null) {
            return null;
        } else {
            retBitmap.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(retBitmap);
            // A null source rect means the whole bitmap is drawn, scaled to fill the destination
            // rect.
            c.drawBitmap(bmpSourcePhoto, null, new Rect(_x, _y, width, height), null);
        }
        return retBitmap;
    }

    /**
     * Works like the path overload but takes an already decoded bitmap, which is left untouched
     * and not recycled. The copy is stretched to width by height, or kept at the bitmap's own size
     * when either value is 0.
     */
    public static Bitmap getBitmap(Bitmap paramBmp, int paramWidth, int paramHeight) {
        if (paramBmp == null) {
            return null;
        }
        Bitmap retBitmap = null;

        int _x = 0;
        int _y = 0;
        int width = paramWidth;
        int height = paramHeight;

        if (width == 0 || height == 0) {
            width = paramBmp.getWidth();
            height = paramBmp.getHeight();
        }

        retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (retBitmap == null) {
            return null;
        } else {
            retBitmap.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(retBitmap);
            c.drawBitmap(paramBmp, null, new Rect(_x, _y, width, height), null);
        }
        return retBitmap;
    }

    /**
     * Resize original bitmap to thumbnail and save to file
     */
    public static boolean saveResizedThumbnail(Bitmap originalBmp, boolean needRecycleBitmap, String dest, Context context) {
        // Writes the bitmap as it is, at its current size, as a quality-100 JPEG; no scaling
        // happens here. Returns false for a null or recycled bitmap, an empty dest or a null
        // context.
        boolean result = false;
        if ((originalBmp == null)
                || (originalBmp.isRecycled())
                || TextUtils.isEmpty(dest)
                || (context == null)) {
            return result;
        }

		/* Write bitmap to a temp file as JPEG at full quality. */
        OutputStream w_os;
		// The JPEG goes to dest plus "_temp" first and is renamed to dest only after the stream is
		// closed, so dest never holds a partly written file. The return value is the rename
		// result, so it is false if the rename fails even when the write succeeded.
		String w_strTemp = dest + "_temp";
		File w_fileThumb = new File(w_strTemp);
        try {
            w_os = new FileOutputStream(w_fileThumb);
            originalBmp.compress(Bitmap.CompressFormat.JPEG, 100, w_os);

			/* flush and close stream. */
            if (w_os != null) {
                w_os.flush();
                w_os.close();
            }

            // Recycling comes after compress and close because compress still reads the pixels.
            // Once the bitmap is recycled the caller must not draw or reuse it, even if the rename
            // later fails.
            if (needRecycleBitmap) {
                originalBmp.recycle();
            }

            result = new File(w_strTemp).renameTo(new File(dest));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

	/**
	 * Draw the source image onto a white background and save it as JPEG to dest.
	 */
	public static boolean convertImage(String source, String dest, Context context) {
		// Decodes source, paints it over a white background and writes it to dest as a JPEG.
		// Returns false on empty arguments, a missing source, a decode failure or a failed rename.
		// The white fill matters because JPEG has no alpha channel, so transparent areas come out
		// white.
		if (TextUtils.isEmpty(source) || TextUtils.isEmpty(dest) || context == null) {
			return false;
		}

		File w_fileTemp = new File(source);
		if (!w_fileTemp.exists()) {
			return false;
		}

		Bitmap w_bitmap = null;
		try {
			BitmapFactory.Options w_options1 = new BitmapFactory.Options();
			// An inSampleSize of 1 decodes at full resolution, so the output keeps the source's
			// pixel size.
			w_options1.inSampleSize = 1;
			w_options1.inJustDecodeBounds = false;
			w_bitmap = BitmapFactory.decodeFile(source, w_options1);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (w_bitmap == null) {
			return false;
		}

		boolean result = false;
		// Image rect
		int x = 0;
		int y = 0;
		int width = w_bitmap.getWidth();
		int height = w_bitmap.getHeight();

		// create result bitmap
		Bitmap w_newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (w_newBitmap == null) {
			return false;
		} else {
			// set white background
			w_newBitmap.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(w_newBitmap);
			canvas.drawBitmap(w_bitmap, null, new Rect(x, y, width, height), null);
		}

		/* Write bitmap to a temp file as JPEG at full quality. */
		OutputStream w_outStream;
		// The temporary file sits beside source rather than dest and is then renamed to dest. The
		// rename can fail when the two paths are on different file systems, and the method then
		// returns false.
		String w_strTemp = source + "_temp";
		File w_fileThumb = new File(w_strTemp);
		try {
			w_outStream = new FileOutputStream(w_fileThumb);
			w_newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, w_outStream);

			/* flush and close stream. */
			if (w_outStream != null) {
				w_outStream.flush();
				w_outStream.close();
			}

			if (w_newBitmap != null) {
				// The white-filled copy is recycled once it is written because it is not returned
				// to the caller.
				w_newBitmap.recycle();
			}

			result = w_fileThumb.renameTo(new File(dest));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Get a bitmap image by same ratio, shrinkable.
     */
    public static Bitmap getBitmapThumbnail(Context context, String path,
				    int width, int height) {
        // Decodes the whole file at full size, then center-crops it to width by height through
        // centerCropImage. Returns null for an empty path, a decode failure or a failed crop;
        // thrown errors are caught and printed.
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options w_options1 = new BitmapFactory.Options();
            w_options1.inSampleSize = 1;
            w_options1.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, w_options1);

            if (bitmap != null) {
                // Crop image for objective ratio
                bitmap = centerCropImage(bitmap, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Scales the image so its height matches desireHeight for a landscape source, or its width
     * matches desireWidth for a portrait one, then cuts a desireWidth by desireHeight window from
     * the center. Example: 400x300 to 200x200 scales to 266x200 (200*400/300, truncated) and crops
     * from x = (266-200)/2 = 33. A 300x400 source becomes 200x266 and crops from y = 33.
     */
    public static Bitmap centerCropImage(Bitmap originalBmp, int desireWidth, int desireHeight) {
        Bitmap bitmap = null;
        if (originalBmp == null || originalBmp.isRecycled()) {
            return bitmap;
        }

        int w_width = originalBmp.getWidth();
        int w_height = originalBmp.getHeight();
        if (w_width <= 0 || w_height <= 0) {
            return bitmap;
        }

        int w_scaleWidth = w_width;
        int w_scaleHeight = w_height;
        boolean w_bNeedCrop = false;
        if (w_width > w_height) {
            w_bNeedCrop = true;
            w_scaleWidth = (desireHeight * w_width) / w_height;
            w_scaleHeight = desireHeight;
        } else if (w_height > w_width) {
            w_bNeedCrop = true;
            w_scaleWidth = desireWidth;
            w_scaleHeight = (desireWidth * w_height) / w_width;
        } else if (w_height == w_width) {
            w_bNeedCrop = false;
            w_scaleWidth = desireWidth;
            w_scaleHeight = desireHeight;
        }

        Bitmap w_bitmap = matrixResize(originalBmp, w_scaleWidth, w_scaleHeight);
        // The crop assumes the scaled image covers the desired box. If it does not, as when a
        // 400x300 source is asked for 400x100 and scales to 133x100, createBitmap throws
        // IllegalArgumentException, which is caught, and null is returned.
        if (w_bNeedCrop && (w_bitmap != null) && !w_bitmap.isRecycled()) {
            try {
                w_width = w_bitmap.getWidth();
                w_height = w_bitmap.getHeight();

                Matrix w_matrix = new Matrix();
                // A scale of 1 on both axes keeps the cropped pixels at their resized size.
                w_matrix.postScale(1, 1);

                int w_dx = 0;
                int w_dy = 0;
                if (w_scaleWidth > w_scaleHeight) {
                    w_dx = (w_scaleWidth - desireWidth) / 2;
                } else if (w_scaleHeight > w_scaleWidth) {
                    w_dy = (w_scaleHeight - desireHeight) / 2;
                }
                bitmap = Bitmap.createBitmap(w_bitmap, w_dx, w_dy, desireWidth, desireHeight, w_matrix, true);
                // createBitmap can hand back its source unchanged, so the intermediate bitmap is
                // recycled only when a distinct one came back.
                if (bitmap != w_bitmap) {
                    w_bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            // If matrixResize failed and returned null, the original bitmap is returned. Otherwise
            // the resized bitmap is returned, and the original has already been recycled by
            // matrixResize unless createBitmap returned it unchanged.
            bitmap = (w_bitmap == null) ? originalBmp : w_bitmap;
        }
        return bitmap;
    }

    /**
     * Scales the whole bitmap to newWidth by newHeight with a filtered matrix; for 400x300 to
     * 200x150 both factors are 0.5. Returns null for a null or recycled input, or on failure.
     */
    public static Bitmap matrixResize(Bitmap originalBmp, int newWidth, int newHeight) {
        Bitmap bitmap = null;
        if (originalBmp == null || originalBmp.isRecycled()) {
            return bitmap;
        }

        try {
            Matrix w_matrix = new Matrix();
            // resize the bit map
            w_matrix.postScale((float) newWidth / (float) originalBmp.getWidth(),
                    (float) newHeight / (float) originalBmp.getHeight());

            bitmap = Bitmap.createBitmap(originalBmp, 0, 0, originalBmp.getWidth(),
                    originalBmp.getHeight(), w_matrix, true);
            // The input is recycled whenever a new bitmap was made, so the caller loses it. When
            // createBitmap returns the input itself, as it can for an identity scale, the input is
            // kept.
            if (bitmap != originalBmp) {
                originalBmp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // Get rotation of image exif
    public static float rotationForImage(Context context, String path) {
        // Reads the EXIF orientation tag and turns it into a clockwise angle of 0, 90, 180 or 270.
        // An empty path, a missing tag or an unreadable file gives 0.
        float angle = 0;
        if (TextUtils.isEmpty(path)) {
            return angle;
        }

        try {
            ExifInterface exif = new ExifInterface(path);
            // The default of 1 is the normal orientation, so images without the tag map to 0.
            int rotation = (int) exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,1));
            if (rotation != 0) {
                angle = rotation;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return angle;
    }

    /**
     * Only the three pure rotation values are mapped; every other orientation value, including the
     * mirrored ones, returns 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Decodes the file at a quarter of each dimension and rotates it upright by its EXIF angle. A
     * 4000x3000 photo decodes to 1000x750 and, with a 90-degree tag, comes back 750x1000. Returns
     * null for a null context, an empty path or a failure.
     */
    public static Bitmap rotateBitmap(Context context, String path) {
        Bitmap bitmap = null;
        if ((context == null) || TextUtils.isEmpty(path)) {
            return bitmap;
        }

        try {
            float w_fRotated = rotationForImage(context, path);

            BitmapFactory.Options w_options = new BitmapFactory.Options();
            // An inSampleSize of 4 keeps one pixel in sixteen, which keeps memory low; the result
            // is therefore never at full resolution.
            w_options.inSampleSize = 4;
            w_options.inJustDecodeBounds = false;

            Bitmap w_bitmap = BitmapFactory.decodeFile(path, w_options);
            bitmap = rotateBitmap(w_bitmap, w_fRotated);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Rotates by 90, 180 or 270 degrees and recycles the input, returning the new bitmap. If
     * creation fails it returns null and the input is not recycled. Any other angle, including 0,
     * returns the same bitmap untouched.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotate) {
        if (bitmap == null) {
            return null;
        }

        Bitmap bitmap2 = null;
        if (rotate == 90 || rotate == 180 || rotate == 270) {
            if (bitmap != null) {
                try {
                    Matrix w_mtx = new Matrix();
                    w_mtx.postRotate(rotate);
                    bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), w_mtx, true);
                    if ((bitmap != null) && (!bitmap.isRecycled())) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap2;
        } else {
            return bitmap;
        }
    }

    /**
     * Sets the enabled flag and shows a disabled view at quarter opacity, the same level
     * touchListener uses while a view is pressed.
     */
    public static void setEnableState(View view, boolean state) {
        if (state) {
            setAlpha(view, 1f);
        } else {
            setAlpha(view, 0.25f);
        }
        view.setEnabled(state);
    }

    /**
     * Toggle-button variant of setEnableState, using the same alpha levels of 1 and 0.25.
     */
    public static void setToggleState(ToggleButton button, boolean state) {
        button.setEnabled(state);

        if (state) {
            setAlpha(button, 1f);
        } else {
            setAlpha(button, 0.25f);
        }
    }

    /**
     * Converts density-independent pixels to pixels using the display metrics, truncating any
     * fraction. 10dp at density 1.5 gives 15px, and 3dp at 1.5 gives 4 after 4.5 is truncated.
     */
    public static int getPixels(Context context, int dipValue) {
        Resources res = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                res.getDisplayMetrics());
        return px;
    }

    /**
     * Returns {width, height} of the default display in pixels, or null for a null context. The
     * values follow the current orientation, so they swap when the device rotates.
     */
    public static int[] getDisplaySize(Context context) {
        if (context == null) {
            return null;
        }

        int[] size = new int[2];
        Display w_display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        size[0] = w_display.getWidth();
        size[1] = w_display.getHeight();

        return size;
    }

    /**
     * Returns {width, height} of a drawable resource by decoding it fully. A resId of -1 is
     * treated as no resource and gives null. A decode failure also gives null, because reading the
     * size of a null bitmap throws and the exception is caught.
     */
    public static int[] readBitmapSizeFromResource(Context context, int resId) {
        if ((context == null) || (resId == -1)) {
            return null;
        }

        int[] size = null;
        try {
            BitmapFactory.Options w_option = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, for this decode that is used
            // only to read the size.
            w_option.inPreferredConfig = Bitmap.Config.RGB_565;
            w_option.inPurgeable = true;
            w_option.inInputShareable = true;

            InputStream w_is = context.getResources().openRawResource(resId);
            if (w_is == null) {
                return null;
            }

            Bitmap w_bitmap = BitmapFactory.decodeStream(w_is, null, w_option);
            size = new int[] {w_bitmap.getWidth(), w_bitmap.getHeight()};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    // Create folder.
    public static void createDirectory(String strPath) {
        // Makes sure a directory exists at strPath, first deleting a plain file that occupies that
        // path. mkdirs also creates any missing parent directories.
        File directory = new File(strPath);
        if ((!directory.exists()) || directory.isFile()) {
            if (directory.isFile()) {
                directory.delete();
            }
            directory.mkdirs();
        }
    }

    /**
     * Copies the stream to target until read returns -1, then closes both streams, including the
     * caller's srcIns. A null stream does nothing, and errors are printed rather than thrown.
     */
    public static void copy(InputStream srcIns, File target) {
        InputStream ins = null;
        OutputStream outs = null;
        try {
            if (srcIns != null) {
                long length = srcIns.available();
                // The buffer size is available() clamped to the range 1 KiB to 512 KiB (0x400 and
                // 0x200 * 0x400 = 524288). A stream reporting 100 bytes gets 1024, and one
                // reporting 10 MB gets 524288. available() is only an estimate, so the loop still
                // reads to the end.
                int bufsize = Util.adjust((int) length, 0x400, 0x200 * 0x400);
                byte[] buf = new byte[bufsize];
                ins = srcIns;
                outs = new FileOutputStream(target);
                int count = ins.read(buf);
                while (count > -1) {
                    outs.write(buf, 0, count);
                    count = ins.read(buf);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outs != null) {
                try {
                    outs.close();
                } catch (IOException ignore) {
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Copies source to target with a buffer sized from the file length and clamped as in the
     * stream copy. Does nothing if source is missing. The (int) cast truncates lengths beyond the
     * int range before clamping, and the result still falls within 1 KiB to 512 KiB.
     */
    public static void copy(File source, File target) {
        if (source.exists()) {
            long length = source.length();
            int bufsize = Util.adjust((int) length, 0x400, 0x200 * 0x400);
            byte[] buf = new byte[bufsize];
            InputStream ins = null;
            OutputStream outs = null;
            try {
                ins = new FileInputStream(source);
                outs = new FileOutputStream(target);

                int count = ins.read(buf);
                while (count > -1) {
                    outs.write(buf, 0, count);
                    count = ins.read(buf);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outs != null) {
                    try {
                        outs.close();
                    } catch (IOException ignore) {
                    }
                }
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    // check for video file existing
    public static boolean checkValidFile(String path) {
        // True only when the path exists and is readable; it applies to any file, not just video.
        File w_fVideo = new File(path);
        if (w_fVideo.exists() && w_fVideo.canRead()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clamps value into the range [min, max]: adjust(5, 10, 20) is 10 and adjust(50, 10, 20) is
     * 20. If min exceeds max, max wins.
     */
    public static int adjust(int value, int min, int max) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * Sets view opacity and ignores null views. From API 11 the whole view fades. On older
     * versions only the background drawable's alpha changes, scaled to 0..255 (0.25 becomes 63),
     * so a view without a background looks unchanged there.
     */
    public static void setAlpha(View view, float alpha) {
        if (view != null) {
            if (Util.isHigherThanHoneyComb()) {
                view.setAlpha(alpha);
            } else {
                Drawable w_drawable = view.getBackground();
                if (w_drawable != null) {
                    w_drawable.setAlpha((int) (alpha * 255));
                }
            }
        }
    }

    /**
     * Tears down a view tree depth-first: it clears backgrounds, recycles bitmaps held by
     * ImageViews and detaches children, so none of these views can be shown again. A bitmap shared
     * with other views is recycled for those views as well.
     */
    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }

        root.setBackgroundDrawable(null);

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int count = group.getChildCount();
            // Children are visited before removeAllViews runs, since after removal getChildAt
            // would find nothing.
            for (int i = 0; i < count; i++) {
                if (group.getChildAt(i) == null) {
                    continue;
                }
                recursiveRecycle(group.getChildAt(i));
            }

            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are recycled but left attached.
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }

        if (root instanceof ImageView) {
            ImageView imgView = (ImageView) root;
            Drawable drawable = imgView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if ((bitmap != null) && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            imgView.setImageDrawable(null);
        }
    }

    /**
     * Reads the media duration in milliseconds, using MediaMetadataRetriever on API 10 and up and
     * a prepared MediaPlayer below that. A missing file gives an empty string, and read failures
     * leave the duration at 0.
     */
    @TargetApi(10)
    public static String getDuration(String path) {
        String out = "";

        if (!new File(path).exists()) {
            return out;
        }

        long dur = 0;
        // SDK_INT > 9 means API 10 or higher, the level @TargetApi(10) declares for
        // MediaMetadataRetriever.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            MediaMetadataRetriever metaRetriever = new android.media.MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(path);
                String w_strDuration =
                        metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A file with no duration metadata or one the retriever cannot read gives a
                // duration of 0.
                dur = Long.parseLong(w_strDuration);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        } else {
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();

                // reset, setDataSource and prepare must run in this order, because getDuration is
                // valid only once the player is prepared.
                mp.reset();
                mp.setDataSource(path);
                mp.prepare();
                dur = mp.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    mp.stop();
                    mp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        out = String.valueOf(((dur % (1000 * 60)) / 1000));

        return out;
    }

    /**
     * Formats milliseconds as mm:ss with zero padding; 125000 gives "02:05". Minutes are not
     * folded into hours, so 3700000 gives "61:40", and any value of 0 or below gives "00:00".
     */
    public static String getDuration(long dur) {
        if (dur <= 0) {
            return "00:00";
        }

        // ** 시간 설정
        String sec = String.valueOf(((dur % (1000 * 60)) / 1000));
        String min = String.valueOf((dur / (1000 * 60)));
        if (sec.length() == 1) {
            sec = "0" + sec;
        }
        if (min.length() == 1) {
            min = "0" + min;
        }

        return min + ":" + sec;
    }

    // %digit 만큼 포맷팅 함
    public static String sprintf(int digit, int num) {
        // Left-pads num with zeros to digit characters: sprintf(3, 7) gives "007". A value already
        // wider than digit, such as sprintf(2, 123), is returned unchanged.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(num);
        if (strBuf.length() > digit) {
            return strBuf.toString();
        }
        while (strBuf.length() < digit) {
            strBuf.insert(0, "0");
        }
        return strBuf.toString();
    }

    // gubun 조건에 따라 해당날짜의 지정값을 String 타입으로 리턴
    public static String getCurrDate(int gubun) {
        // Returns the current time as one field or pattern chosen by gubun, from 0 to 17; any
        // other value returns an empty string. The calendar uses the Japanese locale for its week
        // rules but the device's default time zone.
        Calendar _calendar = Calendar.getInstance(Locale.JAPAN);
        Date trialTime = new Date();
        String _rtn = "";
        _calendar.setTime(trialTime);
        String[] day = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

        switch (gubun) {
            case 0: // 년
                _rtn = "" + _calendar.get(Calendar.YEAR);
                break;
            case 1: // 월
                // Calendar.MONTH counts from 0, hence the +1: a month value of 2 prints as 3.
                _rtn = "" + (_calendar.get(Calendar.MONTH) + 1);
                break;
            case 2: // 일수(월기준)
                _rtn = "" + _calendar.get(Calendar.DAY_OF_MONTH);
                break;
            case 3: // 시간(24시간 기준)
                _rtn = "" + _calendar.get(Calendar.HOUR_OF_DAY);
                break;
            case 4: // 분
                _rtn = "" + _calendar.get(Calendar.MINUTE);
                break;
            case 5: // 초
                _rtn = "" + _calendar.get(Calendar.SECOND);
                break;
            case 6: // 요일(일요일0 월요일 1 ...)
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives 0 to 6,
                // the same range that indexes the day array in case 7.
                _rtn = "" + (_calendar.get(Calendar.DAY_OF_WEEK) - 1);// 요일은 -1;
                break;
            case 7: // 요일(영문)의 명칭
                _rtn = day[_calendar.get(Calendar.DAY_OF_WEEK) - 1];
                break;
            case 8: // YYYYmmdd (앞에 0 붙임)
                // The zero-padded fields join at fixed widths: month 3 and day 5 append "0305" to
                // the four-digit year, so the result is always eight characters.
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1)
                                + sprintf(2, _calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case 9: // YYYY-mm-dd (앞에 0 붙임)
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + "-"
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1)
                                + "-"
                                + sprintf(2, _calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case 10:// hh24miss (앞에 0 붙임)
                _rtn =
                        sprintf(2, _calendar.get(Calendar.HOUR_OF_DAY))
                                + sprintf(2, _calendar.get(Calendar.MINUTE))
                                + sprintf(2, _calendar.get(Calendar.SECOND));
                break;
            case 11:// hh24:mi:ss (앞에 0 붙임)
                _rtn =
                        sprintf(2, _calendar.get(Calendar.HOUR_OF_DAY))
                                + ":"
                                + sprintf(2, _calendar.get(Calendar.MINUTE))
                                + ":"
                                + sprintf(2, _calendar.get(Calendar.SECOND));
                break;
            case 12:// YYYYmmddhhmiss (앞에 0 붙임)
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1)
                                + sprintf(2, _calendar.get(Calendar.DAY_OF_MONTH))
                                + sprintf(2, _calendar.get(Calendar.HOUR_OF_DAY))
                                + sprintf(2, _calendar.get(Calendar.MINUTE))
                                + sprintf(2, _calendar.get(Calendar.SECOND));
                break;
            case 13:// YYYY-mm-dd hh24:mi:ss (앞에 0 붙임)
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + "-"
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1)
                                + "-"
                                + sprintf(2, _calendar.get(Calendar.DAY_OF_MONTH))
                                + " "
                                + sprintf(2, _calendar.get(Calendar.HOUR_OF_DAY))
                                + ":"
                                + sprintf(2, _calendar.get(Calendar.MINUTE))
                                + ":"
                                + sprintf(2, _calendar.get(Calendar.SECOND));
                break;
            case 14: // YYYY-mm
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + "-"
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1);
                break;
            case 15: // YYYY/mm/dd
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + "/"
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1)
                                + "/"
                                + sprintf(2, _calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case 16: // YYYY_mm_dd_hh_mi_ss_mmm
                // Milliseconds are padded to three digits, so 7 ms prints as "007" and the string
                // keeps a fixed length.
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + "_"
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1)
                                + "_"
                                + sprintf(2, _calendar.get(Calendar.DAY_OF_MONTH))
                                + "_"
                                + sprintf(2, _calendar.get(Calendar.HOUR_OF_DAY))
                                + "_"
                                + sprintf(2, _calendar.get(Calendar.MINUTE))
                                + "_"
                                + sprintf(2, _calendar.get(Calendar.SECOND))
                                + "_"
                                + sprintf(3, _calendar.get(Calendar.MILLISECOND));
                break;
            case 17:// YYYYmmddhhmissmmm (앞에 0 붙임)
                _rtn =
                        sprintf(4, _calendar.get(Calendar.YEAR))
                                + sprintf(2, _calendar.get(Calendar.MONTH) + 1)
                                + sprintf(2, _calendar.get(Calendar.DAY_OF_MONTH))
                                + sprintf(2, _calendar.get(Calendar.HOUR_OF_DAY))
                                + sprintf(2, _calendar.get(Calendar.MINUTE))
                                + sprintf(2, _calendar.get(Calendar.SECOND))
                                + sprintf(3, _calendar.get(Calendar.MILLISECOND));
                break;
        }
        return _rtn;
    }

    // Get format time Ex: returns 1.21
    public static String getTimeFormat(long miliTime) {
        // Splits the value at two decimal places, treating it as hundredths. 121 gives "1.21", and
        // 105 gives "1." + "0" + "5" = "1.05", where the added zero keeps the remainder two digits
        // wide.
        String w_strTime = miliTime / 100 + ".";
        if (miliTime % 100 < 10) {
            w_strTime += "0";
        }
        return (w_strTime + miliTime % 100);
    }

    /**
     * setTextSize takes sp. The size grows with Constant.SCREENWIDTH and shrinks with
     * Constant.SCREENDENSITYDPI, and fontSize multiplies that ratio.
     */
    public static void setFontSize(TextView v, float fontSize) {
        // Scale text size by screen width over screen density
        v.setTextSize(Constant.SCREENWIDTH * fontSize / Constant.SCREENDENSITYDPI);
    }

    /**
     * Version compatibility: THREAD_POOL_EXECUTOR is not available on Android lower than api 11
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // From API 11, execute() runs tasks one at a time on a single background thread, so the
        // thread pool executor is named explicitly to let tasks run in parallel. Below API 11,
        // execute() is the only option.
        if (Util.isHigherThanHoneyComb()) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    /**
     * check file exists and is at least 5 bytes long
     */
    public static boolean isExistMediaFile(String path) {
        // Files shorter than 5 bytes count as absent, so an empty file is not treated as media.
        File w_fMedia = new File(path);
        if (w_fMedia.exists() && (w_fMedia.length() >= 5)) {
            return true;
        }
        return false;
    }

    public static boolean isHigherThanHoneyComb() {
        // API 11 is Honeycomb; isLowerThanHoneyComb returns exactly the opposite.
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isLowerThanHoneyComb() {
        return Build.VERSION.SDK_INT < 11;
    }

    //	Version 4.0
    public static boolean isHigherThanIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= 14;
    }

    //	Version 2.3
    public static boolean isHigherThanGingerbread() {
        return Build.VERSION.SDK_INT >= 9;
    }

    /**
     * Device models that need the camera "will not draw" handling
     */
    public static boolean isCameraSetWillNotDrawPhone() {
        return (Build.MODEL.startsWith("LG-F320K")) || (Build.MODEL.startsWith("SH-12C"));
    }

    /**
     * Device models that need the camera preview display handling
     */
    public static boolean isCameraSetPreviewDisplayPhone() {
        return (Build.MODEL.startsWith("LG-F320K"));
    }

    /**
     * Only clears GCMRegistrar's registered-on-server flag for this app. Exceptions are logged
     * through MyLogger and not rethrown.
     */
    public static void unregisterGCM(Context context, String registrationId) {
        try {
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (Exception e) {
			MyLogger.getInstance("unregisterGMC").debug(e);
        }
    }

    /**
     * Returns the name of the Build.VERSION_CODES constant whose value equals the running SDK_INT,
     * or "Android" if none matches. getInt ignores its object argument because these fields are
     * static.
     */
    public static String getSdkCodeName() {
        String codeName = "Android";
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                codeName = fieldName;
                break;
            }
        }
        return codeName;
    }

    /**
     * Get filename from uploaded path
     */
    public static String getFileName(String path) {
        // Takes the last path segment and cuts off any "?AWSAccessKeyId=" query, so
        // ".../a.jpg?AWSAccessKeyId=..." yields "a.jpg". split drops trailing empty strings, so
        // "dir/name/" gives "name".
        String[] w_arrPathItems = path.split(File.separator);
        String w_strFileName = w_arrPathItems[w_arrPathItems.length - 1];
        if (TextUtils.isEmpty(w_strFileName)) {
            return "";
        }

        int w_nIndexOf = w_strFileName.indexOf("?AWSAccessKeyId=");
        if (w_nIndexOf != -1) {
            w_strFileName = w_strFileName.substring(0, w_nIndexOf);
        }

        return w_strFileName;
    }

    /**
     * convert timestamp to string format
     */
    public static String stringFromTimeStamp(String timestamp, String pattern) {
        // timestamp is in seconds since the epoch and is multiplied by 1000 for Date. A
        // non-numeric string makes parseLong throw NumberFormatException, which is not caught
        // here.
        SimpleDateFormat w_sdfTime = new SimpleDateFormat(pattern);
        // TODO: using GMT TimeZone or default time zone
        w_sdfTime.setTimeZone(TimeZone.getDefault());

        Date date = new Date(Long.parseLong(timestamp) * 1000);
        return w_sdfTime.format(date);
    }

    /**
     * Two timestamps count as the same day when their yyyy/MM/dd strings in the default time zone
     * match; the time of day does not matter.
     */
    public static boolean isToday(String objectTime, String currentTime) {
        String w_strLastMsgDate = stringFromTimeStamp(objectTime, "yyyy/MM/dd");
        String w_strServerUTCDate = stringFromTimeStamp(currentTime, "yyyy/MM/dd");

        return TextUtils.equals(w_strLastMsgDate, w_strServerUTCDate);
    }

    public static boolean isYesterday(String objectTime, String currentTime) {
        String w_strLastMsgDate = stringFromTimeStamp(objectTime, "yyyy/MM/dd");
        // Steps back 86400 seconds, one day, and compares calendar days, so any time on the
        // previous local date counts as yesterday.
        Long w_lYesteryStamp = Long.valueOf(currentTime) - 86400l;
        String w_strYesterdayDate = stringFromTimeStamp(w_lYesteryStamp.toString(), "yyyy/MM/dd");

        return TextUtils.equals(w_strLastMsgDate, w_strYesterdayDate);
    }

    /**
     * Formats the current time with the given pattern in the default time zone.
     */
    public static String stringCurTimeFromPattern(String pattern) {
        SimpleDateFormat w_sdfTime = new SimpleDateFormat(pattern);
        // TODO: using GMT TimeZone or default time zone
        w_sdfTime.setTimeZone(TimeZone.getDefault());
        return w_sdfTime.format(new Date());
    }

    /**
     * Returns the day of week of objectTime (1 for Sunday to 7 for Saturday) when both timestamps
     * fall in the same WEEK_OF_YEAR under the device locale. Otherwise it returns 0, so 0 means
     * not the same week.
     */
    public static int isSameWeekFromTimeStamp(String objectTime, String currentTime) {
        int w_nIndexOfWeek = 0;
        Calendar w_calLasMsgDate = Calendar.getInstance();
        Calendar w_calCurUTCDate = Calendar.getInstance();

        // Splitting on File.separator works because it is "/" on Android, matching the slashes in
        // the yyyy/MM/dd pattern.
        String[] w_arrLastMsgDate = stringFromTimeStamp(objectTime, "yyyy/MM/dd").split(File.separator);
        String[] w_arrCurUTCDate = stringFromTimeStamp(currentTime, "yyyy/MM/dd").split(File.separator);

        // Calendar months are zero-based
        w_calLasMsgDate.set(Integer.valueOf(w_arrLastMsgDate[0]),
                Integer.valueOf(w_arrLastMsgDate[1]) - 1,
                Integer.valueOf(w_arrLastMsgDate[2]));

        w_calCurUTCDate.set(Integer.valueOf(w_arrCurUTCDate[0]),
                Integer.valueOf(w_arrCurUTCDate[1]) - 1,
                Integer.valueOf(w_arrCurUTCDate[2]));

        if (w_calLasMsgDate.get(Calendar.WEEK_OF_YEAR) == w_calCurUTCDate.get(Calendar.WEEK_OF_YEAR)) {
            try {
                w_nIndexOfWeek = w_calLasMsgDate.get(Calendar.DAY_OF_WEEK);
            } catch (Exception e) {
            }
        }

        return w_nIndexOfWeek;
    }
    /**
     * Creates the ad manager and its wrapper on the first call only. Later calls keep the first
     * instances, even when passed a different activity.
     */
    public static void initAdManager(HomeActivity homeActivity) {
    	if(ad==null){
    		ad = new AdManager(homeActivity);
    		ltv=new LtvManager(ad);    		
    	}		
	}		
    /**
     * Silently does nothing until initAdManager has run.
     */
    public static void track(String id) {  
    	if(ad!=null)
    		ad.track(id);	
	}	
    /**
     * Returns null until initAdManager has been called.
     */
    public static AdManager getAd() {	
		return ad;
	}	
    /**
     * Opens url through the wrapper built around the ad manager; does nothing before
     * initAdManager.
     */
    public static void openBrowser(String url) {	
    	if(ltv!=null)
    		ltv.ltvOpenBrowser(url);
	}	    
	// 広告タグ last block
	public static void sendConversion() {	
		// Sends a conversion with a fixed string through the ad manager; does nothing before
		// initAdManager.
		if(ad!=null)
			ad.sendConversion("torvemex.buzzpop://home");
	}	
}
