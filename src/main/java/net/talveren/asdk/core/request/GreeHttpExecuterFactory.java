package net.talveren.asdk.core.request;

/** Hands out the HTTP executer the SDK uses. */
public class GreeHttpExecuterFactory {
	public static IGreeHttpExecuter getExecutor() {
		throw new UnsupportedOperationException("issue 6");
	}
}
