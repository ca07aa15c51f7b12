package com.cynoria.uuzodll;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A simple AlertDialog. BtnClick is read when a button is clicked, so callers may set it after
 * Show returns. The OK button reports DialogInterface.BUTTON_POSITIVE, the cancel button 0.
 */
public class MessageBox
{
	public DialogInterface.OnClickListener BtnClick;

	/**
	 * An empty cancelText or okText means no such button.
	 */
	public MessageBox Show(Context ThisContext, String title, String message, String cancelText, String okText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ThisContext);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		if (okText != null && !okText.equals(""))
		{
			builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (BtnClick != null) BtnClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
		if (cancelText != null && !cancelText.equals(""))
		{
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (BtnClick != null) BtnClick.onClick(dialog, 0);
				}
			});
		}
		builder.create().show();
		return this;
	}
}
