/*
 * Loads, caches and downloads bitmaps for ImageViews, and sizes images down so that decoding stays
 * within memory. readImageFromUrl tries three sources in turn: the in-memory list g_aCachedImages,
 * then a file in Utils.getSavePath() named by ConvertUrlToFilename, then a DownloadImageTask that
 * fetches over HTTP. When a download finishes, onPostExecute puts the bitmap in memory, writes it
 * to disk and removes the task from m_aTasks. The memory and disk keys are built from the same
 * URL, so both must be given the same normalized string. The remaining helpers decode files,
 * streams and content URIs with inSampleSize so that large images are cut down before they are
 * allocated.
 */
package com.talvara.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class ShShBitmapUtils 
{
	// tag for log messages
	public static String IMG_LOG_TAG="ShShImages";

	/**
	 * One in-memory cache entry: the decoded bitmap and the URL string it was stored under.
	 * Lookups compare the URL ignoring case.
	 */
	static class sCachedBitmaps
	{
		Bitmap		bmp;
		String		name;
	}

	/**
	 * Holds entries in insertion order and is searched linearly. The shown code removes entries
	 * only through RemoveImageFromCaches and ClearAllCachedImages, so the list otherwise keeps
	 * growing.
	 */
	public static ArrayList<sCachedBitmaps> g_aCachedImages = new ArrayList<sCachedBitmaps>();

	public static String ConvertUrlToFilename(String url)
	{
		String	res;
		// facebook graph url: take the path segment after the host
		int i = url.indexOf("graph.facebook.com/");
		if(i!=-1)
		{
			// 19 is the length of "graph.facebook.com/", so the substring starts just past the
			// host.
			String file=url.substring(i+19);
			int j = file.indexOf("/");
			if(j!=-1)
				res = file.substring(0, j);
			else
				res = file;
		}
		else
		{
			// get the doc id
			int i2 = url.indexOf("doc_id=");
			if(i2 != -1)
			{
				String id = url.substring(i2+7);
				int j2 = id.indexOf("&");
				if(j2!=-1)
				{
					String temp = id.substring(0, j2);
					res = temp.replace('.', '_');
				}
				else
					res = id.replace('.', '_');
			}
			else
			{
				i2 = url.indexOf("&u=");
				if(i2 != -1)
				{
					String id = url.substring(i2+3);
					res = id;
				}
				else
				{
					// look for the last /
					int j3 = url.lastIndexOf("/");
					if(j3 != -1)
					{
						String id = url.substring(j3+1);
						res = id;
					}
					else
					{
						res = url;
					}
				}
			}
		}	

		return res;
	}

	/**
	 * Builds the same path as SaveImageToFile and LoadImageFromFile, so a true result means an
	 * earlier save for this URL succeeded.
	 */
	public static boolean	CheckIfImageExists(String baseUrl)
	{
    	File		dir = Utils.getSavePath();
    	String		fname = dir.getAbsolutePath() + "/" + ConvertUrlToFilename(baseUrl);
    	boolean		retval = false;
   		File 		f = new File(fname);
   		retval = f.exists();
   		return retval;
	}

	public static void		ClearAllCachedImages()
	{
    	// Every file in the save directory is deleted, including the .nomedia marker written by
    	// MakeImageFilesHiddenFromGallery.
    	File		dir = Utils.getSavePath();
		// delete all files in dir
		for(File file : dir.listFiles())
			file.delete();
		g_aCachedImages.clear();
	}

	public static void		RemoveImageFromCaches(String baseUrl)
	{
    	File		dir = Utils.getSavePath();
    	String		fname = dir.getAbsolutePath() + "/" + ConvertUrlToFilename(baseUrl);
   		File 		f = new File(fname);
   		// do the files exists
   		if(f.exists())
   		{
   			Main.MyLog('d',"dbg: ###@@@ FILE DELETED $$$###");
   			f.delete();
   		}
   		// remove it from the array
   		int total = g_aCachedImages.size();
   		// total is read before the loop, so the break right after the removal is required. Once an
   		// item is removed, indices shift and total is no longer valid.
   		for(int i=0;i<total;i++)
   		{
   			if(g_aCachedImages.get(i).name.equalsIgnoreCase(baseUrl))
   			{
   				Main.MyLog('d',"dbg: ###@@@ FILE removed from cache $$$###");
   				g_aCachedImages.remove(i);
   				break;
   			}
   		}
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request. For a
	 * 4000x3000 image and a 500x500 request, the halves are 2000x1500. The factor goes 1, 2, 4 and
	 * stops when 1500/8 = 187 is not above 500, giving 4 and a 1000x750 decode.
	 */
	public static int calculateInSampleSize1( BitmapFactory.Options options, int reqWidth, int reqHeight ) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) 
	    {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        // Calculate largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) 
	        {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}

	/**
	 * Fits the image inside a square of limitedResolution while keeping its aspect ratio. For a
	 * 4000x3000 image and a limit of 1000, the scale is min(0.25, 0.333) = 0.25 and the target is
	 * 1000x750. The sample size is round(3000/750) = 4, so the decode gives 1000x750. An image
	 * smaller than the limit gets a scale above 1 and is enlarged.
	 */
	public static Bitmap decodeScaledBitmapFromSdCardIfNeedTo(String filePath, 
	        int limitedResolution) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, only outWidth, outHeight and outMimeType are filled in, and
	    // no pixels are allocated.
	    BitmapFactory.decodeFile(filePath, options);

	    float widthRate = (float) limitedResolution / options.outWidth;
	    float heightRate = (float) limitedResolution / options.outHeight;

	    float scale = Math.min(widthRate, heightRate);
	    int imageWidth = Math.round(options.outWidth * scale);
	    int imageHeight = Math.round(options.outHeight * scale);
	    String imageType = options.outMimeType;

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    Bitmap realImage = BitmapFactory.decodeFile(filePath, options);
	    Bitmap scaledImage= null;
	    if (realImage != null) {
	        scaledImage = Bitmap.createScaledBitmap(realImage, imageWidth, imageHeight, true);
	        // createScaledBitmap can return the same object when the size already matches, so the
	        // source is recycled only when a new bitmap was made.
	        if (scaledImage != realImage)
	            realImage.recycle();
	    }
	    return scaledImage;
	}

	/**
	 * Uses one limit for both axes and takes the smaller rounded ratio. For 3000x1500 with a limit
	 * of 1000, the ratios are 3 and round(1.5) = 2, so the result is 2.
	 */
	public static int calculateInSampleSizeToFitInsideLimit(BitmapFactory.Options options, int reqLimit) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqLimit || width > reqLimit) 
	    {
	    	int heightratio = Math.round((float) height / (float) reqLimit);
	    	int widthratio = Math.round((float) width / (float) reqLimit);

	    	if (heightratio < widthratio)
		    	inSampleSize = heightratio;
	    	else
		    	inSampleSize = widthratio;
	    }
	    
	    return inSampleSize;
	}

	/**
	 * Takes the smaller of the two rounded ratios, so the decoded image stays at least about as
	 * large as the request on one axis. For 4000x3000 with a 1000x1000 request, the ratios are 4
	 * and 3, giving 3. If one side is already smaller than requested, its ratio can round to 0,
	 * which is why callers clamp the result to at least 1.
	 */
	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) 
	    {
	    	int heightratio = Math.round((float) height / (float) reqHeight);
	    	int widthratio = Math.round((float) width / (float) reqWidth);

	    	if (heightratio < widthratio)
		    	inSampleSize = heightratio;
	    	else
		    	inSampleSize = widthratio;
	    }
	    return inSampleSize;
	}

	
	/**
	 * Returns null when the cached file is missing or loading throws an Exception. The caller then
	 * falls back to downloading.
	 */
	public static Bitmap LoadImageFromFile(String baseUrl, int imageWidth, int imageHeight)
	{
		Bitmap result = null;
		// get the path
    	File		dir = Utils.getSavePath();
    	String		fname = dir.getAbsolutePath() + "/" + ConvertUrlToFilename(baseUrl);
		// try to load the file from the sdcard, if the file does not exist it should return null;
		try
		{
       		File 		f = new File(fname);
       		if(f.exists())
       		{
   				result = LoadBitmapFromFileWithoutVMBudgetError(fname,imageWidth,imageHeight);
       		}
		}
		catch(Exception e)
		{
			// this should return null
		}
		return result;
	}

	public static void	MakeImageFilesHiddenFromGallery()
	{
    	File		dir = Utils.getSavePath();
    	FileOutputStream fOut;
    	// The Android media scanner skips any directory that holds a .nomedia file, so the cached
    	// images stay out of gallery apps. Opening the stream creates the file empty, or truncates
    	// it if it exists.
    	String		fname = dir.getAbsolutePath() + "/.nomedia";
    	try 
    	{
			fOut = new FileOutputStream(fname);
	    	fOut.flush();
	    	fOut.close();
		} 
    	catch (Exception e1) 
    	{
		}
	}

	/**
	 * Returns the written path, or null on failure. After a failure any partial file is closed and
	 * deleted, so CheckIfImageExists and LoadImageFromFile never see a truncated image.
	 */
	public static String SaveImageToFile(String baseUrl, Bitmap bmp) 
	{	
    	File		dir = Utils.getSavePath();
    	FileOutputStream fOut = null;
    	String		fname = dir.getAbsolutePath() + "/" + ConvertUrlToFilename(baseUrl);

    	try 
    	{
			fOut = new FileOutputStream(fname);
	    	// PNG is lossless, so Bitmap.compress ignores the quality value of 90.
	    	bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
	    	fOut.flush();
	    	fOut.close();
		} 
    	catch (Exception e1) 
    	{
    		if(fOut != null)
    		{
    			try { fOut.close(); } catch (IOException e2) { }
    			new File(fname).delete();
    		}
    		fname = null;
		}
       	
    	return fname;
	}

	/**
	 * readImageFromUrl fills the public fields before execute. name is the normalized URL that
	 * acts as the key for both caches and for m_aTasks.
	 */
	public static class DownloadImageTask extends AsyncTask<String, Integer, Bitmap>
	{
	    public ImageView 	mImageView;
	    public int			mImageWidth;
	    public int			mImageHeight;
	    public Context		mContext;
	    public String		name;
	    public int			mDefImgResId;
	    
	    /**
	     * Runs on the UI thread after the download. The order matters: the view is updated first,
	     * then the memory and disk caches, and last the task leaves m_aTasks so that a new request
	     * for this URL no longer finds it.
	     */
	    @Override
	    protected void onPostExecute(Bitmap result)
	    {
	    	if(mImageView.isEnabled()) // because he might have changed the image now
	    	{
			    if(result == null)
			    {
			    	mImageView.setImageResource(mDefImgResId);
			    }
			    else
			       	mImageView.setImageBitmap(result);
	    	}
	    	
	    	sCachedBitmaps rec = new sCachedBitmaps();
	    	rec.name = this.name;
	    	rec.bmp = result;
	    	// Only successful downloads enter the memory cache, so a later request for a failed
	    	// URL tries the network again.
	    	if (result != null)
	    		g_aCachedImages.add(rec);
	    	ShShBitmapUtils.SaveImageToFile(this.name, result);
	    	m_aTasks.remove(this);
	    }
		/**
		 * An IOException is printed and turned into a null result, which makes onPostExecute show
		 * the default image.
		 */
		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap res = null;
			try 
			{
				res = asyncReadImageFromUrl(params[0]);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			return res;
		}
		/**
		 * Fetches over GET with a 12 second connect timeout and a 13 second read timeout. On
		 * success it returns the decoded bitmap right after closing the stream. Each nested catch
		 * records its failure in exception, which is thrown after the outer try.
		 */
		public Bitmap asyncReadImageFromUrl(String baseUrl) throws IOException 
		{
			Bitmap		bmpRes = null;
			// try to load the file from the network
			String myurl = baseUrl;
	    	Log.i(IMG_LOG_TAG,String.format("Reading from web: %s",myurl));
	    	// the first failure is logged once and thrown at the end
	    	IOException exception;
		    try 
		    {
		        URL u = new URL(myurl); 
		        try 
		        {
		        	HttpURLConnection c = (HttpURLConnection) u.openConnection();
		        	try 
		        	{
		        		c.setRequestMethod("GET");
		        		c.setReadTimeout(13000);
		        		c.setConnectTimeout(12000);
		        		try 
		        		{
							c.connect();
			        		InputStream inputStream = c.getInputStream();
							bmpRes = LoadBitmapFromStreamWithoutVMBudgetError(inputStream, mImageWidth, mImageHeight);
				        	inputStream.close();
				        	c.disconnect();
				        	return bmpRes;
		        		}
		        		catch(IOException e)
		        		{
		        			Log.i(IMG_LOG_TAG,String.format("dbg-2: %s",e.getMessage()));
		        			c.disconnect();
		        			exception = e;
		        		}
		        	}
		        	catch(ProtocolException e)
		        	{
	        			Log.i(IMG_LOG_TAG,String.format("dbg-3: %s",e.getMessage()));
	        			exception = e;
	        		}
		        }
		        catch(IOException e)
		        {
		        	Log.i(IMG_LOG_TAG,String.format("dbg-4: %s",e.getMessage()));
	        		exception = e;
		        }
		    }
		    catch(MalformedURLException e)
		    {
		    	Log.i(IMG_LOG_TAG,String.format("dbg-5: %s",e.getMessage()));
	    		exception = e;
		    }
		    throw exception;
		}
	}

	/**
	 * In-flight downloads keyed by their name field. They are added in readImageFromUrl and
	 * removed in onPostExecute, both on the UI thread.
	 */
	public static ArrayList<DownloadImageTask> m_aTasks = new ArrayList<DownloadImageTask>();

	public static void	ClearAllPendingTasks()
	{
		for(DownloadImageTask task : m_aTasks)
		{
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so these tasks
			// never remove themselves. The list has to be cleared here.
			task.cancel(true);
		}
		m_aTasks.clear();
	}

	/**
	 * Returns the first pending task whose URL matches, ignoring case, or null if none does.
	 */
	public static DownloadImageTask ImageAlreadyDownloading(String baseUrl)
	{
		DownloadImageTask retval = null;
		for(DownloadImageTask task : m_aTasks)
		{
			if(task.name.equalsIgnoreCase(baseUrl))
			{
				retval = task;
				break;
			}
		}
		return retval;
	}

	/**
	 * Returns true for any matching entry. An entry with a null bitmap still counts as a hit and
	 * shows the default resource.
	 */
	public static boolean GetCachedImage(String baseUrl, ImageView imgView, int nDefImageResId)
	{
		boolean bRes=false;
		int total=g_aCachedImages.size();
		for(int i=0;i<total;i++)
		{
			if(g_aCachedImages.get(i).name.equalsIgnoreCase(baseUrl))
			{
				Bitmap res = g_aCachedImages.get(i).bmp;
			    if(res == null)
			    {
			    	imgView.setImageResource(nDefImageResId);
			    }
			    else
			    	imgView.setImageBitmap(res);
			    bRes = true;
			    break;
			}
		}
		return bRes;
	}
	
    /**
     * Opens the URI read-only through the content resolver and decodes it at full size, with no
     * sampling. It returns null when the URI cannot be opened or decoded.
     */
    public static Bitmap getBitmapFromUriOnKitkat(Context ctx, Uri uri) 
    {
        Bitmap image = null;

        try 
        {
            ParcelFileDescriptor parcelFileDescriptor = ctx.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            try 
            {
                parcelFileDescriptor.close();
            } 
            catch (IOException e) {
                //no need to print
            }
        } 
        catch (FileNotFoundException e) 
        {
            //no need to print
        }
        return image;
    }

	/**
	 * Serves an image by the first source that works: the memory cache, then the disk cache, then
	 * a new or existing download. It returns the download task in the last case and null
	 * otherwise. While a download runs, the view shows nDefImageResId.
	 */
	public static DownloadImageTask readImageFromUrl(Context ctx, String in_baseUrl, ImageView imgView, int imgWidth, int imgHeight, int nDefImageResId) throws IOException {
		DownloadImageTask imageInProgress=null; 
		// Re-enabling the view marks it as wanting the result, and onPostExecute checks this
		// before it sets a bitmap.
		imgView.setEnabled(true);
	    if(in_baseUrl==null || in_baseUrl.length()==0)
	    {
	    	// set default image
	    	if(nDefImageResId!=0)
		    	imgView.setImageResource(nDefImageResId);
	    	return imageInProgress;
	    }
		// Encoded slashes are decoded first, so "a%2Fb" and "a/b" map to the same cache key and
		// file name.
		String baseUrl = in_baseUrl.replaceAll("%2F", "/");
		if(!GetCachedImage(baseUrl, imgView, nDefImageResId))
		{
			// check if the file exists
			Bitmap bmp = LoadImageFromFile(baseUrl, imgWidth, imgHeight);
			if(bmp!=null)
			{
		    	imgView.setImageBitmap(bmp);
			}
			else
			{
				imgView.setImageResource(nDefImageResId);
				
				// When a download for this URL is already running, its task is returned without
				// being pointed at this view. This view keeps the default image until it is
				// requested again.
				imageInProgress = ImageAlreadyDownloading(baseUrl); 
				if(imageInProgress==null) // no download task started yet
				{
					DownloadImageTask task = new DownloadImageTask();
				    task.mImageView = imgView;
				    task.mImageWidth = imgWidth;
				    task.mImageHeight = imgHeight;
				    task.mContext = ctx;
				    task.name = baseUrl;
				    task.mDefImgResId = nDefImageResId;
				    task.execute(baseUrl);
				    // The task is added after execute. This is still safe because onPostExecute is
				    // posted to the same UI thread and cannot run before this method returns.
				    m_aTasks.add(task);
				    imageInProgress=task; 
				}
			}
		}
	    return imageInProgress;
	}
    /**
     * Decodes at full resolution and retries with sample sizes 2, 4, 8, 16, 32 and 64 each time
     * decoding runs out of memory or returns null. That is at most seven attempts, because the
     * loop ends once scaleFactor reaches 128.
     */
    public static Bitmap LoadBitmapFromFileForSending(String filePath)
    {
		Bitmap	bmp=null;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inPurgeable = true;
	    bmOptions.inDither = false;
	    bmOptions.inScaled = false;
	    // ARGB_8888 uses four bytes per pixel, and inScaled false stops density scaling, so only
	    // inSampleSize changes the size.
	    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    int scaleFactor=1;
	    do
	    {
			bmOptions.inSampleSize = scaleFactor;
		    Main.MyLog('i',String.format("dbg: ### trying scale factor %d ###",scaleFactor));
		    bmp=null;
		    try
		    {
			    bmp = BitmapFactory.decodeFile(filePath, bmOptions);
		    }
		    catch(OutOfMemoryError e)
		    {
		    	// continue with the loop
		    }
		    scaleFactor *= 2;
		}
	    while(bmp==null && scaleFactor<128);
	    return bmp;
    }

	/**
	 * Decodes a local file sampled toward the required size. If the bounds pass yields no
	 * dimensions, filePath is treated as a URL and fetched through
	 * LoadBitmapFromStreamWithoutVMBudgetError. It returns null on any failure.
	 */
	public static Bitmap LoadBitmapFromFileWithoutVMBudgetError(String filePath, int requiredWidth, int requiredHeight)
	{		
		Bitmap		res = null;
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    // Determine how much to scale down the image
	    if(photoW>0 && photoH>0)
	    {
	        int scaleFactor = calculateInSampleSize(bmOptions, requiredWidth, requiredHeight);
	    	// calculateInSampleSize can return 0 when one side is smaller than requested, so the
	    	// factor is clamped to 1.
	    	if(scaleFactor<1) scaleFactor=1;
	        // Decode the image file into a Bitmap sized to fill the view
	        bmOptions.inJustDecodeBounds = false;
	        bmOptions.inSampleSize = scaleFactor;
	        bmOptions.inPurgeable = true;
	        bmOptions.inDither = false;
    	    bmOptions.inScaled = false;
    	    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        // at this point it can get an out of memory exception
	        res = BitmapFactory.decodeFile(filePath, bmOptions);
	    }
	    else
	    {
	    	res = null;
		    Main.MyLog('i',String.format("dbg: ### ERROR DECODING FILE %s - try Stream ? ###",filePath));
	    	// image could be a URI
    		try 
    		{
    	        URL u = new URL(filePath); 
    	        try 
    	        {
    	        	HttpURLConnection c = (HttpURLConnection) u.openConnection();
    	        	try 
    	        	{
    	        		c.setRequestMethod("GET");
    	        		c.setReadTimeout(13000);
    	        		c.setConnectTimeout(12000);
    	        		try 
    	        		{
							c.connect();
			        		InputStream inputStream = c.getInputStream();
							res = LoadBitmapFromStreamWithoutVMBudgetError(inputStream, requiredWidth, requiredHeight);
				        	inputStream.close();
				        	c.disconnect();
    	        		}
    	        		catch(IOException e)
    	        		{
    	        			Log.i(IMG_LOG_TAG,String.format("dbg-2: %s",e.getMessage()));
    	        			res = null;
    	        		}
    	        	}
    	        	catch(ProtocolException e)
    	        	{
            			Log.i(IMG_LOG_TAG,String.format("dbg-3: %s",e.getMessage()));
            		}
    	        }
    	        catch(IOException e)
    	        {
    	        	Log.i(IMG_LOG_TAG,String.format("dbg-4: %s",e.getMessage()));
            	}
    	    }
    	    catch(MalformedURLException e)
    	    {
    	    	Log.i(IMG_LOG_TAG,String.format("dbg-5: %s",e.getMessage()));
    		}
	    }
	    return res;
	}

	/**
	 * Buffers the entire stream in memory so that it can be decoded twice, once for bounds and
	 * once for pixels. The caller stays responsible for closing the stream. requiredWidth1 and
	 * requiredHeight1 appear only in the log, and the sample size uses the unadjusted sizes.
	 */
	public static Bitmap LoadBitmapFromStreamWithoutVMBudgetError(InputStream inputStream, int requiredWidth, int requiredHeight) throws IOException
	{		
		int requiredWidth1 = Splash.CalcValWithScreenRatio(requiredWidth);
		int requiredHeight1 = Splash.CalcValWithScreenRatio(requiredHeight);
		// there is no way right now to fully scale an image when reading by stream
		// so the stream will be converted to byte array and then feed it to the 
		// function to use the logic from LoadBitmapFromFileWithoutVMBudgetError
		byte[] byteArr = new byte[0];
		int n = 0;
		byte[] byteCopy;
		byte buff[] = new byte[1024];
		int i;
		Bitmap res = null;
		try 
		{
			// A read of 0 bytes adds nothing, so it skips the copy. Only -1 ends the loop.
			while (( i = inputStream.read( buff, 0, buff.length ) ) > -1 ) 
			{
				if(i==0) 
					continue;
				if(n + i > byteArr.length) 
				{
					// The buffer grows to twice the needed size. The first 1024-byte read makes it
					// 2048, the second fits, and the third needs 3072 and so grows it to 6144. n
					// always counts the valid bytes.
					byteCopy = new byte[(n + i) * 2];
					System.arraycopy(byteArr, 0, byteCopy, 0, n);
					byteArr = byteCopy;
				}      
				
				System.arraycopy(buff, 0, byteArr, n, i);
				n += i;
			}
		    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    bmOptions.inJustDecodeBounds = true;
		    BitmapFactory.decodeByteArray(byteArr, 0, n, bmOptions);
		    int photoW = bmOptions.outWidth;
		    int photoH = bmOptions.outHeight;
		    // Determine how much to scale down the image
		    if(photoW>0 && photoH>0)
		    {
		    	// auto resize based on actual image resolution
		    	// look at function "calculateInSampleSize" above
		        int scaleFactor = calculateInSampleSize(bmOptions,requiredWidth,requiredHeight);
		    	// This is the same clamp as in the file loader, and it guards against a ratio that
		    	// rounds to 0.
		    	if(scaleFactor<1) scaleFactor=1;
		    	bmOptions.inSampleSize = scaleFactor;
		    	Main.MyLog('i',String.format("dbg: ### stream scale=%d (src=%d,%d) (trg=%d,%d) ###",scaleFactor,photoW,photoH,requiredWidth1,requiredHeight1));
		        // Decode the image file into a Bitmap sized to fill the view
		        bmOptions.inPurgeable = true;
		        bmOptions.inInputShareable = true;
	    		bmOptions.inJustDecodeBounds = false;
    	        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	        bmOptions.inDither = false;
        	    bmOptions.inScaled = false;
		        res = BitmapFactory.decodeByteArray( byteArr, 0, n, bmOptions );
			    return res;
		    }
		    else
		    {
		    	Main.MyLog('i',String.format("dbg: ### ERROR DECODING STREAM ###"));
		    	return null;		    	
		    }
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
}
