package net.talveren.asdk.core.request;

/** Hands out the HTTP executer the SDK uses. */
public class GreeHttpExecuterFactory {
	private static final IGreeHttpExecuter sExecuter = new GreeHttpClient();

	/**
	 * Every call returns the same instance. GreeHttpClient holds no fields, so nothing carries
	 * over between requests.
	 */
	public static IGreeHttpExecuter getExecutor() {
		return sExecuter;
	}
}
