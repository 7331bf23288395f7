package cn.seldanix.seldanix_launcher_common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.apk_launcher_common.R;
import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.launcher.multiplets.LauncherConstants;

import java.util.Locale;

/**
 * 用于应用启动时的等待画面管理
 */
public class SplashScreen {
	FrameLayout mSplashScreenLayout = null;
	private ProgressBar mProgressBar = null;

	public SplashScreen(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with a throwaway parent only so the root's layout params are read; false leaves
		// it unattached.
		mSplashScreenLayout = (FrameLayout) inflater.inflate(
				R.layout.splash_screen, new FrameLayout(context), false);

		// Focusable so the splash view can take focus while it is shown.
		mSplashScreenLayout.setFocusable(true);

		ImageView splashscreen_imgctn = (ImageView) mSplashScreenLayout
				.findViewById(R.id.splashscreen_image_container);
		String image_path = LauncherConstants.getStartupImagePath(context);
		// Without a usable image path the container keeps the image from the layout.
		if (!image_path.isEmpty() && DiskIOUtils.isFileExist(image_path)) {
			Bitmap bitmap_src = BitmapFactory.decodeFile(image_path);

			splashscreen_imgctn.setImageBitmap(bitmap_src);
		}

		mProgressBar = new ProgressBar(mSplashScreenLayout);
	}

	FrameLayout getLayout() {
		return mSplashScreenLayout;
	}

	public void setVisibility(int visibility) {
		mSplashScreenLayout.setVisibility(visibility);
	}

	public void setPrompt(String prompt) {
		mProgressBar.setPrompt(prompt);
	}

	/**
	 * 
	 * @param level
	 *            level: an integer indicating which clip of the drawable to
	 *            use. If this is an instance of LevelListDrawable, then the
	 *            drawable with the corresponding level will be set. If the
	 *            drawable is a StateListDrawable, then the state will be
	 *            changed (see setState(int[]) and
	 *            StateListDrawable.StateListDrawable()). For all other
	 *            drawables, this has no effect. The upper bound is 10,000,
	 *            while lower bound is 0 (no visible drawable). 
	 */
	public void setLevel(int level) {
		mProgressBar.setLevel(level);
	}

	public class ProgressBar {
		public ProgressBar(FrameLayout splash_screen_layout) {
			text_prompt_ = (TextView) splash_screen_layout
					.findViewById(R.id.progress_prompt);

			layout_progress_ = (FrameLayout) splash_screen_layout
					.findViewById(R.id.progress_bar);

			ImageView img_progress = (ImageView) layout_progress_
					.findViewById(R.id.progress_bar_clip);
			// The bar image's drawable must be a ClipDrawable or this cast fails.
			clip_progress_ = (ClipDrawable) img_progress.getDrawable();

			text_precent_ = (TextView) splash_screen_layout
					.findViewById(R.id.progress_precent);

			// Starts the clip empty and the text at 0.00%.
			setLevel(0);
		}

		public void setVisibility(int visibility) {
			text_prompt_.setVisibility(visibility);
			layout_progress_.setVisibility(visibility);
			text_precent_.setVisibility(visibility);
		}

		public void setPrompt(String prompt) {
			if (text_prompt_ != null) {
				text_prompt_.setText(prompt);
			}
		}

		public void setLevel(int level) {
			if (clip_progress_ != null) {
				clip_progress_.setLevel(level);
				// Level 0..10000 maps to percent by dividing by 100, for example 2550 shows
				// "25.50%".
				String precent = String.format(Locale.getDefault(), "%.02f%%",
						level / 100f);
				// The full level shows "100%" instead of "100.00%".
				if (level == LEVEL_MAX) {
					precent = "100%";
				}
				text_precent_.setText(precent);
			}
		}

		private TextView text_prompt_ = null;
		private FrameLayout layout_progress_ = null;
		private ClipDrawable clip_progress_ = null;
		private TextView text_precent_ = null;

		public static final int LEVEL_MAX = 10000;
	}
}
