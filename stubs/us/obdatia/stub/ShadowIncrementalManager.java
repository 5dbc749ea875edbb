package us.obdatia.stub;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * PHONE STAND-IN: on the JVM no file is on an incremental file system; the framework's own check
 * reads a private field of FileDescriptor, which the JDK refuses.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {

	@Implementation
	protected static boolean isIncrementalFileFd(FileDescriptor fd) {
		// Answers false for every descriptor and ignores fd, where Android's IncrementalManager
		// checks the file's own file system.
		return false;
	}
}
