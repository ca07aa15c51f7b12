package com.cynoria.uuzodll;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shared state and small helpers used across the app and the library classes.
 */
public class Common
{
	// The screen currently in front (ProgressDialogs of HttpCls are shown on it) and the main screen.
	public static Context context, MainActivityContext;
	// Title of the ProgressDialogs shown by HttpCls and HttpCls2.
	public static String SoftName = "";
	// Cache folder of UuzoImageView; "" means no cache.
	public static String UuzoImageView_UrlCachePath = "";

	/**
	 * URL-encodes the text as UTF-8. A null or unencodable text gives "".
	 */
	public static String UrlEncoded(String str)
	{
		if (str == null) return "";
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	/**
	 * True when the text is non-empty and holds only the digits 0-9.
	 */
	public static boolean isInteger(String str)
	{
		if (str == null || str.length() == 0) return false;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c < '0' || c > '9') return false;
		}
		return true;
	}

	/**
	 * Hides the soft keyboard shown for the view that has focus.
	 */
	public static void HideSoftInput(Activity activity)
	{
		try
		{
			View view = activity.getCurrentFocus();
			if (view == null) return;
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		catch (Exception ex) { }
	}

	public static void DisplayToast(Context ThisContext, String str)
	{
		Toast.makeText(ThisContext, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * True when the package manager knows the package.
	 */
	public static boolean IsInstall(Context ThisContext, String packageName)
	{
		if (packageName == null || packageName.equals("")) return false;
		try
		{
			ThisContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Converts dip to pixels with the density of Common.context.
	 */
	public static int DipToPixels(int dip)
	{
		return DipToPixels(context, dip);
	}

	public static int DipToPixels(Context ThisContext, int dip)
	{
		float density = ThisContext.getResources().getDisplayMetrics().density;
		return Math.round(dip * density);
	}

	/**
	 * The versionCode of the app of Common.context, 0 when unknown.
	 */
	public static long VersionCode()
	{
		return VersionCode(context);
	}

	@SuppressWarnings("deprecation")
	public static long VersionCode(Context ThisContext)
	{
		try
		{
			PackageInfo info = ThisContext.getPackageManager().getPackageInfo(ThisContext.getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
			return info.versionCode;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * The versionName of the app, "" when unknown.
	 */
	public static String VersionName(Context ThisContext)
	{
		try
		{
			PackageInfo info = ThisContext.getPackageManager().getPackageInfo(ThisContext.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	/**
	 * The external storage path when it is mounted, otherwise the app's files folder.
	 */
	public static String GetSDCardPath(Context ThisContext)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return Environment.getExternalStorageDirectory().getPath();
		}
		return ThisContext.getFilesDir().getPath();
	}

	/**
	 * Parses the text with the format; null when it cannot be parsed.
	 */
	public static Date StrToDate(String str, String format)
	{
		try
		{
			return new SimpleDateFormat(format, Locale.getDefault()).parse(str);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static String DateToStr(Date date, String format)
	{
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	/**
	 * A new Date that is the given number of seconds after date.
	 */
	public static Date DateAddSeconds(Date date, long seconds)
	{
		return new Date(date.getTime() + seconds * 1000L);
	}

	/**
	 * Big-endian 8 bytes.
	 */
	public static byte[] LongToBytes(long value)
	{
		byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			bytes[i] = (byte) (value >>> (56 - i * 8));
		}
		return bytes;
	}

	/**
	 * Big-endian 2 bytes.
	 */
	public static byte[] ShortToBytes(short value)
	{
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (value >> 8);
		bytes[1] = (byte) value;
		return bytes;
	}

	public static byte[] ListToBytes(List<Byte> list)
	{
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = list.get(i);
		}
		return bytes;
	}

	/**
	 * The XOR of all bytes, 0 for an empty array.
	 */
	public static byte FunXor(byte[] bytes)
	{
		byte xor = 0;
		for (byte b : bytes) xor ^= b;
		return xor;
	}

	public static void TextView_SetTextAndColor(Activity activity, int id, String text, int color)
	{
		TextView tv = (TextView) activity.findViewById(id);
		if (tv == null) return;
		tv.setText(text);
		tv.setTextColor(color);
	}

	/**
	 * Sets the status bar colour; an empty color leaves the app's default.
	 */
	public static void SetStatusBar(Activity activity, String color)
	{
		if (color == null || color.equals("")) return;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Window window = activity.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.parseColor(color));
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Recycles the bitmap shown by the ImageView (when not recycled yet) and clears the image.
	 */
	public static void releaseImageViewResouce(ImageView imageView)
	{
		if (imageView == null) return;
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable)
		{
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
		imageView.setImageBitmap(null);
	}
}
