package us.obdatia.stub;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * PHONE STAND-IN: Robolectric's runner, with the phone's Apache HTTP library whole. android-all
 * holds a few org.apache.http classes of its own, whose SSLSocketFactory doesn't fit httpclient
 * 4.5's DefaultHttpClient, so HTTPS (the login) fails; here all of org.apache.http comes from
 * httpclient and httpcore, which the pom lists before android-all.
 */
public class PhoneRunner extends RobolectricTestRunner {

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
