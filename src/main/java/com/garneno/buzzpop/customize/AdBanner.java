/*
 * A frame layout that rotates advertisement images through one shared background download and
 * opens the link of the current image when touched. The first slide tick calls nextImage, which
 * starts a static AsyncTask at most once per process. That task fills the static images array and
 * slideGap, which every banner reads. A Handler runnable reposts itself every slideGap seconds
 * while the view is attached to advance the picture. The close button hides the whole banner.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AdBanner extends FrameLayout {
  /**
   * Index into images of the picture on screen; it wraps to 0 after the last entry.
   */
  private int currentIndex;
  private Handler mHandler;
  private Runnable mStatusChecker;

  /**
   * Pairs of link text and decoded bitmap, shared by every banner; null until the download
   * finishes, then replaced in one assignment.
   */
  static private Pair<String, Bitmap>[] images = null;
  static private boolean started = false;
  /**
   * Seconds between slides; it stays at 10 unless the downloaded data supplies a positive value.
   */
  static private long slideGap = 10;
  /**
   * The static started flag keeps the single AsyncTask instance from being executed twice, which
   * AsyncTask would reject with IllegalStateException.
   */
  static void tryStartGetBackground() {
    if (started) return;
    started = true;
    getBackgroundTask.execute();
  }
  private static AsyncTask getBackgroundTask = new AsyncTask<Object, Void, Void>(){

    @Override
    protected Void doInBackground(Object... params) {
      try {
        URL imgInfo = new URL("http://ads.example/videobomb/ad/data.html");
        // Retries the whole fetch after any IOException until one pass completes or the data
        // cannot be parsed.
        while(true){
          try {
            BufferedReader in = new BufferedReader(new InputStreamReader(imgInfo.openStream()));
            // The first line is the image count and the second is the slide gap in seconds; a
            // non-numeric line throws NumberFormatException, which ends the download.
            int cnt = Integer.parseInt(in.readLine());
            ArrayList<Pair<String, Bitmap>> tmpImages = new ArrayList<Pair<String, Bitmap>>();
            long tmp = Integer.parseInt(in.readLine());
            if(tmp > 0)
              slideGap = tmp;
            // Entry i pairs the next text line with image number i+1, so a count of 3 fetches
            // images 1, 2 and 3. An entry is dropped when the line is missing, the bitmap fails to
            // decode or the line is not a web link, so images may end up shorter than cnt.
            for(int i = 0;i < cnt;++i){
              String url = in.readLine();
              URL urlConnection = new URL("http://ads.example/videobomb/ad/img/"+(i+1)+".jpg");
              HttpURLConnection connection =
                (HttpURLConnection) urlConnection.openConnection();
              connection.setDoInput(true);
              connection.connect();
              InputStream input = connection.getInputStream();
              Bitmap bm = BitmapFactory.decodeStream(input);
              if (url!= null && bm != null && isWebLink(url)) tmpImages.add(Pair.create(url, bm));
            }
            in.close();
            @SuppressWarnings("unchecked")
            Pair<String, Bitmap>[] images1 = new Pair[tmpImages.size()];
            images = tmpImages.toArray(images1);
            return null;
          } catch (IOException e) {
            e.printStackTrace();
          } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
          }
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      return null;
    }
  };

  /**
   * Trims the text, then accepts only the http or https scheme in any letter case; a line with
   * scheme HTTPS passes and one starting with mailto: fails.
   */
  private static boolean isWebLink(String url) {
    String scheme = Uri.parse(url.trim()).getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  public AdBanner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public AdBanner(Context context) {
    super(context);
    init(context);
  }

  public AdBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  private void init(final Context context) {
    currentIndex = 0;
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.adbanner_view, this);
    // Each touch sends a tracking call off the UI thread and opens the link paired with the image
    // at currentIndex. Returning false leaves the event to the view's normal handling.
    setOnTouchListener(new OnTouchListener(){

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        new AsyncTask<Void, Void, Void>(){
          @Override
          protected Void doInBackground(Void... arg0) {
            Util.track("391");
            return null;
          }}.execute();
        if (images != null && images.length > 0) {
          String url = images[currentIndex].first;
          Util.openBrowser(url);
        }
        return false;
      }

    });
    // The listeners need a reference to the banner because this inside an anonymous class means
    // the listener.
    final AdBanner banner = this;
    ((ImageButton)findViewById(R.id.imageButton)).setOnTouchListener(new OnTouchListener(){

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        banner.setVisibility(GONE);
        return false;
      }

    });
    mHandler = new Handler();
    // The finally block reposts even if nextImage throws, so the cycle keeps going, and each pass
    // reads slideGap again, so a downloaded value takes effect on the next delay.
    mStatusChecker = new Runnable() {
      @Override
      public void run() {
        try {
          nextImage();
        } finally {
          mHandler.postDelayed(mStatusChecker, slideGap * 1000); //ms
        }
      }
    };
    // The first run starts the download and schedules the next tick.
    mStatusChecker.run();
  }

  /**
   * Shows the banner only when at least one image has loaded; otherwise it hides it.
   */
  public void show() {
    if (images == null || images.length == 0) {
      setVisibility(GONE);
      return;
    }
    setVisibility(VISIBLE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // init has already posted a tick, so the old one is removed first to keep a single repost
    // chain.
    mHandler.removeCallbacks(mStatusChecker);
    mHandler.postDelayed(mStatusChecker, slideGap * 1000); //ms
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops the repost chain so no ticks run while the view is off screen.
    mHandler.removeCallbacks(mStatusChecker);
    super.onDetachedFromWindow();
  }

  /**
   * Advances with wraparound, so with 3 images index 2 goes to 0. It returns early until the
   * shared array holds something.
   */
  void nextImage() {
    tryStartGetBackground();
    if (images == null || images.length == 0) return;
    if (currentIndex == images.length - 1)
      currentIndex = 0; 
    else
      ++currentIndex;
    ImageView image = (ImageView)findViewById(R.id.imageView);
    image.setImageBitmap(images[currentIndex].second);
  }
}
