/*
 * Shows one image at full size from the URL passed in the imagePath extra, and lets the user share
 * it as a PNG. onCreate starts LoadImageFromURL, whose worker thread decodes the download into the
 * static bImage and always posts done. messageHandler then puts the bitmap into imgLarge and swaps
 * the spinner for the image. The Share menu item writes bImage to a file on external storage and
 * offers it through a chooser, so it does nothing until a bitmap exists.
 */
package net.mellabex.grumpycat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewImage extends Activity {

	static WebView webAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewimage);
		
		// These views must be assigned before the load starts, because the handler writes to them
		// when the download ends.
		imgLarge = (ImageView) findViewById(R.id.imgLarge);
		pbViewImage = (ProgressBar) findViewById(R.id.pbViewImage);
		// The URL comes from the grid cell tapped in MainActivity.
		sImagePath = getIntent().getStringExtra("imagePath");
		LoadImageFromURL(sImagePath);
		
	    webAd = (WebView) findViewById(R.id.webAd);
	    WebSettings settings = webAd.getSettings();
	    settings.setJavaScriptEnabled(true);
	    webAd.setBackgroundColor(Color.TRANSPARENT);
	    webAd.loadUrl("http://www.images.example/gallery/ad.html");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_Share:
			if (bImage == null) // not loaded yet, or the download failed
				return true;
			try {
				// Every share writes to the same temp.png, which overwrites the previous copy;
				// mkdirs creates the folder the first time.
				String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/grumpycat/";
				File dir = new File(file_path);
				dir.mkdirs();
				File file = new File(dir, "temp.png");
		        FileOutputStream fOut = new FileOutputStream(file);

		        // PNG is lossless, so the quality value 100 has no effect on the output.
		        bImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		        fOut.flush();
		        fOut.close();
		        
		        Intent share = new Intent(Intent.ACTION_SEND);
		        share.setType("image/png");
		        // The chooser receives a file URI to the saved copy, not the bitmap itself.
		        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		        share.putExtra(Intent.EXTRA_TEXT, "My Image");

		        startActivity(Intent.createChooser(share, "Share Image"));
		    }
		    catch (IOException e) {
		        e.printStackTrace();
		    }
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    static ImageView imgLarge = null;
    static ProgressBar pbViewImage;
    String sImagePath = null;
    static Drawable dImage = null;
    static Bitmap bImage = null;
    
    /**
     * Downloads and decodes one bitmap on a new thread, then signals the handler whether or not
     * decoding produced an image.
     */
    public static void LoadImageFromURL(final String url) { 
        bImage = null; // Share sends no image left from the one opened before
        new Thread(new Runnable() {
        public void run() { 
            HttpURLConnection connection = null;
        	try {
            	URL urlLoc = new URL(url);
            	
            	//open a connection to the image URL
            	connection =(HttpURLConnection)urlLoc.openConnection();
            	connection.setDoInput(true);
            	connection.connect();
            	
            	InputStream input = connection.getInputStream();
            	// decodeStream returns null when the data cannot be decoded, so bImage can stay
            	// null and Share then does nothing.
            	bImage = BitmapFactory.decodeStream(input);
            	connection.disconnect();
            	input.close();
                
            } catch (IOException e) {
                e.printStackTrace();
                if (connection != null)
                	connection.disconnect();
            }
            // sent when the download failed too, so that the spinner goes
            	Bundle mBundle = new Bundle();
    			mBundle.putString("getContent", "done");
    			Message msg = new Message();
    		    msg.setData(mBundle);
    		    messageHandler.sendMessage(msg);
        } 
        }).start(); 
	}

	private static Handler messageHandler = new Handler() {
	
        public void handleMessage(android.os.Message msg) {
        		String sValue = msg.getData().getString("getContent");
        		
                if(sValue.equals("done"))
                {
                	// A null bImage leaves the image view empty, but the spinner is still hidden.
                	imgLarge.setImageBitmap(bImage);
                	pbViewImage.setVisibility(View.INVISIBLE);
                	imgLarge.setVisibility(View.VISIBLE);
        		}
        }
    };
	
	/**
	 * Every way of closing this screen returns RESULT_OK with a done extra to the activity that
	 * started it for a result.
	 */
	@Override
	public void finish() {
	    Intent data = new Intent();
	    data.putExtra("done", "done");
	    setResult(RESULT_OK, data);
	    super.finish();
	}
	




}
