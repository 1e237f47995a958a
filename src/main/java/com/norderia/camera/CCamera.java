/*
 * Starts the camera or an image picker for a result and turns what comes back into a file path.
 * The caller launches openCamera or openXiangCe, then forwards its onActivityResult to this class.
 * The request codes from Constant tell the two sources apart. For a camera result, the path is
 * taken from the newest row in the external image store. For a picked image, the content Uri is
 * resolved to its data column and trimmed to start at "/sdcard". The listener overload passes the
 * path to ICameraListener, while the other overload only prints it.
 */
package com.norderia.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.norderia.gamehelper.Constant;

public class CCamera
{
	/**
	 * Created eagerly, so the null branch in sharedCamera only runs if this field is cleared.
	 */
	static CCamera camera = new CCamera();
	
    public static CCamera sharedCamera()
    {
    	if (camera == null)
    	{
    		camera = new CCamera();
    	}
    	return camera;
    }
	
	public void openCamera(Activity activity)
	{
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // The photo is not returned in the intent; the result handler finds it by querying the
	    // media store.
	    activity.startActivityForResult(intent, Constant.CAMERA);
	}
	
	public void openXiangCe(Activity activity)
	{
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType("image/*");
		// Launched through a chooser with an empty title, using the IMAGE request code.
		activity.startActivityForResult(Intent.createChooser(getImage, ""), Constant.IMAGE);
	}
	
	public void getPicture(final Activity activity, final ICameraListener listener)
	{
		// The media-store query runs on a background thread, and the listener receives the path on
		// the UI thread in onPostExecute.
		AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				return getPicture(activity);
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				listener.getPath(result);
			}
		};
		at.execute();
	}
	
	/**
	 * Takes the last row of the external images, oldest first, as the newest picture; with no
	 * images the path is empty.
	 */
	public String getPicture(Activity activity)
	{
	 	ContentResolver cr = activity.getContentResolver();
	    Cursor cursor = cr.query(
	    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    		null, 
	    		null, 
	    		null, 
	    		MediaStore.Images.Media.DATE_ADDED );
	    String path = "";
	    try {
	    	int totalCount = cursor.getCount();
	    	// With 5 rows sorted by DATE_ADDED ascending, position 4 is the newest; with 0 rows
	    	// the position is -1, so moveToPosition returns false.
	    	if (cursor.moveToPosition(totalCount - 1)) {
	    		path = cursor.getString( cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) );
	    	}
	    } finally {
	    	cursor.close();
	    }
		return path;
	}
	
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, ICameraListener listener)
    {
		boolean isSucceed = false;
       if (resultCode == Activity.RESULT_OK) //ok
       {
    	   String path = "";
    	   if (requestCode == Constant.CAMERA)
    	   { // CAMERA
    		   path = getPicture(activity);
    	   }
    	   else if (requestCode == Constant.IMAGE)
    	   { // IMAGE
			   // data is read outside the try, so this branch needs a non-null Intent.
			   Uri originalUri = data.getData();
			   try
			   {
					// The Uri text is the fallback path when the query returns no cursor.
					path = originalUri.toString();

					String selection = null;
					String[] selectionArgs = null;
					String sortOrder = null;
					String[] proj = {MediaStore.Images.Media.DATA};
					Cursor cursor = activity.getContentResolver().query(originalUri, proj, selection, selectionArgs, sortOrder);
					if( cursor != null ){
						try {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							// Only the first row's data column is used.
							cursor.moveToFirst();
							path = cursor.getString(column_index);
						} finally {
							cursor.close();
						}
					}
				   // "/mnt/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg". If "/sdcard" is
				   // absent, indexOf gives -1 and substring throws, so the catch leaves path at
				   // its last assigned value.
				   path = path.substring(path.indexOf("/sdcard"), path.length());
			   }
			   catch (Exception e)
			   {
				   e.printStackTrace();
			   }
    	   }
			System.out.println("IMAGE path = " + path);
    	   // The listener is called for any RESULT_OK result, even when path is still empty, for
    	   // example with an unknown request code.
    	   if (listener != null)
    	   {
    		   listener.getPath(path);
    	   }
       }
       return isSucceed;
    }
	
	/**
	 * Resolves the path the same way as the listener overload, but only prints it instead of
	 * delivering it.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
		String path = "";
       if (resultCode == Activity.RESULT_OK) //ok
       {
    	   if (requestCode == Constant.CAMERA)
    	   { // CAMERA
    		   path = getPicture(activity);
    	   }
    	   else if (requestCode == Constant.IMAGE)
    	   { // IMAGE
			   Uri originalUri = data.getData();
			   try
			   {
					path = originalUri.toString();

					String[] proj = {MediaStore.Images.Media.DATA};
					String selection = null;
					String[] selectionArgs = null;
					String sortOrder = null;
					Cursor cursor = activity.getContentResolver().query(originalUri, proj, selection, selectionArgs, sortOrder);
					if( cursor != null ){
						try {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							path = cursor.getString(column_index);
						} finally {
							cursor.close();
						}
					}
				   path = path.substring(path.indexOf("/sdcard"), path.length());
			   }
			   catch (Exception e)
			   {
				   e.printStackTrace();
			   }
    	   }
			System.out.println("IMAGE path = " + path);
       }
    }
	
	/**
	 * Receives the resolved image path, which may be empty.
	 */
	public interface ICameraListener
	{
		public void getPath(String path);
	}
}
