/*
 * Shows a full-screen dialog where the user picks a birth year and a birth month on two
 * NumberPicker wheels, then reports the choice through BirthSelectListener. The wheels show
 * strings, and the OK handler parses the shown string back to a number, so the blank entry that
 * each wheel starts on cannot be submitted. A valid pick goes through a yes/no confirmation before
 * the listener gets the year and month. The close button and cancelling both report 0, 0. Call
 * setListener before the dialog is shown, because each of these paths calls the listener.
 */
package com.norlanex.link.purchase.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.AlertDialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthDialogFragment extends DialogFragment {
	
	private final String logTag = "LinkLib";
	/**
	 * Set back to null in onDismiss each time the dialog goes away.
	 */
	public static BirthDialogFragment instance = null;
	
	/**
	 * These hold the year and month parsed on the last OK press and stay 0 until both wheels hold
	 * numbers; the confirmation callback reads them later.
	 */
	private int selectedYear = 0;
	private int selectedMonth = 0;
	private BirthSelectListener listener;
	
	public BirthDialogFragment() {
		// empty
	}
	
	public void setListener(BirthSelectListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		AimingLinkLogger.info(logTag, "BirthDialogFragment onCancel");
		// 0, 0 tells the listener that no birth date was chosen, the same values the close button
		// sends.
		listener.onBirthChosen(0, 0);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_DarkActionBar);
		// Window features must be requested before setContentView, which otherwise throws, so the
		// no-title request comes first.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.linklib_dialog_birth);
		
		AimingLinkLogger.info(logTag, "Show BirthDialogFragment.");
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		TextView textView = (TextView)dialog.findViewById(R.id.linklib_fragment_dialog_birth_message);
		String itemName = AimingLinkGlobal.getInstance().getItemDisplayName();
		textView.setText(getString(R.string.linklib_birth, itemName));
		
		final NumberPicker yearPicker  = (NumberPicker) dialog.findViewById(R.id.linklib_fragment_dialog_birth_year_picker);
		final NumberPicker monthPicker = (NumberPicker) dialog.findViewById(R.id.linklib_fragment_dialog_birth_month_picker);
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		final List<String> years = new ArrayList<String>();
		
		// Years from 1900 up to 21 years ago come first, then the blank, then the last 21 years
		// including the current one, so the wheel opens between the two groups. The blank's index
		// is currentYear - 1920, the number of entries before it.
		for(int i = 1900; i < currentYear - 20; ++i) {
			years.add("" + i);
		}
		
		// blank entry means "not selected" and is the initial position
		years.add(" ");
		int selectedYearIndex = years.size() - 1;
		
		for(int i = currentYear - 20; i <= currentYear; ++i)
			years.add("" + i);
		
		yearPicker.setMinValue(0);
		yearPicker.setMaxValue(years.size() - 1);
		yearPicker.setValue(selectedYearIndex);
		// The displayed values map wheel index i to years.get(i), and the OK handler reads them
		// back the same way.
		String[] yearValues = years.toArray(new String[1]);
		yearPicker.setDisplayedValues(yearValues);
		yearPicker.setWrapSelectorWheel(true);
		// Blocking descendant focus stops the wheel's text field from taking focus and opening the
		// keyboard, so values change only by scrolling.
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		final List<String> months = new ArrayList<String>();
		
		// Index 0 is the blank and index m shows month m, which is why the max value is 12.
		months.add(" ");
		for(int i = 1; i <= 12; ++i) {
			months.add("" + i);
		}
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(0);
		String[] monthValues = months.toArray(new String[1]);
		monthPicker.setDisplayedValues(monthValues);
		monthPicker.setWrapSelectorWheel(true);
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		
		
		dialog.findViewById(R.id.linklib_fragment_dialog_birth_ok_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AimingLinkLogger.info(logTag, "BirthDialogFragment: OK button clicked!");
				
				// The string shown at the wheel's index is parsed here. The blank " " makes
				// parseInt throw, so the alert appears and this dialog stays open for another try.
				String yearString = yearPicker.getDisplayedValues()[yearPicker.getValue()];
				try {
					selectedYear = Integer.parseInt(yearString);	
				} catch (NumberFormatException e) {
					AlertDialogHelper.showAlert(getActivity(), getString(R.string.linklib_birth_invalid_title),
							getString(R.string.linklib_birth_invalid_message));
					return;
				}
				
				String monthString = monthPicker.getDisplayedValues()[monthPicker.getValue()];
				try {
					selectedMonth = Integer.parseInt(monthString);	
				} catch (NumberFormatException e) {
					AlertDialogHelper.showAlert(getActivity(), getString(R.string.linklib_birth_invalid_title),
							getString(R.string.linklib_birth_invalid_message));
					return;
				}
				
				AimingLinkLogger.info(logTag, "Year = " + selectedYear + ", Month = " + selectedMonth);
				// The confirmation text is built from the format resource, with the parsed year
				// first and then the month.
				String salesToChildFunctionAlertMessage = String.format(
						getActivity().getString(R.string.linklib_age_confirm_agree_message),
						selectedYear,
						selectedMonth);
				
				AlertDialogHelper.showConfirm(getActivity(),
						R.string.linklib_age_confirm_agree_title, 
						salesToChildFunctionAlertMessage,
						R.string.linklib_yes,
						R.string.linklib_no, 
						new AlertDialogHelper.ConfirmDialogListener() {
							
							// Answering no leaves this dialog open with its wheels where they
							// were.
							@Override
							public void onCancel() {
								//cancel
							}
							
							@Override
							public void onConfirm() {
								// Only a confirmed choice reaches the listener with real values,
								// and then the dialog closes.
								listener.onBirthChosen(selectedYear, selectedMonth);
								dismiss();
							}
						});
			}
		});
		
		dialog.findViewById(R.id.linklib_fragment_dialog_birth_close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AimingLinkLogger.info(logTag, "BirthDialogFragment: CANCEL button clicked!");
				// Close reports the same 0, 0 as onCancel before dismissing.
				listener.onBirthChosen(0, 0);
				dismiss();
			}
		});
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		AimingLinkLogger.info(logTag, "BirthDialogFragment onDismiss");
		instance = null;
	}

	/**
	 * Receives the chosen year and month, or 0, 0 when none was chosen.
	 */
	public interface BirthSelectListener {
		void onBirthChosen(int year, int month);
	}
}
