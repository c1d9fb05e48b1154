/*
 * Builds an ACTION_SEND Intent step by step. Each setter writes straight into the one Intent the
 * Builder holds, but recipients are kept in a list and copied into EXTRA_EMAIL only by
 * buildIntent, so buildIntent should be called last.
 */
package lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class EmailIntent {
	/** Builds an ACTION_SEND intent with the given recipients, subject, type, text and stream. */
	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);
		private final List<String> addresses = new ArrayList<String>();

		public static Builder from(Activity activity) {
			return new Builder();
		}

		public Builder addAddress(String address) {
			addresses.add(address);
			return this;
		}

		public Builder setSubject(String subject) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			return this;
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(String text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setStream(Uri stream) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			return this;
		}

		public Intent buildIntent() {
			// With no address added, EXTRA_EMAIL is left unset rather than set to an empty array.
			if (!addresses.isEmpty()) {
				intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[addresses.size()]));
			}
			return intent;
		}
	}
}
