/*
 * Builds the splash overlay view from a layout and fills its image from the configured startup
 * image file when that file exists. It wraps the layout's prompt text, clipped bar image and
 * percent text in an inner ProgressBar, to which the outer setPrompt and setLevel forward.
 */
package cn.seldanix.launcher_common.SplashScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.launcher_common.R;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import java.util.Locale;

/**
 * 开机动画使用的图片作为背景，显示程序启动的过程进度同时带有文字提示。
 */


public class SplashScreen {
	FrameLayout mSplashScreenLayout = null;

	/**
	 * Inflates against a throwaway FrameLayout with attachToRoot false, so the root's layout
	 * parameters are resolved while the view stays without a parent and can later be added to a
	 * window. Without a non-empty path to an existing file, the layout's own image stays.
	 */
	public SplashScreen(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		mSplashScreenLayout = (FrameLayout)inflater.inflate(R.layout.splash_screen, new FrameLayout(context), false);
		mSplashScreenLayout.setFocusable(true);

		/* 设置 imageView 的背景图片 为配置文件中引用的开机动画图片*/
		ImageView splashscreen_imgctn = (ImageView)mSplashScreenLayout.findViewById(R.id.splashscreen_image_container);
		String image_path = DyLoadConstants.getStartupImagePath(context);
		if(!image_path.isEmpty() && DiskIOUtils.isFileExist(image_path)){
			Bitmap bitmap_src = BitmapFactory.decodeFile(image_path);
			splashscreen_imgctn.setImageBitmap(bitmap_src);
		}

		/*初始化提示语和进度条*/
		mProgressBar = new ProgressBar(mSplashScreenLayout);
	}

	public FrameLayout getLayout(){
		return mSplashScreenLayout;
	}

	public void setVisibility(int visibility){
		mSplashScreenLayout.setVisibility(visibility);
	}

	private ProgressBar mProgressBar = null;
	/*
	* 使用 LEVEL_MAX(即10000)来描述一百个完成程度
	* */
	public void setPrompt(String prompt){
		mProgressBar.setPrompt(prompt);
	}
	public void setLevel(int level){
		mProgressBar.setLevel(level);
	}


	public class ProgressBar {
		/**
		 * Same range as ClipDrawable levels, where 10000 shows the whole image and 0 none of it.
		 */
		public static final int LEVEL_MAX = 10000;

		private TextView text_prompt_ = null;
		private FrameLayout layout_progress_ = null;
		private ClipDrawable clip_progress_ = null;
		private TextView text_precent_ = null;
		
		public ProgressBar(FrameLayout splash_screen_layout){
			text_prompt_ = (TextView) splash_screen_layout.findViewById(R.id.progress_prompt);
			
			layout_progress_ = (FrameLayout) splash_screen_layout.findViewById(R.id.progress_bar);
			ImageView img_progress = (ImageView) layout_progress_.findViewById(R.id.progress_bar_clip);
			// The layout must give this ImageView a ClipDrawable, or the cast throws.
			clip_progress_ = (ClipDrawable) img_progress.getDrawable();

			text_precent_ = (TextView) splash_screen_layout.findViewById(R.id.progress_precent);

			setLevel(0);
		}

		public void setVisibility(int visibility){
			text_prompt_.setVisibility(visibility);
			layout_progress_.setVisibility(visibility);
			text_precent_.setVisibility(visibility);
		}

		public void setPrompt(String prompt){
			if(text_prompt_!=null){
				text_prompt_.setText(prompt);				
			}
		}
		
		public void setLevel(int level){
			if(clip_progress_!=null){
				clip_progress_.setLevel(level);

				// Two decimals of level/100, so 2550 gives "25.50%"; the default locale may use a
				// comma as separator. Exactly LEVEL_MAX is shown as "100%" rather than "100.00%".
				String precent = String.format(Locale.getDefault(), "%.02f%%", level/100.0f);
				if(level==LEVEL_MAX){ precent = "100%";}
				text_precent_.setText(precent);
			}
		}

		
	}
}
