package com.quarovan.lollipopcall.services;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.quarovan.lollipopcall.R;

/**
 * Looks up a contact photo by phone number off the UI thread. When none is found, it shows
 * R.drawable.user.
 */
public class FetchPhoto extends AsyncTask<String, String, Uri> {
	String phoneNumber;
	ImageView iv;
	Context context;

	/**
	 * It will fetch the contact image by its phone number
	 *
	 * @param context
	 * @param iv
	 * @param phoneNumber
	 */
	public FetchPhoto(Context context, ImageView iv, String phoneNumber) {
		this.iv = iv;
		this.context = context;
		// Spaces are removed before lookup. The number must not be null.
		this.phoneNumber = phoneNumber.replace(" ", "");
	}

	@Override
	protected Uri doInBackground(String... params) {

		Uri photoUri=null;
		// An empty number skips the lookup, leaving a null result and the default image.
		if(!phoneNumber.equals(""))
		try {
			// When no contact matches, the ID is null. Long.parseLong(null) then throws
			// NumberFormatException, which is caught, so photoUri stays null.
			photoUri = getPhotoUri(Long.parseLong(fetchContactIdFromPhoneNumber(phoneNumber)));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		return photoUri;
	}

	/**
	 * It will return URI of image by the contact ID
	 *
	 * @param contactId
	 * @return the photo URI, or null if the contact has no photo
	 */
	public Uri getPhotoUri(long contactId) {
		ContentResolver contentResolver = context.getContentResolver();
		try {

			Cursor cursor = contentResolver
					.query(ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Data.CONTACT_ID
									+ "="
									+ contactId
									+ " AND "
									+ ContactsContract.Data.MIMETYPE
									+ "='"
									+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
									+ "'", null, null);

			if (cursor == null)
			{
				return null;
			}

			// A URI is only built when a photo data row exists for the contact.
			if (!cursor.moveToFirst())
			{
				cursor.close();
				return null;
			}
			cursor.close();

			Uri person = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId);

			// For contact 42 this gives the contacts URI with /42/photo appended.
			return Uri.withAppendedPath(person,
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * It will fetch the contact ID from contacts by phone number
	 *
	 * @param phoneNumber
	 * @return the contact ID, or null if none was found
	 */
	private String fetchContactIdFromPhoneNumber(String phoneNumber) {
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cFetch = context.getContentResolver().query(uri,
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID }, null, null, null);
		String contactId="";
		// Only the first matching contact is used.
		if (cFetch.moveToFirst()) {
			contactId = cFetch.getString(cFetch
					.getColumnIndex(ContactsContract.PhoneLookup._ID));

		}
		cFetch.close();
		return contactId.equals("")?null:contactId;
	}

	/**
	 * Runs on the UI thread, so the ImageView is set here.
	 */
	@Override
	protected void onPostExecute(Uri result) {
		if (result != null) {
			try {
				iv.setImageURI(result);
			} catch (Exception e) {
				try {
					iv.setImageResource(R.drawable.user);
					e.printStackTrace();
				} catch (Exception e1) {
					iv.setImageResource(R.drawable.user);
					e1.printStackTrace();
				}
			}
		} else {
			try {
				iv.setImageResource(R.drawable.user);
			} catch (Exception e) {
				iv.setImageResource(R.drawable.user);
				e.printStackTrace();
			}
		}
		super.onPostExecute(result);
	}
}
