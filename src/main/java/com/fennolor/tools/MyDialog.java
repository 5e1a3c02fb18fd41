package com.fennolor.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.CMIHealth.R;

/**
 * my Alert dialog
 * 
 *
 */
public class MyDialog extends Dialog
{
	//the message
	private String message;
	//the title
	private String title;
	//the positive btn text
	private String positiveButtonText;
	//the negative btn text
	private String negativeButtonText;
	//the content view
	private View contentView;
	//can on cancel
	private boolean cancel = true;
	//the dialog context
	private Context context;
	//the listener for positive
	private OnClickListener positiveButtonClickListener;
	private OnClickListener negativeButtonClickListener;
	//the icon for dialog
	private Drawable icon;
	
	//the title
	private TextView dialog_title;
	//the confirm btn
	private Button dialog_confirm;
	//the cancel btn
	private Button dialog_cancel;
	//the message
	private TextView dialog_msg;
	//the icon for dialog
	private ImageView dialog_icon;
	
	public MyDialog(Context context)
	{
		super(context);
		this.context = context;
	}

	public MyDialog(Context context, int theme)
	{
		super(context, theme);
		this.context = context;
	}
	
	/**
	 * set the icon for the dialog
	 * @param resid
	 */
	public void setIcon(int resid)
	{
		this.icon = context.getResources().getDrawable(resid);
	}
	
	/**
	 * set the icon for the dialog
	 * @param icon
	 */
	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}
	
	/**
	 * set message
	 * @param mes
	 */
	public void setMessage(String mes)
	{
		this.message = mes;
	}
	
	/**
	 * set message
	 * @param mes:message reid
	 */
	public void setMessage(int mes)
	{
		this.message = context.getResources().getString(mes);
	}
	
	/**
	 * set the title
	 * @param title
	 */
	@Override
	public void setTitle(int title)
	{
		this.title = context.getResources().getString(title);
	}
	
	/**
	 * set the title
	 * @param title
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * set the positive btn
	 * @param positiveButtonText
	 * @param listener
	 */
	public void setPositiveButton(int positiveButtonText,OnClickListener listener)
	{
		this.positiveButtonText = context.getResources().getString(positiveButtonText);
		this.positiveButtonClickListener = listener;
	}
	
	/**
	 * set the positive btn
	 * @param positiveButtonText
	 * @param listener
	 */
	public void setPositiveButton(String positiveButtonText,OnClickListener listener)
	{
		this.positiveButtonText = positiveButtonText;
		this.positiveButtonClickListener = listener;
	}
	
	/**
	 * set the negative btn
	 * @param negativeButtonText
	 * @param listener
	 */
	public void setNegativeButton(int negativeButtonText,OnClickListener listener)
	{
		this.negativeButtonText = context.getResources().getString(negativeButtonText);
		this.negativeButtonClickListener = listener;
	}
	
	/**
	 * set the negative btn
	 * @param negativeButtonText
	 * @param listener
	 */
	public void setNegativeButton(String negativeButtonText,OnClickListener listener)
	{
		this.negativeButtonText = negativeButtonText;
		this.negativeButtonClickListener = listener;
	}
	
	/**
	 * set the dialog on can cancel
	 * @param can:can on cancel
	 */
	public void setcancelable(boolean can)
	{
		this.cancel = can;
	}
	
	@Override
	public void setContentView(int layoutResID)
	{
		if (layoutResID != 0)
		{
			this.contentView = LayoutInflater.from(context).inflate(
					layoutResID, null);
		}
	}
	
	@Override
	public void setContentView(View view)
	{
		// Unlike the layout-ID overload, a null view here clears any earlier content view.
		this.contentView = view;
	}
	
	/**
	 * the method to create a dialog
	 * @return
	 */
	public MyDialog createDialog()
	{
		final MyDialog dialog = new MyDialog(context, R.style.Theme_dialog);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = null;
		
		// The layout is picked by how many button texts are set: none, one or two.
		if(positiveButtonText==null&&negativeButtonText == null)
		{
			//no bt
			view = inflater.inflate(R.layout.mydialog_nobt, null);
		}
		else if(positiveButtonText==null&&negativeButtonText != null
				|| positiveButtonText!=null&&negativeButtonText == null)
		{
			//only one bt
			view = inflater.inflate(R.layout.mydialog_onebt, null);
			// With only one button, both positive and negative text use the single confirm button.
			dialog_confirm = (Button)view.findViewById(R.id.dialog_confirmbt);
			dialog_cancel = dialog_confirm;
		}
		else
		{
			view = inflater.inflate(R.layout.mydialog, null);
			dialog_confirm = (Button)view.findViewById(R.id.dialog_confirmbt);
			dialog_cancel = (Button)view.findViewById(R.id.dialog_cancelbt);
		}
		
		dialog_title = (TextView)view.findViewById(R.id.dialog_title);
		dialog_icon = (ImageView)view.findViewById(R.id.dialog_icon);
		if(title!=null)
			dialog_title.setText(title);
		else
			dialog_title.setVisibility(View.GONE);
		
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.dialog_contentview);
		// A content view takes priority, and message is ignored when both are set.
		if(contentView!=null)
		{
			layout.addView(contentView);
		}
		else if(message!=null)
		{
			dialog_msg = new TextView(context);
			dialog_msg.setTextColor(Color.BLACK);
			dialog_msg.setTextSize(20);
			//set the dialog message
			
			//html format message
			if(message.contains("html"))
				dialog_msg.setText(Html.fromHtml(message));
			else
				dialog_msg.setText(message);
			layout.addView(dialog_msg);
		}
		//set the dialog icon
		if(icon!=null)
			dialog_icon.setImageDrawable(icon);
		
		dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(cancel);
		// Outside touches never close the dialog; the back key closes it only when cancel is true.
		dialog.setCanceledOnTouchOutside(false);
		
		if(positiveButtonText!=null)
		{
			dialog_confirm.setText(positiveButtonText);
			
			if(positiveButtonClickListener!=null)
			{
				dialog_confirm.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The listener receives the new dialog, not this builder, and the dialog
						// is dismissed after it returns.
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						dialog.dismiss();
					}
				});
			}
			else
			{
				dialog_confirm.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
			}
		}
		
		if(negativeButtonText!=null)
		{
			dialog_cancel.setText(negativeButtonText);
			
			if(negativeButtonClickListener!=null)
			{
				dialog_cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						dialog.dismiss();
					}
				});
			}
			else
			{
				// Without a listener the button still dismisses the dialog.
				dialog_cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
			}
		}
		
		return dialog;
	}
}
