package net.talveren.asdk.core.auth;

/** Sets up the user's account before a feature that needs it. */
public class SetupActivity {
	public interface SetupListener {
		void onSuccess();

		void onCancel();

		void onError();
	}
}
