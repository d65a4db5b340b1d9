/*
 * Shows a grid of images listed in an XML feed fetched over the network, loading pictures only for
 * the cells in view. onCreate starts a worker thread that downloads the feed with getXMLFile. That
 * method hands the text to displayXMLData, which fills the shared static sPaths array from each
 * item's path attribute. Worker threads do not touch views directly. Instead they post a Bundle
 * whose getContent string names the next step, and messageHandler then starts the first image
 * batch, installs the adapter, redraws the grid or shows an error. The listeners, threads and
 * handler all share the static fields, so sPaths and dImages must be filled before the grid is
 * scrolled or tapped.
 */
package net.mellabex.grumpycat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {
	
		static WebView webAd;
	
		String sURL = "http://www.images.example/gallery";
		
		static Activity myContext;
        static GridView gvMain;
        /**
         * Image URLs in feed order, one per item element; a grid position is an index into both
         * this array and dImages.
         */
        static  String[] sPaths = null;
        /**
         * Same length as sPaths; a null entry is a cell whose image has not been loaded, was
         * cleared by a later load, or failed to download.
         */
        static  Drawable[] dImages = null;
        static gvMain_Adapter adapter;
        static ProgressBar pbMain;
        
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                
                myContext = this;
                
                gvMain = (GridView) findViewById(R.id.gvMain);
               
        		// The tapped position is used directly as an index into sPaths, so the grid's
        		// order must match the feed's order.
        		gvMain.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	Intent intent = new Intent(myContext,ViewImage.class);
                	intent.putExtra("imagePath", sPaths[position]);
                    startActivityForResult(intent,100);
				}
				});
        		
        		gvMain.setOnScrollListener(new OnScrollListener() {
        			int iTop, iBottom;
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
						
					}
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Loading starts only when the grid comes to rest; onScroll is empty, so
						// movement by itself starts no download.
						if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
							 iTop =gvMain.getFirstVisiblePosition(); // get the min visible
							 iBottom = gvMain.getLastVisiblePosition(); // get the max visible
							 // Passing false makes the worker post invalidateView rather than
							 // imagesDone, so the grid is redrawn instead of getting a new
							 // adapter.
							 LoadImageFromURL(sPaths,iTop, iBottom, false);
						}
					}
				});
        		
        		pbMain = (ProgressBar) findViewById(R.id.pbMain);
        		
        	    webAd = (WebView) findViewById(R.id.webAd);
        	    WebSettings settings = webAd.getSettings();
        	    settings.setJavaScriptEnabled(true);
        	    webAd.setBackgroundColor(Color.TRANSPARENT);
        	    webAd.loadUrl("http://www.images.example/gallery/ad.html");
        	    
                // The feed download runs off the main thread; its outcome reaches the UI only
                // through messageHandler.
                new Thread(new Runnable() {
                    public void run() { 
                    	getXMLFile(sURL);
                    }	
                }).start();
        }
        
        /**
         * Reads the whole response body line by line into one buffer, dropping line breaks, then
         * parses it on the same worker thread.
         */
        public void getXMLFile(String sURL) {

			BufferedReader in = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(sURL));
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				while ((line = in.readLine()) != null) {
					sb.append(line);
					Log.i("XML GET", line);
				}
				in.close();
				
				displayXMLData(sb);
				
			} catch (ClientProtocolException e) {
                e.printStackTrace();
                // A network failure posts failed, so the handler hides the progress bar and shows
                // a toast.
                sendMessage("failed");
			} catch (IOException e) {
				e.printStackTrace();
				sendMessage("failed");
			} catch (URISyntaxException e) {
				// A URISyntaxException only prints its trace; no message is posted for it.
				e.printStackTrace();
			}finally{
			     // Closes the reader when readLine or the parse path threw before the close above
			     // was reached.
			     if (in != null) {
			        try {
			            in.close();
			        } catch (IOException e) {
			           e.printStackTrace();
			        }
			    }
			}
		}
		
		/**
		 * Parses the buffered feed, collects the path attribute of every item element in document
		 * order, and posts firstDone once sPaths is ready.
		 */
		public void displayXMLData(StringBuffer content)
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// the feed comes from the network, so external entities are not resolved
			dbFactory.setExpandEntityReferences(false);
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			DocumentBuilder dBuilder = null;
			try {
				dBuilder = dbFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Document doc = null;
			
				try {
					doc = dBuilder.parse(new InputSource(new StringReader(content.toString())));
					doc.getDocumentElement().normalize();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A parse failure leaves doc null, and it is reported as failed before any array
				// is built.
				if (doc == null) {
					sendMessage("failed");
					return;
				}
			
				NodeList nList = doc.getElementsByTagName("item");
            // Both arrays are replaced rather than resized, so a new feed fully replaces the old
            // one; an empty feed gives zero-length arrays.
            sPaths = new String[nList.getLength()];
            dImages = new Drawable[nList.getLength()];
            
			Log.i("XXXXXXXXXXXXXXX", String.valueOf(nList.getLength()));

			for (int i = 0; i < nList.getLength(); i++) {

				Node nNode = nList.item(i);
				NamedNodeMap myNodeMap = nNode.getAttributes();
                // Each item element is expected to carry a path attribute holding the image URL.
                sPaths[i] = myNodeMap.getNamedItem("path").getNodeValue();
            }
			
			Bundle mBundle = new Bundle();
			mBundle.putString("getContent", "firstDone");
			Message msg = new Message();
		    msg.setData(mBundle);
		    messageHandler.sendMessage(msg);
		}
	
        /**
         * Downloads the images for indices iStart through iEnd inclusive on a new thread and
         * stores each one in dImages at the same index. It then posts imagesDone when isFirstTime
         * is true, or invalidateView otherwise.
         */
        public static void LoadImageFromURL(final String[] url, final int iStart, final int iEnd, final boolean isFirstTime) { 
                    new Thread(new Runnable() {
                        public void run() { 
                                try {
                                		// Every slot is cleared first, so after each load only the
                                		// requested range holds images. For example, with 40 items
                                		// and a load of 12 to 23, slots 0 to 11 become null again.
                                		for (int i = 0; i < dImages.length; i++)
                                			dImages[i] = null;
                                		for (int i = iStart; i <= iEnd; i++) { 
                                		try {
                                        // The URL's content is read as a stream, and the decoded
                                        // drawable is given fixed 100 by 100 pixel bounds.
                                        InputStream is = (InputStream) new URL(url[i]).getContent();
                                        dImages[i] = Drawable.createFromStream(is, "src");
                                        is.close();
                                        dImages[i].setBounds(0, 0, 100, 100);
                                		} catch (Exception e) {
                                        System.out.println(e); // this cell stays empty, the rest still load
                                		}
                                		}
                                		
                                		// The first batch needs the adapter created; later batches
                                		// only need the existing cells redrawn.
                                		if (isFirstTime == true)
                                		{
                            			Bundle mBundle = new Bundle();
                            			mBundle.putString("getContent", "imagesDone");
                            			Message msg = new Message();
                            		    msg.setData(mBundle);
                            		    messageHandler.sendMessage(msg);
                                		}
                                		else
                                		{
                                			Bundle mBundle = new Bundle();
                                			mBundle.putString("getContent", "invalidateView");
                                			Message msg = new Message();
                                		    msg.setData(mBundle);
                                		    messageHandler.sendMessage(msg);
                                		}
                                } catch (Exception e) {
                                        System.out.println(e);
                                }
                        } 
                    }).start(); 
        }
        
        private static Handler messageHandler = new Handler() {
        		@Override
        		
                public void handleMessage(android.os.Message msg) {
                		String sValue = msg.getData().getString("getContent");
                		
                        // The first batch covers at most twelve cells: with 30 paths it loads
                        // indices 0 to 11, and with 8 paths it loads 0 to 7.
                        if(sValue.equals("firstDone"))
                        {
                			// the end index is inclusive
                			if (sPaths.length <= 11)
                				LoadImageFromURL(sPaths,0,sPaths.length - 1,true);
                			else
                				LoadImageFromURL(sPaths,0,11,true);
                        }
                        else if (sValue.equals("imagesDone"))
                        {
                        	// The adapter is created only after the first batch arrives, so the
                        	// grid first appears with its initial images already decoded.
                        	setGridViewAdapter();
                		}
                        else if (sValue.equals("invalidateView"))
                        {
                            // Later loads redraw the grid's existing cells instead of installing a
                            // new adapter.
                            gvMain.invalidateViews();
                        }
                        else if (sValue.equals("failed"))
                        {
                        	// The grid is never made visible on this path; only the spinner is
                        	// hidden.
                        	pbMain.setVisibility(View.INVISIBLE);
                        	Toast.makeText(myContext, "The gallery could not be loaded", Toast.LENGTH_LONG).show();
                        }
        		}
        };
        
        /**
         * Posts a Bundle with one key to messageHandler; the key getContent carries every state
         * string the handler checks.
         */
        private static void sendMessage(String sValue)
        {
			Bundle mBundle = new Bundle();
			mBundle.putString("getContent", sValue);
			Message msg = new Message();
		    msg.setData(mBundle);
		    messageHandler.sendMessage(msg);
        }
        
        /**
         * Called from handleMessage; it shows the grid and hides the spinner together, once images
         * for the first cells exist.
         */
        private static void setGridViewAdapter()
        {
    		adapter = new gvMain_Adapter(myContext,dImages);
    		gvMain.setAdapter(adapter);
    		gvMain.setVisibility(View.VISIBLE);
    		pbMain.setVisibility(View.INVISIBLE);
        }

}
