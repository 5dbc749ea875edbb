package us.obdatia.stub;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * PHONE STAND-IN: hands the APK verifier the bytes it asks for by reading the file, where the
 * framework memory-maps it through a constructor that exists only on Android.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
	@RealObject
	Object real;

	@Implementation
	protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
			long offset, int size) throws Exception {
		FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
		long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		FileChannel channel = new FileInputStream(fd).getChannel();
		// Reads may stop short, so this loops until size bytes are in; the digester gets a heap
		// buffer here, not Android's mapped one.
		while (buffer.hasRemaining()) {
			int n = channel.read(buffer, position + buffer.position());
			if (n < 0)
				throw new IOException("file ends before " + (position + size));
		}
		buffer.flip();
		Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
		consume.setAccessible(true);
		consume.invoke(digester, buffer);
	}
}
