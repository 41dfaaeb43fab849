/*
 * Shows one picture full screen in a zoomable view. onCreate reads the picUrl extra and an
 * optional type. A worker thread then loads and scales the bitmap with reSizePicture and posts
 * back to the UI thread, which hides the progress bar and shows the picture or an error image.
 * Tapping the picture opens NewsInfo and closes this screen, and the close area just closes it.
 * The three bitmap fields can point at one object, and onDestroy recycles whatever is still live.
 */
package com.sybenia.gjjapp.news.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sybenia.common.base.CommonManage;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.GetAndSaveImage;
import com.sybenia.gjjapp.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

public class ShowPicActivity extends Activity
{

	private ImageViewTouch view;
	private Bitmap bitmap;
	/**
	 * Never changed, so onConfigurationChanged always requests SCREEN_ORIENTATION_USER.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
	private Bitmap resizedBitmap;
	private Bitmap bitmapOrg;
	public ProgressBar progressBar;

	Matrix imageMatrix;
	/**
	 * Screen size in pixels, filled in onCreate before the worker starts; reSizePicture uses only
	 * the width.
	 */
	int dwidth, dheight;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_show_pic);
		
		ExitApplication.getInstance().addActivity(this);
		
		//放大图片
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        
		view = (ImageViewTouch) findViewById(R.id.BigImage);
		final RelativeLayout viewClose=(RelativeLayout) findViewById(R.id.viewclose);
		// picUrl is read without a check, so the extras must carry it; type defaults to an empty
		// string.
		final String picPath =getIntent().getExtras().getString("picUrl");
		String type="";
		if(getIntent().getExtras().containsKey("type"))
			type =getIntent().getExtras().getString("type");
		
		progressBar=(ProgressBar) findViewById(R.id.leadProgressBar);
		view.setVisibility(View.GONE);

		Display display = getWindowManager().getDefaultDisplay();
		// 获取屏幕宽高
		if (Build.VERSION.SDK_INT <= 12)
		{
			dwidth = display.getWidth();
			dheight = display.getHeight();
		} else
		{
			Point size = new Point();
			display.getSize(size);
			dwidth = size.x;
			dheight = size.y;
		}
		final String imageType = type;
		final String source=picPath;
		new Thread(new Runnable()
		{
			public void run()
			{	
				String path ="";
				// With no type, source goes through GetAndSaveImage.getImagePath to get a local
				// path; otherwise it is passed on as is, and its meaning depends on the type.
				if(CommonManage.isNull(imageType))
				{
					 path=GetAndSaveImage.getImagePath(ShowPicActivity.this,source);
				}
				else
				{
					path=source;
				}
				// bitmap is written on this worker thread and read by the runnable that view.post
				// runs on the UI thread.
				bitmap = reSizePicture(path,imageType);
				
				try
				{
					// Holds the result for one second after loading, so the progress bar stays up
					// at least that long.
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				view.post(new Runnable()
				{

					@Override
					public void run()
					{
						progressBar.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						
						// On the first run an identity matrix is created and passed as null, so
						// the view uses its own default fit; on later runs the view's current
						// display matrix is kept.
						if (imageMatrix == null)
							imageMatrix = new Matrix();
						else
							imageMatrix = view.getDisplayMatrix();

						if (bitmap != null)
						{
							view.setImageBitmap(bitmap,
									imageMatrix.isIdentity() ? null
											: imageMatrix, -1, -1);
						} 
						else
						{
							view.setImageResource(R.drawable.error);
						}

						view.setLayoutParams(params);
						ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
						// The container is emptied and rebuilt with the close area first and the
						// picture second, both views found earlier in onCreate.
						layout.removeAllViews();
						layout.addView(viewClose);
						layout.addView(view);
					}
				});
			}
		}).start();
		
		view.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ShowPicActivity.this,NewsInfo.class);
				startActivity(intent);
				finish();
			}
		});
		
		viewClose.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	// 图片重绘
	@SuppressWarnings("deprecation")
	public Bitmap reSizePicture(String picPath,String type)
	{
		// Both fields are reset first, so a failed load returns null and leaves no bitmap from an
		// earlier call.
		resizedBitmap =null;
		bitmapOrg=null;
		if(picPath!=null )
		{
			// The type picks the source: empty is a file path, "1" a drawable name, "2" a file
			// path that must exist, and "3" Base64 image data; any other type loads nothing.
			if(CommonManage.isNull(type))
			{
				bitmapOrg = BitmapFactory.decodeFile(picPath);
			}
			else if("1".equals(type))
			{
				ApplicationInfo appInfo = getApplicationInfo();  
				 int resID = getResources().getIdentifier(picPath, "drawable",appInfo.packageName);
				 bitmapOrg = BitmapFactory.decodeResource(getResources(),resID);
			}
			else if("2".equals(type))
			{
				File file=new File(picPath);
				if(file.exists())
				{
					bitmapOrg=BitmapFactory.decodeFile(picPath);
				}
				
			}
			else if("3".equals(type))
			{
				byte[] data = android.util.Base64.decode(picPath, android.util.Base64.DEFAULT);
				bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			
		}
		
		if(bitmapOrg!=null)
		{
			// 根据文件路径获取到需要处理的图片
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
	        int newWidth = dwidth;
	        // The target width is the screen width, and the height keeps the aspect ratio by
	        // integer division; for example, a 400x300 picture on a 1080-wide screen gives
	        // 1080x810.
	        int newHeight = dwidth*bitmapOrg.getHeight()/bitmapOrg.getWidth();
	        // The picture is only ever enlarged, and only when both target sides exceed the
	        // original, as in the 400x300 case (scale 2.7 each way); a 1200x900 picture comes back
	        // unchanged as the same object.
	        if(newWidth>width && newHeight>height)
	        {
	        // 计算缩放比例
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight =((float) newHeight) / height;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			
			matrix.postScale(scaleWidth,scaleHeight);
			// 得到新的图片
			resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height,
					matrix, true);
	        }
	        else
	        {
	        	resizedBitmap =bitmapOrg; 
	        }
		}
		return resizedBitmap;
		

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// 用户手动更改屏幕方向后，更改屏幕方向
		setRequestedOrientation(orientation);
	}

	@Override
	protected void onDestroy()
	{
		// bitmap, resizedBitmap and bitmapOrg may all be one object, so the isRecycled checks keep
		// any bitmap from being recycled twice.
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
		if (resizedBitmap != null && !resizedBitmap.isRecycled())
		{
			resizedBitmap.recycle();
		}
		
		if (bitmapOrg != null && !bitmapOrg.isRecycled())
		{
			bitmapOrg.recycle();
		}
		super.onDestroy();
	}

}
