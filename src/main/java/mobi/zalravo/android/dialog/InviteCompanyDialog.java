package mobi.zalravo.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import mobi.zalravo.android.smartliveapp.R;

/**
 * The thanks dialog after a company was suggested or invited. It shows itself when made; its button
 * closes it and the screen that opened it.
 */
public class InviteCompanyDialog extends Dialog {

	public InviteCompanyDialog(final Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_company_dialog);
		getWindow().getAttributes().windowAnimations = R.style.invite_comp_animation;
		findViewById(R.id.later_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				activity.finish();
			}
		});
		show();
	}
}
