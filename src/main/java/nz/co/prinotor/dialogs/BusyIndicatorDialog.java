package nz.co.prinotor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import nz.co.prinotor.R;

/**
 * Modal spinner with an optional cancel button. Cancel-button settings given before the view
 * exists are buffered and applied when the view is built.
 */
public class BusyIndicatorDialog extends Dialog {

	//region - Data members						
	private ProgressBar progressBar = null;
	private Button cancelBtn = null;

	private boolean bufferedDataPresent = false;
	private boolean bufferedShowCancelBtn = false;
	private View.OnClickListener bufferedCancelBtnClickListener = null;
	private boolean showing = false;
	//endregion
	
	//region - Constructing	
	public BusyIndicatorDialog(Context context, boolean showCancelBtn, View.OnClickListener cancelBtnClickListener) {
		super(context);
		// The button is not inflated until onCreate runs on the first show, so the settings are
		// stored rather than applied here.
		setBufferedData(showCancelBtn, cancelBtnClickListener);
	}
	
	public BusyIndicatorDialog(Context context) {
		this(context, false, null);
	}
	//endregion
	
	//region - Overriden methods	
	@Override
	public void show() {
		// Passing false/null hides the cancel button, even if the constructor enabled it.
		show(false, null);
	}
	//endregion
	
	//region - Public methods	
	/**
	 * Shows the wait popup, with the ability to add a cancel button at the bottom.
	 * @param showCancelBtn true if the cancel option is to be shown, false otherwise.
	 * @param cancelButtonClickListener an onClickListener used for the button once clicked.
	 * This value can be null if showCancelBtn is false.
	 */
	public void show(boolean showCancelBtn, View.OnClickListener cancelButtonClickListener) 
	{
		// The flag keeps repeated calls from showing the dialog twice. The button settings below
		// are still reapplied each time.
		if (!showing && getContext() != null) 
		{
			super.show();
			showing = true;
		}
		
		// Must come after super.show(): the first show runs onCreate, which creates cancelBtn. The
		// call also overrides any settings buffered by the constructor.
		setShowCancelBtn(showCancelBtn, cancelButtonClickListener);
	}
	
	public void dismiss() 
	{
		// Only a dialog this class marked as showing is dismissed, so extra calls do nothing.
		if (showing && getContext() != null && getWindow() != null) 
		{
			super.dismiss();
			showing = false;
		}
	}
	
	/**
	 * Shows or hides the cancel button and sets or clears its click listener.
	 */
	private void setShowCancelBtn(boolean shown, View.OnClickListener cancelBtnListener) 
	{
		// Assumes onCreate has already run, since cancelBtn is null before that.
		if (!shown) 
		{
			cancelBtn.setVisibility(View.GONE);
			cancelBtn.setOnClickListener(null);
		} 
		else 
		{
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(cancelBtnListener);
		}
	}
	//endregion
	
	//region - Overriden Dialog methods	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.dialog_animation_enter_fadein_exit_fadeout);
		setContentView(buildView());
		// Back and outside touches cannot close the dialog; only dismiss() or the cancel
		// listener's own code can.
		setCancelable(false);
	}
	//endregion
	
	//region - Private methods	
	private View buildView() 
	{
		View result = LayoutInflater.from(getContext()).inflate(R.layout.modal_busyindicator_layout, null);

		progressBar = (ProgressBar) result.findViewById(R.id.modal_busyindicator_layout_progressbar);
		cancelBtn = (Button) result.findViewById(R.id.modal_busyindicator_layout_cancelbtn);

		progressBar.setIndeterminate(true);		// False equates to determinate (known length).
		if(bufferedDataPresent) {
			setShowCancelBtn(bufferedShowCancelBtn, bufferedCancelBtnClickListener);
			// Cleared so the buffered settings are applied only once.
			resetBufferedData();
		}
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	// This is required to get the desired transparent window. Without it you will only get the transparent background/tint effect, not a fully transparent background as desired.

		return result;
	}
	
	private void setBufferedData(boolean showCancelBtn, View.OnClickListener cancelBtnClickListener) {
		bufferedDataPresent = true;
		
		// A null listener always hides the button, whatever showCancelBtn says.
		if(cancelBtnClickListener != null) {
			bufferedShowCancelBtn = showCancelBtn;
			bufferedCancelBtnClickListener = cancelBtnClickListener;
		}
		else {
			bufferedShowCancelBtn = false;	// If listener is null, we force to false.
		}
	}
	
	private void resetBufferedData() {
		bufferedDataPresent = false;
		bufferedShowCancelBtn = false;
		bufferedCancelBtnClickListener = null;
	}
	//endregion
	
	//region - Overriden Dialog methods	
	public void onStop() {
		super.onStop();
	}
	//endregion
}
