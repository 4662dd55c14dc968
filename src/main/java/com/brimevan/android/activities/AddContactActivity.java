/*
 * Collects a name and phone number for a new contact and hands them to the database service.
 * Saving starts from the action bar's right button or the keyboard's Done key on the number field,
 * and both paths go through saveContact. saveContact then does one of four things: closes, warns
 * about a missing field, rejects the number, or sends a create-contact intent and closes. The
 * screen is on the event bus only between onResume and onPause, and isActive mirrors that window
 * so notification dialogs show only while it is in front. A number passed in the launching intent
 * is prefilled into the number field.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.brimevan.android.R;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.AppException;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.MMEditText;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

public class AddContactActivity extends BaseActivity {
	/**
	 * True only between onResume and onPause; onNewMessages checks it so upload notifications are
	 * not shown while the screen is in the background.
	 */
	protected boolean isActive = false;
	private MMEditText contactNumberField, contactNameField;
	private ABView abView;

	//------------------------------------------
	// LISTENERS
	//------------------------------------------

	private TextView.OnEditorActionListener contactNumberFocusListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Done triggers a save and then falls through to default, so the listener still
			// returns false and reports the action as unhandled to the text view.
			switch (actionId) {
				case EditorInfo.IME_ACTION_DONE: {
					saveContact();
				}
				default:
					return false;
			}
		}
	};

	//------------------------------------------
	// COOL STUFF
	//------------------------------------------

	private void initViews() {
		this.abView = (ABView) findViewById(R.id.ab_view);
		this.abView.setTitleMargin(0);
		this.contactNameField = (MMEditText) findViewById(R.id.contact_name);
		// The name field takes focus first, so the keyboard opens on the name rather than on the
		// number.
		this.contactNameField.requestFocus();
		this.contactNumberField = (MMEditText) findViewById(R.id.contact_number);
	}

	private void setupListeners() {
		this.abView.setRightAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveContact();
			}
		});

		this.abView.setLeftAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.contactNumberField.setOnEditorActionListener(contactNumberFocusListener);
	}

	/**
	 * Both fields blank means there is nothing to save, and the screen just closes. Exactly one
	 * blank shows the missing-field dialog. Otherwise the number is normalized and checked, and
	 * then either saved or rejected with the parse-error dialog.
	 */
	private void saveContact() {
		String contactName = this.contactNameField.getText().toString();
		String contactNumber = this.contactNumberField.getText().toString();
		if (StringUtils.isBlank(contactName) && StringUtils.isBlank(contactNumber)) {
			finish();
		} else if (StringUtils.isBlank(contactName) || StringUtils.isBlank(contactNumber)) {
			// Reached when exactly one field is blank, for example a name with an empty number; OK
			// dismisses the dialog and clears focus, leaving the typed text in place.
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			final AlertDialog dialog = alertDialog
					.setMessage(getString(R.string.new_contact_invalid_dialog_body))
					.setCancelable(false)
					.setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							clearFieldFocus();
						}
					})
					.create();
			dialog.show();
		} else {
			try {
				if ( true ) {
					AnalyticsTracker.getInstance().trackEvent("Send Message", "Add Contact");
					AnalyticsTracker.getInstance().trackMessage("AddContact");
				}

				// Keeps at most the first 18 characters of the normalized number, so a
				// 20-character result is cut to 18 before it is checked and stored.
				String normalizedNumber = StringUtils.substring(MessengerUtils.normalizePhoneNumber(contactNumber), 0, 18);
				// A number that formatInternational returns unchanged is taken as not parsed; it
				// gets the parse-error dialog and nothing is saved.
				if (normalizedNumber.equals(MessengerUtils.formatInternational(normalizedNumber))) {
					clearFieldFocus();
					showParseErrorDialog();
				} else {
					// The contact is written by DBIntentService outside this screen, so the
					// activity can finish right after starting the service.
					Intent intent = new Intent(this, DBIntentService.class)
							.setAction(IntentConstants.actionCreateContact)
							.putExtra(IntentConstants.extraContactName, contactName)
							.putExtra(IntentConstants.extraContactNumber, normalizedNumber);
					this.startService(intent);
					this.finish();
				}
			} catch ( AppException e ) {
				showParseErrorDialog();
			} catch ( NumberParseException e ) {
				showParseErrorDialog();
			}
		}
	}

	private void showParseErrorDialog() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final AlertDialog dialog = alertDialog
				.setMessage(getString(R.string.new_contact_invalid_parse_dialog_body))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						clearFieldFocus();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * Each field is checked for null because this method can be called from dialogs and back
	 * handling independently of whether initViews has run.
	 */
	public void clearFieldFocus() {
		if (this.contactNumberField != null) {
			this.contactNumberField.clearFocus();
		}
		if (this.contactNameField != null) {
			this.contactNameField.clearFocus();
		}
	}

	//------------------------------------------
	// OVERRIDE MEHTODS
	//------------------------------------------

	@Override
	protected void overrideActivityTransition(boolean open) {
		// Opening uses the vertical enter animation and closing the vertical exit animation, so
		// the screen slides in and out vertically.
		int enterAnimation = open ? R.anim.vertical_activity_open_enter : R.anim.activity_close_enter;
		int exitAnimation = open ? R.anim.activity_open_exit : R.anim.vertical_activity_close_exit;
		// The extra defaults to true, so animations play unless the caller explicitly passes
		// false, which makes both transitions instant.
		if (this.getIntent().getBooleanExtra(IntentConstants.extraWithAnimations, true)) {
			this.overridePendingTransition(enterAnimation, exitAnimation);
		} else {
			this.overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		clearFieldFocus();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		initViews();
		setupListeners();
		if (this.abView != null) {
			this.abView.getIvRight().setContentDescription(getString(R.string.speak_save));
			this.abView.getIvLeft().setContentDescription(getString(R.string.speak_close));
		}

		// A number supplied by the caller is prefilled, while the name is left for the user to
		// type.
		String externalNumber = getIntent().getStringExtra(IntentConstants.extraContactNumber);
		if (externalNumber != null && this.contactNumberField != null) {
			this.contactNumberField.setText(externalNumber);
		}
		AnalyticsTracker.getInstance().trackScreen("Contacts - Add Contact");
	}

	@Subscribe
	public void onNewMessages(UploadState message) {
		if (isActive && message.isEnabled()) {
			UiUtils.showNotificationDialog(this, message.priority, message.title, message.defaultId, message.timestamp, getSupportFragmentManager());
		}
	}

	@Override
	protected void onPause() {
		isActive = false;
		// Unregistering here pairs with registering in onResume, so bus events reach this screen
		// only while it is resumed.
		BusHolder.getBus().unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		BusHolder.getBus().register(this);
	}
}
